/*
 * Shows the user's recordings in a grid and handles taps, image taps and menu-button taps on each
 * cell. The base class builds the RecyclerView, spacing decoration and touch listener, and
 * subclasses supply the adapter, entities, layout and actions through overridable hooks. A tap
 * opens program details for a recording or shows failure details. Menu choices go through a mapper
 * into cancel or delete flows. Thumbnail size is worked out once the list has a real measured
 * size, then passed to setThumbSize before updateLayout.
 */
package com.seldevel.kdg.fragments.recording;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.activities.abs.ActivityDialogHost;
import com.seldevel.kdg.activities.abs.ProgramActionListener;
import com.seldevel.kdg.dialogs.ErrorDialogFragment;
import com.seldevel.kdg.dialogs.RecordingDeletingDialogFragment;
import com.seldevel.kdg.fragments.abs.AbstractKalturaFragment;
import com.seldevel.kdg.fragments.recording.actions.RecordingDeleteHandler;
import com.seldevel.kdg.fragments.recording.actions.RecordingPopupWindow;
import com.seldevel.kdg.fragments.recording.mapping.RecordingTypeMapper;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.types.Size;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.kdg.util.ViewUtils;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ScreenName;
import com.seldevel.kdg.widget.sectionview.AdditionMenuTouchListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspAPIManager;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.responses.EpgDataResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MediaPictureContainer;
import com.seldevel.sdk.utils.SeldevelKeyMultiValueContainer;

import java.util.ArrayList;
import java.util.Date;

/**
 * Every hook from refreshContent down to setThumbSize throws IllegalArgumentException here, so a
 * usable subclass must override all of them and also return a real layout from getLayoutId.
 */
public class RecordingBaseFragment extends AbstractKalturaFragment {
	
	static final String TAG = "RecordingBaseFragment";
	
	protected RecyclerView recyclerView;
	protected GridLayoutManager layoutManager;
	/**
	 * Shared singleton used here only to look up EPG data for the recording being opened.
	 */
	protected KdspRecordingManager recordingManager = KdspRecordingManager.getInstance();
	/**
	 * Set in onAttach only when the activity implements the interface, so it stays null otherwise
	 * and onStart then skips the bottom-margin logic.
	 */
	protected ProgramActionListener hostActivity;
	protected ActivityDialogHost navActivity;
	/**
	 * Kept as a field so onStart can change its extra bottom space after the view exists.
	 */
	private ItemSpacingDecoration itemDecoration;
	protected ViewStub emptyStub;

	/**
	 * Item taps and image taps both open the recording, while the menu button opens the action
	 * popup for that position.
	 */
	AdditionMenuTouchListener touchListener =  new AdditionMenuTouchListener(getActivity() , new AdditionMenuTouchListener.AdditionMenuCallback() {

        @Override
        public void onItemClick(int position) {
            openRecording(position);
        }

        @Override
        public void onImageClick(int position) {
            openRecording(position);
        }

        @Override
        public void onMenuButtonClick(View button, final int position) {
            showRecordingMenu(button, position);
        }
    });

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so the adapter held by a subclass can
		// already exist when onCreateView runs again, which is why that method checks
		// getAdapter().
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(getLayoutId(), container, false);

		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_recording);

		final int spacingBetweenRows = (int) getResources().getDimension(R.dimen.home_recycler_view_item_vertical_spacing);
		final int spacingBetweenColumns = (int) getResources().getDimension(R.dimen.home_recycler_view_item_horizontal_spacing);
		final int spanCount = getResources().getInteger(R.integer.recording_span_count);

		// Total horizontal spacing subtracted from the list width before it is split into columns,
		// for example 3 columns with 16px spacing give 48px.
		final int horizontalMargin = spanCount * spacingBetweenColumns;
		layoutManager = new GridLayoutManager(getActivity(), spanCount);

		recyclerView.setHasFixedSize(true);

		final RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
		((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
		recyclerView.setNestedScrollingEnabled(false);

		itemDecoration = new ItemSpacingDecoration(spacingBetweenColumns, spacingBetweenRows, spanCount);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(itemDecoration);
		// Removing first keeps the listener registered at most once on this view.
		recyclerView.removeOnItemTouchListener(touchListener);
		recyclerView.addOnItemTouchListener(touchListener);
		if (getAdapter() == null) {
			// thumbnail size depends on the measured width, so wait for the first real layout
			recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					final int width = right - left;
					// Layout passes with zero width or height are ignored, so the listener stays
					// attached until the first real size arrives.
					if (width <= 0 || bottom - top <= 0) {
						return;
					}
					// Phones split the measured width across the columns with integer division,
					// for example (1000 - 48) / 3 = 317px; tablets use the fixed
					// recording_item_thumb_height dimension as the width instead.
					final int thumbWidth = DeviceUtils.isTablet() ? (int) getResources().getDimension(R.dimen.recording_item_thumb_height) : (width - horizontalMargin) / spanCount;
					final Size px = ViewUtils.createAspectSize(thumbWidth);
					// The listener removes itself so the thumbnail size is computed and applied
					// only once per created view.
					recyclerView.removeOnLayoutChangeListener(this);
					setThumbSize(px);
					updateLayout();
				}
			});
		} else {
			updateLayout();
		}

		emptyStub = (ViewStub) view.findViewById(R.id.empty_recording_stub);
		return view;
	}

	@Override
    public void onTrimMemory(int trimMemoryCode) {
        super.onTrimMemory(trimMemoryCode);
		releaseMemory();
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// notify adapter when view created to reflect data update
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				if (getAdapter() != null) {
					getAdapter().notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// refreshContent runs only once a subclass has created its adapter; before that the first
		// layout pass handles setup.
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				if (getAdapter() != null) {
					refreshContent();
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		int bottomMargin = 0;
		if (hostActivity != null) {
			// The extra bottom space equals the player height dimension only while the host
			// reports playback as available; otherwise it is reset to 0.
			if (hostActivity.isPlaybackAvailable()) {
				bottomMargin = getResources().getDimensionPixelSize(R.dimen.player_multtask_player_height);
			}

			// Nothing is rebound when the margin is unchanged. Otherwise only the items from the
			// last row's start index onward are rebound, because only those are affected by the
			// extra bottom space.
			if (itemDecoration != null && itemDecoration.getExtraBottom() != bottomMargin) {
				itemDecoration.setExtraBottom(bottomMargin);
				if (getAdapter() != null) {
					int lastRowStart = itemDecoration.lastRowStartIndex(getAdapter().getItemCount());
					getAdapter().notifyItemRangeChanged(lastRowStart, getAdapter().getItemCount() - lastRowStart);
				}
			}

		}

		AnalyticsManager.getInstance().trackScreen(new ScreenName("Recording Page"));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host may implement either interface, both or neither, and each one is checked
		// separately.
		if (activity instanceof ProgramActionListener) {
			hostActivity = (ProgramActionListener) activity;
		}
		if (activity instanceof ActivityDialogHost) {
			navActivity = (ActivityDialogHost) activity;
		}
	}

	protected final void openRecording(final int position) {
		RecordingResponse.RecordingEntityContainer.RecordingEntity recordingEntity = getEntity(position);
		// A null recording skips both the failure dialog and the details lookup and falls through
		// to openScreen at the end.
		final RecordingResponse.RecordingEntityContainer.Recording recording = getRecording(recordingEntity, position);
		if (recording != null) {
			if (recording.getRecordingStatus() == RecordingResponse.RecordingEntityContainer.Recording.Status.Failed) {
				FragmentManager fragmentManager = getFragmentManager();
				if (fragmentManager != null) {
					final String reason = recording.getFailMessage();
					// The dialog shows the fail message, or the fail code when the message is
					// empty, and its button runs the same DeleteEpisode action as the popup menu.
					ErrorDialogFragment.showRecordingFailedDetails(fragmentManager, "fragment_tag_recording_error",
							recording.getTitle(), TextUtils.isEmpty(reason) ? recording.getFailCode() : reason, getActivity().getApplicationContext(), new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									onRecordingAction(RecordingPopupWindow.PopupItem.DeleteEpisode, position);
								}
							});
				}
				return;
			}

			// The details dialog is only available in MainActivity; in any other host a non-null
			// recording produces no action.
			if (getActivity() != null && getActivity() instanceof MainActivity && recording != null) {
				String eventId = recording.getEventId();
				if (!TextUtils.isEmpty(eventId)) {
					// Only the part of the event id after its first five characters is sent to the
					// EPG lookup.
					eventId = eventId.substring(5);
				}
				recordingManager.getEPGData(eventId, new AbsKdspAPIResponse<EpgDataResponse>() {

					@Override
					public void onError(ApiManager.ErrorType message) {
						// a failed lookup leaves the screen unchanged
					}

					@Override
					public void onData(final KdspAPIManager.APIResponse<EpgDataResponse> data) {
						// The response is used only after this null check, and its fields are
						// copied into a new EPGProgram for the details dialog.
						if (data == null) {
							return;
						}
						EpgDataResponse epgData = data.getResponse();
						EPGProgram program = new EPGProgram();
						// An empty channel id becomes 0, while a non-numeric one makes
						// Integer.parseInt throw NumberFormatException inside this callback.
						program.setEPGChannelId(!TextUtils.isEmpty(epgData.channelId) ? Integer.parseInt(epgData.channelId) : 0);
						program.setProgramEndTime(new Date(epgData.endDateTimeMillis));
						program.setProgramStartTime(new Date(epgData.startDateTimeMillis));
						program.setProgramName(epgData.title);
						program.setProgramIdentifierStr("tvtv:" + epgData.Id);
						program.setProgramDescription(epgData.textText);
						program.setProgramLargeImageUrl(epgData.optImageSourceUrl());
						SeldevelKeyMultiValueContainer metaTags = program.getMetaTags();
						// These tags are always added, even when their values are empty; director
						// and actors below are added only when non-empty.
						metaTags.addValue("Episode num", epgData.seriesNumber);
						metaTags.addValue("season_id", epgData.seriesId);
						metaTags.addValue("genre", epgData.getStringValue("tvtv"));
						metaTags.addValue("subtitle", epgData.getStringValue("short"));
						metaTags.addValue("country", epgData.getCountry());
						metaTags.addValue("year", epgData.getProductionYear());
						final String director = epgData.getStringValue("director");
						if (!TextUtils.isEmpty(director)) {
							metaTags.addValue("director", director);
						}
						final String actors = epgData.getActorsString();
						if (!TextUtils.isEmpty(actors)) {
							metaTags.addValue("actors", actors);
						}
						// postParse runs after all fields and meta tags are set, and the recording
						// is linked afterwards so the dialog can act on it.
						program.postParse();
						program.setLinkedRecording(recording);
						EpgDataResponse epgDataResponse = data.getResponse();
						String channelName = epgDataResponse.getChannelName();
						// A channel is looked up by name in the shared media list; when there is
						// no match, a stand-alone Media is built from the EPG response with an
						// empty channel number.
						Media channel = MediaListManager.getInstance().findByName(channelName);
						if (channel == null) {
							Media newChannel = new Media();
							newChannel.setName(epgDataResponse.channelName);
							String channelNumber = "";
							if (channel != null) {
								channelNumber = channel.getMeta("Channel number");
							}
							newChannel.addMeta("Channel number", channelNumber);

							MediaPictureContainer container = new MediaPictureContainer();
							// The picture size comes from string fields parsed with
							// Integer.parseInt, which throws if either is not numeric.
							container.setHeight(Integer.parseInt(epgDataResponse.optImageSrcHeight()));
							container.setWidth(Integer.parseInt(epgDataResponse.optImageScrWidth()));
							container.setUrl(epgDataResponse.optImageName());
							newChannel.addMediaPictureContainer(container);
							channel = newChannel;
						}
						// The activity is checked again because the fragment may have detached
						// while the request was running.
						if (getActivity() != null) {
							((MainActivity) getActivity()).showProgramInfoDialog(channel, program, null, true, false);
						}
					}
				});
			}
			return;
		}
		// Reached only when getRecording returned null, so the subclass decides what to open for
		// that entity.
		openScreen(recordingEntity, "my_recordings");
	}

	/**
	 * check if an error occurred
	 */
	protected static boolean hasError(final ProfileResponse response) {
		// True only for a non-null response that has a non-empty error reason.
		return response != null && !TextUtils.isEmpty(response.getErrorReason());
	}

	protected final String formatString(int textId, String word) {
        // Returns an empty string while the fragment is not added, because getString needs an
        // attached context.
        if(this.isAdded())
            return String.format(getString(textId), word);
        else
            return "";
	}

	protected void refreshContent() {
		throw new IllegalArgumentException("Must be overrided!");
	}

	protected RecyclerView.Adapter getAdapter() {
		throw new IllegalArgumentException("Must be overrided!");
	}

	/**
	 * The returned callback is handed to RecordingDeleteHandler and receives the server result for
	 * the chosen mode.
	 */
	protected AbsKdspAPIResponse<ProfileResponse> deleteRecording(final int position, final RecordingResponse.RecordingEntityContainer.Recording recording, final RecordingDeletingDialogFragment.Mode mode, final RecordingPopupWindow.PopupItem popupItem) {
		throw new IllegalArgumentException("Must be overrided!");
	}

	protected ArrayList<RecordingPopupWindow.PopupItem> getPopupActions(final int position) {
		throw new IllegalArgumentException("Must be overrided!");
	}

	protected void openScreen(RecordingResponse.RecordingEntityContainer.RecordingEntity item, final String touchPoint) {
		throw new IllegalArgumentException("Must be overrided!");
	}

	@Nullable
	protected RecordingResponse.RecordingEntityContainer.Recording getRecording(final RecordingResponse.RecordingEntityContainer.RecordingEntity item, final int position) {
		throw new IllegalArgumentException("Must be overrided!");
	}

	protected RecordingResponse.RecordingEntityContainer.RecordingEntity getEntity(final int position) {
		throw new IllegalArgumentException("Must be overrided!");
	}
	
	protected void releaseMemory() {
		throw new IllegalArgumentException("Must be overrided!");
	}

	protected void updateLayout() {
		throw new IllegalArgumentException("Must be overrided!");
	}
	
	protected void setThumbSize(Size px) {
		throw new IllegalArgumentException("Must be overrided!");
	}

	private void showRecordingMenu(View button, final int position) {
		RecordingPopupWindow.Builder builder = new RecordingPopupWindow.Builder();
		builder.context = getActivity();
		builder.atBottom = false;
		builder.anchorType = RecordingPopupWindow.POPUP_LAYOUT_RECORDING_TYPE_SELECTION;
		builder.items = getPopupActions(position);
		// On phones the popup is lifted by the button's height so it opens over the button; on
		// tablets it opens with no vertical offset.
		builder.yOffset = !DeviceUtils.isTablet() ? -button.getHeight() : 0;
		final RecordingPopupWindow popup = builder.build();
		popup.listener = new RecordingPopupWindow.OnItemSelectedListener() {
			@Override
			public void onItemSelected(RecordingPopupWindow anchor, RecordingPopupWindow.PopupItem action) {
				// The popup is dismissed after the action has started, whether the action executes
				// right away or opens a confirmation.
				onRecordingAction(action, position);
				anchor.dismiss();
			}
		};
		popup.show(button);
	}

	private void onRecordingAction(RecordingPopupWindow.PopupItem action, int position) {
		// The chosen popup item decides the dialog mode, and only the two cancel modes take the
		// immediate path below.
		RecordingDeletingDialogFragment.Mode dialogType = RecordingTypeMapper.map(action);

		RecordingResponse.RecordingEntityContainer.RecordingEntity recordingEntity = getEntity(position);
		RecordingResponse.RecordingEntityContainer.Recording recording = getRecording(recordingEntity, position);

		// cancelling runs directly, deleting asks for confirmation first
		if (dialogType != RecordingDeletingDialogFragment.Mode.CancelRecording && dialogType != RecordingDeletingDialogFragment.Mode.CancelSeries) {
			RecordingDeleteHandler handler = new RecordingDeleteHandler();
			handler.dialogType = dialogType;
			handler.recording = recording;
			handler.recordingEntity = recordingEntity;
			// deleteRecording is called while the handler is being built, before any confirmation
			// is shown, so a subclass should only prepare its callback there.
			handler.response = deleteRecording(position, recording, dialogType, action);
			handler.show(getFragmentManager());
			return;
		}
		RecordingDeleteHandler handler = new RecordingDeleteHandler();
		handler.dialogType = dialogType;
		handler.recording = recording;
		handler.recordingEntity = recordingEntity;
		handler.response = deleteRecording(position, recording, dialogType, action);
		// Cancel modes run right away, with no confirmation dialog.
		handler.execute();
	}

	protected int getLayoutId() {
		// Subclasses override this to supply the layout inflated in onCreateView, which must
		// contain the recycler_recording list and the empty_recording_stub.
		return -1;
	}
}
