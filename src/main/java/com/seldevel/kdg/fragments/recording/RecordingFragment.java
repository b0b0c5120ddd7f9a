/*
 * Shows the user's recordings as a list with a recorded tab and a scheduled tab, plus a horizontal
 * strip of folders above it. On view creation it wires the tab buttons, sizes the folder strip on
 * its first non-empty layout, registers for recording tree updates and asks the recording manager
 * for a fresh list; each update reloads the active tab and the folder strip. There are two list
 * adapters, one per tab, built lazily in setThumbSize, and the scheduledMode flag picks the one
 * the base class list shows. An entity is kept only when some media in MediaListManager has a
 * "KDSP_ID" meta equal to its recording's channel id, and that media is attached to it. Deletes go
 * through a response callback that toasts, reloads the tree and removes the row at once.
 */
package com.seldevel.kdg.fragments.recording;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.actionbar.SearchBarView;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.dialogs.RecordingDeletingDialogFragment;
import com.seldevel.kdg.dialogs.ToastStyle;
import com.seldevel.kdg.fragments.recording.actions.RecordingPopupWindow;
import com.seldevel.kdg.fragments.recording.adapters.RecordingEntityAdapter;
import com.seldevel.kdg.fragments.recording.adapters.RecordingFolderAdapter;
import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.navigation.NavigationSection;
import com.seldevel.kdg.types.Size;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.kdg.util.ViewUtils;
import com.seldevel.kdg.widget.sectionview.AdditionMenuTouchListener;
import com.seldevel.kdg.widget.sectionview.AdditionMenuTouchListener.AdditionMenuCallback;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspAPIManager;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse.RecordingEntityContainer;
import com.seldevel.sdk.api.kdsp.utils.ListUtils;
import com.seldevel.sdk.api.kdsp.utils.RecordingEntityUtils;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Receives tree updates only between onCreateView, which registers it, and onDestroyView, which
 * unregisters it.
 */
public class RecordingFragment extends RecordingBaseFragment implements KdspRecordingManager.OnRecordingsTreeUpdatedListener {

    private static final String TAG2 = "RecordingFragment";
    private TextView titleView;
    RecyclerView foldersRecyclerView;
    private LinearLayout foldersLayout;
    private Button recordedButton;
    private Button scheduledButton;

    /**
     * True selects the scheduled tab and scheduledAdapter, false the recorded one.
     * updateDeviceState can force it to true; within this class only a click on the recorded tab
     * sets it back to false.
     */
    boolean scheduledMode;

    /**
     * A ViewStub can be inflated only once, so this records the first inflate and later calls only
     * toggle emptyStub's visibility.
     */
    private boolean emptyStateShown = false;

    /**
     * recordedAdapter and scheduledAdapter stay null until the base class calls setThumbSize, so
     * getCurrentAdapter can return null before then.
     */
    private RecordingEntityAdapter recordedAdapter;
    private RecordingEntityAdapter scheduledAdapter;
    /**
     * Null until the folder strip first lays out with a positive width; refreshFolders must not
     * run before it exists.
     */
    RecordingFolderAdapter foldersAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recording;
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return getCurrentAdapter();
    }

    public static RecordingFragment newInstance() {
        return new RecordingFragment();
    }

    /**
     * The mode comes from the clicked view's id, so any view other than the scheduled button means
     * recorded. The data is reloaded into the mode's adapter before updateLayout puts that adapter
     * on the list.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            scheduledMode = view.getId() == R.id.recording_scheduled_btn;
            updateTabColors(scheduledMode);
            refreshContent();
            updateLayout();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        titleView = rootView.findViewById(R.id.recording_recyclerview_title);

        recordedButton = rootView.findViewById(R.id.recording_recorded_btn);
        recordedButton.setOnClickListener(tabClickListener);

        scheduledButton = rootView.findViewById(R.id.recording_scheduled_btn);
        scheduledButton.setOnClickListener(tabClickListener);

        foldersRecyclerView = rootView.findViewById(R.id.recording_folders);
        foldersLayout = rootView.findViewById(R.id.my_folders_layout);


        // Must run after recordedButton is found, since it changes that button's visibility; the
        // tab colours that follow then show any mode it forced.
        updateDeviceState();
        updateTabColors(scheduledMode);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        foldersRecyclerView.setLayoutManager(mLayoutManager);
        foldersRecyclerView.setHasFixedSize(true);
        // All three touch callbacks do the same thing: open the tapped folder as a "my_folders"
        // list.
        foldersRecyclerView.addOnItemTouchListener(new AdditionMenuTouchListener(getActivity(), new AdditionMenuCallback() {
            @Override
            public void onItemClick(int position) {
                RecordingEntityContainer.RecordingEntity item = foldersAdapter.getFolder(position);
                openScreen(item, "my_folders");
            }

            @Override
            public void onImageClick(int position) {
                RecordingEntityContainer.RecordingEntity item = foldersAdapter.getFolder(position);
                openScreen(item, "my_folders");
            }

            @Override
            public void onMenuButtonClick(View anchorView, final int itemPosition) {
                RecordingEntityContainer.RecordingEntity item = foldersAdapter.getFolder(itemPosition);
                openScreen(item, "my_folders");
            }
        }));

        final int spacing = (int) getResources().getDimension(R.dimen.home_recycler_view_item_horizontal_spacing);
        final int spanCount = getResources().getInteger(R.integer.recording_span_count);
        // Waits for the first layout with a positive width, because on phones the thumb width is
        // derived from it. Example: width 1000, spacing 20, span count 3 gives (1000 - 60) / 3 =
        // 313. On tablets a fixed dimension is used instead. The strip height is taken from the
        // aspect size of that width.
        foldersRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left > 0) {
                    int thumbWidth;
                    if (DeviceUtils.isTablet()) {
                        thumbWidth = (int) getResources().getDimension(R.dimen.recording_item_thumb_height);
                    } else {
                        thumbWidth = (right - left - spacing * spanCount) / spanCount;
                    }
                    Size size = ViewUtils.createAspectSize(thumbWidth);
                    foldersRecyclerView.getLayoutParams().height = size.height;
                    foldersRecyclerView.invalidate();
                    // The folder adapter is built once, with this size, and filled right away;
                    // refreshContent skips the folders until this has happened.
                    if (foldersAdapter == null) {
                        foldersAdapter = new RecordingFolderAdapter(size);
                        refreshFolders(scheduledMode);
                    }
                    // The listener removes itself, so later size changes do not resize the strip
                    // or rebuild the adapter.
                    foldersRecyclerView.removeOnLayoutChangeListener(this);
                    foldersRecyclerView.setAdapter(foldersAdapter);
                }
            }
        });

        // Registering before the request lets the result of updateRecordingList reach onUpdated.
        recordingManager.addOnRecordingsTreeUpdatedListener(this);
        recordingManager.updateRecordingList();

        return rootView;
    }

    /**
     * True highlights the scheduled tab with text_color and greys the recorded tab; false does the
     * reverse.
     */
    private void updateTabColors(boolean isLeftTabActive) {
        if (isLeftTabActive) {
            scheduledButton.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_color));
            recordedButton.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.grayscale_9));
        } else {
            recordedButton.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_color));
            scheduledButton.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.grayscale_9));
        }

    }

    /**
     * When the active device is U4 the recorded tab is hidden and scheduled mode is forced;
     * otherwise the tab is shown again but the current mode is left as it is.
     */
    private void updateDeviceState() {
        if (KdspDeviceManager.getInstance().isActiveDeviceU4()) {
            recordedButton.setVisibility(View.GONE);
            scheduledMode = true;
        } else {
            recordedButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the current activity is flagged, cached programs are dropped only for rows outside the
     * visible range; otherwise the whole cache is cleared. Example: 10 rows with rows 3 to 6
     * visible removes the entries for rows 0 to 2 and 7 to 9.
     */
    @Override
    protected void releaseMemory() {
        if (recyclerView != null && getCurrentAdapter() != null) {
            if (KdgApplication.isCurrentActivityFlagged()) {
                // Get constraints
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int maxVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Get a reference to the program map
                Map<String, EPGProgram> programs = getCurrentAdapter().programsByMediaId;

                // Iterate through all items in the adapter
                for (int i = 0; i < getCurrentAdapter().getItemCount(); ++i) {
                    Media item = (Media) getCurrentAdapter().getItem(i);

                    // Clean matching items that are not visible
                    if (item != null && (i < firstVisibleItem || i > maxVisibleItem)) {
                        programs.remove(item.getId());
                    }
                }
            } else {
                // Clear all cached programs
                getCurrentAdapter().programsByMediaId.clear();
            }
        }
    }

    /**
     * Each adapter is created and filled only on the first call; later calls keep the existing
     * adapters and their first size.
     */
    @Override
    protected void setThumbSize(Size size) {
        if (recordedAdapter == null) {
            recordedAdapter = new RecordingEntityAdapter(size);
            loadRecordedEntities();
        }

        if (scheduledAdapter == null) {
            scheduledAdapter = new RecordingEntityAdapter(size);
            loadScheduledEntities();
        }
    }

    /**
     * Puts the current mode's adapter on the list and forces a full rebind.
     */
    @Override
    protected void updateLayout() {
        recyclerView.setAdapter(getCurrentAdapter());
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    protected RecordingEntityAdapter getCurrentAdapter() {
        return scheduledMode ? scheduledAdapter : recordedAdapter;
    }

    /**
     * Positions at or past the end of the current adapter's entities give null, which the delete
     * callback treats as an entity that is already gone.
     */
    @Override
    protected RecordingResponse.RecordingEntityContainer.RecordingEntity getEntity(int position) {
        RecordingEntityAdapter adapter = getCurrentAdapter();
        if (position < adapter.entities.size()) {
            return adapter.entities.get(position);
        } else {
            return null;
        }
    }

    /**
     * A null entity is ignored, and nothing happens outside MainActivity. The folder screen gets
     * the entity, the list type, and the current mode as its cancelMode.
     */
    @Override
    protected void openScreen(RecordingResponse.RecordingEntityContainer.RecordingEntity entity, String listType) {
        if (entity == null) {
            return;
        }

        if (getActivity() instanceof MainActivity) {
            RecordingFolderFragment recordingFolder = RecordingFolderFragment.newInstance();
            recordingFolder.currentEntity = entity;
            recordingFolder.cancelMode = scheduledMode;
            recordingFolder.folderType = listType;

            MainActivity mainActivity = (MainActivity) getActivity();
            // The folder fragment is added on top rather than replacing this one, and the
            // transaction is put on the back stack, so back returns to this list.
            FragmentTransaction transaction = mainActivity.fragmentManager.beginTransaction()
                    .add(R.id.main_content_container, recordingFolder);

            // removeLoginDialog gets the transaction before it is committed.
            mainActivity.removeLoginDialog(transaction);

            transaction.addToBackStack(null);
            transaction.commit();
            // Runs the commit now instead of leaving it for a later pass of the main thread.
            mainActivity.fragmentManager.executePendingTransactions();
        }
    }

    @NonNull
    @Override
    protected AbsKdspAPIResponse<ProfileResponse> deleteRecording(final int position, final RecordingResponse.RecordingEntityContainer.Recording recording, final RecordingDeletingDialogFragment.Mode mode, final RecordingPopupWindow.PopupItem popupItem) {
        return new AbsKdspAPIResponse<ProfileResponse>() {
            @Override
            public void onData(KdspAPIManager.APIResponse<ProfileResponse> response) {
                // The response can arrive after the fragment is detached, when getString and view
                // work would fail.
                if (!isAdded()) {
                    return;
                }

                // An error carried in the response body is shown with its reason as a failure
                // toast, and nothing else is done.
                if (hasError(response.getResponse()) && navActivity != null) {
                    navActivity.showDialog(ToastStyle.Fail, response.getResponse().getErrorReason());
                    return;
                }

                final int successStrId = mode.successTextResId;
                final RecordingEntityContainer.RecordingEntity entity = getEntity(position);
                // With no entity left at that position, only a reload of the tree is requested.
                if (entity == null) {
                    recordingManager.updateRecordingList();
                    return;
                }

                // The toast names the recording's title for a single recording and the folder's
                // name otherwise.
                final String name;
                if (RecordingEntityUtils.isSingleRecording(entity)) {
                    name = recording.getTitle();
                } else {
                    name = entity.getRecordingFolder().getName();
                }

                if (!TextUtils.isEmpty(name) && navActivity != null) {
                    navActivity.showDialog(ToastStyle.Success, formatString(successStrId, name));
                }

                // Besides requesting a fresh tree, the entity is removed from the manager and from
                // the adapter right away, so the row disappears without waiting for the reload.
                recordingManager.updateRecordingList();
                recordingManager.removeRecordingEntity(entity);

                RecordingEntityAdapter adapter = getCurrentAdapter();
                if (adapter.entities != null && position < adapter.entities.size()) {
                    adapter.entities.remove(position);
                }
                getCurrentAdapter().notifyDataSetChanged();

            }

            @Override
            public void onError(ApiManager.ErrorType errorType) {
                if (!isAdded()) {
                    return;
                }

                if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
                    new StringBuilder("onError: ").append(errorType);
                } else if (position < getCurrentAdapter().getItemCount()) {

                    RecordingEntityContainer.RecordingEntity entity = getEntity(position);

                    final String name;
                    if (RecordingEntityUtils.isSingleRecording(entity)) {
                        name = recording.getTitle();
                    } else {
                        name = entity.getRecordingFolder().getName();
                    }

                    // handleDialogResult gets the first chance. When it reports the error handled, the
                    // generic failure toast is skipped.
                    if (navActivity != null && navActivity.handleDialogResult(errorType, popupItem, name, null)) {
                        return;
                    }

                    new StringBuilder("onError: ").append(errorType);

                    final String errorString = String.format(getString(mode.errorTextResId), name, errorType.getExtraReason());
                    if (navActivity != null) {
                        navActivity.showDialog(ToastStyle.Fail, errorString);
                    }
                }
            }
        };
    }

    @Override
    protected RecordingResponse.RecordingEntityContainer.Recording getRecording(RecordingResponse.RecordingEntityContainer.RecordingEntity entity, int position) {
        if (RecordingEntityUtils.isSingleRecording(entity)) {
            return entity.getRecording();
        } else {
            return null;
        }
    }

    @Override
    protected ArrayList<RecordingPopupWindow.PopupItem> getPopupActions(int position) {
        ArrayList<RecordingPopupWindow.PopupItem> popupItems = new ArrayList<>();
        RecordingEntityContainer.RecordingEntity entity = getEntity(position);
        boolean isSeries = RecordingEntityUtils.isSeries(entity);
        if (scheduledMode) {
            popupItems.add(isSeries ? RecordingPopupWindow.PopupItem.CancelSeries : RecordingPopupWindow.PopupItem.CancelEpisode);
        } else {
            popupItems.add(isSeries ? RecordingPopupWindow.PopupItem.DeleteSeries : RecordingPopupWindow.PopupItem.DeleteEpisode);
        }

        return popupItems;
    }

    /**
     * Builds the recorded list: first the folders that have at least one recording that is not
     * Booked, in reverse order, then single recordings that are not Booked and have a matching
     * media. Folders here are not matched against media.
     */
    private void loadRecordedEntities() {
        List<RecordingEntityContainer.RecordingEntity> filterEntities = new ArrayList<>();

        // Add recordings series (folders)
        for (RecordingEntityContainer.RecordingEntity entity : filterUnbookedFolders(recordingManager.getSeriesEntities())) {
            if (entity.getRecordingFolder() != null) {
                filterEntities.add(entity);
            }
        }

        // Add all valid single recordings
        for (RecordingEntityContainer.RecordingEntity entity : recordingManager.getSingleRecordingEntities()) {
            if (entity.getRecording() != null) {
                if (entity.getRecording().getRecordingStatus() != RecordingEntityContainer.Recording.Status.Booked) {
                    if (attachMatchingMedia(entity)) {
                        filterEntities.add(entity);
                    }
                }
            }
        }

        // Before setThumbSize builds the adapter this only updates the empty state.
        if (recordedAdapter != null) {
            recordedAdapter.setData(Collections.unmodifiableList(MediaListManager.getInstance().medias), filterEntities);
        }

        updateEmptyState();
    }

    /**
     * Builds the scheduled list as the folders followed by the Booked single recordings in reverse
     * order. Example: Booked singles A, B, C and scheduled folders F1, F2 give F1, F2, C, B, A.
     */
    private void loadScheduledEntities() {
        List<RecordingEntityContainer.RecordingEntity> scheduledSingles = new ArrayList<>();

        // Add all valid single recordings
        for (RecordingEntityContainer.RecordingEntity entity : recordingManager.getSingleRecordingEntities()) {
            if (RecordingEntityUtils.isSingleRecording(entity)) {
                if (entity.getRecording().getRecordingStatus() == RecordingEntityContainer.Recording.Status.Booked) {
                    if (attachMatchingMedia(entity)) {
                        scheduledSingles.add(entity);
                    }
                }
            }
        }
        Collections.reverse(scheduledSingles);

        List<RecordingEntityContainer.RecordingEntity> filterEntities = filterBookedFolders(recordingManager.getSeriesEntities());
        List<RecordingEntityContainer.RecordingEntity> scheduledFolders = new ArrayList<>();
        for (RecordingEntityContainer.RecordingEntity entity : filterEntities) {
            // A folder is listed only when its recording definition reports a false status, on top
            // of the filter in filterBookedFolders.
            if (entity.getRecordingFolder() != null && !entity.getRecordingDefinition().isStatus()) {
                scheduledFolders.add(entity);
            }
        }

        scheduledSingles.addAll(0, scheduledFolders);

        if (scheduledAdapter != null) {
            // Set before setData so the adapter shows scheduled counts for the data it receives.
            scheduledAdapter.showScheduledCounts = true;
            scheduledAdapter.setData(Collections.unmodifiableList(MediaListManager.getInstance().medias), scheduledSingles);
        }

        updateEmptyState();
    }

    /**
     * Walks the media list in order and returns at the first match, so when two media share a
     * channel the earlier one wins; an empty media list gives false. The recording is the entity's
     * own, or else the first one in its folder, and without either the result is false. Example: a
     * channel id of 42 becomes "42" and matches a media whose "KDSP_ID" meta is "42".
     */
    private static boolean attachMatchingMedia(RecordingEntityContainer.RecordingEntity entity) {
        List<Media> medias = Collections.unmodifiableList(MediaListManager.getInstance().medias);
        for (Media media : medias) {
            final String mediaKdspId = media.getMeta("KDSP_ID");

            RecordingEntityContainer.Recording recording = entity.getRecording();
            if (recording == null) {
                if (!entity.optRecordingsInFolder().optRecordings().isEmpty()) {
                    recording = entity.optRecordingsInFolder().optRecordings().get(0);

                    if (recording == null) {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            final String seldevelChannelId = String.valueOf(recording.optProgramInfo().getChannelId());
            if (TextUtils.equals(mediaKdspId, seldevelChannelId)) {
                entity.setMedia(media);
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps folders with at least one recording that is not Booked and drops folders with no
     * recordings. Example: F1 all Booked, F2 and F3 each with a finished recording gives F3, F2,
     * since the result is reversed.
     */
    private static ArrayList<RecordingEntityContainer.RecordingEntity> filterUnbookedFolders(List<RecordingEntityContainer.RecordingEntity> input) {
        ArrayList<RecordingEntityContainer.RecordingEntity> results = new ArrayList<>();

        for (RecordingEntityContainer.RecordingEntity entity : input) {

            List<RecordingEntityContainer.Recording> entities = entity.optRecordingsInFolder().optRecordings();

            if (!ListUtils.isEmpty(entities)) {
                boolean hasUnbooked = false;
                for (RecordingEntityContainer.Recording recording : entities) {
                    if (recording.getRecordingStatus() != RecordingEntityContainer.Recording.Status.Booked) {
                        hasUnbooked = true;
                        break;
                    }
                }

                if (hasUnbooked) {
                    results.add(entity);
                }
            }
        }

        Collections.reverse(results);

        return results;
    }

    /**
     * Keeps, in input order, folders with at least one Booked recording, and folders with no
     * recordings whose recording definition exists and reports a false status.
     */
    private static List<RecordingEntityContainer.RecordingEntity> filterBookedFolders(List<RecordingEntityContainer.RecordingEntity> input) {
        ArrayList<RecordingEntityContainer.RecordingEntity> results = new ArrayList<>();

        for (RecordingEntityContainer.RecordingEntity entity : input) {
            List<RecordingEntityContainer.Recording> entities = entity.optRecordingsInFolder().optRecordings();

            if (!ListUtils.isEmpty(entities)) {
                boolean isFolderScheduled = false;

                for (RecordingEntityContainer.Recording recording : entities) {
                    if (recording.getRecordingStatus() == RecordingEntityContainer.Recording.Status.Booked) {
                        isFolderScheduled = true;
                        break;
                    }
                }
                if (isFolderScheduled) {
                    results.add(entity);
                }
            } else {
                if (entity.getRecordingDefinition() != null && !entity.getRecordingDefinition().isStatus()) {
                    results.add(entity);
                }
            }
        }

        return results;
    }


    /**
     * Takes the manager's folder entities that hold at least one recording for the given tab,
     * Booked for scheduled and anything else for recorded; the break adds each folder at most
     * once. Only folders with a matching media are kept.
     */
    private void refreshFolders(boolean isScheduled) {

        List<RecordingEntityContainer.RecordingEntity> members = recordingManager.getFoldersEntities();

        List<RecordingEntityContainer.RecordingEntity> allRecordingEntities = new ArrayList<>();

        for (RecordingEntityContainer.RecordingEntity entity : members) {
            if (entity != null && entity.getRecordingsInFolder() != null) {
                for (RecordingEntityContainer.Recording recording : entity.getRecordingsInFolder().optRecordings()) {
                    if (isScheduled) {
                        if (recording.getRecordingStatus() == RecordingEntityContainer.Recording.Status.Booked) {
                            allRecordingEntities.add(entity);
                            break;
                        }
                    } else if (recording.getRecordingStatus() != RecordingEntityContainer.Recording.Status.Booked) {
                        allRecordingEntities.add(entity);
                        break;
                    }
                }
            }
        }

        ArrayList<RecordingEntityContainer.RecordingEntity> recordingEntities = new ArrayList<>();

        for (RecordingEntityContainer.RecordingEntity recording : allRecordingEntities) {
            if (attachMatchingMedia(recording)) {
                recordingEntities.add(recording);
            }
        }

        // An empty result hides the strip but leaves the adapter's previous folders in place.
        if (!ListUtils.isEmpty(recordingEntities)) {
            foldersLayout.setVisibility(View.VISIBLE);
            foldersAdapter.folders = recordingEntities;
            foldersAdapter.listType = "my_folders";
            foldersAdapter.notifyDataSetChanged();
        } else {
            foldersLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The empty state depends only on whether the filtered device list is empty, not on how many
     * recordings there are. When the fragment is not added, the list branch is taken.
     */
    private void updateEmptyState() {
        if (isAdded() && KdspDeviceManager.getInstance().getFilteredDevices().isEmpty()) {
            if (!emptyStateShown) {
                emptyStateShown = true;
                emptyStub.inflate();

                titleView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);

            } else {
                emptyStub.setVisibility(View.VISIBLE);

                titleView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            titleView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);

            emptyStub.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNavigatorReady(SearchBarView searchBar) {
        searchBar.setClearVisible(false);
        searchBar.setSection(NavigationSection.RECORDING, getString(R.string.home_recording_tab));
        searchBar.setSearchEnabled(true);
        searchBar.setStatusEnabled(true);
        searchBar.getStatusView().locked = false;
        // The back control is shown only while InsideNetworkManager reports the home network.
        searchBar.setBackVisible(InsideNetworkManager.shouldShowInsideNetwork());
    }

    /**
     * A tree change can alter the device, so device state is refreshed before the content, and a
     * mode that the device forced shows on the tabs and puts its adapter on the list.
     */
    @Override
    public void onUpdated() {
        updateDeviceState();
        updateTabColors(scheduledMode);
        refreshContent();
        if (recyclerView.getAdapter() != getCurrentAdapter()) {
            updateLayout();
        }
    }

    @Override
    protected void refreshContent() {
        if (scheduledMode) {
            loadScheduledEntities();
        } else {
            loadRecordedEntities();
        }

        // The folder strip is filled once its adapter exists; until then the first sized layout
        // fills it.
        if (foldersAdapter != null) {
            refreshFolders(scheduledMode);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops tree updates from reaching a fragment whose views are being
        // torn down.
        recordingManager.removeOnRecordingsTreeUpdatedListener(this);

        super.onDestroyView();

    }

    /**
     * Reapplies the search bar setup to the base class navigator.
     */
    public final void refresh() {
        onNavigatorReady(navigator);
    }
}
