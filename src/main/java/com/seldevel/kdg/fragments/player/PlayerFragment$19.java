package com.seldevel.kdg.fragments.player;

import com.seldevel.kdg.player.controls.ProgramInfoController;
import com.seldevel.sdk.catalog.Media;

final class PlayerFragment$19 implements ProgramInfoController.ProgramInfoListener {
    final PlayerFragment playerFragment;

    PlayerFragment$19(PlayerFragment playerFragment) {
        this.playerFragment = playerFragment;
    }

    /**
     * Playing starts at offset 0 and closes the program info only when it is visible.
     */
    @Override
    public final void onMediaPlay(Media media) {
        this.playerFragment.playMedia(media, 0);
        if (this.playerFragment.playerControls.programInfoVisible) {
            this.playerFragment.playerControls.hideProgramInfo();
        }
    }

    /**
     * Selection only previews: the channel list highlight and the mini EPG follow the media
     * without starting playback.
     */
    @Override
    public final void onMediaSelected(Media media) {
        PlayerFragment.access$3500(this.playerFragment, media);
        this.playerFragment.channelAdapter.setSelectedMediaId(media.getId());
        this.playerFragment.miniEpgController.showMedia(media);
    }
}
