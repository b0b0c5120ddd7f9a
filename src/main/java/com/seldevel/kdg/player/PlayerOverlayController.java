/*
 * Runs the one-time tutorials on the player: a channel-switch coach mark, an info-panel tooltip
 * and a tap-to-return tooltip. A tutorial keeps being offered until its AppPreferences flag is
 * set. onStateChanged sets that flag when the popup reports it is showing. currentPopup holds the
 * single visible popup and blocks new ones. Control-panel changes arrive through onControlChanged,
 * and tutorial visibility is forwarded to controlsListener as PanelType.TUTORIAL.
 */
package com.seldevel.kdg.player;

import android.content.Context;
import android.view.View;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.logic.AppPreferences;
import com.seldevel.kdg.player.controls.ControlsListener;
import com.seldevel.kdg.player.controls.ControlsOverlayListener;
import com.seldevel.kdg.player.controls.PanelType;
import com.seldevel.kdg.popup.overlay.CoachMarkOverlay;
import com.seldevel.kdg.popup.overlay.OverlayListener;
import com.seldevel.kdg.popup.overlay.OverlayPopup;
import com.seldevel.kdg.popup.overlay.TooltipPopup;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.sdk.logic.SeldevelSDK;

public final class PlayerOverlayController
        implements OverlayListener, ControlsListener, ControlsOverlayListener
{
    /**
     * Codes double as popup kinds and select the preference key in isTutorialShown and
     * onStateChanged.
     */
    public static final class OverlayType
    {
        public static final int CHANNEL_SWITCH = 1;
        public static final int INFO_PANEL = 2;
        public static final int MULTITASK_TO_FULL = 3;

        protected OverlayType()
        {}
    }


    /**
     * Anchors must be set before their tutorial runs: overlayAnchor for the coach mark, anchorView
     * for the info panel, and tutorialAnchor for TapToReturnRunnable.
     */
    public View overlayAnchor;
    public View tutorialAnchor;
    public View anchorView;
    /**
     * Assigned only in onStateChanged, so it stays null until a popup reports that it is showing.
     */
    public OverlayPopup currentPopup = null;
    public boolean tutorialShown = false;
    /**
     * Follows the MULTITASK_PLAYER control state; TapToReturnRunnable reads it at run time.
     */
    public boolean tutorialPending = false;
    public boolean isFullscreen = false;
    public ControlsListener controlsListener;

    private Context context;
    private boolean controlsVisible = false;
    private final int overlayLimit = 2;

    public PlayerOverlayController(Context context) {
        this.context = context;
    }

    /**
     * Does nothing while another popup is current. For INFO_PANEL, a landscape tablet passes the
     * arrow offset as the last show argument and portrait passes it as the third; every other case
     * uses the plain show.
     */
    public final void showPopup(View anchor, int kind, int text) {
        if (this.currentPopup != null) {
            return;
        }

        TooltipPopup tooltipPopup = new TooltipPopup(this.context, kind);
        tooltipPopup.setListener(this);
        if (kind == OverlayType.INFO_PANEL) {
            if ((DeviceUtils.isTablet(this.context)) && (DeviceUtils.isLandscape())) {
                tooltipPopup.show(anchor, text, 0, DeviceUtils.getArrowOffset(this.context));
            }
            else if (DeviceUtils.isPortrait()) {
                tooltipPopup.show(anchor, text, DeviceUtils.getArrowOffset(this.context), 0);
            }
            else {
                tooltipPopup.show(anchor, text);
            }
        }
        else {
            tooltipPopup.show(anchor, text);
        }
    }

    /**
     * Detaches the current popup's listener before dismissing it, so that popup no longer reports
     * back to this controller.
     */
    private void showOverlay() {
        if ((this.currentPopup != null) && (this.currentPopup.isShowing())) {
            this.currentPopup.setListener(null);
            this.currentPopup.dismiss();
        }
        this.currentPopup = null;
        CoachMarkOverlay coachMarkOverlay = new CoachMarkOverlay(this.context, OverlayType.CHANNEL_SWITCH);
        coachMarkOverlay.setListener(this);
        coachMarkOverlay.show(this.overlayAnchor);
    }

    public final boolean isPopupShowing() {
        return (this.currentPopup != null) && (this.currentPopup.isShowing());
    }

    @Override
    public final void onControlChanged(int type, boolean hidden) {
        if (type == PanelType.DOCKS) {
            this.controlsVisible = hidden;
        }
        else if (type == PanelType.MULTITASK_PLAYER) {
            this.tutorialPending = hidden;
            if ((this.currentPopup != null) && (this.currentPopup.kind == OverlayType.MULTITASK_TO_FULL)) {
                this.currentPopup.dismiss();
            }
        }
        else if (type == PanelType.TUTORIAL_TRIGGER) {
            if ((hidden) && (this.currentPopup == null)) {
                showNextOverlay();
            }
        }
    }

    // Shows the first tutorial that has not been seen yet.
    public final boolean showNextOverlay() {
        // The channel switch is offered first and the info panel second. MULTITASK_TO_FULL is
        // never chosen here. Returns false once both have been seen.
        if (!isTutorialShown(OverlayType.CHANNEL_SWITCH))
        {
            showOverlay();
            return true;
        }
        else if (!isTutorialShown(OverlayType.INFO_PANEL))
        {
            if ((DeviceUtils.isPortrait()) && (DeviceUtils.isTablet(this.context)))
            {
                // On a portrait tablet, the tooltip waits the platform's medium animation time
                // before showing.
                SeldevelSDK.getMainHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PlayerOverlayController.this.showPopup(PlayerOverlayController.this.anchorView, OverlayType.INFO_PANEL, R.string.browse_channels);
                    }
                }, this.context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
            }
            else {
                showPopup(this.anchorView, OverlayType.INFO_PANEL, R.string.browse_channels);
            }

            return true;
        }

        return false;
    }

    /**
     * Returns true when a popup was showing and has been dismissed.
     */
    public final boolean dismissPopup() {
        // currentPopup is not cleared here; it becomes null when the popup reports it is hidden
        // through onStateChanged.
        if (this.currentPopup != null) {
            this.currentPopup.dismiss();
            return true;
        }
        return false;
    }

    @Override
    public final void onOverlayHidden() {
    }

    @Override
    public final void onStateChanged(OverlayPopup popup, int type, boolean showingOverlay) {
        if (showingOverlay) {
            switch (type) {
                case OverlayType.CHANNEL_SWITCH:
                    AppPreferences.setBoolean(AppPreferences.PrefKey.TUTORIAL_CHANNEL_SWITCH, true);
                    break;
                case OverlayType.INFO_PANEL:
                    AppPreferences.setBoolean(AppPreferences.PrefKey.TUTORIAL_INFO_PANEL, true);
                    break;
                case OverlayType.MULTITASK_TO_FULL:
                    AppPreferences.setBoolean(AppPreferences.PrefKey.TUTORIAL_MULTITASK_TO_FULL, true);
                    break;
            }
        }

        this.currentPopup = (!showingOverlay ? null : popup);
        if (this.controlsListener != null) {
            this.controlsListener.onControlChanged(PanelType.TUTORIAL, showingOverlay);
        }

    }

    @Override
    public final void onTouched(OverlayPopup popup) {
        popup.dismiss();
    }

    /**
     * Unknown types return false.
     */
    public static boolean isTutorialShown(int type) {
        switch (type) {
            case OverlayType.CHANNEL_SWITCH:
                return AppPreferences.getBoolean(AppPreferences.PrefKey.TUTORIAL_CHANNEL_SWITCH);
            case OverlayType.INFO_PANEL:
                return AppPreferences.getBoolean(AppPreferences.PrefKey.TUTORIAL_INFO_PANEL);
            case OverlayType.MULTITASK_TO_FULL:
                return AppPreferences.getBoolean(AppPreferences.PrefKey.TUTORIAL_MULTITASK_TO_FULL);
        }
        return false;
    }
}
