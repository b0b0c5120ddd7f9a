/*
 * Shows the recordings of one folder or series entity (currentEntity) in a RecyclerView, filling
 * in the hooks of RecordingBaseFragment. The adapter is created lazily on the first thumbnail
 * size, and refreshContent pushes the shared media list, currentEntity and cancelMode into it.
 * While the view exists, the fragment listens for recording-tree updates: onUpdated swaps
 * currentEntity for the fresh entity with the same folder id, or goes back if that entity is gone.
 * Delete callbacks show toasts, ask the manager to reload, and trim the adapter's data at once.
 * currentEntity must be set before onNavigatorReady, which reads its folder name.
 */
package com.seldevel.kdg.fragments.recording;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.actionbar.SearchBarView;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.dialogs.RecordingDeletingDialogFragment;
import com.seldevel.kdg.dialogs.ToastStyle;
import com.seldevel.kdg.fragments.recording.actions.RecordingPopupWindow.PopupItem;
import com.seldevel.kdg.fragments.recording.adapters.RecordingListAdapter;
import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.navigation.NavigationSection;
import com.seldevel.kdg.types.Size;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspAPIManager;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse.RecordingEntityContainer.Recording;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse.RecordingEntityContainer.RecordingEntity;
import com.seldevel.sdk.api.kdsp.utils.ListUtils;
import com.seldevel.sdk.api.kdsp.utils.RecordingEntityUtils;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RecordingFolderFragment extends RecordingBaseFragment implements KdspRecordingManager.OnRecordingsTreeUpdatedListener {
    private static final String LOG_TAG = RecordingFolderFragment.class.getSimpleName();

    /**
     * Only the value "my_recordings" adds a series-level item to the popup actions.
     */
    String folderType;
    /**
     * The folder or series being shown. onUpdated replaces it, and refreshContent, the popup and
     * the delete callbacks all read it.
     */
    RecordingEntity currentEntity;

    /**
     * Keeps emptyStub.inflate() to at most one call per fragment instance.
     */
    private boolean emptyViewInflated = false;
    RecordingListAdapter recordingAdapter;
    /**
     * Chooses Cancel over Delete popup items and is passed to the adapter with the data.
     */
    boolean cancelMode;

    public RecordingFolderFragment() {
    }

    public static RecordingFolderFragment newInstance() {
        return new RecordingFolderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Paired with the removal in onDestroyView, so updates arrive only while the view exists.
        recordingManager.addOnRecordingsTreeUpdatedListener(this);

        return view;
    }

    /**
     * With the current activity flagged, only EPG entries for rows outside the visible range are
     * dropped. Example: rows 3..7 visible out of 10 removes the entries for rows 0-2 and 8-9.
     * Otherwise the whole map is cleared.
     */
    @Override
    protected final void releaseMemory() {
        // Nothing to trim before the view and adapter exist.
        if (recyclerView == null || recordingAdapter == null) return;
        if (KdgApplication.isCurrentActivityFlagged()) {
            final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            final int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            Map<String, EPGProgram> epgProgramsMap = recordingAdapter.programsByMediaId;

            int itemCount = recordingAdapter.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                Media mediaItem = recordingAdapter.getItem(i);
                if (mediaItem != null && (i < firstVisibleItem || i > lastVisibleItem))
                    epgProgramsMap.remove(mediaItem.getId());
            }
        } else {
            recordingAdapter.programsByMediaId.clear();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Undoes the lock set in onNavigatorReady.
        navigator.getStatusView().locked = false;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_recording_folder;
    }


    /**
     * Only the first size builds the adapter; later sizes are ignored. refreshContent then loads
     * the data into it.
     */
    @Override
    protected final void setThumbSize(Size thumbSize) {
        if (recordingAdapter == null) {
            recordingAdapter = new RecordingListAdapter(thumbSize);
            refreshContent();
        }
    }

    @Override
    protected void openScreen(RecordingResponse.RecordingEntityContainer.RecordingEntity data, String type) {
    }

    @Override
    protected final void updateLayout() {
        recyclerView.setAdapter(recordingAdapter);
    }

    /**
     * The download argument is not used; the row position alone selects the recording from the
     * adapter.
     */
    @Override
    @Nullable
    protected final Recording getRecording(RecordingEntity download, int position) {
        return recordingAdapter.getRecording(position);
    }

    /**
     * Position is ignored because every row belongs to currentEntity.
     */
    @Override
    protected final RecordingEntity getEntity(int position) {
        return currentEntity;
    }

    /**
     * Example: "my_recordings" with cancelMode false gives [DeleteSeries, DeleteEpisode]; any
     * other type with cancelMode true gives only [CancelEpisode].
     */
    @Override
    protected final ArrayList<PopupItem> getPopupActions(int position) {
        ArrayList<PopupItem> popupItems = new ArrayList<>();
        if (TextUtils.equals(folderType, "my_recordings")) {
            popupItems.add(cancelMode ? PopupItem.CancelSeries : PopupItem.DeleteSeries);
        }
        popupItems.add(cancelMode ? PopupItem.CancelEpisode : PopupItem.DeleteEpisode);
        return popupItems;
    }

    @Override
    protected final AbsKdspAPIResponse<ProfileResponse> deleteRecording(final int position, final Recording recording, final RecordingDeletingDialogFragment.Mode mode, final PopupItem popupItem) {
        return new AbsKdspAPIResponse<ProfileResponse>() {
            @Override
            public void onData(KdspAPIManager.APIResponse<ProfileResponse> apiResponse) {
                // The response can arrive after detach, when no UI work should run.
                if (!isAdded()) return;
                if (hasError(apiResponse.getResponse()) && navActivity != null) {
                    navActivity.showDialog(ToastStyle.Fail, apiResponse.getResponse().getErrorReason());
                    return;
                }
                final int successTextId = mode.successTextResId;
                // A single recording is named by its title, a folder by the folder name. An empty
                // name suppresses the success toast.
                final String name = RecordingEntityUtils.isSingleRecording(currentEntity) ? recording.getTitle() : currentEntity.getRecordingFolder().getName();
                if (!TextUtils.isEmpty(name) && navActivity != null)
                    navActivity.showDialog(ToastStyle.Success, formatString(successTextId, name));

                // The reloaded tree comes back through onUpdated.
                recordingManager.updateRecordingList();

                // The parent entity is trimmed first, while getRecording(position) still refers to
                // the deleted row. Removing from recordings first would shift the positions.
                final RecordingEntity entity = recordingAdapter.parentEntity;
                if (entity != null && entity.getRecordingsInFolder() != null
                        && entity.getRecordingsInFolder().getRecordings() != null) {
                    entity.getRecordingsInFolder().getRecordings().remove(recordingAdapter.getRecording(position));
                }
                // Bounds check so a stale position does not throw.
                if (position < recordingAdapter.recordings.size()) {
                    recordingAdapter.recordings.remove(position);
                }
                recordingAdapter.notifyDataSetChanged();

                // An empty folder or a cancelled series leaves nothing to show here, so
                // MainActivity pops back and refreshes.
                if (recordingAdapter.getItemCount() == 0 || mode == RecordingDeletingDialogFragment.Mode.CancelSeries) {
                    if (getActivity() != null && getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).popBackStackAndRefresh();
                    }
                }
            }

            @Override
            public void onError(ApiManager.ErrorType errorType) {
                if (!isAdded()) return;
                // A lost connection is only logged, with no dialog.
                if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
                    Log.d(LOG_TAG, "onError: " + errorType.toString());
                    return;
                }
                final String name = RecordingEntityUtils.isSingleRecording(currentEntity) ? recording.getTitle() : currentEntity.getRecordingFolder().getName();
                // If the activity handles this error itself, the generic failure toast is skipped.
                if (navActivity != null && navActivity.handleDialogResult(errorType, popupItem, name, null))
                    return;

                Log.d(LOG_TAG, "onError: " + errorType.toString());
                // The error string takes two format arguments: the name, then the error's extra
                // reason.
                final String s = String.format(getString(mode.errorTextResId), name, errorType.getExtraReason());
                if (navActivity != null)
                    navActivity.showDialog(ToastStyle.Fail, s);
            }
        };
    }

    @Override
    protected final RecyclerView.Adapter getAdapter() {
        return recordingAdapter;
    }

    @Override
    protected final void refreshContent() {
        if (recordingAdapter != null) {
            recordingAdapter.setData(Collections.unmodifiableList(MediaListManager.getInstance().medias), currentEntity, cancelMode);
        }
        // Data is pushed into the adapter even when detached; only the empty-view step needs an
        // attached fragment.
        if (!isAdded()) return;
        // The empty view appears only for a folder or series with no recordings, when no filtered
        // devices exist and the stub was not already inflated.
        if (currentEntity != null && (RecordingEntityUtils.isFolder(currentEntity) || RecordingEntityUtils.isSeries(currentEntity)) &&
                ListUtils.isEmpty(currentEntity.getRecordingsInFolder().getRecordings()) && !emptyViewInflated) {
            // Prepare empty view stub in case of empty recording list
            if (KdspDeviceManager.getInstance().getFilteredDevices().isEmpty()) {
                emptyViewInflated = true;
                emptyStub.inflate();

            }
        }
    }

    @Override
    public final void onNavigatorReady(SearchBarView view) {
        // Needs a non-null currentEntity with a folder, because its name becomes the section
        // title.
        view.setSection(NavigationSection.RECORDING, currentEntity.getRecordingFolder().getName());
        view.setSearchEnabled(false);
        view.setStatusEnabled(false);
        // onDetach resets this lock.
        view.getStatusView().locked = true;
        view.setClearVisible(true);
    }

    /**
     * The list to search is chosen by the entity kind. If it is null or empty, currentEntity stays
     * as it is and only the content is refreshed.
     */
    @Override
    public void onUpdated() {
        if (!isAdded()) return;
        List<RecordingEntity> list = null;
        RecordingEntity freshFolder = null;
        if (RecordingEntityUtils.isFolder(currentEntity))
            list = recordingManager.getFoldersEntities();
        else if (RecordingEntityUtils.isSeries(currentEntity))
            list = recordingManager.getSeriesEntities();

        if (!ListUtils.isEmpty(list)) {
            for (RecordingEntity folder : list) {
                // Entities are matched by folder id, because the fresh tree holds new objects.
                if (folder.getRecordingFolder() != null && TextUtils.equals(folder.getRecordingFolder().getId(), currentEntity.getRecordingFolder().getId())) {
                    freshFolder = folder;
                    break;
                }
            }
            if (freshFolder != null) {
                currentEntity = freshFolder;
            } else {
                // The shown folder no longer exists in the updated tree, so the screen is left.
                getActivity().onBackPressed();
            }
        }

        refreshContent();
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the base class tears the view down, so no update reaches a destroyed
        // view.
        recordingManager.removeOnRecordingsTreeUpdatedListener(this);
        super.onDestroyView();
    }
}
