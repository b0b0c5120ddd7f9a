/*
 * Forwards the program info controller's play and select events to the owning PlayerFragment,
 * driving its player controls, channel adapter and mini EPG controller.
 */
package com.seldevel.kdg.fragments.player;

import com.seldevel.kdg.player.controls.ProgramInfoController;
import com.seldevel.sdk.catalog.Media;

final class MiniEpgProgramInfoListener implements ProgramInfoController.ProgramInfoListener {
    final PlayerFragment playerFragment;

    MiniEpgProgramInfoListener(PlayerFragment playerFragment) {
        this.playerFragment = playerFragment;
    }

    /**
     * Playing starts at offset 0 and closes the program info only when it is visible.
     */
    @Override
    public final void onMediaPlay(Media media) {
        this.playerFragment.playMedia(media, 0);
        if (this.playerFragment.playerControls.infoPanelVisible) {
            this.playerFragment.playerControls.animateInfoPanel(false, true, null);
        }
    }

    /**
     * Switches to the media unless it is already playing; the channel list highlight and the mini
     * EPG follow it.
     */
    @Override
    public final void onMediaSelected(Media media) {
        // The switch comes first, then the channel list scrolls by the media id and the mini EPG
        // selects the media, so both views follow the channel the fragment has moved to.
        this.playerFragment.switchToMedia(media);
        this.playerFragment.channelAdapter.scrollToChannel(media.getId());
        this.playerFragment.miniEpgController.selectMedia(media);
    }
}
