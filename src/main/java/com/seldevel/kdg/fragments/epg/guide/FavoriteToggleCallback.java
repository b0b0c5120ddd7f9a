/*
 * Completes a favorite toggle once MainActivity reports success. It rebinds the channel rows, sets
 * the icon to the opposite of the stored favorite state, then calls EpgGuide.toggleFavorite, which
 * flips the stored state to match and sends it. Cancelling does nothing.
 */
package com.seldevel.kdg.fragments.epg.guide;

import android.widget.ImageView;

import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.epg.adapters.EpgChannelAdapter;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.sdk.catalog.Media;

public final class FavoriteToggleCallback implements MainActivity.ResultCallback {

	final EpgGuide guide;
    final ImageView icon;
    final Media media;

    public FavoriteToggleCallback(EpgGuide guide, ImageView icon, Media media) {
        this.guide = guide;
        this.icon = icon;
        this.media = media;
    }

    @Override
    public void onCancel() {}

    @Override
    public void onSuccess() {
        guide.channelAdapter.notifyDataSetChanged();
        boolean newState = MediaListManager.getInstance().isFavorite(media.getId());
        EpgChannelAdapter.setFavoriteIcon(icon, !newState);
        guide.toggleFavorite(media.getId(), icon);
    }
}
