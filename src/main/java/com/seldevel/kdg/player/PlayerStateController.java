/*
 * Tracks a player lifecycle state, held as an int from PlayerState, and keeps it in step with the
 * network status that InsideNetworkManager reports. startPlayback records the media and persists
 * its id, and it only loads the media when shouldShowInsideNetwork holds. Each status refresh runs
 * three steps in order. handleNetworkState may stop or release playback and set NO_CONNECTION or
 * OUT_OF_HOME. updateMediaState restarts playback for the states that call for it.
 * updatePlayerState shows error dialogs in fullscreen or inline errors in the multitask view.
 * Dialogs are ErrorDialogFragment instances looked up by tag in the host activity's
 * FragmentManager.
 */
package com.seldevel.kdg.player;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import com.seldevel.kdg.dialogs.ErrorDialogFragment;
import com.seldevel.kdg.fragments.player.PlayerFragment;
import com.seldevel.kdg.logic.AppPreferences;
import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.logic.LicensedLinksLoader;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.logic.api.KDGNetworkStateReceiver;
import com.seldevel.kdg.player.controls.PlayerOverlay;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.FormattedEvent;
import com.seldevel.sdk.catalog.Media;

import java.lang.ref.WeakReference;

public class PlayerStateController implements InsideNetworkManager.StatusRefreshListener, PlayerOverlay.OverlayListener {

	public final String tag = PlayerStateController.class.getSimpleName();
	/**
	 * Tags under which each error dialog is added, so later show and dismiss calls can find it
	 * again.
	 */
	private final String noInternetTag = "no_internet_connection";
	private final String outOfHomeTag = "out_of_home_dialog";
	private final String satelliteTag = "satelite_dialog";
	public PlayerFragment fragment;
	/**
	 * Holds one of the PlayerState constants; it is public, so code outside this class may also
	 * change it.
	 */
	public int state;
	/**
	 * Wraps whatever getActivity returns at construction time; the weak reference does not keep
	 * the activity alive.
	 */
	public WeakReference<Context> contextRef;
	/**
	 * The media last passed to startPlayback; release sets it to null, and saveCurrentMedia stores
	 * the external id looked up for it.
	 */
	private Media media;

	public PlayerStateController(PlayerFragment fragment)
	{
		this.fragment = fragment;
		this.contextRef = new WeakReference<>(this.fragment.getActivity());
		state = PlayerState.IDLE;
	}

	/**
	 * The media id is saved and any current playback is stopped before the new media is set.
	 * Outside the inside network the media is not loaded and state is left unchanged, but the
	 * fragment is minimized in both cases.
	 */
	public final void startPlayback(Media media, long position)
	{
		this.media = media;
		saveCurrentMedia();
		fragment.playerController.stop();
		fragment.setCurrentMedia(media);
		if (InsideNetworkManager.shouldShowInsideNetwork())
		{
			loadMedia(media, position);
			fragment.infoPanelViews.setLoading(true);
		}
		fragment.setMinimized(true);
	}

	/**
	 * State becomes LOADING before the checks, so it reads LOADING even when playMedia is not
	 * called because the controller is null or the hardware string matches.
	 */
	private void loadMedia(Media media, long position)
	{
		state = PlayerState.LOADING;
		if (fragment.playerController != null)
		{
			if (!Build.HARDWARE.equals("vbox86"))
			{
				fragment.playerController.playMedia(media, position);
			}
		}
	}

	/**
	 * Acts only in fullscreen or in a visible multitask view. A playing controller that is not
	 * active is paused. An active one is stopped. PAUSED leaves it as it is, and the other listed
	 * states stop it. The state field is never updated here.
	 */
	public final void togglePlayback()
	{
		if (fragment.isFullscreen || (fragment.isMultitaskVisible() && fragment.playerController != null)) {
			switch (fragment.playerController.getPlayerState()) {
				case IS_PLAYING:
					if (!fragment.playerController.isActive()) {
						fragment.playerController.pausePlayback();
						return;
					}
					fragment.playerController.stop();
					break;
				case PAUSED:
					break;
				case STOPPED:
				case INIT:
				case STATE_ERROR:
				case PREPARED:
					fragment.playerController.stop();
					break;
			}
		}
	}

	/**
	 * Puts the controller back into LOADING and shows the loading indicator. It is used by
	 * updateMediaState, by the overlay's resume button and by the satellite dialog's button.
	 */
	public final void resetPlayer()
	{
		state = PlayerState.LOADING;
		fragment.infoPanelViews.reset();
		fragment.playerController.restartPlayback();
		fragment.infoPanelViews.setLoading(true);
	}

	public final void stopPlayer()
	{
		fragment.playerController.stop();
		// Callers in handleNetworkState overwrite this IDLE right away with NO_CONNECTION or
		// OUT_OF_HOME.
		state = PlayerState.IDLE;
	}

	public final void release()
	{
		// Media is cleared first, so saveCurrentMedia persists the id looked up for null rather
		// than for the last media.
		media = null;
		saveCurrentMedia();
		fragment.setBottomPanelVisible(true, false);
		if (fragment.playerController != null)
		{
			fragment.playerController.release();
		}
		state = PlayerState.IDLE;
		fragment.showMultitaskPlayer(false);
		fragment.hideErrorMessage();
		fragment.hideBottomPanel();
	}

	@Override
	public final void onStatusRefresh() { refresh(); }

	/**
	 * Network handling runs first, so the two UI steps see the state it set. For example, a
	 * PLAYING fullscreen player on STATE_OTHER is stopped and set to NO_CONNECTION, and then
	 * updatePlayerState shows the no-internet dialog.
	 */
	public final void refresh()
	{
		handleNetworkState();
		updateMediaState();
		updatePlayerState();
	}

	public final void handleNetworkState()
	{
		if (InsideNetworkManager.getNetworkState() == KDGNetworkStateReceiver.NetworkState.STATE_OTHER)
		{
			// Skipping IDLE and NO_CONNECTION keeps repeated refreshes from stopping the player
			// again.
			if (state != PlayerState.IDLE && state != PlayerState.NO_CONNECTION)
			{
				stopPlayer();
				state = PlayerState.NO_CONNECTION;
			}
		} else if (InsideNetworkManager.isOutOfNetworkCheckDisabled() || !InsideNetworkManager.isConnected()) {
			// Reached when the out-of-network check is disabled or the device is not connected;
			// only the latter releases the player. A disabled check while connected leaves state
			// alone.
			if (InsideNetworkManager.isConnected() == false) {
				release();
			}
		} else if (state != PlayerState.IDLE && state != PlayerState.OUT_OF_HOME) {
			stopPlayer();
			state = PlayerState.OUT_OF_HOME;
			AnalyticsManager.getInstance().trackEvent(new FormattedEvent("Player error : %s", "Out of home"));
		}
	}

	/**
	 * The branch order matches handleNetworkState: no connection first, then out of network, then
	 * the PAUSED case. Fullscreen reports through dialogs, and the multitask view through the
	 * fragment's inline error views.
	 */
	private void updatePlayerState()
	{
		//fullscreen
		if (fragment.isFullscreen) {
			if (InsideNetworkManager.getNetworkState() == KDGNetworkStateReceiver.NetworkState.STATE_OTHER) {
				dismissAllDialogs();
				showNoInternetDialog();
			} else if (!InsideNetworkManager.isOutOfNetworkCheckDisabled() && InsideNetworkManager.isConnected()) {
				fragment.infoPanelViews.reset();
				showOutOfHomeDialog();
			} else if (InsideNetworkManager.isConnected() && (state == PlayerState.PAUSED)) {
				showSatelliteError();
			}
		} else { //multitask
			//no connection
			if (InsideNetworkManager.getNetworkState() == KDGNetworkStateReceiver.NetworkState.STATE_OTHER) {
				if (!fragment.isBottomPanelVisible()) {
					fragment.setBottomPanelVisible(false, true);
				}
				fragment.showMultitaskPlayer(false);
				fragment.showNetworkError();
			} //out of network
			else if (!InsideNetworkManager.isOutOfNetworkCheckDisabled() && (InsideNetworkManager.isConnected())) {
				if (fragment.isBottomPanelVisible()) {
					fragment.showMultitaskPlayer(false);
					fragment.showGenericError();
				}
			} //satellite
			else if (state == PlayerState.PAUSED) {
				if (fragment.isBottomPanelVisible()) {
					fragment.showMultitaskPlayer(false);
					fragment.showSystemError();
				}
			} else if (!((state == PlayerState.LOADING) || (state == PlayerState.SATELLITE))) {
				if (fragment.isBottomPanelVisible()) {
					fragment.showMultitaskPlayer(false);
					fragment.setBottomPanelVisible(true, true);
				}
			}
		}
	}

	/**
	 * Runs only inside the network and when the current activity is flagged. In fullscreen only
	 * PLAYING restarts. In the multitask view, PLAYING, NO_CONNECTION and OUT_OF_HOME reset the
	 * controls and restart, which moves state to LOADING. So a player stopped for lost connection
	 * restarts once back inside.
	 */
	private void updateMediaState()
	{
		if (InsideNetworkManager.shouldShowInsideNetwork() && KdgApplication.isCurrentActivityFlagged())
		{
			if (fragment.isFullscreen)
			{
				switch (state)
				{
					case PlayerState.PLAYING:
						resetPlayer();
						break;

				}
			} else
			{
				switch (state)
				{
					case PlayerState.PLAYING:
					case PlayerState.NO_CONNECTION:
					case PlayerState.OUT_OF_HOME:
						if (!fragment.isBottomPanelVisible())
						{
							fragment.setBottomPanelVisible(false, false);
						}
						fragment.resetControls();
						resetPlayer();
						break;
					case PlayerState.PAUSED:
						break;
					case PlayerState.LOADING:
						if (!fragment.isBottomPanelVisible())
						{
							fragment.setBottomPanelVisible(false, false);
						}
						break;
					case PlayerState.SATELLITE:
						break;
				}
			}
		}
	}

	/**
	 * Skipped in fullscreen and while LOADING. It re-syncs only the multitask UI and does not run
	 * network handling.
	 */
	public final void onResume()
	{
		if (!fragment.isFullscreen) {
			if (state != PlayerState.LOADING) {
				updatePlayerState();
			}
		}
	}

	/**
	 * Satellite removal does not check the flagged-activity guard that the other two removals
	 * check.
	 */
	private void dismissAllDialogs()
	{
		dismissSatelliteDialog();
		dismissOutOfHomeDialog();
		dismissNoInternetDialog();
	}

	public static void reportCdnError()
	{
		AnalyticsManager.getInstance().trackEvent(new FormattedEvent("Player error : %s", "CDN Error"));
	}

	@Override
	public final void onResumeClick() { resetPlayer(); }

	@Override
	public final void onCloseClick() { fragment.getActivity().onBackPressed(); }

	private void saveCurrentMedia() { AppPreferences.setString(AppPreferences.PrefKey.CURRENT_MEDIA_ID, MediaListManager.getInstance().getExternalIdFor(media)); }

	/**
	 * Suppressed while an out-of-home or satellite dialog already exists. Unlike the no-internet
	 * path, existing dialogs are not dismissed first.
	 */
	private void showOutOfHomeDialog()
	{
		if (!KdgApplication.isCurrentActivityFlagged()) { return; }
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null)
		{
			if (fragmentManager.findFragmentByTag(outOfHomeTag) == null && fragmentManager.findFragmentByTag(satelliteTag) == null)
			{
				ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
				dialogFragment.errorType = ErrorDialogFragment.ErrorType.OUT_OF_NETWORK;
				dialogFragment.onDismissListener = dismissListener;
				dialogFragment.show(fragmentManager, outOfHomeTag);
			}
		}
	}

	/**
	 * Shared by the out-of-home and no-internet dialogs; on dismissal it un-minimizes the
	 * fragment.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			if (fragment != null)
				fragment.setMinimized(false);
		}
	};

	/**
	 * Leaves fullscreen and releases the fragment, unless state is LOADING at dismissal. If the
	 * dialog's button has already run resetPlayer, the fragment is kept.
	 */
	private DialogInterface.OnDismissListener satelliteDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			if (fragment != null && state != PlayerState.LOADING)
			{
				fragment.setFullscreenMode(false, true);
				fragment.release();
			}
		}
	};

	/**
	 * commitAllowingStateLoss lets removal go through even after the activity has saved its state.
	 * Only ErrorDialogFragment instances under the tag are removed.
	 */
	private void dismissOutOfHomeDialog()
	{
		if (!KdgApplication.isCurrentActivityFlagged()) { return; }
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null)
		{
			final Fragment currentFragment = fragmentManager.findFragmentByTag(outOfHomeTag);
			if (currentFragment != null)
			{
				if (currentFragment instanceof ErrorDialogFragment)
				{
					fragmentManager.beginTransaction().remove(currentFragment).commitAllowingStateLoss();
				}
			}
		}
	}

	/**
	 * Suppressed while any of the three dialogs exists. Both dismissing the dialog and its button
	 * click un-minimize the fragment.
	 */
	public final void showNoInternetDialog()
	{
		if (!KdgApplication.isCurrentActivityFlagged()) { return; }
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null)
		{
			if (fragmentManager.findFragmentByTag(outOfHomeTag) == null && fragmentManager.findFragmentByTag(noInternetTag) == null && fragmentManager.findFragmentByTag(satelliteTag) == null)
			{
				ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
				dialogFragment.errorType = ErrorDialogFragment.ErrorType.NO_DEFAULT_PROFILE;
				dialogFragment.onDismissListener = dismissListener;
				dialogFragment.dismissListener = new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if (fragment != null)
							fragment.setMinimized(false);
					}
				};
				dialogFragment.show(fragmentManager, noInternetTag);
			}
		}
	}

	private void dismissNoInternetDialog()
	{
		if (!KdgApplication.isCurrentActivityFlagged()) { return; }
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null)
		{
			final Fragment currentFragment = fragmentManager.findFragmentByTag(noInternetTag);
			if (currentFragment != null)
			{
				if (currentFragment instanceof ErrorDialogFragment)
				{
					fragmentManager.beginTransaction().remove(currentFragment).commitAllowingStateLoss();
				}
			}
		}
	}

	/**
	 * The error type comes from the media loader's state: STATE_RETRY gives DVR_NOT_CONNECTED and
	 * STATE_ERROR gives DVR_CANNOT_CONNECT. Any other state leaves errorType at its default. The
	 * button click restarts playback through resetPlayer.
	 */
	private void showSatelliteDialog()
	{
		if (!KdgApplication.isCurrentActivityFlagged()) { return; }
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null)
		{
			if (fragmentManager.findFragmentByTag(satelliteTag) == null)
			{
				ErrorDialogFragment dialogFragment = new ErrorDialogFragment();

				dialogFragment.onDismissListener = satelliteDismissListener;
				dialogFragment.dismissListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resetPlayer();
					}
				};
				switch (fragment.playerController.mediaLoader.state)
				{
					case LicensedLinksLoader.LoadState.STATE_RETRY:
						dialogFragment.errorType = ErrorDialogFragment.ErrorType.DVR_NOT_CONNECTED;
						break;
					case LicensedLinksLoader.LoadState.STATE_ERROR:
						dialogFragment.errorType = ErrorDialogFragment.ErrorType.DVR_CANNOT_CONNECT;
				}
				dialogFragment.show(fragmentManager, satelliteTag);
			}
		}
	}

	private void dismissSatelliteDialog()
	{
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null)
		{
			final Fragment currentFragment = fragmentManager.findFragmentByTag(satelliteTag);
			if (currentFragment != null)
			{
				if (currentFragment instanceof ErrorDialogFragment)
				{
					fragmentManager.beginTransaction().remove(currentFragment).commitAllowingStateLoss();
				}
			}
		}
	}

	private void showSatelliteError()
	{
		dismissAllDialogs();
		showSatelliteDialog();
	}

	/**
	 * Returns null when the fragment has no activity; every dialog method then does nothing.
	 */
	private FragmentManager getFragmentManager()
	{
		Activity parent = fragment.getActivity();
		return (parent != null) ? parent.getFragmentManager() : null;
	}

	/**
	 * Integer constants 1 to 7 used for the state field in place of an enum.
	 */
	public static final class PlayerState
	{
		public static final int IDLE = 0x1;
		public static final int LOADING = 0x2;
		public static final int PAUSED = 0x3;
		public static final int PLAYING = 0x4;
		public static final int NO_CONNECTION = 0x5;
		public static final int OUT_OF_HOME = 0x6;
		public static final int SATELLITE = 0x7;

		private static final int[] STATES = {IDLE, LOADING, PAUSED, PLAYING, NO_CONNECTION, OUT_OF_HOME, SATELLITE};

		/**
		 * Returns a fresh copy on each call, so changes to the returned array never reach STATES.
		 */
		public static int[] values() { return STATES.clone(); }

		protected PlayerState() {}
	}
}
