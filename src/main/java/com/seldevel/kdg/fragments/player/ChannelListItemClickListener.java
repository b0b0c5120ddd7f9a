/*
 * Item click handler that resolves the tapped position through the fragment's channel adapter and
 * forwards the result to playMedia.
 */
package com.seldevel.kdg.fragments.player;

import android.view.View;
import android.widget.AdapterView;

import com.seldevel.sdk.catalog.Media;

/**
 * Plays the tapped channel from offset 0, then closes the channel list only if it is showing.
 */
final class ChannelListItemClickListener implements AdapterView.OnItemClickListener {
    final PlayerFragment playerFragment;

    ChannelListItemClickListener(PlayerFragment playerFragment) {
        this.playerFragment = playerFragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // The cast requires the channel adapter to hold a Media at every position; i is the list
        // position and j, the row id, is not used.
        this.playerFragment.playMedia((Media) this.playerFragment.channelAdapter.getItem(i), 0);
        if (this.playerFragment.playerControls.channelListVisible) {
            this.playerFragment.playerControls.animateChannelList(false, true, null);
        }
    }
}
