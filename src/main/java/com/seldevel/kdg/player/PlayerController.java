/*
 * Plays one media item and keeps its on-screen info current. playMedia resets state and asks
 * LicensedLinksLoader for a stream link. When the link arrives, loadListener builds the player,
 * attaches a MediaHitTracker session, fetches the current EPG program and starts a one-second
 * progress tick. Player events come back through onEvent, onView and onError and are passed to the
 * PlayerView, which is held only weakly. The tick runs on the main looper through ProgressHandler
 * and redraws the program times and seek bar. All views are optional, and each update skips a view
 * that is null.
 */
package com.seldevel.kdg.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seldevel.kdg.fragments.player.ExoMediaPlayer;
import com.seldevel.kdg.fragments.player.MediaPlayerVideoPlayer;
import com.seldevel.kdg.fragments.player.PlayerHost;
import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.logic.LicensedLinksLoader;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.types.KdgEpgProgram;
import com.seldevel.kdg.util.AnalyticsTracker;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MediaFile;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.epg.EpgManager;
import com.seldevel.sdk.player.BasePlayerView;
import com.seldevel.sdk.player.ConcurrencyListener;
import com.seldevel.sdk.player.MediaHitTracker;
import com.seldevel.sdk.player.PlayerObserver;
import com.seldevel.sdk.player.PlayerTypes;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * One object serves as concurrency listener, tracker callback and player observer, so the player,
 * its session tracker and the concurrency check all report back here.
 */
public final class PlayerController implements ConcurrencyListener,
											   MediaHitTracker.MediaTrackerCallback,
											   PlayerObserver {

	/**
	 * Called by LicensedLinksLoader after requestLinks. Only a non-empty link in the loaded state
	 * builds a player. Anything else releases the view and leaves player as it was.
	 */
	public LicensedLinksLoader.LinksCallback loadListener = new LicensedLinksLoader.LinksCallback() {
		@Override
		public final void onLinksResult(String s, int linkLoadingState) {
			final PlayerView playerView = PlayerController.this.listenerRef.get();
			if (TextUtils.isEmpty(s) || linkLoadingState != LicensedLinksLoader.LoadState.STATE_LOADED) {
				if (playerView != null) {
					playerView.release();
				}
				return;
			}
			PlayerController.this.streamUrl = s;
			// The player type comes from AnalyticsTracker.useExoPlayer(). If the view has already
			// been collected, the player is built with a null context.
			PlayerController.this.player = AnalyticsTracker.useExoPlayer() ? new ExoMediaPlayer(playerView == null ? null : playerView.getContext()) : new MediaPlayerVideoPlayer(playerView == null ? null : playerView.getContext());
			PlayerController.this.player.addListener(PlayerController.this);
			PlayerController.this.player.loadRequested = true;
			PlayerController.this.player.setMedia(PlayerController.this.media, PlayerController.this.streamUrl);
			// onEvent checks this flag before calling play on a load event, so the player must be
			// fully set up before this is set.
			PlayerController.this.playerCreated = true;
			// A fresh tracker is made for each loaded link, bound to the media and file chosen in
			// playMedia.
			PlayerController.this.playbackSession = new MediaHitTracker(PlayerController.this.media, PlayerController.this.mediaFile, PlayerController.this);
			// 4369 = media hit | media mark | ignore progress | internal counter
			final MediaHitTracker session = PlayerController.this.playbackSession;
			session.sessionToken = null;
			session.flags = 4369;
			// 4369 is 0x1111, so all four bit tests below pass and each logs one line.
			if ((session.flags & 0x10) != 0) {
				SeldevelSDK.getLogger();
				Logger.info(session.getClass().getName(), "setMode with media hit");
			}
			if ((session.flags & 1) != 0) {
				SeldevelSDK.getLogger();
				Logger.info(session.getClass().getName(), "setMode with media mark");
			}
			if ((session.flags & 0x100) != 0) {
				SeldevelSDK.getLogger();
				Logger.info(session.getClass().getName(), "setMode with ignore progress");
			}
			if ((session.flags & 0x1000) != 0) {
				SeldevelSDK.getLogger();
				Logger.info(session.getClass().getName(), "setMode with internal counter");
			}
			// The tracker keeps this controller only weakly, so the session does not keep the
			// controller alive.
			PlayerController.this.playbackSession.listeners.add(new WeakReference(PlayerController.this));
			// The player reports to both the controller and the tracker, because it was given two
			// listeners.
			PlayerController.this.player.addListener(PlayerController.this.playbackSession);
			PlayerController.this.fetchCurrentProgram();
			PlayerController.this.refreshInfo();
			// The tick reschedules itself, so a second queued message would start a second chain
			// and double the update rate. The check keeps a single chain.
			if (!PlayerController.this.handler.hasMessages(9216)) {
				PlayerController.this.handler.sendEmptyMessage(9216);
			}
		}
	};
	/**
	 * True from a playMedia call with non-null media until the first load event is handled.
	 */
	public boolean loading;
	public BasePlayerView player;
	public LicensedLinksLoader mediaLoader;
	/**
	 * Set in the constructor. Every read null-checks the result, because the view may already be
	 * collected.
	 */
	public WeakReference<PlayerView> listenerRef;
	public TextView startTimeView;
	public TextView endTimeView;
	MediaHitTracker playbackSession;
	public SeekBar seekBar;
	boolean playerCreated;
	String streamUrl;
	Media media;
	MediaFile mediaFile;
	EPGProgram currentProgram;
	/**
	 * -1 means no EPG request is in flight. fetchCurrentProgram stores a request id here, and the
	 * reply resets it.
	 */
	int epgRequestId;
	/**
	 * Drives the progress tick with message code 9216.
	 */
	ProgressHandler handler;
	private TextView titleView;
	private TextView programNameView;
	private final String tag;
	private Context context;

	/**
	 * The handler is bound to the application's main looper, so the tick runs on the UI thread
	 * wherever the controller was built.
	 */
	public PlayerController(final Context context, final PlayerView playerView) {
		this.tag = "PlayerController";
		this.player = null;
		this.listenerRef = null;
		this.streamUrl = "";
		this.currentProgram = null;
		this.media = null;
		this.mediaFile = null;
		this.seekBar = null;
		this.startTimeView = null;
		this.endTimeView = null;
		this.titleView = null;
		this.programNameView = null;
		this.playerCreated = false;
		this.epgRequestId = -1;
		this.listenerRef = new WeakReference<PlayerView>(playerView);
		this.context = context;
		this.mediaLoader = new LicensedLinksLoader(context);
		this.handler = new ProgressHandler(this);
	}

	/**
	 * Removing the pending 9216 message ends the tick chain, because each tick schedules the next
	 * one.
	 */
	private void stopProgressUpdates() {
		if (this.handler.hasMessages(9216)) {
			this.handler.removeMessages(9216);
		}
		this.handler.removeCallbacks(null);
	}

	/**
	 * If media is already set, the title is filled right away, so a view attached after playMedia
	 * still shows the channel.
	 */
	public final void attachTitleView(final TextView titleView) {
		this.titleView = titleView;
		if (this.titleView != null && this.media != null) {
			this.showTitle(formatMediaTitle(this.media));
		}
	}

	public final void attachProgramNameView(final TextView programNameView) {
		this.programNameView = programNameView;
		if (this.programNameView != null && this.currentProgram != null) {
			this.showProgramName(describeProgram(this.currentProgram));
		}
	}

	public final void showTitle(final CharSequence text) {
		if (this.titleView != null) {
			this.titleView.setText(text);
			// 0 is View.VISIBLE.
			this.titleView.setVisibility(0);
		}
	}

	private void showProgramName(final String programNameText) {
		if (this.programNameView != null) {
			this.programNameView.setText((CharSequence)programNameText);
		}
	}

	final void refreshInfo() {
		this.showTitle(formatMediaTitle(this.media));
		this.showProgramName(describeProgram(this.currentProgram));
	}

	/**
	 * For example, a "Channel number" meta of "5" and a name of "News" give "5 News". Null media
	 * gives an empty string.
	 */
	public static String formatMediaTitle(final Media media) {
		if (media == null) {
			return "";
		}
		return String.format("%s %s", media.getMeta("Channel number"), media.getName());
	}

	private static String describeProgram(final EPGProgram epgProgram) {
		String programName = "";
		if (epgProgram == null) {
			return "";
		}
		programName = epgProgram.getProgramName();
		return programName;
	}

	public final void pausePlayback() {
		if (this.player != null) {
			this.player.pause();
		}
	}

	/**
	 * Cancelling the load stops a pending link from building a new player after the old one is
	 * released.
	 */
	public final void stop() {
		this.releasePlayer();
		this.mediaLoader.cancelLoad();
	}

	private void releasePlayer() {
		if (this.player != null) {
			this.player.stop();
			this.player.release();
		}
	}

	/**
	 * Clears all per-media state and cancels any pending link, then starts a new request. The
	 * second argument is the start offset passed to the loader, and any value of zero or less
	 * becomes 0.
	 */
	public final void playMedia(final Media media, final long l) {
		this.media = media;
		this.currentProgram = null;
		this.mediaFile = null;
		this.streamUrl = null;
		this.mediaLoader.cancelLoad();
		this.releasePlayer();
		if (this.player != null) {
			this.releasePlayer();
			this.player.removeListener(this);
			if (this.playbackSession != null) {
				this.player.removeListener(this.playbackSession);
				this.playbackSession = null;
			}
			this.player = null;
		}
		this.loading = false;
		// With null media, loading stays false, no link is requested, and the view shows an error
		// title.
		if (media == null) {
			final PlayerView playerView = this.listenerRef.get();
			if (playerView != null) {
				playerView.setTitle("Media is null!");
			}
			SeldevelSDK.getLogger();
			Logger.error(this.tag, "Media is null! " + PlayerTypes.PlayerError.player_not_loaded);
			return;
		}
		this.loading = true;
		// Picks the media's file for the API client's "Main" file format. That file is both the
		// link request target and the tracker's file.
		this.mediaFile = media.getMediaFile(SeldevelSDK.getApiClient().fileFormats.get("Main"));
		if (l <= 0L) {
			this.mediaLoader.requestLinks(this.mediaFile, 0L, this.loadListener);
		} else {
			this.mediaLoader.requestLinks(this.mediaFile, l, this.loadListener);
		}
		// Shows the title at once. The program name is empty until the EPG reply arrives, because
		// currentProgram was just cleared.
		this.refreshInfo();
	}

	public final void updateControls() {
		if (this.player != null && this.player instanceof PlayerHost) {
			((PlayerHost)this.player).ensureSurface();
		}
	}

	/**
	 * Stops playback and the pending load, then ends the progress tick.
	 */
	public final void release() {
		this.stop();
		this.stopProgressUpdates();
	}

	public final boolean isPlaying() {
		return this.player != null && this.player.isPlaying();
	}

	/**
	 * Reports buffering, not playing. It is false when there is no player.
	 */
	public final boolean isActive() {
		return this.player != null && this.player.isBuffering();
	}

	/**
	 * With no player, the state is STOPPED.
	 */
	public final PlayerTypes.PlayerState getPlayerState() {
		PlayerTypes.PlayerState state = PlayerTypes.PlayerState.STOPPED;
		if (this.player != null) {
			state = this.player.state;
		}
		return state;
	}

	/**
	 * Every branch ends in playMedia(media, 0), so playback restarts from the beginning with a new
	 * link request. With null media it takes playMedia's error path.
	 */
	public final void restartPlayback() {
		if (this.player != null) {
			this.releasePlayer();
			if (this.mediaFile == null) {
				SeldevelSDK.getLogger();
				Logger.debug(this.getClass().getName(), "mFile is null, re-setting member");
				this.playMedia(this.media, 0L);
			} else {
				this.playMedia(this.media, 0L);
			}
		} else {
			this.playMedia(this.media, 0L);
		}
	}

	/**
	 * Releases the player when the concurrency check fires. The link loader and the progress tick
	 * keep running.
	 */
	@Override
	public final void onConcurrent() {
		SeldevelSDK.getLogger();
		Logger.info(this.tag, "OnGotConcurrency");
		if (this.player != null) {
			this.releasePlayer();
		}
	}

	@Override
	public final void onEvent(final PlayerTypes.PlayerEvent playerEvent) {
		switch (playerEvent) {
			default: {
				break;
			}
			case load:
				// Only the first load after playMedia starts play. loading is cleared so that
				// later load events do not call play again.
				if (this.loading) {
					this.loading = false;
					if (this.player == null) {
						SeldevelSDK.getLogger();
						Logger.info(this.getClass().getName(), "null player instance detected in onEvent - load");
						// This early return also skips passing the event to the view below.
						return;
					} else {
						if (this.playerCreated && this.player != null) {
							this.player.play();
						}
					}
				}
				break;
			case first_play:
				final PlayerView playerView = this.listenerRef.get();
				break;
			case finish:
				if (this.player != null) {
					this.releasePlayer();
					break;
				}
				break;
		}
		// Every other path passes the event to the view, including finish after the player is
		// released.
		final PlayerView playerView = this.listenerRef.get();
		if (playerView != null) {
			playerView.setChannelData(playerEvent);
		}
	}

	@Override
	public final void onView(final View view) {
		final PlayerView playerView = this.listenerRef.get();
		if (playerView != null) {
			playerView.attachView(view);
		}
	}

	@Override
	public final void onError(final PlayerTypes.PlayerError playerError, final String s) {
		final PlayerView playerView = this.listenerRef.get();
		if (playerView != null) {
			playerView.setTitle(s);
		}
		SeldevelSDK.getLogger();
		Logger.error(this.tag, s);
	}

	@Override
	public final void onPosition(final int n) {
	}

	@Override
	public final void onProgress(final int n) {
	}

	/**
	 * Called once per tick. It needs a current program, and the cast means that program must be a
	 * KdgEpgProgram.
	 */
	public final void updateProgramProgress() {
		if (this.media != null && this.currentProgram != null) {
			if (this.startTimeView != null && this.currentProgram != null) {
				final String formattedStartTimeForEpg = ((KdgEpgProgram)this.currentProgram).getFormattedStartTime();
				// The text is set only when it has changed, which avoids resetting the view every
				// second.
				if (this.startTimeView.getText() != null && !this.startTimeView.getText().toString().equals(formattedStartTimeForEpg)) {
					this.startTimeView.setText((CharSequence)formattedStartTimeForEpg);
				}
			}
			if (this.endTimeView != null && this.currentProgram != null) {
				final String formattedEndTimeForEpg = ((KdgEpgProgram)this.currentProgram).getFormattedEndTime();
				if (this.endTimeView.getText() != null && !this.endTimeView.getText().toString().equals(formattedEndTimeForEpg)) {
					this.endTimeView.setText((CharSequence)formattedEndTimeForEpg);
				}
			}
			// Example: a program from 20:00 to 21:00 gives programLength = 3,600,000. At 20:15, elapsed = 900,000.
			// The int cast holds spans up to about 24.8 days.
			final int programLength = (int)(this.currentProgram.getProgramEndTime().getTime() - this.currentProgram.getProgramStartTime().getTime());
			final int elapsed = (int)(System.currentTimeMillis() - this.currentProgram.getProgramStartTime().getTime());
			// Once elapsed time passes the program length, the next program is requested unless a
			// request is already in flight. The bar still shows this program until the reply arrives.
			if (elapsed > programLength && this.epgRequestId < 0) {
				this.fetchCurrentProgram();
			}
			if (this.seekBar != null) {
				// Once elapsed passes programLength, SeekBar clamps the progress to the maximum,
				// so the bar stays full until the next program arrives.
				this.seekBar.setMax(programLength);
				this.seekBar.setProgress(elapsed);
			}
		}
	}

	/**
	 * Cancels any earlier request first, so only one reply can update currentProgram. It asks for
	 * programs between now and now, and the reply handler uses only the first one.
	 */
	final void fetchCurrentProgram() {
		if (this.media != null) {
			final long currentTimeMillis = System.currentTimeMillis();
			if (this.epgRequestId >= 0) {
				EpgManager.getInstance().cancelProgramsRequest(this.epgRequestId);
			}
			this.epgRequestId = MediaListManager.getInstance().loadEpg(MediaListManager.getInstance().getExternalIdFor(this.media), currentTimeMillis, currentTimeMillis, (EpgManager.ProgramsListener)new EpgManager.ProgramsListener() {
				@Override
				public final void onPrograms(final String s, final List<EPGProgram> list, final long start, final long end) {
					// Cleared before the empty check, so even an empty reply lets
					// updateProgramProgress ask again.
					PlayerController.this.epgRequestId = -1;
					if (list == null || list.isEmpty()) {
						return;
					}
					final EPGProgram currentProgram = list.get(0);
					// Media may have been set to null by playMedia while the request was in
					// flight.
					if (PlayerController.this.media == null || currentProgram == null) {
						return;
					}
					PlayerController.this.currentProgram = currentProgram;
					PlayerController.this.refreshInfo();
					// Draws the new program's times and bar at once rather than waiting for the
					// next tick.
					PlayerController.this.updateProgramProgress();
				}
			});
		}
	}

	/**
	 * Holds the controller weakly. Once the controller is collected, messages are dropped and the
	 * tick chain ends.
	 */
	static final class ProgressHandler extends Handler {
		WeakReference<PlayerController> controllerRef;

		public ProgressHandler(final PlayerController referent) {
			super(KdgApplication.getAppContext().getMainLooper());
			this.controllerRef = new WeakReference<PlayerController>(referent);
		}

		@Override
		public final void handleMessage(final Message message) {
			super.handleMessage(message);
			final PlayerController playerController = this.controllerRef.get();
			if (playerController == null) {
				return;
			}
			switch (message.what) {
				default: {
					break;
				}
				case 9216:
					// The next tick is queued before the update, so the chain continues once per
					// second until stopProgressUpdates removes it.
					this.sendEmptyMessageDelayed(9216, 1000L);
					playerController.updateProgramProgress();
					break;
			}
		}
	}
}
