/*
 * Reacts to headset connection changes: on disconnect it toggles playback and moves the player
 * state controller to SATELLITE, and on every change it passes the new state to the controls
 * manager when one exists.
 */
package com.seldevel.kdg.fragments.player;

import com.seldevel.kdg.player.PlayerStateController;
import com.seldevel.kdg.player.controls.HeadsetConnectionStateReceiver;

final class PlayerHeadsetStateListener implements HeadsetConnectionStateReceiver.HeadsetStateListener {
    final PlayerFragment playerFragment;

    PlayerHeadsetStateListener(PlayerFragment playerFragment) {
        this.playerFragment = playerFragment;
    }

    @Override
    public final void onHeadsetStateChanged(boolean newState) {
        // Unplugging (false) toggles playback, offers the resume button and sets the state to
        // SATELLITE directly, without a transition check.
        if (!newState) {
            // The controller is read once into a local, and the info panel is reached through the
            // controller's own fragment field rather than through this listener's fragment.
            PlayerStateController playerStateController = this.playerFragment.playerStateMachine;
            playerStateController.togglePlayback();
            playerStateController.fragment.infoPanelViews.setResumeVisible(true);
            playerStateController.state = PlayerStateController.PlayerState.SATELLITE;
        }
        // When controlsManager is null the new headset state is not forwarded.
        if (this.playerFragment.controlsManager != null) {
            this.playerFragment.controlsManager.setHeadsetConnected(newState);
        }
    }
}
