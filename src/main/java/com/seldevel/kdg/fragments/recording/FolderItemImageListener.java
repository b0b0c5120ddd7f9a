/*
 * Finishes the load of one thumbnail: the Slot held in holder has its request cleared and loaded
 * set, hasImage records whether a bitmap arrived, and its view shows either a grayscale copy or
 * the default background colour.
 */
package com.seldevel.kdg.fragments.recording;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.TvinciImageLoader;
import com.kabeldeutschland.tvapp.R;

public final class FolderItemImageListener implements TvinciImageLoader.ImageListener {
    final BigImageViewHolder slot;
    final BigImageViewHolder.Slot holder;

    public FolderItemImageListener(BigImageViewHolder slot, BigImageViewHolder.Slot holder) {
        this.slot = slot;
        this.holder = holder;
    }

    @Override
    public final void onResponse(TvinciImageLoader.ImageContainer container, boolean b) {
        holder.image = null;
        holder.hasImage = container.getBitmap() != null;
        holder.loaded = true;
        if (container.getBitmap() != null) {
            holder.imageView.setImageBitmap(BigImageViewHolder.toGrayscale(container.getBitmap()));
        } else {
            holder.imageView.setImageResource(R.color.home_item_default_background);
        }
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        holder.image = null;
        holder.hasImage = false;
        holder.loaded = true;
        holder.imageView.clearColorFilter();
        // On error the view's background, not its image, takes the default colour, and
        // clearColorFilter removes any tint set on the view.
        holder.imageView.setBackgroundColor(holder.imageView.getContext().getResources().getColor(R.color.home_item_default_background));
    }
}
