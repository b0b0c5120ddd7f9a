/*
 * Shows and hides two panels, an info panel and a channel list, plus a top and a bottom dock using
 * view animations, and hides the docks again after a delay. The three public visibility flags are
 * the shared state: every animate method returns early when its flag already matches the request,
 * and each panel change forces the docks visible. Opening one panel while the other is open first
 * animates the open one away, then opens the new one from the hide animation's end callback.
 * Auto-hide posts a delayed handler message; the handler hides the docks only when canAutoHide
 * allows it and otherwise posts the message again.
 */
package com.seldevel.kdg.player.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.player.ChannelListAdapter;
import com.seldevel.kdg.util.AnalyticsTracker;

import java.lang.ref.WeakReference;

/**
 * The controller class for all the info-panels.
 */
public final class InfoPanelController {

    /**
     * Listener for dock hidden events.
     */
    public interface DockHiddenListener {
        /**
         * Called when docks are hidden.
         */
        public void onDockHidden();
    }

    /**
     * Handler class for auto-hide events.
     */
    public static final class InfoPanelHandler extends Handler {

        /**
         * Held weakly so a queued delayed message does not keep the controller reachable; once the
         * controller is collected, handleMessage simply drops the message.
         */
        private final WeakReference<InfoPanelController> controllerRef;

        /**
         * C'tor.
         *
         * @param controller
         *            The controller instance.
         */
        InfoPanelHandler(final InfoPanelController controller) {
            this.controllerRef = new WeakReference<InfoPanelController>(controller);
        }

        @Override
        public void handleMessage(final Message msg) {
            final InfoPanelController controller = controllerRef.get();

            if (controller == null) {
                return;
            }

            switch (msg.what) {

                // Message 0 is the one posted by scheduleAutoHide. While auto-hide is not allowed
                // (not pinned, or a panel is open) the message reposts itself, so the check
                // repeats every 6000 ms until the docks can be hidden.
                case 0:
                    if (controller.canAutoHide()) {
                        controller.animateDocks(false, true);
                    } else {
                        controller.scheduleAutoHide();
                    }
                    break;
            }
        }
    }

    /**
     * Used to load the animations and, in scrollToCurrentChannel, to read the list item height.
     */
    Context context;

    View infoPanel;
    ImageView infoIcon;

    /**
     * Set directly by the caller; animateChannelList does nothing while channelList is null, and
     * buttonClickListener tells the button apart by equality.
     */
    public ListView channelList;
    public Button channelListButton;

    /**
     * Set directly by the caller; animateDocks does nothing unless both docks are set.
     */
    public View topDock;
    public View bottomDock;

    /**
     * Each animation is loaded once and reused; the animate methods replace its listener on every
     * start, so only the most recent caller's callbacks run.
     */
    private Animation channelListShowAnimation;
    private Animation channelListHideAnimation;

    private Animation infoPanelHideAnimation;
    private Animation infoPanelShowAnimation;

    private Animation bottomDockHideAnimation;
    private Animation bottomDockShowAnimation;

    private Animation topDockHideAnimation;
    private Animation topDockShowAnimation;

    public PlayerCallback playerCallback;
    public DockHiddenListener dockHiddenListener;
    public OverlayHiddenListener overlayHiddenListener;
    public ControlsListener controlsListener;

    /**
     * Offset from the top, in pixels, used when the channel list is shown without animation.
     */
    private  final int initialOffset = 0;
    /**
     * Auto-hide delay: the docks hide 6000 ms after the last scheduleAutoHide call, provided
     * canAutoHide holds at that time.
     */
    private  final int hideDelayMillis = 6000;

    /**
     * Show animations set these flags in onAnimationStart, while hide animations clear them only
     * in onAnimationEnd; the animate methods compare against them to ignore repeated requests.
     */
    public boolean infoPanelVisible = false;
    public boolean channelListVisible = false;
    public boolean docksVisible = false;

    /**
     * The docks can be hidden through animateDocks only while this is true, whether by auto-hide
     * or by a direct call; see canAutoHide.
     */
    private boolean pinned = false;

    public InfoPanelHandler handler;

    /**
     * Constructor.
     *
     * @param context
     *            The current context .
     */
    public InfoPanelController(final Context context) {
        this.context = context;
        // Created before any scheduling, so scheduleAutoHide and cancelAutoHide can use it from
        // the first call.
        this.handler = new InfoPanelHandler(this);

        // All eight animations are loaded here, so later calls only attach listeners and start
        // them.
        channelListShowAnimation = AnimationUtils.loadAnimation(this.context, R.anim.player_channel_list_show);
        channelListHideAnimation = AnimationUtils.loadAnimation(this.context, R.anim.player_channnel_list_hide);
        infoPanelHideAnimation = AnimationUtils.loadAnimation(this.context, R.anim.player_infopanel_hide);
        infoPanelShowAnimation = AnimationUtils.loadAnimation(this.context, R.anim.player_infopanel_show);
        bottomDockHideAnimation = AnimationUtils.loadAnimation(this.context, R.anim.player_bottom_dock_hide);
        bottomDockShowAnimation = AnimationUtils.loadAnimation(this.context, R.anim.player_bottom_dock_show);
        topDockHideAnimation = AnimationUtils.loadAnimation(this.context, R.anim.player_top_dock_hide);
        topDockShowAnimation = AnimationUtils.loadAnimation(this.context, R.anim.player_top_dock_show);
    }

    /**
     * Updates widget references that should be taken from a certain {@link View} (or {@code null} for
     * detaching all of them).
     *
     * @param infoPanel
     *            - The root view.
     * @param infoIcon
     *            - The activate info button.
     */
    public final void attachViews(final View infoPanel, final ImageView infoIcon) {
        // Either argument may be null. A null panel is stored, which makes animateInfoPanel a
        // no-op, and no listener or visibility change is applied to a null view.
        this.infoPanel = infoPanel;
        this.infoIcon = infoIcon;

        if (infoIcon != null) {
            infoIcon.setOnClickListener(buttonClickListener);
        }

        if (infoPanel != null) {
            // The panel starts GONE with its flag false, so the first toggle takes the show path;
            // later hides use INVISIBLE instead.
            infoPanel.setVisibility(View.GONE);
            infoPanelVisible = false;
        }
    }

    /**
     * Only records the flag and notifies the listener; callers change the dock views themselves.
     */
    final void setDocksVisibleState(final boolean visible) {
        docksVisible = visible;
        notifyControlsListener(PanelType.DOCKS, visible);
    }

    final void setChannelListVisibleState(final boolean visible) {
        channelListVisible = visible;
        // Shows the docks at once, without animation, whenever the channel list changes state,
        // including when it was just hidden; animateDocks returns early if they are already
        // visible.
        animateDocks(true, false);
        notifyControlsListener(PanelType.CHANNEL_LIST, visible);
    }

    final void setInfoPanelVisibleState(final boolean visible) {
        infoPanelVisible = visible;
        animateDocks(true, false);
        notifyControlsListener(PanelType.INFO_PANEL, visible);
    }

    /**
     * Schedules auto-hide only when pinning while the docks are visible; unpinning, or pinning
     * with the docks hidden, cancels any pending auto-hide message.
     */
    public final void setPinned(final boolean pinned) {
        this.pinned = pinned;

        if (pinned && docksVisible) {
            scheduleAutoHide();
        } else {
            cancelAutoHide();
        }
    }

    /**
     * Compares the clicked view with channelListButton and infoIcon, toggles the matching panel,
     * then reports the interaction to playerCallback if one is set.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (view.equals(channelListButton)) {
                toggleChannelList();
                if (playerCallback != null) {
                    int controlType = PlayerCallback.ControlType.CHANNEL_LIST_BUTTON;
                    playerCallback.onControlsInteraction();
                }
            } else if (view.equals(infoIcon)) {
                toggleInfoPanel();
                if (playerCallback != null) {
                    int controlType = PlayerCallback.ControlType.INFO_BUTTON;
                    playerCallback.onControlsInteraction();
                }
            }
        }
    };

    /**
     * When the info panel is open, it is animated away first and the channel list is shown from
     * its onAnimationEnd, so the two are not opened together; otherwise the channel list simply
     * flips state.
     */
    public final void toggleChannelList() {
        if (infoPanelVisible) {

            animateInfoPanel(false, true, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(final Animation anim) {
                }

                @Override
                public void onAnimationRepeat(final Animation anim) {
                }

                @Override
                public void onAnimationEnd(final Animation anim) {
                    animateChannelList(true, true, null);
                }
            });
        }
        else {
            animateChannelList(!channelListVisible, true, null);
        }
    }

    /**
     * Mirror of toggleChannelList: the info panel is shown only after the channel list has finished
     * hiding.
     */
    public final void toggleInfoPanel() {
        if (channelListVisible) {

            animateChannelList(false, true, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(final Animation anim) {
                }

                @Override
                public void onAnimationRepeat(final Animation anim) {
                }

                @Override
                public void onAnimationEnd(final Animation anim) {
                    animateInfoPanel(true, true, null);
                }
            });
        }
        else {
            animateInfoPanel(!infoPanelVisible, true, null);
        }
    }

    /**
     * Hides both panels and the docks without animation. Hiding a panel calls its
     * set...VisibleState, which shows the docks again, so the final animateDocks call decides the
     * outcome: with pinned true both panel flags are now false and the docks hide; with pinned
     * false canAutoHide fails and the docks stay visible.
     */
    public final void hideAll() {
        animateChannelList(false, false, null);
        animateInfoPanel(false, false, null);

        animateDocks(false, false);
    }

    /**
     * Does nothing when no panel view is attached or the panel already has the requested state.
     * The caller's listener receives null as the animation on the show path and the real animation
     * on the hide path; the non-animated path calls its start and end synchronously around the
     * state change.
     */
    public final void animateInfoPanel(final boolean visible, final boolean animate,
            final Animation.AnimationListener animationListener) {

        if (infoPanel == null || infoPanelVisible == visible) {
            return;
        }

        // Opening the panel brings the docks in with it.
        if (!docksVisible && visible) {
            animateDocks(true, true);
        }

        if (animate) {
            if (visible) {
                infoPanelShowAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(final Animation anim) {
                        if (animationListener != null) {
                            animationListener.onAnimationStart(null);
                        }

                        // The flag is set at the start rather than the end, so a second show
                        // request during the animation hits the early return.
                        infoPanel.setVisibility(View.VISIBLE);
                        infoPanelVisible = true;
                    }

                    @Override
                    public void onAnimationRepeat(final Animation anim) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation anim) {
                        // The flag is already true here; this call notifies the controls listener
                        // and makes sure the docks are visible once the panel is fully shown.
                        setInfoPanelVisibleState(true);

                        if (animationListener != null) {
                            animationListener.onAnimationEnd(null);
                        }
                    }
                });

                infoPanel.startAnimation(infoPanelShowAnimation);
            } else {
                infoPanelHideAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(final Animation anim) {
                        if (animationListener != null) {
                            animationListener.onAnimationStart(anim);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(final Animation anim) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation anim) {
                        // The flag is cleared only here, at the end; the caller's onAnimationEnd
                        // then runs before the view is set INVISIBLE.
                        setInfoPanelVisibleState(false);

                        if (animationListener != null) {
                            animationListener.onAnimationEnd(anim);
                        }

                        infoPanel.setVisibility(View.INVISIBLE);
                    }
                });

                infoPanel.startAnimation(infoPanelHideAnimation);
            }
        } else {
            if (animationListener != null) {
                animationListener.onAnimationStart(null);
            }

            infoPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            setInfoPanelVisibleState(visible);

            if (animationListener != null) {
                animationListener.onAnimationEnd(null);
            }
        }

        // The icon switches to the requested state immediately, before any animation finishes.
        if (infoIcon != null) {
            infoIcon.setImageResource(visible ? R.drawable.player_info_icon_selected : R.drawable.player_info_icon);
        }

        // Scheduled even while the panel stays open; the handler then keeps reposting until
        // canAutoHide holds.
        scheduleAutoHide();
    }

    /**
     * Same contract as animateInfoPanel, applied to the channel list and its button. On the hide
     * path the caller's onAnimationEnd runs before the list is made INVISIBLE and its flag is
     * cleared, so in toggleInfoPanel the info panel starts showing while channelListVisible is
     * still true.
     */
    public final void animateChannelList(final boolean visible, final boolean animate,
            final Animation.AnimationListener animationListener) {

        if (channelList == null || channelListVisible == visible) {
            return;
        }

        if (!docksVisible && visible) {
            animateDocks(true, true);
        }

        if (animate) {
            if (visible) {
                channelListShowAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(final Animation animation) {
                        // Made visible and scrolled at the start, so the animation runs over a
                        // list already positioned on the current channel.
                        channelList.setVisibility(View.VISIBLE); // begin animation
                        scrollToCurrentChannel();

                        if (animationListener != null) {
                            animationListener.onAnimationStart(null);
                        }

                        channelListVisible = true;
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        setChannelListVisibleState(true);

                        if (animationListener != null) {
                            animationListener.onAnimationEnd(null);
                        }
                    }
                });

                channelList.startAnimation(channelListShowAnimation);
            } else {
                channelListHideAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(final Animation animation) {
                        if (animationListener != null) {
                            animationListener.onAnimationStart(animation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        if (animationListener != null) {
                            animationListener.onAnimationEnd(animation);
                        }

                        channelList.setVisibility(View.INVISIBLE);
                        setChannelListVisibleState(false);
                    }
                });

                channelList.startAnimation(channelListHideAnimation);
            }
        } else {
            if (animationListener != null) {
                animationListener.onAnimationStart(null);
            }

            channelList.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            // The non-animated path assumes the adapter is a ChannelListAdapter and first jumps to
            // its basePosition; the scrollToCurrentChannel call below then recenters the list on
            // the next layout.
            channelList.setSelectionFromTop(((ChannelListAdapter) channelList.getAdapter()).basePosition, initialOffset);
            setChannelListVisibleState(visible);

            if (animationListener != null) {
                animationListener.onAnimationEnd(null);
            }
        }

        if (channelListButton != null) {
            channelListButton.setSelected(visible);
        }

        // On the animated path scrollToCurrentChannel is also called from onAnimationStart; each
        // call adds its own one-shot layout listener.
        if (visible) {
            scrollToCurrentChannel();
        }

        scheduleAutoHide();
    }

    /**
     * Centres the current channel's row on the next layout pass, when the list's measured height
     * is known. Returns silently if there is no list, the adapter is not a ChannelListAdapter, or
     * indexOfChannel gives a negative index. The offset is half the list height minus half the
     * item height: in a 900 px list with 100 px rows, the row's top lands at 400 px, so its middle
     * sits at 450 px.
     */
    final void scrollToCurrentChannel() {
        if (channelList == null) {
            return;
        }

        final ListAdapter adapterBase = channelList.getAdapter();

        if (adapterBase == null || !(adapterBase instanceof ChannelListAdapter)) {
            return;
        }
        final ChannelListAdapter adapter = (ChannelListAdapter) adapterBase;

        final int position = adapter.indexOfChannel(adapter.currentChannelId);

        if (position >= 0) {
            channelList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    channelList.setSelectionFromTop(position,
                            (channelList.getMeasuredHeight() / 2) - (context.getResources().getDimensionPixelSize(
                                    R.dimen.player_allchanel_list_item_height) / 2));

                    // The listener removes itself after one run; removeOnGlobalLayoutListener
                    // exists only from Jelly Bean on, so older versions use
                    // removeGlobalOnLayoutListener.
                    if (AnalyticsTracker.isJellyBeanOrLater()) {
                        channelList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        channelList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }
    
    /**
     * True only when pinned and neither panel is open; for example, with the channel list open the
     * docks cannot hide even when pinned.
     */
    final boolean canAutoHide() {
        return (pinned && !channelListVisible && !infoPanelVisible);
    }
    
    /**
     * Returns without change when either dock is missing, when the docks already have the
     * requested state, or when a hide is requested while canAutoHide is false. Only the top dock's
     * animation updates the state and notifies listeners; the bottom dock's animation only sets
     * its view visibility.
     */
    public final void animateDocks(final boolean visible, final boolean animate) {

        if ((topDock == null || bottomDock == null || docksVisible == visible) || (!canAutoHide() && !visible)) {
            return;
        }

        if (animate) {
            if (!visible) {
                topDockHideAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(final Animation animation) {
                        // Cleared at the start so a repeated hide request during the animation
                        // returns early; dockHiddenListener is notified as the hide begins, and
                        // the controls listener only when it ends.
                        docksVisible = false;

                        if (dockHiddenListener != null) {
                            dockHiddenListener.onDockHidden();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        topDock.setVisibility(View.INVISIBLE);
                        setDocksVisibleState(false);
                    }
                });

                // clearAnimation stops any dock animation still running, such as a show
                // interrupted by a hide.
                topDock.clearAnimation();
                topDock.startAnimation(topDockHideAnimation);

                bottomDockHideAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        bottomDock.setVisibility(View.INVISIBLE);
                    }
                });

                bottomDock.clearAnimation();
                bottomDock.startAnimation(bottomDockHideAnimation);

            } else {

                topDockShowAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(final Animation animation) {
                        docksVisible = true;
                        topDock.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        setDocksVisibleState(true);
                    }
                });

                topDock.clearAnimation();
                topDock.startAnimation(topDockShowAnimation);

                // The bottom dock becomes visible immediately, while the top dock does so in its
                // onAnimationStart.
                bottomDock.setVisibility(View.VISIBLE);
                bottomDock.clearAnimation();
                bottomDock.startAnimation(bottomDockShowAnimation);
            }
        } else {
            topDock.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            bottomDock.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            setDocksVisibleState(visible);
        }

        // Showing restarts the countdown; hiding drops any pending auto-hide message.
        if (visible) {
            scheduleAutoHide();
        } else {
            cancelAutoHide();
        }
    }

    public final void scheduleAutoHide() {
        // Cancelling first keeps at most one pending message, so each call restarts the full 6000
        // ms countdown.
        cancelAutoHide();
        handler.sendEmptyMessageDelayed(0, hideDelayMillis);
    }

    public final void cancelAutoHide() {
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
    }

    /**
     * Skipped silently when no controls listener is registered.
     */
    private void notifyControlsListener(final int panel, final boolean visible) {
        if (controlsListener != null) {
            controlsListener.onControlChanged(panel, visible);
        }
    }
}
