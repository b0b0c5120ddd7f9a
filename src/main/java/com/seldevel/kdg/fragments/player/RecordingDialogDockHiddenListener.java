/*
 * Dock-hidden callback that closes the fragment's pending recording dialog and then asks the
 * fragment to hide the system UI in fullscreen.
 */
package com.seldevel.kdg.fragments.player;

import com.seldevel.kdg.player.controls.InfoPanelController;

final class RecordingDialogDockHiddenListener implements InfoPanelController.DockHiddenListener {
    final PlayerFragment playerFragment;

    RecordingDialogDockHiddenListener(PlayerFragment playerFragment) {
        this.playerFragment = playerFragment;
    }

    @Override
    public final void onDockHidden() {
        // Closing the dock also closes a recording dialog that is still shown; an absent or
        // already hidden dialog is left alone.
        if (this.playerFragment.pendingRecordingDialog != null && this.playerFragment.pendingRecordingDialog.shown) {
            this.playerFragment.pendingRecordingDialog.dismiss();
            // This call runs only after a dismissal here, so hiding the dock with no shown dialog
            // leaves the system UI untouched.
            this.playerFragment.hideSystemUiInFullscreen();
        }
    }
}
