package com.seldevel.kdg.fragments.player;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.activities.abs.ActivityDialogHost;
import com.seldevel.kdg.activities.abs.ProgramActionListener;
import com.seldevel.kdg.dialogs.ErrorDialogFragment;
import com.seldevel.kdg.dialogs.RecordingDeletingDialogFragment;
import com.seldevel.kdg.dialogs.ToastStyle;
import com.seldevel.kdg.fragments.abs.AbstractKalturaFragment;
import com.seldevel.kdg.fragments.recording.actions.RecordingDeleteHandler;
import com.seldevel.kdg.fragments.recording.actions.RecordingPopupWindow;
import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.logic.LicensedLinksLoader;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.logic.OrientationManager;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.logic.api.KDGNetworkStateReceiver;
import com.seldevel.kdg.player.ChannelListAdapter;
import com.seldevel.kdg.player.MediaProgramListener;
import com.seldevel.kdg.player.PlayerController;
import com.seldevel.kdg.player.PlayerOverlayController;
import com.seldevel.kdg.player.PlayerStateController;
import com.seldevel.kdg.player.PlayerView;
import com.seldevel.kdg.player.controls.ControlsListener;
import com.seldevel.kdg.player.controls.HeadsetConnectionStateReceiver;
import com.seldevel.kdg.player.controls.InfoPanelController;
import com.seldevel.kdg.player.controls.OverlayHiddenListener;
import com.seldevel.kdg.player.controls.PanelType;
import com.seldevel.kdg.player.controls.PlayerOverlay;
import com.seldevel.kdg.player.controls.ProgramInfoController;
import com.seldevel.kdg.player.controls.VolumeController;
import com.seldevel.kdg.util.AnalyticsTracker;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.kdg.util.NetworkUtils;
import com.seldevel.kdg.util.ProgramActions;
import com.seldevel.kdg.util.RecordingOverlayUtils;
import com.seldevel.kdg.util.ViewUtils;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ActionEvent;
import com.seldevel.kdg.util.analytics.event.FormattedEvent;
import com.seldevel.kdg.util.analytics.event.ScreenName;
import com.seldevel.kdg.widget.LayoutResizeAnimation;
import com.seldevel.kdg.widget.SwipeTouchListener;
import com.seldevel.kdg.widget.common.KDGButton;
import com.seldevel.kdg.widget.common.KDGTextView;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspAPIManager;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.responses.DeviceEntity;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.api.kdsp.utils.RecordingEntityUtils;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.epg.EpgManager;
import com.seldevel.sdk.player.PlayerTypes;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Fragment that contains media player view and playback controls.
 */
public class PlayerFragment extends AbstractKalturaFragment implements InsideNetworkManager.StatusRefreshListener,
        OrientationManager.OrientationListener, MediaListManager.ChangeListener, MediaProgramListener, PlayerView,
        ControlsListener, OverlayHiddenListener, KdspRecordingManager.OnRecordingsTreeUpdatedListener {

    private static final String TAG = "PlayerFragment";
    private final int animationDurationMs = 150;
    /**
     * Public mode flag, set to the target mode at the start of setFullscreenMode before any
     * animation runs, and read by the transition methods to pick their direction.
     */
    public boolean isFullscreen = false;
    /**
     * True from the start of a mode transition until its end callback; while set, new toggles are
     * refused and touches on the video are consumed.
     */
    private boolean isTransitioning = false;

    /**
     * System.nanoTime value of the last accepted unanimated toggle; it starts at 0.
     */
    private long lastToggleTime = 0;

    /**
     * Must be true for onOrientationChanged to follow device rotation.
     */
    public boolean autoRotateEnabled = false;

    ImageView multitaskMinimizeButton;
    FrameLayout playerContainer;
    ChannelListAdapter channelAdapter;
    ViewGroup bottomPanelContainer;

    public InfoPanelController playerControls;
    public PlayerOverlay infoPanelViews;

    private KDGButton minimizeTopButton;
    private KDGTextView titleView;
    private KDGButton allChannelsButton;
    private KDGTextView startTimeView;
    private KDGTextView endTimeView;
    private SeekBar seekBar;
    private ImageView infoButton;
    private ImageView recordButton;

    private ImageView volumeButton;
    private ImageView minimizeBottomButton;

    private ProgressBar progressBar;
    private ViewGroup rootContainer;
    private ViewGroup controlsContainer;

    private View bottomDock;
    private View topDock;
    private View overlayView;

    private ListView channelListView;

    private View multitaskContainer;
    private ImageView multitaskCloseButton;
    private View multitaskPhantom;
    private KDGTextView multitaskStartTime;
    private KDGTextView multitaskEndTime;
    private KDGTextView multitaskChannelName;
    private KDGTextView multitaskProgramName;
    private SeekBar multitaskSeekBar;

    private ImageView multitaskVolumeButton;
    private View errorMessageView;
    private TextView errorTextView;
    private ImageView errorImageView;
    private View errorCloseButton;

    /**
     * Held weakly so this fragment does not keep the activity reachable.
     */
    private WeakReference<ProgramActionListener> activityRef;

    /**
     * Channel now playing, set by playMedia.
     */
    private Media currentMedia;
    /**
     * Program used for the title and for recording actions; set on selection and then replaced by
     * the result of loadCurrentEpg.
     */
    private EPGProgram currentProgram;

    public PlayerController playerController;
    public VolumeController controlsManager;
    public PlayerStateController playerStateMachine;

    ProgramInfoController miniEpgController;
    private PlayerOverlayController multitaskController;
    protected ActivityDialogHost activityCallbacks;

    /**
     * Saved and restored with the instance state; becomes true in onStart once media has been set.
     */
    private boolean restoreState;

    private HeadsetConnectionStateReceiver headsetReceiver;

    /**
     * Non-null while a transition animation started by one of the animate methods is running;
     * those methods return early when it is set, and each one clears it in its end callback.
     */
    Animation currentAnimation;

    /**
     * Series recording popup opened by handleRecordClick; dismissed and cleared when the device
     * rotates to portrait in fullscreen.
     */
    RecordingPopupWindow pendingRecordingDialog;

    /**
     * Shared recording manager; this fragment is registered as its listener between onResume and
     * onPause.
     */
    private KdspRecordingManager recordingManager = KdspRecordingManager.getInstance();

    /**
     * One cookie store for the whole process, shared by every instance of this fragment.
     */
    private static final CookieManager cookieManager = new CookieManager();

    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the host that sent them;
        // onCreate installs this manager as the process-wide default, so HTTP connections that
        // consult CookieHandler share this store.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * True only for a non-null response carrying a non-empty error reason; the recording callbacks
     * use it to treat a delivered response as a failure and show that reason.
     */
    private static boolean hasErrorReason(ProfileResponse response) {
        return response != null && !TextUtils.isEmpty(response.getErrorReason());
    }

    /**
     * Shared by every view passed to setClickListeners. The view is matched against each branch in
     * order, and a view that matches none does nothing. Both minimize buttons act only while
     * isFullscreen is true.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.equals(multitaskCloseButton)) {
                AnalyticsManager.getInstance().trackEvent(new ActionEvent("Player", "Multitask player close", ""));
                // releasePlayer stops playback and hides the bottom panel; the fragment itself
                // stays in place.
                releasePlayer();
            } else if (view.equals(minimizeTopButton) && isFullscreen) {
                AnalyticsManager.getInstance().trackEvent(new ActionEvent("Player", " Minimize player from \u201cSCHLIESSEN\u201d", ""));
                // setMinimized forwards its flag as the fullscreen flag, so false leaves
                // fullscreen for the multitask player.
                setMinimized(false);
            } else if (view.equals(minimizeBottomButton) && isFullscreen) {
                AnalyticsManager.getInstance().trackEvent(new ActionEvent("Player", " Minimize player from bottom icon", ""));
                setMinimized(false);
            } else if (view.equals(multitaskMinimizeButton)) {
                // Expands from the multitask player to fullscreen with animation.
                setFullscreenMode(true, true);
            } else if (view.equals(errorCloseButton)) {
                PlayerStateController stateController = playerStateMachine;
                // setBottomPanelVisible takes a hidden flag, so true slides the panel out. An
                // OUT_OF_HOME state is then moved back to IDLE.
                stateController.fragment.setBottomPanelVisible(true, true);
                if (stateController.state == PlayerStateController.PlayerState.OUT_OF_HOME) {
                    stateController.state = PlayerStateController.PlayerState.IDLE;
                }
            } else if (view.equals(recordButton)) {
                // currentProgram can still be null before the EPG lookup returns, in which case
                // handleRecordClick does nothing.
                handleRecordClick(currentProgram);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved restore flag survives recreation; a fresh start begins with false, and onStart
        // sets it to true once media is present.
        if (savedInstanceState != null) {
            restoreState = savedInstanceState.getBoolean("restore", false);
        } else {
            restoreState = false;
        }

        playerControls = new InfoPanelController(getActivity());
        // multitaskController is assigned only in onCreateView, so this listener relies on the
        // docks hiding after the view exists. It keeps the system bars hidden in fullscreen unless
        // the overlay controller's popup is showing.
        playerControls.dockHiddenListener = new InfoPanelController.DockHiddenListener() {
            @Override
            public void onDockHidden() {
                if (isFullscreen && !multitaskController.isPopupShowing()) {
                    hideSystemUi();
                }
            }
        };

        // Starts unfocused and with the headset flag off; updateControlState later derives both
        // flags from the visible mode.
        controlsManager = new VolumeController(getContext());
        controlsManager.controlListener = this;
        controlsManager.setFocused(false);
        controlsManager.setHeadsetConnected(false);

        // Registered for broadcasts in onStart and unregistered in onStop.
        headsetReceiver = new HeadsetConnectionStateReceiver(getContext());
        headsetReceiver.listener = new PlayerHeadsetStateListener(this);

        // The controller receives the fragment both as its PlayerView and, through a weak
        // reference, as its listener.
        this.playerController = new PlayerController(getActivity(), this);
        this.playerController.listenerRef = new WeakReference<>(this);

        // Installs the shared cookie manager the first time; later instances find it already set
        // and skip this.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each interface is captured only when the activity implements it; otherwise the field
        // keeps whatever value it already had.
        if (activity instanceof ProgramActionListener) {
            activityRef = new WeakReference<ProgramActionListener>((ProgramActionListener) activity);
        }
        if (activity instanceof ActivityDialogHost) {
            activityCallbacks = (ActivityDialogHost) activity;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key "restore", which onCreate reads back.
        outState.putBoolean("restore", restoreState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotating to portrait while in fullscreen first closes an open recording popup, which is
        // anchored to the fullscreen record button, and then leaves fullscreen; rotating to
        // landscape while minimized enters fullscreen. Both switches are animated.
        if (isFullscreen && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            RecordingPopupWindow popup = this.pendingRecordingDialog;
            if (popup != null && popup.shown) {
                pendingRecordingDialog.dismiss();
                pendingRecordingDialog = null;
            }

            setFullscreenMode(false, true);
        } else if (!isFullscreen && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreenMode(true, true);
        }

        // Registers for orientation updates again after each configuration change.
        OrientationManager.getInstance(getContext()).addListener(this);
    }

    @Override
    public void onTrimMemory(int trimLevel) {
        super.onTrimMemory(trimLevel);
        // Nothing is trimmed until the mini EPG has both a list view and an adapter.
        ProgramInfoController controller = miniEpgController;
        if (controller != null) {
            if (controller.listView == null || controller.adapter == null) {
                return;
            }
            // When the current activity is flagged, only channels outside the visible rows lose
            // their cached programs. For example, with rows 3 to 7 visible out of 20, rows 0 to 2
            // and 8 to 19 are removed and 3 to 7 are kept. Otherwise the whole cache is cleared.
            if (KdgApplication.isCurrentActivityFlagged()) {
                // Drop cached programs of channels that are scrolled out of view
                int firstVisiblePosition = controller.listView.getFirstVisiblePosition();
                int lastVisiblePosition = controller.listView.getLastVisiblePosition();
                Map<String, List<EPGProgram>> programCache = controller.adapter.programsByChannel;
                for (int i = 0; i < controller.adapter.getCount(); i++) {
                    Media media = controller.adapter.getMedia(i);
                    // Rows without a media object are skipped. The cache is keyed by each
                    // channel's external id, so removal only works if that key matches the one
                    // used when the programs were stored.
                    if (media != null && (i < firstVisiblePosition || i > lastVisiblePosition)) {
                        programCache.remove(MediaListManager.getInstance().getExternalIdFor(media));
                    }
                }
                return;
            }
            controller.adapter.programsByChannel.clear();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters this fragment by walking the manager's list of weak references: the entry
        // pointing here and every entry whose referent has been collected are removed.
        OrientationManager orientationManager = OrientationManager.getInstance(getContext());
        List<WeakReference<OrientationManager.OrientationListener>> released = new ArrayList<>();
        WeakReference<OrientationManager.OrientationListener> ownReference = null;
        for (WeakReference<OrientationManager.OrientationListener> reference : orientationManager.listeners) {
            OrientationManager.OrientationListener listener = reference.get();
            if (listener != null && listener.equals(this)) {
                ownReference = reference;
            }
            if (listener == null) {
                released.add(reference);
            }
        }
        // The list holds reference objects, so the matching reference itself is removed rather
        // than the listener.
        if (ownReference != null) {
            orientationManager.listeners.remove(ownReference);
        }
        orientationManager.listeners.removeAll(released);
        released.clear();
        // With no listeners left, the sensor listener is disabled; onResume and
        // onConfigurationChanged add this fragment back.
        if (orientationManager.listeners.size() == 0) {
            orientationManager.orientationListener.disable();
        }
        // Undoes the registrations made in onResume.
        recordingManager.removeOnRecordingsTreeUpdatedListener(this);
        MediaListManager.getInstance().removeListener(this);
    }

    private void updateRecordButtonState() {
        // The icon starts grey. The filter is cleared and the button enabled only when the active
        // device reports the U3A state, so a missing device or any other state leaves it grey.
        recordButton.getDrawable().setColorFilter(getResources().getColor(R.color.grayscale_3), PorterDuff.Mode.SRC_ATOP);
        DeviceEntity activeDevice = KdspDeviceManager.getInstance().getActiveDevice();

        if (activeDevice != null && activeDevice.getDevice() != null) {
            DeviceEntity.State.DeviceState stateByString = DeviceEntity.State.DeviceState.getStateByString(activeDevice.getDevice().getUState());

            if (stateByString == DeviceEntity.State.DeviceState.U3A) {
                recordButton.setEnabled(true);
                recordButton.getDrawable().setColorFilter(null);
            }
        }
    }

    private void updateRecordIcon(EPGProgram program) {
        // A program with a recording to cancel or delete shows the state icon from
        // RecordingOverlayUtils, untinted. Otherwise the plain record icon is tinted with the
        // brand color when at least one device is known, and left untinted when the device list is
        // empty.
        if (recordingManager.canBeCancelled(program) || recordingManager.canBeDeleted(program)) {
            recordButton.clearColorFilter();
            recordButton.setImageResource(RecordingOverlayUtils.getRecordingIcon(program, true));
        } else {
            recordButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rec_icon_player));
            recordButton.clearColorFilter();
            if (!KdspDeviceManager.getInstance().isDeviceListEmpty()) {
                recordButton.setColorFilter(infoButton.getResources().getColor(R.color.brand_icons_color),
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * updateRecordIcon can replace the drawable, so it runs second and its icon and tint decide
     * the final look.
     */
    private void refreshRecordControls() {
        updateRecordButtonState();
        updateRecordIcon(currentProgram);
    }

    private void updateFullscreenState(boolean isStarted) {
        // Tracks whether a mode transition is running; a repeated call with the same value does
        // nothing. Starting hides the volume dialog. Finishing refreshes the state machine,
        // handles the multitask tutorial, syncs the overlay controller's mode and updates the
        // volume icon.
        if (isTransitioning != isStarted) {
            isTransitioning = isStarted;

            if (isTransitioning) {
                controlsManager.hideVolumeDialog();
            } else {
                playerStateMachine.refresh();
                final PlayerOverlayController controller = multitaskController;
                boolean fullscreen = isFullscreen;
                // The overlay controller still holds the previous mode here, so this branch runs
                // only on the step from fullscreen to the multitask player. It closes any popup
                // and offers the tap-to-return tutorial if that tutorial was never shown and is
                // pending.
                if (controller.isFullscreen && !fullscreen) {
                    if (controller.currentPopup != null) {
                        controller.currentPopup.dismiss();
                    }
                    if (!PlayerOverlayController.isTutorialShown(PlayerOverlayController.OverlayType.MULTITASK_TO_FULL)) {
                        if (DeviceUtils.isTablet()) {
                            if (controller.tutorialPending) {
                                controller.showPopup(controller.tutorialAnchor,
                                        PlayerOverlayController.OverlayType.MULTITASK_TO_FULL, R.string.couch_tap_to_return_to_tv);
                            }
                        } else {
                            // On phones the tutorial waits 400 ms and then checks tutorialPending
                            // again, so a flag cleared in between suppresses it.
                            controller.tutorialAnchor.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (controller.tutorialPending) {
                                        controller.showPopup(controller.tutorialAnchor,
                                                PlayerOverlayController.OverlayType.MULTITASK_TO_FULL, R.string.couch_tap_to_return_to_tv);
                                    }
                                }
                            }, 400L);
                        }
                    }
                }
                // Updated after the check above, so the next finished transition compares against
                // this mode.
                controller.isFullscreen = fullscreen;
                controlsManager.updateIcon();

                if (isFullscreen) {
                    AnalyticsManager.getInstance().trackScreen(new ScreenName("Player"));
                    // Entering fullscreen lets the overlay controller show the next tutorial not
                    // seen yet.
                    onControlChanged(PanelType.TUTORIAL_TRIGGER, true);
                } else {
                    // Leaving fullscreen asks the activity to reload its program lists;
                    // activityRef is dereferenced here and so must have been set in onAttach.
                    if (activityRef.get() != null) {
                        activityRef.get().refreshPrograms();
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both seek bars start disabled; the fields were assigned in onCreateView, which runs
        // before this method.
        if (seekBar != null) {
            seekBar.setEnabled(false);
        }

        if (multitaskSeekBar != null) {
            multitaskSeekBar.setEnabled(false);
        }

        // The state controller is built only here, after onCreateView, so code that uses
        // playerStateMachine must not run earlier.
        playerStateMachine = new PlayerStateController(this);
        // Listen for panel changes to update player state
        infoPanelViews.overlayListener = playerStateMachine;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Once media has been chosen, restoreState becomes true and is saved with the instance
        // state.
        if (restoreState == false && currentMedia != null) {
            restoreState = true;
        }

        controlsManager.updateAudioFocus();
        controlsManager.updateIcon();

        // Restarts the docks' auto-hide timer (message 0 on the controls' handler) when the docks
        // are showing and no such message is queued, so a restart does not post a duplicate.
        if (playerControls.docksVisible && !playerControls.handler.hasMessages(0)) {
            playerControls.handler.sendEmptyMessage(0);
        }

        HeadsetConnectionStateReceiver receiver = headsetReceiver;
        // AUDIO_BECOMING_NOISY arrives when audio output is about to move to the speaker, for
        // example when headphones are unplugged; HEADSET_PLUG reports plug changes.
        IntentFilter filter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
        filter.addAction("android.intent.action.HEADSET_PLUG");
        receiver.context.registerReceiver(receiver, filter);

        // Refreshes the player state and redraws the mini EPG list on each start.
        playerStateMachine.refresh();
        if (miniEpgController.adapter != null) {
            miniEpgController.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        controlsManager.hideVolumeDialog();

        HeadsetConnectionStateReceiver receiver = headsetReceiver;
        try {
            // unregisterReceiver throws when the receiver is not registered; any such exception is
            // swallowed so onStop can finish.
            receiver.context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }

        if (playerControls != null) {
            playerControls.cancelAutoHide();
        }

        // A load that is still in progress is stopped here, and the state is moved from LOADING to
        // PLAYING.
        if (playerStateMachine.state == PlayerStateController.PlayerState.LOADING) {
            playerStateMachine.stopPlayer();
            playerStateMachine.state = PlayerStateController.PlayerState.PLAYING;
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player, then hides the containers and docks without animation. These views
        // come from onCreateView, so this branch expects the view to have been created.
        if (playerController != null) {
            playerController.release();
            playerContainer.setVisibility(View.INVISIBLE);
            controlsContainer.setVisibility(View.INVISIBLE);
            playerControls.animateDocks(false, false);
            bottomPanelContainer.setVisibility(View.INVISIBLE);
        }

        if (playerControls != null) {
            playerControls.cancelAutoHide();
        }

        super.onDestroy();
    }

    @Override
    public final void onMediaProgramSelected(Media media, EPGProgram program) {
        // The selected program is stored first, but the EPG lookup in playMedia may overwrite it
        // with the program airing now.
        this.currentProgram = program;
        playMedia(media, 0L);
    }

    /**
     * Playback starts from startPosition at once; the EPG result arrives later and only updates
     * currentProgram and the record controls.
     */
    final void playMedia(Media media, long startPosition) {
        currentMedia = media;
        loadCurrentEpg();
        playerStateMachine.startPlayback(currentMedia, startPosition);
    }

    private void loadCurrentEpg() {
        if (currentMedia != null) {
            // Start and end are both the current time, so the request targets the programs
            // covering this moment; the first program in the result becomes currentProgram.
            long currentTimeMillis = System.currentTimeMillis();

            MediaListManager instance = MediaListManager.getInstance();
            MediaListManager.getInstance().loadEpg(instance.getExternalIdFor(currentMedia), currentTimeMillis, currentTimeMillis, new EpgManager.ProgramsListener() {
                @Override
                public void onPrograms(String s, List<EPGProgram> list, long start, long end) {
                    // The callback may arrive after the fragment is detached, and does nothing
                    // then. With a null or empty list the previous currentProgram is kept, but the
                    // record controls are still refreshed.
                    if (isAdded() && getActivity() != null) {
                        if (list != null && !list.isEmpty()) {
                            currentProgram = list.get(0);
                        }

                        refreshRecordControls();
                    }
                }
            });
        }
    }

    @Override
    public final void onStatusRefresh() {
        // Network status changes feed straight into the state machine's refresh.
        playerStateMachine.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On resume in fullscreen, the system bars are hidden again unless a popup is showing.
        if (isFullscreen && !multitaskController.isPopupShowing()) {
            hideSystemUi();
        }

        // If the adapter is still empty, it is filled with every non-DVR channel in manager order;
        // refreshChannels later replaces this with the favorite-sorted list.
        if (channelAdapter != null && channelAdapter.mediaList.size() == 0) {
            List<Media> channels = new ArrayList<>();
            for (Media media : MediaListManager.getInstance().medias) {
                if (!media.isDvrChannel()) {
                    channels.add(media);
                }
            }
            channelAdapter.setMediaList(Collections.unmodifiableList(channels));
        }

        // Counterparts of the removals in onPause.
        OrientationManager.getInstance(getContext()).addListener(this);
        recordingManager.addOnRecordingsTreeUpdatedListener(this);
        MediaListManager.getInstance().addObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, then looks up and wires the views, controllers and listeners.
        // Several helpers keep direct references to these views, so the order of the steps below
        // matters where noted.
        View view = inflater.inflate(R.layout.fragment_player, container, false);

        infoPanelViews = new PlayerOverlay(view);
        infoPanelViews.reset();

        this.channelListView = (ListView) view.findViewById(R.id.player_allchannel_listview);
        this.channelListView.setDivider(null);
        // Tapping a channel plays it unless it is the same Media instance as the current one, and
        // in either case toggles the channel list closed.
        this.channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Media && item != currentMedia) {
                    playMedia((Media) item, 0L);
                }

                playerControls.toggleChannelList();
            }
        });

        this.channelAdapter = new ChannelListAdapter(getContext(), channelListView);

        // The initial list puts favorites first.
        List<Media> mediaList = MediaListManager.getInstance().getMediaSortedByFavorite();
        this.channelAdapter.setMediaList(mediaList);
        this.channelListView.setAdapter(channelAdapter);

        miniEpgController = new ProgramInfoController(view);
        // infoButton has not been looked up yet, so this first call passes null for it; a later
        // call attaches again with the button.
        if (playerControls != null) {
            playerControls.attachViews(miniEpgController.containerView, infoButton);
        }
        // MiniEpgProgramInfoListener routes mini EPG selections back into this fragment.
        miniEpgController.listener = new MiniEpgProgramInfoListener(this);

        topDock = view.findViewById(R.id.player_top_dock);

        minimizeTopButton = (KDGButton) view.findViewById(R.id.player_minimize_button_top);
        titleView = (KDGTextView) view.findViewById(R.id.player_title);
        allChannelsButton = (KDGButton) view.findViewById(R.id.player_allchanels_button);
        bottomDock = view.findViewById(R.id.player_bottom_dock);
        startTimeView = (KDGTextView) view.findViewById(R.id.player_start_time);
        endTimeView = (KDGTextView) view.findViewById(R.id.player_end_time);
        seekBar = (SeekBar) view.findViewById(R.id.player_seekbar);

        infoButton = (ImageView) view.findViewById(R.id.player_info_button);
        // Replaces any earlier tint with the brand color.
        infoButton.clearColorFilter();
        infoButton.setColorFilter(infoButton.getResources().getColor(R.color.brand_icons_color), PorterDuff.Mode.SRC_ATOP);

        recordButton = (ImageView) view.findViewById(R.id.player_rec_button);
        // Colors and enables the record button from the device state and the current program;
        // currentProgram may still be null here, and loadCurrentEpg refreshes the controls later.
        refreshRecordControls();

        volumeButton = (ImageView) view.findViewById(R.id.player_volume_button);

        // Tinted only when the view is present in the inflated layout; the minimize button below
        // is used without a null check.
        if (volumeButton != null) {
            volumeButton.clearColorFilter();
            volumeButton.setColorFilter(infoButton.getResources().getColor(R.color.brand_icons_color), PorterDuff.Mode.SRC_ATOP);
        }

        minimizeBottomButton = (ImageView) view.findViewById(R.id.player_minimize_button_bottom);

        minimizeBottomButton.clearColorFilter();
        minimizeBottomButton.setColorFilter(infoButton.getResources().getColor(R.color.brand_icons_color), PorterDuff.Mode.SRC_ATOP);

        progressBar = (ProgressBar) view.findViewById(R.id.player_progress_bar);

        // Expand available area where square-shaped icons like 'All channels' are clickable
        int d = (int) DeviceUtils.dpToPx(getContext(), 20);
        // d is 20 dp in pixels, e.g. 60 px at density 3.0. On tablets the bottom dock is passed as
        // the parent of the enlarged touch area, and on phones the top dock.
        if (DeviceUtils.isTablet()) {
            ViewUtils.expandTouchArea(bottomDock, allChannelsButton, new Rect(0, 0, d, d));
        } else {
            ViewUtils.expandTouchArea(topDock, allChannelsButton, new Rect(0, 0, d, d));
        }

        bottomPanelContainer = (ViewGroup) view.findViewById(R.id.bottom_panel_container);

        multitaskContainer = view.findViewById(R.id.player_multitask);

        this.multitaskCloseButton = (ImageView) view.findViewById(R.id.player_multtask_close);
        this.multitaskPhantom = view.findViewById(R.id.player_multtask_phantom);
        this.multitaskStartTime = (KDGTextView) view.findViewById(R.id.player_multtask_starttime);
        this.multitaskEndTime = (KDGTextView) view.findViewById(R.id.player_multtask_endtime);
        this.multitaskChannelName = (KDGTextView) view.findViewById(R.id.player_multtask_channel_name);
        this.multitaskProgramName = (KDGTextView) view.findViewById(R.id.player_multtask_program_name);
        this.multitaskSeekBar = (SeekBar) view.findViewById(R.id.player_multtask_seekbar);
        this.multitaskVolumeButton = (ImageView) view.findViewById(R.id.player_multtask_volume);
        this.multitaskMinimizeButton = (ImageView) view.findViewById(R.id.player_multtask_minimize);
        this.errorMessageView = view.findViewById(R.id.player_multtask_error_message);
        this.errorCloseButton = view.findViewById(R.id.player_multtask_error_close);
        this.errorTextView = (TextView) view.findViewById(R.id.player_multtask_error_text);
        this.errorImageView = (ImageView) view.findViewById(R.id.player_multtask_error_image);
        // The error view starts hidden; showErrorMessage makes it visible.
        this.errorMessageView.setVisibility(View.GONE);

        // Touch listener will be deactivated when overlay is animating
        playerContainer = (FrameLayout) view.findViewById(R.id.player_container);
        playerContainer.setOnTouchListener(touchListener);

        // The overlay controller places its popups relative to the root view, the info button and
        // the multitask phantom view.
        multitaskController = new PlayerOverlayController(getActivity());
        multitaskController.controlsListener = this;
        multitaskController.overlayAnchor = view;
        multitaskController.anchorView = view.findViewById(R.id.player_info_button);
        multitaskController.tutorialAnchor = view.findViewById(R.id.player_multtask_phantom);

        // Second attach, now with infoButton looked up.
        playerControls.attachViews(miniEpgController != null ? miniEpgController.containerView : null, infoButton);

        playerControls.channelList = channelListView;
        playerControls.channelListButton = allChannelsButton;
        if (playerControls.channelListButton != null) {
            playerControls.channelListButton.setOnClickListener(playerControls.buttonClickListener);
        }
        // The channel list starts hidden, and its visibility flag is kept in step.
        if (playerControls.channelList != null) {
            playerControls.channelList.setVisibility(View.GONE);
            playerControls.channelListVisible = false;
        }

        playerControls.bottomDock = bottomDock;
        playerControls.topDock = topDock;
        playerControls.controlsListener = this;
        playerControls.overlayHiddenListener = this;
        // Starts pinned; onControlChanged unpins the docks while the volume dialog or a popup is
        // showing.
        playerControls.setPinned(true);

        rootContainer = (ViewGroup) view.findViewById(R.id.container_fragment_player);

        // Null entries are skipped by setClickListeners.
        setClickListeners(buttonClickListener, multitaskCloseButton, volumeButton, minimizeTopButton, multitaskVolumeButton, volumeButton, minimizeBottomButton, multitaskMinimizeButton, errorCloseButton, errorMessageView, recordButton);
        // Shows the bottom panel without animation and asks MainActivity to resize its content for
        // the player.
        setBottomPanelVisible(true, false);

        // If the view is recreated while isFullscreen is still true, the player is laid out full
        // size and the docks and channel list are stacked above it; otherwise mini parameters are
        // built and the player is raised above the other root children.
        boolean needsDelayedLayout = isFullscreen;
        multitaskPhantom.getWidth();
        multitaskPhantom.getHeight();

        // Set initial player position before measuring it
        if (needsDelayedLayout) {
            buildFullLayoutParams();
            rootContainer.bringChildToFront(playerContainer);
            rootContainer.bringChildToFront(topDock);
            rootContainer.bringChildToFront(bottomDock);
            rootContainer.bringChildToFront(channelListView);
        } else {
            buildMiniLayoutParams();
            playerContainer.bringChildToFront(bottomPanelContainer);
            rootContainer.bringChildToFront(playerContainer);
        }

        controlsContainer = (ViewGroup) view.findViewById(R.id.player_controls);
        // The controls stay hidden until a transition to fullscreen makes them visible.
        controlsContainer.setVisibility(View.INVISIBLE);

        return view;
    }

    protected final String getProgramTitle() {
        // Falls back to the channel name while no program is known, so currentMedia must be
        // non-null in that case.
        return (currentProgram == null) ? currentMedia.getName() : currentProgram.getProgramName();
    }

    /**
     * Result handler for a plain record request: a response with an error reason shows that
     * reason; otherwise the recording list is refreshed and a success toast names the program.
     */
    AbsKdspAPIResponse<ProfileResponse> profileResponseCallback = new AbsKdspAPIResponse<ProfileResponse>() {
        @Override
        public void onData(KdspAPIManager.APIResponse<ProfileResponse> response) {

            if (hasErrorReason(response.getResponse())) {
                activityCallbacks.showDialog(ToastStyle.Fail, response.getResponse().getErrorReason());
                return;
            }

            String formattedProgramName = String.format("%s", getProgramTitle());

            recordingManager.updateRecordingList();

            // The success message resource depends on the program, and the program title is
            // inserted into it.
            int messageRes = RecordingOverlayUtils.getRecordingSuccessMessage(currentProgram);
            activityCallbacks.showDialog(ToastStyle.Success, String.format(getString(messageRes), formattedProgramName));
        }

        @Override
        public void onError(ApiManager.ErrorType errorType) {
            // A missing connection ends silently. Any other error goes first to the activity's
            // handleDialogResult, which may show its own dialog and return true; only if it does
            // not is a fail toast with the error's extra reason shown.
            if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
                return;
            }

            boolean isHandled = activityCallbacks.handleDialogResult(errorType,
                    RecordingPopupWindow.PopupItem.RecordEpisode, getProgramTitle(), null);

            if (isHandled) {
                return;
            }

            String extraReason = errorType.getExtraReason();
            activityCallbacks.showDialog(ToastStyle.Fail, extraReason);
        }
    };

    /**
     * @param isSeries true to show the plain program title, false to show the formatted episode name
     * @return {@link AbsKdspAPIResponse} instance
     */
    private AbsKdspAPIResponse createCancelRecordingCallback(final boolean isSeries) {
        // A fresh handler is built per request so it captures isSeries.
        return new AbsKdspAPIResponse<ProfileResponse>() {
            @Override
            public void onData(KdspAPIManager.APIResponse<ProfileResponse> response) {
                if (hasErrorReason(response.getResponse())) {
                    activityCallbacks.showDialog(ToastStyle.Fail, response.getResponse().getErrorReason());
                    return;
                }

                // When the device is not connected, the result is reported through
                // showDeviceWarning instead of a success toast; in both cases the recording list
                // is refreshed. A response with an error reason returns before that refresh.
                boolean deviceConnected = KdspDeviceManager.getInstance().isDeviceConnected();

                if (!deviceConnected) {
                    showDeviceWarning(KdspDeviceManager.getInstance());
                } else {
                    String formattedProgramName;
                    // A series shows the plain title; a single program gets the name
                    // RecordingEntityUtils formats from currentProgram and the title.
                    if (isSeries) {
                        formattedProgramName = getProgramTitle();
                    } else {
                        formattedProgramName = RecordingEntityUtils.getFormattedProgramName(currentProgram, getProgramTitle());
                    }

                    String msg = String.format(getString(R.string.recording_overlay_canceled), formattedProgramName);
                    activityCallbacks.showDialog(ToastStyle.Success, msg);
                }

                recordingManager.updateRecordingList();
            }

            @Override
            public void onError(ApiManager.ErrorType errorType) {
                // Same error path as the record callback, reported under the CancelEpisode popup
                // item.
                if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
                    return;
                }

                boolean b = activityCallbacks.handleDialogResult(errorType,
                        RecordingPopupWindow.PopupItem.CancelEpisode, getProgramTitle(), null);

                if (b) {
                    return;
                }

                String extraReason = errorType.getExtraReason();
                activityCallbacks.showDialog(ToastStyle.Fail, extraReason);
            }

        };
    }

    @NonNull
    private AbsKdspAPIResponse<ProfileResponse> createDeleteRecordingCallback() {
        // Same flow as the cancel callback, but it always uses the formatted program name and the
        // deleted message.
        return new AbsKdspAPIResponse<ProfileResponse>() {
            @Override
            public void onData(KdspAPIManager.APIResponse<ProfileResponse> response) {
                if (hasErrorReason(response.getResponse())) {
                    activityCallbacks.showDialog(ToastStyle.Fail, response.getResponse().getErrorReason());
                    return;
                }

                boolean deviceConnected = KdspDeviceManager.getInstance().isDeviceConnected();

                if (!deviceConnected) {
                    showDeviceWarning(KdspDeviceManager.getInstance());
                } else {
                    String programName = RecordingEntityUtils.getFormattedProgramName(currentProgram, getProgramTitle());
                    String format = String.format(getString(R.string.recording_overlay_deleted), programName);
                    activityCallbacks.showDialog(ToastStyle.Success, format);
                }

                recordingManager.updateRecordingList();
            }

            @Override
            public void onError(ApiManager.ErrorType errorType) {

                if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
                    return;
                }

                // Reported under the DeleteEpisode popup item.
                boolean b = activityCallbacks.handleDialogResult(errorType,
                        RecordingPopupWindow.PopupItem.DeleteEpisode, getProgramTitle(), null);

                if (b) {
                    return;
                }

                String extraReason = errorType.getExtraReason();
                activityCallbacks.showDialog(ToastStyle.Fail, extraReason);
            }
        };
    }

    protected final void showDeviceWarning(KdspDeviceManager deviceManager) {
        // Picks a warning by the active device type. For U3A, a schedulable program gets the
        // request-sent warning, one airing now gets the must-be-connected warning, and any other
        // program gets none. U4 gets the cannot-record warning, and any other device type gets
        // nothing. currentProgram must be non-null in the U3A case.
        if (deviceManager.isActiveDeviceU3A()) {
            if (currentProgram.canBeScheduled()) {
                activityCallbacks.showDialog(ToastStyle.Warning, getString(R.string.request_sent_but_dvr_not_connected));
            } else if (currentProgram.isNow()) {
                activityCallbacks.showDialog(ToastStyle.Warning, getString(R.string.dvr_must_be_connected_to_record));
            }
        } else if (deviceManager.isActiveDeviceU4()) {
            activityCallbacks.showDialog(ToastStyle.Warning, getString(R.string.can_not_record_off_device));
        }
    }

    public final void hideErrorMessage() {
        errorMessageView.setVisibility(View.GONE);
        // Also reports through onControlChanged, so the overlay controller learns that the error
        // panel closed.
        onControlChanged(PanelType.ERROR_MESSAGE, false);
    }

    public final void hideBottomPanel() {
        // Hides without animation and without notifying the activity, unlike
        // setBottomPanelVisible.
        bottomPanelContainer.setVisibility(View.INVISIBLE);
    }

    public final void showGenericError() {
        showErrorResource(R.string.something_went_wrong, R.drawable.astronaut_small);
    }

    public final void showSystemError() {
        showErrorResource(R.string.system_something_went_wrong, R.drawable.satellite_small);
    }

    public final void showNetworkError() {
        // Strings come from the error view's context. The offline text joins two messages with ".
        // " on tablets and with a line break on phones.
        final Context context = errorMessageView.getContext();
        String errorMessage;

        if (NetworkUtils.isOnline(getActivity()) == false) {
            errorMessage = DeviceUtils.isTablet() ? String.format("%s. %s", context.getString(R.string.no_internet_connection), context.getString(R.string.out_of_network_please_check_your_settings))
                    : String.format("%s. \n%s", context.getString(R.string.no_internet_connection), context.getString(R.string.out_of_network_please_check_your_settings));
        } else {
            // A device that is online but still failed is reported as an unreachable server.
            errorMessage = getString(R.string.server_is_not_reachable);
        }

        int icon = R.drawable.satellite_small;
        showErrorMessage(errorMessage, icon);
    }

    private void showErrorResource(int errorRes, int icon) {
        String errorText = errorMessageView.getContext().getString(errorRes);
        showErrorMessage(errorText, icon);
    }

    private void showErrorMessage(String errorMessage, int icon) {
        // Shows the error inside the bottom panel, in front of its other children, hides the
        // video, locks phones to portrait and reports the error panel as shown. errorImageView may
        // be null; errorTextView is used without a check.
        errorMessageView.setVisibility(View.VISIBLE);
        errorTextView.setText(errorMessage);

        if (errorImageView != null) {
            errorImageView.setImageResource(icon);
        }

        bottomPanelContainer.bringChildToFront(errorMessageView);
        bottomPanelContainer.setVisibility(View.VISIBLE);
        playerContainer.setVisibility(View.INVISIBLE);

        // getActivity returns null once the fragment is detached, so the orientation request is
        // skipped then.
        if (getActivity() != null && DeviceUtils.isPhone()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        onControlChanged(PanelType.ERROR_MESSAGE, true);
    }

    public final void showMultitaskPlayer(boolean isVisible) {
        // Showing brings the multitask container to the front of the bottom panel, above an error
        // view; hiding hides both the multitask container and the video.
        if (isVisible) {
            multitaskContainer.setVisibility(View.VISIBLE);
            playerContainer.setVisibility(View.VISIBLE);
            bottomPanelContainer.bringChildToFront(multitaskContainer);
        } else {
            playerContainer.setVisibility(View.INVISIBLE);
            multitaskContainer.setVisibility(View.INVISIBLE);
        }

        onControlChanged(PanelType.MULTITASK_PLAYER, isVisible);
    }

    private void bindMainPlayerViews() {
        // Points the player controller's title, time and seek outputs, and the volume icon, at the
        // fullscreen docks. The multitask labels are cleared so stale text does not show after a
        // switch back. bindMultitaskViews does the reverse for the small player.
        playerController.attachTitleView(this.titleView);
        // Fullscreen has no separate program-name view.
        playerController.attachProgramNameView(null);
        playerController.startTimeView = startTimeView;
        playerController.endTimeView = endTimeView;
        playerController.seekBar = seekBar;
        controlsManager.setVolumeIcon(volumeButton);

        multitaskChannelName.setText("");
        multitaskProgramName.setText("");
    }

    private void bindMultitaskViews() {
        // The small player's views sit in the bottom panel, so the panel is made visible first.
        bottomPanelContainer.setVisibility(View.VISIBLE);
        playerController.startTimeView = multitaskStartTime;
        playerController.endTimeView = multitaskEndTime;
        playerController.attachTitleView(multitaskChannelName);
        playerController.attachProgramNameView(multitaskProgramName);
        playerController.seekBar = multitaskSeekBar;
        controlsManager.setVolumeIcon(multitaskVolumeButton);

        titleView.setText("");
    }

    public final boolean isMultitaskVisible() {
        // Both visibility checks return false before onCreateView assigns the containers.
        return multitaskContainer != null && multitaskContainer.getVisibility() == View.VISIBLE;
    }

    public final boolean isBottomPanelVisible() {
        return bottomPanelContainer != null && bottomPanelContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public final void setChannelData(PlayerTypes.PlayerEvent event) {
        // The loading spinner is shown for buffering_start, first_play, swoosh and viewCreated and
        // hidden for buffering_end and play; pause and finish change nothing.
        switch (event) {
            case buffering_start:
                infoPanelViews.setLoading(true);
                break;
            case buffering_end:
                infoPanelViews.setLoading(false);
                break;
            case first_play:
                infoPanelViews.setLoading(true);
                break;
            case pause:
                break;
            case finish:
                break;
            case swoosh:
                infoPanelViews.setLoading(true);
                break;
            // stop detaches the overlay view that the player attached through attachView.
            case stop:
                // Remove any previous overlay views
                if (overlayView != null && overlayView.getParent() != null) {
                    ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                    overlayView = null;
                }
                break;
            case play:
                infoPanelViews.setLoading(false);
                break;
            case viewCreated:
                infoPanelViews.setLoading(true);
                break;
            default:
                break;
        }
    }

    @Override
    public final void attachView(View view) {
        // Only one overlay view is kept: the previous one is detached before the new one is
        // stored.
        if (overlayView != null && overlayView.getParent() != null) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
        }

        this.overlayView = view;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        view.setLayoutParams(lp);

        // Index 0 places the video beneath the container's other children; the progress bar is
        // then raised to the top.
        playerContainer.addView(view, 0);

        playerContainer.bringChildToFront(infoPanelViews.progressBar);
    }

    @Override
    public final void setTitle(String title) {
        // Handles a player error: the given text is logged as the error and the state is set to
        // PAUSED before the network checks below.
        PlayerStateController stateController = this.playerStateMachine;
        SeldevelSDK.getLogger();
        Logger.info(stateController.tag, "onPlayerError: ".concat(String.valueOf(title)));
        stateController.state = PlayerStateController.PlayerState.PAUSED;

        // With a connected network: if the link loader has another URL, the current URL is marked
        // failed, the state returns to LOADING and loading restarts with the player controller's
        // listener; with no URL left, the user's status is refreshed to check the network. Either
        // way the error goes to analytics and the method returns.
        if (InsideNetworkManager.getNetworkState() != KDGNetworkStateReceiver.NetworkState.STATE_NONE && InsideNetworkManager.isConnected()) {
            if (stateController.fragment.playerController.mediaLoader.hasAlternative()) {
                SeldevelSDK.getLogger();
                Logger.info(stateController.tag, "Try another cdn");
                LicensedLinksLoader linksLoader = stateController.fragment.playerController.mediaLoader;
                linksLoader.markUrlFailed(linksLoader.currentUrl);
                stateController.state = PlayerStateController.PlayerState.LOADING;
                PlayerController controller = stateController.fragment.playerController;
                LicensedLinksLoader loader = controller.mediaLoader;
                LicensedLinksLoader.LinksCallback linksListener = controller.loadListener;
                // The loader holds its callback weakly.
                loader.callback = new WeakReference<>(linksListener);
                loader.startLoad();
            } else {
                SeldevelSDK.getLogger();
                Logger.info(stateController.tag, "No cdn left, check are we at home network.");
                InsideNetworkManager.getInstance(stateController.contextRef.get()).refreshUserStatus();
            }
            AnalyticsManager.getInstance().trackEvent(new FormattedEvent("Player error : %s", title));
            return;
        }

        // With no network at all, the no-connection handler runs. A network type that is present
        // but not connected does nothing further and leaves the state at PAUSED (the error state).
        if (InsideNetworkManager.getNetworkState() == KDGNetworkStateReceiver.NetworkState.STATE_NONE) {
            stateController.handleNetworkState();
        }
    }

    @Override
    public final void release() {
        PlayerStateController stateController = this.playerStateMachine;
        // With a network present and connected, the refresh shows the error with its reload
        // button and the CDN error is reported; otherwise the state stays PAUSED (the error state).
        stateController.state = PlayerStateController.PlayerState.PAUSED;
        if (InsideNetworkManager.getNetworkState() != KDGNetworkStateReceiver.NetworkState.STATE_NONE && InsideNetworkManager.isConnected()) {
            stateController.refresh();
            PlayerStateController.reportCdnError();
        }
    }

    /**
     * Set current media item to show metadata in panels and show playback controls
     *
     * @param currentMedia
     */
    public final void setCurrentMedia(Media currentMedia) {
        // Keeps the screen on during playback, shows the formatted title and gives the volume
        // controller focus.
        setKeepScreenOn(true);

        playerController.showTitle(PlayerController.formatMediaTitle(currentMedia));

        controlsManager.setFocused(true);

        // Open panels are left as the user has them; only hidden ones are moved to the new
        // channel.
        if (currentMedia != null) {
            if (!playerControls.infoPanelVisible) {
                miniEpgController.selectMedia(currentMedia);
            }
            if (!playerControls.channelListVisible) {
                channelAdapter.scrollToChannel(currentMedia.getId());
            }
        }
    }

    @Override
    public Context getContext() {
        // Returns the activity, so the result is null before attach and after detach.
        return getActivity();
    }

    public final void setBottomPanelVisible(final boolean hidden, boolean animate) {
        // The flag means hidden: true slides the panel out and sets INVISIBLE when the animation
        // ends, false shows it. The activity is then told whether the panel is shown; e.g.
        // setBottomPanelVisible(false, false) shows the panel at once and calls
        // resizeContentForPlayer(true).
        if (animate) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), hidden ? R.anim.player_infopanel_hide : R.anim.player_infopanel_show);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Visibility changes only after the animation, so the hide animation plays on
                    // a visible view.
                    bottomPanelContainer.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

            });

            bottomPanelContainer.startAnimation(anim);
        } else {
            bottomPanelContainer.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }

        // The activity receives the opposite of hidden.
        notifyActivityFullscreen(!hidden);
    }

    private void notifyActivityFullscreen(boolean fullscreen) {
        Activity activity = this.getActivity();

        // Only MainActivity can resize its content; other hosts are left alone.
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).resizeContentForPlayer(fullscreen);
        }
    }

    public final void minimizePlayer(boolean animate) {
        setFullscreenMode(false, animate);
    }

    /**
     * Switch between fullscreen and thumbnail modes
     *
     * @param isFullscreen
     * @param animate
     */
    public final void setFullscreenMode(boolean isFullscreen, boolean animate) {
        // The window flags are set before any guard below, so they change even when the mode
        // switch itself is skipped.
        if (isFullscreen) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        // A running transition blocks a second one.
        if (isTransitioning) {
            return;
        }

        // Unanimated calls, such as those from setMinimized, are limited to one per second using
        // System.nanoTime. For example, a call 400 ms after the last accepted one gives
        // deltaTimeMillis 400 and is dropped; only accepted calls update lastToggleTime.
        if (!animate) {
            long toggleTimeNanos = System.nanoTime();
            long deltaTimeNanos = toggleTimeNanos - lastToggleTime;
            long deltaTimeMillis = deltaTimeNanos / 1000000L;

            if (deltaTimeMillis < 1000) {
                return;
            }

            lastToggleTime = toggleTimeNanos;
        }

        // An animated call always counts as a change; otherwise a change means a different mode or
        // a hidden bottom panel.
        boolean isChanged = animate || isFullscreen != this.isFullscreen || !isBottomPanelVisible();

        // Runs before the animation and change checks, so the multitask player is shown and any
        // error hidden even when nothing else happens.
        resetControls();

        // Ignore mode change when animations are in progress
        if (currentAnimation != null && !currentAnimation.hasEnded()) {
            return;
        }

        if (isChanged == false) {
            return;
        }

        // From here isFullscreen holds the target mode, and the transition code reads it to choose
        // its direction.
        this.isFullscreen = isFullscreen;
        updateFullscreenState(true);

        // The minimize buttons stay disabled until the listener below reports the end.
        ViewUtils.setViewEnabled(minimizeBottomButton, false);
        ViewUtils.setViewEnabled(multitaskMinimizeButton, false);

        // Update state after animation ends
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end the docks are shown, the transition is closed (running the work in
                // updateFullscreenState) and the buttons are enabled again.
                playerControls.animateDocks(true, true);
                updateFullscreenState(false);
                ViewUtils.setViewEnabled(minimizeBottomButton, true);
                ViewUtils.setViewEnabled(multitaskMinimizeButton, true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        };

        // On phones applyModeChange calls the listener synchronously, so the transition has
        // already ended before the views are rebound below; on tablets the end comes later from
        // the animation.
        runModeTransition(animationListener);

        if (this.isFullscreen) {
            hideActionBar();

            bindMainPlayerViews();
            updateRecordButtonState();

            // When AnalyticsTracker is disabled, the window also gets FULLSCREEN without
            // LAYOUT_IN_SCREEN; the else branch below does the reverse.
            if (!AnalyticsTracker.isEnabled()) {
                Window window = getActivity().getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            // Leaving fullscreen shows the bars, hides all docks and moves the outputs to the
            // multitask views.
            showSystemUi();
            playerControls.hideAll();
            bindMultitaskViews();

            if (!AnalyticsTracker.isEnabled()) {
                Window window = getActivity().getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
        }
    }

    public final void resetControls() {
        // Shows the multitask player and hides the error message, and each step reports to
        // onControlChanged.
        showMultitaskPlayer(true);
        hideErrorMessage();
    }

    public final void releasePlayer() {
        // Stops playback, lets the screen turn off, drops volume focus, clears the loading state
        // and hides the bottom panel.
        playerStateMachine.stopPlayer();
        setKeepScreenOn(false);
        controlsManager.setFocused(false);
        controlsManager.setHeadsetConnected(false);
        infoPanelViews.reset();
        hideBottomPanel();
    }

    /**
     * Update layout according to current mode.
     */
    private void runModeTransition(Animation.AnimationListener callback) {
        // The bottom panel is slid in first if it is hidden; false here means shown.
        if (isBottomPanelVisible() == false) {
            setBottomPanelVisible(false, true);
        }

        // An ExoVideoPlayer instance goes through animateModeTransition; any other player, or
        // none, goes through animateTransition. Phones reach applyModeChange in both.
        if (playerController != null && playerController.player != null && playerController.player instanceof ExoVideoPlayer) {
            animateModeTransition(callback);
        } else {
            animateTransition(callback);
        }
    }

    private void animateModeTransition(Animation.AnimationListener callback) {
        // direction 0 means expand to fullscreen and 1 means shrink to the multitask player.
        // isFullscreen already holds the target, so a target of fullscreen gives 0.
        int direction = 1;
        if (DeviceUtils.isTablet()) {
            if (!isFullscreen) {
                direction = 1;
            } else {
                direction = 0;
            }

            animateToMiniPlayer(direction, callback);
        } else {
            if (!isFullscreen) {
                direction = 1;
            } else {
                direction = 0;
            }

            applyModeChange(direction, callback);
        }
    }

    private void animateTransition(Animation.AnimationListener callback) {
        int direction = 1;
        // Tablets here resize the layout with animateToFullscreen instead of scaling it.
        if (DeviceUtils.isTablet()) {
            if (!isFullscreen) {
                direction = 1;
            } else {
                direction = 0;
            }

            animateToFullscreen(direction, callback);
        } else {
            if (!isFullscreen) {
                direction = 1;
            } else {
                direction = 0;
            }

            applyModeChange(direction, callback);
        }
    }

    private void animateToFullscreen(int direction, final Animation.AnimationListener callback) {
        // Returns without doing anything while another animation is stored.
        if (currentAnimation != null) {
            return;
        }

        // Expand: the layout is resized to the full screen size over 150 ms while the bottom panel
        // fades out over 200 ms after a 100 ms offset.
        if (direction == 0) {
            controlsContainer.setFitsSystemWindows(true);
            playerContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

            int width = DeviceUtils.getScreenWidth();
            int height = DeviceUtils.getScreenHeight();

            LayoutResizeAnimation a = new LayoutResizeAnimation(playerContainer, width, height);
            a.setDuration(150);

            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The progress bar is hidden during the resize if the player is active or
                    // loading, and shown again 100 ms after the end.
                    if (playerController.isActive() || playerController.loading) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    if (playerContainer.getVisibility() != View.VISIBLE) {
                        playerContainer.setVisibility(View.VISIBLE);
                    }

                    if (callback != null) {
                        callback.onAnimationStart(null);
                    }

                    // Controls that could start another toggle are disabled during the animation.
                    multitaskMinimizeButton.setEnabled(false);
                    bottomPanelContainer.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    playerContainer.clearAnimation();
                    controlsContainer.setVisibility(View.VISIBLE);

                    rootContainer.bringChildToFront(controlsContainer);

                    // After the resize the container switches to MATCH_PARENT parameters, so later
                    // layouts keep it full size.
                    playerContainer.setLayoutParams(buildFullLayoutParams());
                    playerContainer.invalidate();
                    playerContainer.requestLayout();
                    playerContainer.clearAnimation();

                    playerController.updateControls();

                    infoPanelViews.restoreProgress();

                    progressBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (playerController.isActive() || playerController.loading) {
                                progressBar.requestLayout();
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 100);

                    if (callback != null) {
                        callback.onAnimationEnd(null);
                    }

                    // Cleared last, so a new transition can start.
                    currentAnimation = null;
                }
            });

            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setStartOffset(100);
            alpha.setDuration(200);

            playerContainer.startAnimation(a);
            bottomPanelContainer.startAnimation(alpha);

            // Stored so setFullscreenMode and later calls here see a transition running.
            currentAnimation = a;
        } else if (direction == 1) {
            // Shrink: the system UI flags are reset and a layout requested, then the mini bounds
            // are measured after that layout. Devices flagged by needsDelayedLayout wait 200 ms;
            // others run on the next message posted to the container.
            controlsContainer.setFitsSystemWindows(false);
            controlsContainer.requestLayout();

            playerContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            playerContainer.requestLayout();
            rootContainer.requestLayout();

            rootContainer.bringChildToFront(playerContainer);

            if (DeviceUtils.needsDelayedLayout(getContext())) {
                SeldevelSDK.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateToMiniBounds(callback);
                    }
                }, 200);
            } else {
                // Measure bounds when layout is actually updated
                playerContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        animateToMiniBounds(callback);
                    }
                });
            }
        }
    }

    private void animateToMiniPlayer(int direction, final Animation.AnimationListener callback) {
        if (currentAnimation != null) {
            return;
        }

        // Expand by transform: the current mini frame is scaled up to screen size and moved to the
        // origin over 300 ms, after which the layout parameters switch to full size.
        if (direction == 0) {
            float width = playerContainer.getWidth();
            float height = playerContainer.getHeight();

            // A zero size becomes 1 to avoid dividing by zero; e.g. a 640x360 frame on a 1920x1080
            // screen gives scaleX and scaleY of 3.0.
            width = width == 0 ? 1.0f : width;
            height = height == 0 ? 1.0f : height;

            float scaleX = DeviceUtils.getScreenWidth() / width;
            float scaleY = DeviceUtils.getScreenHeight() / height;

            ScaleAnimation scale = new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY);
            // Translates by the negative of the container's position, so its top-left corner ends
            // at 0,0.
            TranslateAnimation translate = new TranslateAnimation(0, -playerContainer.getX(), 0, -playerContainer.getY());

            controlsContainer.setFitsSystemWindows(true);
            playerContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

            AnimationSet set = new AnimationSet(true);
            set.setInterpolator(new DecelerateInterpolator());
            set.addAnimation(scale);
            set.addAnimation(translate);
            // fillBefore applies the first frame before the animation starts.
            set.setFillBefore(true);
            set.setDuration(300);
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (playerController.isActive() || playerController.loading) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    if (playerContainer.getVisibility() != View.VISIBLE) {
                        playerContainer.setVisibility(View.VISIBLE);
                    }

                    if (callback != null) {
                        callback.onAnimationStart(null);
                    }

                    multitaskMinimizeButton.setEnabled(false);
                    bottomPanelContainer.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    playerContainer.clearAnimation();
                    controlsContainer.setVisibility(View.VISIBLE);

                    rootContainer.bringChildToFront(controlsContainer);
                    playerContainer.setLayoutParams(buildFullLayoutParams());
                    playerContainer.invalidate();
                    playerContainer.requestLayout();
                    playerContainer.clearAnimation();

                    if (overlayView != null) {
                        // Force hardware X-Form
                        overlayView.setScaleX(1.00001f);
                    }

                    infoPanelViews.restoreProgress();
                    progressBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (playerController.isActive() || playerController.loading) {
                                progressBar.requestLayout();
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 100);

                    if (callback != null) {
                        callback.onAnimationEnd(null);
                    }

                    currentAnimation = null;
                }
            });

            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setStartOffset(100);
            alpha.setDuration(100);

            playerContainer.startAnimation(set);
            bottomPanelContainer.startAnimation(alpha);

            currentAnimation = set;
        } else if (direction == 1) {
            // Shrink by transform: the target frame is computed after a layout pass (delayed 200
            // ms on devices that need it) and handed to animateToMiniFrame; both branches compute
            // the same values.
            controlsContainer.setFitsSystemWindows(false);
            controlsContainer.requestLayout();

            playerContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            playerContainer.requestLayout();
            rootContainer.requestLayout();

            rootContainer.bringChildToFront(playerContainer);

            // In mini-player mode we need to shrink the player to thumbnail bounds
            if (DeviceUtils.needsDelayedLayout(getContext())) {
                SeldevelSDK.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int navigationBarHeight = DeviceUtils.getNavigationBarHeight(getContext());
                        // top sits 2 dp below the bottom panel's top and is lifted by the
                        // navigation bar height when the system UI is hidden; e.g. panel top 1500,
                        // 2 dp = 6 px and a 144 px bar give 1506, or 1362 with the bar subtracted.
                        int top = bottomPanelContainer.getTop() + (int) DeviceUtils.dpToPx(getContext(), 2);
                        int width = (int) getResources().getDimension(R.dimen.player_multtask_player_player_width);
                        int left = multitaskCloseButton.getWidth();

                        if (!isSystemUiVisible()) {
                            top -= navigationBarHeight;
                        }

                        // The + top - top cancels, so the height is the phantom view's bottom
                        // coordinate.
                        int height = multitaskPhantom.getBottom() + top - top;

                        // Scale is relative to the full screen; e.g. width 640 on a
                        // 1920-pixel-wide screen gives 0.333.
                        float scaleX = (float) width / DeviceUtils.getScreenWidth();
                        float scaleY = (float) height / DeviceUtils.getScreenHeight();

                        VideoBounds layoutBounds = new VideoBounds();
                        layoutBounds.scaleX = scaleX;
                        layoutBounds.scaleY = scaleY;
                        layoutBounds.leftMargin = left;
                        // Margins and translation carry the same values, so the animated frame
                        // matches where the layout will put the container.
                        layoutBounds.translateX = left;
                        layoutBounds.topMargin = top;
                        layoutBounds.translateY = top;
                        layoutBounds.width = width;
                        layoutBounds.height = height;

                        animateToMiniFrame(layoutBounds, callback);
                    }
                }, 200);
            } else {
                int navigationBarHeight = DeviceUtils.getNavigationBarHeight(getContext());
                // As in the delayed branch above, the navigation bar height is subtracted only by
                // the visibility check below.
                int top = bottomPanelContainer.getTop() + (int) DeviceUtils.dpToPx(getContext(), 2);
                int width = (int) getResources().getDimension(R.dimen.player_multtask_player_player_width);
                int left = multitaskCloseButton.getWidth();

                if (!isSystemUiVisible()) {
                    top -= navigationBarHeight;
                }

                int height = multitaskPhantom.getBottom() + top - top;

                float scaleX = (float) width / DeviceUtils.getScreenWidth();
                float scaleY = (float) height / DeviceUtils.getScreenHeight();

                VideoBounds layoutBounds = new VideoBounds();
                layoutBounds.scaleX = scaleX;
                layoutBounds.scaleY = scaleY;
                layoutBounds.leftMargin = left;
                layoutBounds.translateX = left;
                layoutBounds.topMargin = top;
                layoutBounds.translateY = top;
                layoutBounds.width = width;
                layoutBounds.height = height;

                animateToMiniFrame(layoutBounds, callback);
            }
        }
    }

    private void animateToMiniFrame(final VideoBounds layoutBounds, final Animation.AnimationListener callback) {
        // Scales and moves the full-size player to the given frame over 300 ms. fillAfter keeps
        // the end frame drawn until the listener applies the real size and margins, and only then
        // is the animation cleared.
        ScaleAnimation scale = new ScaleAnimation(1.0f, layoutBounds.scaleX, 1.0f, layoutBounds.scaleY);
        TranslateAnimation translate = new TranslateAnimation(0, layoutBounds.translateX, 0, layoutBounds.translateY);

        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new DecelerateInterpolator());
        set.setFillAfter(true);
        set.setFillEnabled(true);
        set.addAnimation(scale);
        set.addAnimation(translate);
        set.setDuration(300);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // When the shrink starts, the action bar returns and the fullscreen controls are
                // hidden.
                showActionBar();

                multitaskMinimizeButton.setEnabled(false);
                bottomPanelContainer.setEnabled(false);
                setControlsHidden(true);

                if (callback != null) {
                    callback.onAnimationStart(null);
                }

                multitaskMinimizeButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The layout parameters are edited in place and take effect through requestLayout.
                RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) playerContainer.getLayoutParams());
                lp.width = layoutBounds.width;
                lp.height = layoutBounds.height;

                lp.leftMargin = layoutBounds.leftMargin;
                lp.topMargin = layoutBounds.topMargin;

                playerContainer.invalidate();
                playerContainer.requestLayout();

                // Shows the bottom panel at once and notifies MainActivity.
                setBottomPanelVisible(false, false);

                infoPanelViews.shrinkProgress();

                if (callback != null) {
                    callback.onAnimationEnd(null);
                }

                playerContainer.clearAnimation();

                currentAnimation = null;
                multitaskMinimizeButton.setEnabled(true);
                bottomPanelContainer.setEnabled(true);

                multitaskMinimizeButton.setVisibility(View.VISIBLE);
            }
        });

        // The bottom panel fades in over 100 ms after a 100 ms delay.
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setStartOffset(100);
        alpha.setDuration(100);

        playerContainer.startAnimation(set);
        bottomPanelContainer.startAnimation(alpha);

        currentAnimation = set;
    }

    private void applyModeChange(int direction, final Animation.AnimationListener callback) {
        // Switches instantly without animation: the callback's start and end are both called
        // synchronously around the change, and the orientation is locked to match the mode.
        if (callback != null) {
            callback.onAnimationStart(null);
        }

        // Mini: the action bar returns, the mini layout parameters are applied, the controls are
        // hidden and portrait is locked.
        if (direction == 1) {
            showActionBar();
            controlsContainer.setFitsSystemWindows(false);
            playerContainer.setSystemUiVisibility(0);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buildMiniLayoutParams();

            setBottomPanelVisible(false, false);
            setControlsHidden(true);

            playerContainer.setLayoutParams(lp);
            rootContainer.bringChildToFront(playerContainer);
            infoPanelViews.shrinkProgress();

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // The controls are updated 200 ms later, after the new layout and orientation request.
            playerContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playerController.updateControls();
                }
            }, 200);
        } else if (direction == 0) {
            // Full: buildFullLayoutParams edits the container's existing parameters in place, so
            // its return value need not be applied. The docks and progress bar are raised above
            // the controls, and sensor landscape is requested.
            controlsContainer.setFitsSystemWindows(true);
            playerContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

            buildFullLayoutParams();

            setControlsHidden(false);
            setBottomPanelVisible(false, false);

            rootContainer.bringChildToFront(controlsContainer);
            rootContainer.bringChildToFront(topDock);
            rootContainer.bringChildToFront(bottomDock);
            rootContainer.bringChildToFront(progressBar);

            infoPanelViews.restoreProgress();
            // Force hardware X-Form
            if (overlayView != null) {
                overlayView.setScaleX(1.00001f);
            }

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            playerContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playerController.updateControls();
                }
            }, 200);
        }

        if (callback != null) {
            callback.onAnimationEnd(null);
        }
    }

    private ViewGroup.LayoutParams buildMiniLayoutParams() {
        // Sized from the phantom view. The top margin puts it at the bottom of the screen above
        // the navigation bar, e.g. 1920 - 360 - 144 = 1416. Tablets start it to the right of the
        // close button, phones at the left edge.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(multitaskPhantom.getWidth(), multitaskPhantom.getHeight());

        if (DeviceUtils.isTablet()) {
            layoutParams.topMargin = DeviceUtils.getScreenHeight() - layoutParams.height - DeviceUtils.getNavigationBarHeight(getContext());
            layoutParams.leftMargin = (multitaskCloseButton != null) ? multitaskCloseButton.getLeft() + multitaskCloseButton.getWidth() : 0;
        } else {
            layoutParams.topMargin = DeviceUtils.getScreenHeight() - layoutParams.height - DeviceUtils.getNavigationBarHeight(getContext());
            layoutParams.leftMargin = 0;
        }

        return layoutParams;
    }

    private ViewGroup.LayoutParams buildFullLayoutParams() {
        // Changes the container's current parameters and returns that same object.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.leftMargin = 0;
        lp.topMargin = 0;

        return lp;
    }

    final void setControlsHidden(boolean hide) {
        controlsContainer.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
    }

    private static void setClickListeners(View.OnClickListener clickListener, View... controls) {
        // Skips null views, so optional buttons may be passed.
        for (int i = 0, controlsLength = controls.length; i < controlsLength; i++) {
            View v = controls[i];

            if (v != null) {
                v.setOnClickListener(clickListener);
            }
        }
    }

    /**
     * Handles taps, swipes and multi-touch gestures on the video.
     */
    private View.OnTouchListener touchListener = new SwipeTouchListener(getContext()) {

        @Override
        public void onTap() {
            // Taps act only in fullscreen. With the docks showing, an open channel list closes
            // first, then an open info panel, and only otherwise do the docks hide; with the docks
            // hidden, the system bars show and the docks animate in after the platform's medium
            // animation time.
            if (PlayerFragment.this.isFullscreen) {
                if (playerControls.docksVisible) {
                    if (playerControls.channelListVisible) {
                        playerControls.toggleChannelList();
                    } else if (playerControls.infoPanelVisible) {
                        playerControls.toggleInfoPanel();
                    } else {
                        playerControls.animateDocks(false, true);
                    }
                } else {
                    showSystemUi();
                    SeldevelSDK.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playerControls.animateDocks(true, true);
                        }
                    }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                }
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            PlayerOverlayController controller = multitaskController;
            // In fullscreen, a press that dismisses a popup is consumed and brings the docks back.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && controller.isFullscreen && controller.dismissPopup()) {
                playerControls.animateDocks(true, true);
                return true;
            }

            // In the multitask player any press requests fullscreen, because setMinimized passes
            // true on as the fullscreen flag.
            if (!PlayerFragment.this.isFullscreen && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                AnalyticsManager.getInstance().trackEvent(new ActionEvent("Player", " Maximize player by click on multitask video", ""));

                setMinimized(true);
                return true;
            }

            // Do not touch player when animation is running
            return isTransitioning || super.onTouch(view, motionEvent);
        }

        @Override
        public void onSwipeUp() {
            // Swipes need a network. In fullscreen while the state is LOADING, the docks'
            // auto-hide restarts, the docks show and the next channel is selected; otherwise the
            // swipe requests fullscreen, which the one-second limit in setFullscreenMode may drop.
            if (!NetworkUtils.isOnline(getContext())) {
                return;
            }

            if (PlayerFragment.this.isFullscreen && playerStateMachine.state == PlayerStateController.PlayerState.LOADING) {
                playerControls.cancelAutoHide();
                playerControls.scheduleAutoHide();
                playerControls.animateDocks(true, true);

                selectNextChannel();
            } else {
                setMinimized(true);
            }
        }

        @Override
        public void onSwipeDown() {
            // Same as a swipe up but selects the previous channel; outside that case it does
            // nothing.
            if (!NetworkUtils.isOnline(getContext())) {
                return;
            }

            if (PlayerFragment.this.isFullscreen && playerStateMachine.state == PlayerStateController.PlayerState.LOADING) {
                playerControls.cancelAutoHide();
                playerControls.scheduleAutoHide();
                playerControls.animateDocks(true, true);

                selectPreviousChannel();
            }
        }

        @Override
        public void onMultiTouchEnd() {
            // A multi-touch gesture in fullscreen returns to the multitask player.
            if (PlayerFragment.this.isFullscreen) {
                setMinimized(false);
            }
        }
    };

    @Override
    public final void onControlChanged(int panelType, boolean show) {
        // Reacts to the panel type, then forwards every change to the overlay controller.
        switch (panelType) {
            case PanelType.DOCKS:
                if (show) {
                    // Showing the docks also shows the system bars only when AnalyticsTracker is
                    // enabled; hiding them in fullscreen hides the bars.
                    if (AnalyticsTracker.isEnabled()) {
                        showSystemUi();
                    }
                } else if (isFullscreen) {
                    hideSystemUi();
                }

                updateControlState();
                break;
            case PanelType.VOLUME_PANEL:
            case PanelType.TUTORIAL:
                // The docks stay pinned only while neither the volume dialog nor a popup is
                // showing.
                boolean controlShown = controlsManager.isDialogShowing() || multitaskController.isPopupShowing();
                playerControls.setPinned(!controlShown);
                break;
            case PanelType.INFO_PANEL:
                // Opening or closing the info panel resets the mini EPG to its list, reports the
                // screen and selects the current channel.
                miniEpgController.showList();

                if (show) {
                    AnalyticsManager.getInstance().trackScreen(new ScreenName("Mini EPG"));
                } else {
                    AnalyticsManager.getInstance().trackScreen(new ScreenName("Player"));
                }

                miniEpgController.selectMedia(currentMedia);
                break;
            case PanelType.CHANNEL_LIST:
                if (show) {
                    AnalyticsManager.getInstance().trackScreen(new ScreenName("Channel list"));
                } else {
                    // Closing the channel list scrolls it back to the playing channel.
                    if (currentMedia != null) {
                        channelAdapter.scrollToChannel(currentMedia.getId());
                    }

                    AnalyticsManager.getInstance().trackScreen(new ScreenName("Player"));
                }
                break;
            case PanelType.VOLUME_BUTTON:
                playerControls.animateDocks(true, true);
                break;
            case PanelType.MULTITASK_PLAYER:
                updateControlState();
                break;
            default:
                break;
        }

        multitaskController.onControlChanged(panelType, show);
    }

    /**
     * Update state of controls that depend on dock visibility and player state.
     */
    private void updateControlState() {
        // The headset flag is true in fullscreen with the docks showing, or when the multitask
        // player is visible; the focused flag is true whenever either mode shows the player. For
        // example, fullscreen with the docks hidden gives false and true.
        boolean multitaskViews = isFullscreen && playerControls.docksVisible || (!isFullscreen && isMultitaskVisible());
        controlsManager.setHeadsetConnected(multitaskViews);
        controlsManager.setFocused(isMultitaskVisible() || isFullscreen);
    }

    @Override
    public final void onOverlayHidden() {
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        // In multitask/fullscreen mode follow device rotation
        boolean isRotationAllowed = currentMedia != null && DeviceUtils.isPhone() && (isMultitaskVisible() || isFullscreen) && autoRotateEnabled;

        // Rotation is followed only on phones, with media set, a visible player and
        // autoRotateEnabled.
        if (!isRotationAllowed) {
            return;
        }

        // Landscape in the multitask player closes popups and unlocks rotation with SENSOR; if the
        // activity then gets onConfigurationChanged with landscape, that method enters fullscreen.
        // Portrait in fullscreen locks portrait. Other values, such as reverse portrait, are
        // ignored.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            if (!isFullscreen) {
                multitaskController.dismissPopup();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && isFullscreen) {
            multitaskController.dismissPopup();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onUpdated() {
        // Changes to the recording tree only update the icon.
        updateRecordIcon(currentProgram);
    }

    @Override
    public final void onDataChanged() {
        refreshChannels();
    }

    public final void refreshChannels() {
        // Both data callbacks reload the favorite-sorted channel list and the mini EPG programs.
        channelAdapter.setMediaList(MediaListManager.getInstance().getMediaSortedByFavorite());
        miniEpgController.loadPrograms();
    }

    @Override
    public final void onDataReset() {
        refreshChannels();
    }

    /**
     * Runs after a volume key in fullscreen while the docks are hidden: brings the docks back.
     */
    final void runPendingAction() {
        playerControls.animateDocks(true, true);
    }

    /**
     * Plays a channel picked in the mini EPG or by a swipe, unless it is already playing.
     */
    final void switchToMedia(Media media) {
        if (media != currentMedia) {
            playMedia(media, 0L);
        }
    }

    /**
     * Hides the system UI again after a recording popup closes while in fullscreen.
     */
    final void hideSystemUiInFullscreen() {
        if (isFullscreen == true) {
            hideSystemUi();
        }
    }

    public final void setMinimized(boolean isMinimized) {
        // The flag is passed on as the fullscreen flag without animation, so true enters
        // fullscreen and false leaves it, subject to the one-second limit.
        setFullscreenMode(isMinimized, false);
    }

    @Override
    public final void onPlayerReady() {
    }

    private void handleRecordClick(final EPGProgram epg) {
        // The click handler passes currentProgram, so nothing happens until a program is known.
        if (epg == null) {
            return;
        }

        KdspDeviceManager deviceManager = KdspDeviceManager.getInstance();
        boolean isErrorShown = false;

        // Preconditions are checked in order, and the first that holds shows its message and
        // stops: a device error response, no filtered devices, an empty default profile, a
        // disconnected device for a program that is not a series by metadata, and an active U4
        // device.
        if (deviceManager.isGotErrorResponse()) {
            isErrorShown = true;
            ErrorDialogFragment.showRecordingFailedWithReconnect(getFragmentManager(), "fragment_tag_no_cennection_to_device");
        } else if (deviceManager.getFilteredDevices().isEmpty()) {
            isErrorShown = true;
            ErrorDialogFragment.showNoInternetError(getFragmentManager(), "fragment_tag_no_cennection_to_device");
        } else if (KdspDeviceManager.getInstance().isDefaultProfileEmpty()) {
            isErrorShown = true;
            ErrorDialogFragment.showWithDismissAction(getFragmentManager(), "fragment_tag_no_cennection_to_device",
                    new RecordingTooltipClickListener(this));
        } else if (KdspDeviceManager.getInstance().isDeviceConnected() == false && !RecordingEntityUtils.isSeriesBaseOnMeta(currentProgram)) {

            isErrorShown = true;
            // A disconnected device gets the cannot-cancel message when a recording can be
            // cancelled, and the must-be-connected message otherwise.
            int messageRes = recordingManager.canBeCancelled(currentProgram) ? R.string.can_not_cancel_without_inet : R.string.dvr_must_be_connected_to_record;
            activityCallbacks.showDialog(ToastStyle.Fail, getString(messageRes));
        } else if (KdspDeviceManager.getInstance().isActiveDeviceU4()) {
            isErrorShown = true;
            activityCallbacks.showDialog(ToastStyle.Fail, getString(R.string.can_not_record_need_started_device));
        }

        if (isErrorShown) {
            return;
        }

        final boolean canBeCancelled = recordingManager.canBeCancelled(epg);
        final RecordingResponse.RecordingEntityContainer.RecordingEntity recordingEntity = recordingManager.getEntityForProgram(epg);
        final boolean isSeries;

        // Series status comes from the recording entity when a cancellable recording exists, and
        // from the program metadata otherwise.
        if (canBeCancelled) {
            isSeries = RecordingEntityUtils.isSeries(recordingEntity);
        } else {
            isSeries = RecordingEntityUtils.isSeriesBaseOnMeta(epg);
        }

        // Only MainActivity can build the recording popup, so other hosts stop here.
        if (getActivity() instanceof MainActivity) {

            final RecordingResponse.RecordingEntityContainer.Recording recording = recordingManager.getRecordingById(epg.getEPGProgramIdentifierStr());
            boolean canBeRemoved = recordingManager.canBeCancelled(epg);
            ArrayList<RecordingPopupWindow.PopupItem> popupItems;

            AbsKdspAPIResponse popupCallback;
            // The items and callback follow the recording state: cancel actions for a cancellable
            // recording, delete actions for a deletable one, record actions otherwise. Only the
            // series popup below uses them.
            if (canBeCancelled) {
                popupItems = ProgramActions.getCancelActions(epg, ProgramActions.ActionType.Delete, isSeries, false, canBeRemoved);
                popupCallback = createCancelRecordingCallback(isSeries);
            } else if (recordingManager.canBeDeleted(epg)) {
                popupItems = ProgramActions.getDeleteActions(epg, ProgramActions.ActionType.Delete, isSeries);
                popupCallback = createDeleteRecordingCallback();
            } else {
                popupItems = ProgramActions.getRecordActions(epg, ProgramActions.ActionType.Delete, isSeries);
                popupCallback = profileResponseCallback;
            }

            if (isSeries == true) {
                MainActivity activity = (MainActivity) getActivity();
                // The popup is anchored to the record button, offset by a quarter of its width and
                // half its height, and kept in pendingRecordingDialog so a rotation to portrait
                // can dismiss it.
                pendingRecordingDialog = activity.createRecordingPopup(recordButton, null, popupItems, 4,
                        recordButton.getWidth() / 4, recordButton.getHeight() / 2, epg, currentMedia, popupCallback, new RecordingPopupSelectionListener(this));
            } else {

                // Single programs skip the popup: a cancellable recording airing now goes through
                // a delete dialog shown by the handler, while one in the future is passed to the
                // handler's execute with the cancel callback.
                if (canBeCancelled) {
                    if (this.currentProgram.isNow()) {
                        RecordingDeleteHandler handler = new RecordingDeleteHandler();
                        handler.dialogType = RecordingDeletingDialogFragment.Mode.DeleteRecording;
                        handler.recording = recording;
                        handler.recordingEntity = recordingEntity;
                        handler.response = createDeleteRecordingCallback();
                        handler.show(getFragmentManager());
                    } else {
                        RecordingDeleteHandler handler = new RecordingDeleteHandler();
                        handler.dialogType = RecordingDeletingDialogFragment.Mode.CancelRecording;
                        handler.recording = recording;
                        handler.recordingEntity = recordingEntity;
                        handler.response = createCancelRecordingCallback(isSeries);
                        handler.execute();
                    }
                } else if (currentProgram.isNow() && !KdspDeviceManager.getInstance().isDeviceConnected()) {
                    activityCallbacks.showDialog(ToastStyle.Fail, getString(R.string.dvr_must_be_connected_to_record));
                } else {
                    recordingManager.recordProgram(epg, currentMedia, profileResponseCallback);
                }
            }
        }
    }

    private void selectPreviousChannel() {
        ProgramInfoController controller = miniEpgController;
        Media current = currentMedia;
        // Zapping follows the mini EPG adapter's order and goes through its listener. Index 0
        // wraps to the last channel; a negative index, such as for a channel missing from the
        // adapter, selects nothing.
        if (controller.listener != null) {
            int index = controller.adapter.indexOfMedia(current);
            Media media = null;
            if (index > 0) {
                media = controller.adapter.getMedia(index - 1);
            } else if (index == 0) {
                // Wrap around to the last channel
                media = controller.adapter.getMedia(controller.adapter.getCount() - 1);
            }
            if (media != null) {
                ProgramInfoController.trackZapping(media.getName());
                controller.listener.onMediaSelected(media);
            }
        }
    }

    private void selectNextChannel() {
        ProgramInfoController controller = miniEpgController;
        Media current = currentMedia;
        if (controller.listener != null) {
            // Moves to the next index and wraps from the last to the first; e.g. with 5 channels,
            // index 4 gives 0. A negative index passes the first check, so -1 also gives index 0.
            int index = controller.adapter.indexOfMedia(current);
            Media media = null;
            if (index < controller.adapter.getCount() - 1) {
                media = controller.adapter.getMedia(index + 1);
            } else if (index == controller.adapter.getCount() - 1) {
                // Wrap around to the first channel
                media = controller.adapter.getMedia(0);
            }
            if (media != null) {
                ProgramInfoController.trackZapping(media.getName());
                controller.listener.onMediaSelected(media);
            }
        }
    }

    /**
     * Resizes the container with LayoutResizeAnimation from full screen to the multitask frame
     * over 150 ms, then fixes the same frame in the layout parameters.
     */
    private void animateToMiniBounds(final Animation.AnimationListener callback) {
        int navigationBarHeight = DeviceUtils.getNavigationBarHeight(getContext());
        int panelTop = bottomPanelContainer.getTop() + (int) DeviceUtils.dpToPx(getContext(), 2);
        final int width = (int) getResources().getDimension(R.dimen.player_multtask_player_player_width);
        final int left = multitaskCloseButton.getWidth();
        int right = left + width;
        // top sits 2 dp below the bottom panel's top and is lifted by the navigation bar height
        // while the system UI is hidden; bottom adds the phantom's bottom coordinate, e.g. top
        // 1506 and phantom bottom 360 give 1866 and a height of 360.
        final int top = !isSystemUiVisible() ? panelTop - navigationBarHeight : panelTop;
        final int bottom = top + multitaskPhantom.getBottom();

        LayoutResizeAnimation a = new LayoutResizeAnimation(playerContainer, left, top, right, bottom, true);
        a.setDuration(150);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (callback != null) {
                    callback.onAnimationStart(null);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
                lp.width = width;
                // The parameters match the animated bounds, so the frame does not jump when the
                // animation is cleared.
                lp.height = bottom - top;
                lp.leftMargin = left;
                lp.topMargin = top;

                playerContainer.invalidate();
                playerContainer.requestLayout();

                // Shows the bottom panel and shrinks the progress indicator once the player is in
                // place.
                setBottomPanelVisible(false, false);
                infoPanelViews.shrinkProgress();

                if (callback != null) {
                    callback.onAnimationEnd(null);
                }

                playerContainer.clearAnimation();
                currentAnimation = null;
            }
        });

        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setStartOffset(100);
        alpha.setDuration(100);

        playerContainer.startAnimation(a);
        bottomPanelContainer.startAnimation(alpha);

        // Marks the resize as running until onAnimationEnd clears it.
        currentAnimation = a;
    }

}
