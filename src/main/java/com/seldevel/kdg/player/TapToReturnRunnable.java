/*
 * Deferred task that shows the tap-to-return tooltip on the controller's tutorialAnchor.
 */
package com.seldevel.kdg.player;

import com.kabeldeutschland.tvapp.R;

public final class TapToReturnRunnable
    implements Runnable
{
    final PlayerOverlayController controller;

    public TapToReturnRunnable(PlayerOverlayController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Checked when the task runs, not when it is posted, so a MULTITASK_PLAYER change in
        // between can cancel the tooltip; showPopup also skips it if another popup is current.
        if (this.controller.tutorialPending) {
            this.controller.showPopup(controller.tutorialAnchor, PlayerOverlayController.OverlayType.MULTITASK_TO_FULL, R.string.couch_tap_to_return_to_tv);
        }
    }
}
