/*
 * Drives the EPG channel list. It puts a channel list into the adapter, requests the program live
 * at epgTime for each channel as its row becomes visible, and cancels requests for rows that
 * scroll away. pendingEpgRequests is checked before every request, so a channel is not asked for
 * again while one is in flight. setListView and setActivity must come before initialize, and
 * initialize before selectCategory, updateTime or reloadTime, since those read listView and
 * mediaList. The bridge classes and FavoriteCallback reach back into the package-private fields.
 */
package com.seldevel.kdg.fragments.epg.guide;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.epg.adapters.EpgChannelAdapter2;
import com.seldevel.kdg.menu.MenuItemHelper;
import com.seldevel.kdg.logic.AppSession;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ActionEvent;
import com.seldevel.kdg.widget.ChannelBookmarkView;
import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.utils.ListUtils;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MenuItem;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.epg.EpgManager;
import com.seldevel.sdk.utils.VisibleItemTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public final class EpgListPresenter implements EpgListView, KdspRecordingManager.OnRecordingsTreeUpdatedListener,
		EpgManager.ProgramsListener, VisibleItemTracker.ItemVisibilityListener {
	/**
	 * Weak, so the presenter does not keep the activity alive; it is null until setActivity gets a
	 * non-null activity.
	 */
	WeakReference<Activity> activityRef;
	ListView listView;
	/**
	 * Package-private so the bridge and callback classes can read it.
	 */
	EpgChannelAdapter2 adapter;
	private VisibleItemTracker scrollListener;
	/**
	 * Unmodifiable full channel list from initialize; it is the source for category 0 and for the
	 * favorites filter.
	 */
	private List<Media> mediaList;
	/**
	 * True only while category 1 is shown; onDragEnded uses it to drop rows that are no longer
	 * favorites.
	 */
	private boolean favoritesOnly;
	/**
	 * Maps a channel external id to the EpgManager request id; the entry is removed on response or
	 * on cancel.
	 */
	private Map<String, Integer> pendingEpgRequests = new HashMap<String, Integer>();
	/**
	 * Instant the guide shows. It is passed as both start and end of each request, so the result
	 * is the program live at that moment.
	 */
	private long epgTime = System.currentTimeMillis();
	/**
	 * Maps a channel id to its in-flight favorite request id; -1 marks that no request is in
	 * flight.
	 */
	Map<String, Integer> favoriteRequests = new HashMap<String, Integer>();

	public EpgListPresenter(Context context) {
		adapter = new EpgChannelAdapter2(context);

		// The listener is handed to the adapter class through a static setter rather than to this
		// adapter instance.
		final ChannelBookmarkView.BookmarkListener bookmarkListener = new ChannelBookmarkView.BookmarkListener() {
			@Override
			public void onDragStarted(final EpgChannelAdapter2.FavoriteStateListener view, final String channelId,
					final boolean favorite) {
				// When offline, starting a drag changes nothing; onDragEnded then offers login and
				// redoes the toggle.
				if (InsideNetworkManager.isConnected()) {
					view.setFavoriteState(favorite);
					toggleFavorite(channelId);
				}
			}

			@Override
			public void onDragEnded(final EpgChannelAdapter2.FavoriteStateListener view, final String channelId,
					final boolean favorite) {
				// In the favorites view, a channel whose favorite state was just cleared loses its
				// row. The adapter gets a new list without that channel instead of an in-place
				// edit.
				if (!MediaListManager.getInstance().isFavorite(channelId) && favoritesOnly) {
					// remove the first channel with this id from the shown list
					Iterator<Media> iterator = adapter.mediaList.iterator();
					while (iterator.hasNext()) {
						Media media = iterator.next();
						if (media.getId().equals(channelId)) {
							ArrayList<Media> remaining = new ArrayList<Media>(adapter.mediaList);
							remaining.remove(media);
							adapter.setMediaList(remaining);
							break;
						}
					}
				}
				// Offline case: after a successful login the row is redrawn and the toggle is
				// applied; cancelling leaves everything as it was.
				if (!InsideNetworkManager.isConnected()) {
					if (activityRef != null && activityRef.get() != null
							&& activityRef.get() instanceof MainActivity) {
						(((MainActivity) activityRef.get())).showLoginThen(new MainActivity.ResultCallback() {
							@Override
							public void onSuccess() {
								adapter.notifyDataSetChanged();
								view.setFavoriteState(favorite);
								toggleFavorite(channelId);
							}

							@Override
							public void onCancel() {
							}
						});
					}
				}
			}
		};

		EpgChannelAdapter2.setBookmarkStateListener(bookmarkListener);

	}

	@Override
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	public void onItemVisible(int position) {
		Media media = (Media) adapter.getItem(position);
		String channelExternalID = EpgManager.getInstance().getMediaExternalId(media);
		// Channels that already have a program, or a request pending, are skipped. Scrolling a row
		// back into view therefore costs no extra request.
		if (!adapter.hasProgram(channelExternalID)) {
			// try to load program data
			if (!pendingEpgRequests.containsKey(channelExternalID)) {
				int requestID = EpgManager.getInstance().requestPrograms(channelExternalID,
						epgTime, epgTime, this);
				pendingEpgRequests.put(channelExternalID, requestID);
			}
		}
	}

	@Override
	public void onItemHidden(int position) {
		// Guards against positions past the end of a list that was replaced while the row was
		// still tracked.
		if (position < adapter.getCount()) {
			Media media = (Media) adapter.getItem(position);
			String channelExternalID = EpgManager.getInstance().getMediaExternalId(media);

			// check if data request for this channel is still pending and cancel
			// request
			if (pendingEpgRequests.containsKey(channelExternalID)) {
				Integer requestID = pendingEpgRequests.remove(channelExternalID);
				EpgManager.getInstance().cancelProgramsRequest(requestID.intValue());
			}
		}
	}

	@Override
	public void onPrograms(String mediaExternalID, List<EPGProgram> programs, long fromDate,
			long toDate) {
		// Cleared first, so a later visibility event can request this channel again even if
		// nothing usable came back.
		pendingEpgRequests.remove(mediaExternalID);
		// Only the first returned program is kept, since each request covers a single instant.
		EPGProgram program = programs.size() > 0 ? programs.get(0) : null;

		// add program to adapter and refresh row if visible if program data
		// exists
		if (program != null) {
			boolean sameProgram = adapter.programs.containsKey(mediaExternalID)
					&& adapter.programs.get(mediaExternalID) == program;
			boolean sameIdentifier = adapter.programs.containsKey(mediaExternalID)
					&& adapter.programs.get(mediaExternalID) != null
					&& adapter.programs.get(mediaExternalID).getEPGProgramIdentifier() == program
							.getEPGProgramIdentifier();
			// The cache is replaced only when the program is neither the same object nor one with
			// the same program identifier. This avoids redrawing for a repeat answer.
			if (!sameProgram && !sameIdentifier) {
				adapter.programs.put(mediaExternalID, program);
				// find media index
				int index = -1;
				// Linear search for the channel's row; index stays -1 when no listed channel has
				// this external id.
				for (int i = 0; i < adapter.mediaList.size(); i++) {
					if (EpgManager.getInstance().getMediaExternalId(adapter.mediaList.get(i)) != null
							&& EpgManager.getInstance().getMediaExternalId(adapter.mediaList.get(i))
									.equals(mediaExternalID)) {
						index = i;
						break;
					}
				}

				// refresh row if visible
				if (index >= listView.getFirstVisiblePosition()
						&& index <= listView.getLastVisiblePosition()) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void updateTime(long time) {
		refreshPrograms(time, true);
	}

	/**
	 * Runs in two passes. First it drops cached programs that are not live at the new time, over
	 * all rows. Then it requests data for visible rows only. For example, moving from 20:00 to
	 * 22:00 evicts a program ending at 21:00 and re-requests it if that row is on screen.
	 */
	private void refreshPrograms(long time, boolean invalidateItems) {
		epgTime = time;

		// clear program data that is not live at the new time
		for (int i = 0; i < adapter.getCount(); i++) {
			Media media = (Media) adapter.getItem(i);
			String channelExternalID = EpgManager.getInstance().getMediaExternalId(media);

			if (adapter.hasProgram(channelExternalID)) {
				if (!adapter.isProgramLive(channelExternalID, epgTime)) {
					adapter.removeProgram(channelExternalID);
				}
			}
		}

		// for all visible items, if we do not have program data, start request
		// for data
		for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
			Media media = (Media) adapter.getItem(i);
			String channelExternalID = EpgManager.getInstance().getMediaExternalId(media);

			// A request starts only when the channel has no live program, no cached program and no
			// pending request.
			if (!adapter.isProgramLive(channelExternalID, epgTime)
					&& !adapter.hasProgram(channelExternalID)
					&& !pendingEpgRequests.containsKey(channelExternalID)) {
				int requestID = EpgManager.getInstance().requestPrograms(channelExternalID,
						epgTime, epgTime, this);
				pendingEpgRequests.put(channelExternalID, requestID);
			}
		}

		// resume passes false because it calls refresh straight afterwards.
		if (invalidateItems) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void reloadTime(final long time) {
		// Unlike refreshPrograms, this requests every visible channel without a pending request,
		// even one still cached, and uses a separate listener for the responses.
		epgTime = time;

		// clear program data that is not live at the new time
		for (int i = 0; i < adapter.getCount(); i++) {
			Media media = (Media) adapter.getItem(i);
			String channelExternalID = EpgManager.getInstance().getMediaExternalId(media);

			if (adapter.hasProgram(channelExternalID)) {
				if (!adapter.isProgramLive(channelExternalID, epgTime)) {
					adapter.removeProgram(channelExternalID);
				}
			}
		}

		// for all visible items without a pending request, start request
		// for data
		for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
			Media media = (Media) adapter.getItem(i);
			final String channelExternalID = EpgManager.getInstance().getMediaExternalId(media);

			if (!pendingEpgRequests.containsKey(channelExternalID)) {
				EpgManager.ProgramsListener mProgramsListener = new EpgManager.ProgramsListener() {

					@Override
					public void onPrograms(String pMediaExternalID, List<EPGProgram> pPrograms,
							long pFromDate, long pToDate) {
						// Removed before the loop so the follow-up request below can be registered
						// under the same id.
						pendingEpgRequests.remove(pMediaExternalID);

						for (EPGProgram program : pPrograms) {
							// Asks for the program live 60,001 ms past this channel's program end
							// (end 1,000,000 gives 1,060,001).
							long nextTime = (program.getProgramEndTime().getTime() + 60000) + 1;
							if (!pendingEpgRequests.containsKey(pMediaExternalID)) {
								int requestID = EpgManager.getInstance().requestPrograms(
										pMediaExternalID, nextTime, nextTime, EpgListPresenter.this);
								pendingEpgRequests.put(pMediaExternalID, requestID);
							}
							// The cached program is dropped and the list redrawn, so the row waits
							// for the follow-up answer, which goes to the presenter's own
							// onPrograms.
							adapter.removeProgram(pMediaExternalID);
							adapter.notifyDataSetChanged();
							adapter.notifyDataSetChanged();
						}
					}
				};
				int requestID = EpgManager.getInstance().requestPrograms(channelExternalID,
						epgTime, epgTime, mProgramsListener);
				pendingEpgRequests.put(channelExternalID, requestID);
			}
		}
	}

	@Override
	public void setActivity(Activity activity) {
		// Passing null clears the reference, which disables both click actions in
		// ChannelClickBridge.
		activityRef = null;
		if (activity != null) {
			activityRef = new WeakReference<Activity>(activity);
		}
	}

	@Override
	public void selectCategory(int which) {

		// The EPG menu's children are looked up for every call, but only the default case uses
		// them.
		List<MenuItem> epgCategories = MenuItemHelper.findEpgItem(AppSession.getInstance().rootMenu)
				.getChildren();

		switch (which) {

		// Removes DVR channels from whatever the adapter currently shows, then requests programs
		// for the rows in view.
		case -1:
			adapter.setMediaList(withoutDvrChannels(adapter.mediaList));
			for (int i = listView.getFirstVisiblePosition(); i <= listView
					.getFirstVisiblePosition() + listView.getChildCount()
					&& i < adapter.getCount(); i++) {
				onItemVisible(i);
			}
			break;

		case 0:
			this.favoritesOnly = false;
			// When logged out, DVR channels are hidden and the program refresh is skipped.
			if (!MediaListManager.getInstance().isLoggedIn()) {
				adapter.setMediaList(withoutDvrChannels(mediaList));
				break;
			}
			adapter.setMediaList(mediaList);
			refreshPrograms(epgTime, true);
			break;

		case 1:
			this.favoritesOnly = true;
			List<Media> favoritesMediaList = new ArrayList<Media>();
			boolean isLoggedIn = MediaListManager.getInstance().isLoggedIn();
			// Keeps every favorite when logged in. When logged out it keeps only favorites that
			// are not DVR channels. For example, a favorite DVR channel is shown only after login.
			for (int i = 0; i < mediaList.size(); i++) {
				Media media = mediaList.get(i);
				if (MediaListManager.getInstance().isFavorite(media.getId())) {
					if (isLoggedIn || media.isDvrChannel()) {
						if (isLoggedIn) {
							favoritesMediaList.add((mediaList.get(i)));
						}
					} else {
						favoritesMediaList.add((mediaList.get(i)));
					}
				}
			}
			adapter.setMediaList(favoritesMediaList);
			// request program info for first visible items

			for (int i = listView.getFirstVisiblePosition(); i <= listView
					.getFirstVisiblePosition() + listView.getChildCount()
					&& i < adapter.getCount(); i++) {
				onItemVisible(i);
			}
			break;
		default:
			try {
				this.favoritesOnly = false;
				// which indexes the EPG menu's children. That child's ChannelID, read from its
				// filtered URL JSON, selects the channels to load. On a JSON error the error is
				// printed and the list stays as it was.
				String channelID = (String) epgCategories.get(which)
						.getFilteredJSONObjectFromUrl().get("ChannelID");
				ApiManager.getInstance().getMediaByOrder(
						channelID, APIConstants.MediaOrderByEnum.None, new ApiListener<List<Media>>() {

							@Override
							public void onSuccess(ApiManager.ResponseWrapper<List<Media>> response) {
								// Same DVR rule as case 0: logged-out users never see DVR
								// channels.
								if (!MediaListManager.getInstance().isLoggedIn()) {
									adapter.setMediaList(withoutDvrChannels(response.getResponse()));

								} else {
									adapter.setMediaList(response.getResponse());
								}

								for (int i = listView.getFirstVisiblePosition(); i <= listView
										.getFirstVisiblePosition() + listView.getChildCount()
										&& i < adapter.getCount(); i++) {
									onItemVisible(i);
								}
							}

							@Override
							public void onError(ApiManager.ErrorType errorType) {
							}
						});
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Always returns a new list and leaves the input untouched; it is empty when ListUtils reports
	 * the input empty.
	 */
	private static List<Media> withoutDvrChannels(List<Media> mediaList) {
		List<Media> media = new ArrayList<Media>();
		if (ListUtils.isEmpty(mediaList)) {
			return media;
		}
		for (int i = 0; i < mediaList.size(); i++) {
			if (!mediaList.get(i).isDvrChannel()) {
				media.add(mediaList.get(i));
			}
		}
		return media;
	}

	@Override
	public void setDisplayMode(int mode) {
		// The mode is stored as the adapter's last-item padding. A redraw is needed only when the
		// last row is on screen, since only that row uses it.
		adapter.lastItemPadding = mode;
		if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void resume() {
		adapter.startTime = System.currentTimeMillis();
		// Jumps the guide forward to now when its time lies in the past. For example, a guide left
		// at 10:00 and resumed at 10:05 drops programs not live at 10:05.
		if (epgTime < System.currentTimeMillis()) {
			refreshPrograms(System.currentTimeMillis(), false);
		}
		refresh();
	}

	@Override
	public void onUpdated() {
		// Called when the recordings tree changes; it redraws the rows so recording state stays
		// current.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void initialize() {
		// The full list is wrapped as unmodifiable; category changes hand the adapter new lists
		// rather than editing this one.
		mediaList = Collections.unmodifiableList(MediaListManager.getInstance().medias);
		adapter.setMediaList(mediaList);
		scrollListener = new VisibleItemTracker(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(scrollListener);
		adapter.scrollStateListener = new ScrollStateBridge(this);
		adapter.imageLoadedListener = new ImageLoadedBridge(this);
		adapter.channelClickListener = new ChannelClickBridge(this);
		// Registers for recording updates so onUpdated redraws the list.
		KdspRecordingManager.getInstance().addOnRecordingsTreeUpdatedListener(this);
	}

	/** Toggles Favorite state for media id */
	private void toggleFavorite(String id) {
		// An earlier favorite request for this channel is cancelled first, so only the newest
		// toggle can succeed or roll back.
		if (favoriteRequests.get(id) != null && favoriteRequests.get(id) != -1) {
			ApiManager.getInstance().cancelRequest(favoriteRequests.get(id));
			favoriteRequests.put(id, -1);
		}

		// The current state is read before the flip, and FavoriteCallback keeps it for a rollback.
		boolean isFavorite = MediaListManager.getInstance().isFavorite(id);
		// Set/Unset the favorite Mark of this item Optimistically !
		MediaListManager.getInstance().putFavoriteState(id, !isFavorite);

		Media media = MediaListManager.findMediaById(mediaList, id);
		if (media != null) {
			AnalyticsManager.getInstance().trackEvent(
					new ActionEvent("EPG", isFavorite ? "Remove from favorites"
							: "Added to favorites", String.format("channel = %s", media.getName())));
		}

		// The returned id is stored so a later toggle can cancel it; FavoriteCallback resets it to
		// -1 when done.
		int requestId = MediaListManager.getInstance().setFavorite(id, SeldevelSDK.getApiClient().getMediaTypeId("Linear"),
				!isFavorite,
				new FavoriteCallback(this, id, isFavorite));
		favoriteRequests.put(id, requestId);
	}
}
