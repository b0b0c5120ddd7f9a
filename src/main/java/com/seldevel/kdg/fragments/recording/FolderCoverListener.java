/*
 * Finishes a cover load for a BigImageViewHolder: it clears the pending container, records whether
 * a bitmap came back and shows either a grayscale copy or the default background colour; on error
 * it paints that colour as the background instead.
 */
package com.seldevel.kdg.fragments.recording;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.TvinciImageLoader;
import com.kabeldeutschland.tvapp.R;

public final class FolderCoverListener implements TvinciImageLoader.ImageListener {
    final BigImageViewHolder holder;

    public FolderCoverListener(BigImageViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onResponse(TvinciImageLoader.ImageContainer container, boolean b) {
        holder.imageContainer = null;
        holder.hasBitmap = container.getBitmap() != null;
        holder.loadDone = true;
        if (container.getBitmap() != null) {
            holder.bigImage.setImageBitmap(BigImageViewHolder.toGrayscale(container.getBitmap()));
        } else {
            holder.bigImage.clearColorFilter();
            holder.bigImage.setImageResource(R.color.home_item_default_background);
        }

        // Caps the title at the cover's layout width, which the holder's constructor set from
        // imageSize, so the text cannot run wider than the image.
        holder.titleView.setMaxWidth(holder.bigImage.getLayoutParams().width);
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        holder.imageContainer = null;
        holder.hasBitmap = false;
        holder.loadDone = true;
        holder.bigImage.clearColorFilter();
        holder.bigImage.setBackgroundColor(holder.bigImage.getContext().getResources().getColor(R.color.home_item_default_background));
    }
}
