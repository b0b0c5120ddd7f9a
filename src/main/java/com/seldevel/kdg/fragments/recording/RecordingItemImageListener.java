/*
 * Handles the big-image load for a RecordingItemViewHolder that shows a stack of three images. On
 * success the same bitmap goes into the main view and the two backing views, which get white
 * backgrounds and are narrowed from holder.imageSize by dimension offsets. Either outcome marks
 * the big image done in the holder and calls placeLogo, which acts only once the holder's logo
 * load has also finished; the failed indicator is then re-centred. placeLogo reads the holder's
 * logoDone and logoVisible, which the holder's logo callbacks write.
 */
package com.seldevel.kdg.fragments.recording;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.TvinciImageLoader;
import com.kabeldeutschland.tvapp.R;

public final class RecordingItemImageListener implements TvinciImageLoader.ImageListener {
    final ImageView secondImage;
    final ImageView thirdImage;
    final ImageView mainImage;
    final RecordingItemViewHolder holder;

    public RecordingItemImageListener(RecordingItemViewHolder holder, ImageView mainImage, ImageView secondImage, ImageView thirdImage) {
        this.holder = holder;
        this.mainImage = mainImage;
        this.secondImage = secondImage;
        this.thirdImage = thirdImage;
    }

    @Override
    public void onResponse(TvinciImageLoader.ImageContainer imageContainer, boolean b) {
        // bigImageDone is set before placeLogo runs, so if the logo finished first, the logo is
        // placed now.
        holder.bigImageDone = true;
        holder.hasBigImage = imageContainer.getBitmap() != null;
        if (imageContainer.getBitmap() != null) {
            mainImage.setImageBitmap(imageContainer.getBitmap());
            secondImage.setImageBitmap(imageContainer.getBitmap());
            secondImage.setBackgroundColor(Color.WHITE);
            thirdImage.setImageBitmap(imageContainer.getBitmap());
            thirdImage.setBackgroundColor(Color.WHITE);

            {
                // Example: with an image width of 300 and an offset of 20, the second view becomes
                // 280 wide; the third view is narrowed the same way using its own offset.
                int width = holder.imageSize.width - (int) (secondImage.getResources().getDimension(R.dimen.recording_item_series_offset_medium));

                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) secondImage.getLayoutParams();
                layoutParams.width = width;
                secondImage.setLayoutParams(layoutParams);
            }
            {
                int width = holder.imageSize.width - (int) (thirdImage.getResources().getDimension(R.dimen.recording_item_series_offset_large));

                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thirdImage.getLayoutParams();
                layoutParams.width = width;
                thirdImage.setLayoutParams(layoutParams);
            }
        } else {
            // Without a bitmap only the main view gets the default colour; the two backing views
            // keep whatever they already showed.
            mainImage.setImageResource(R.color.home_item_default_background);
        }

        placeLogo();
        holder.layoutFailedIndicator(mainImage);
    }

    @Override
    public void onErrorResponse(final VolleyError volleyError) {
        // Marks the image as done with no image. A logo load that finishes later still sees
        // bigImageDone and places the logo; if the logo is already done it is placed here, and the
        // failed indicator is laid out here.
        mainImage.setBackgroundColor(holder.resources.getColor(R.color.home_item_default_background));
        holder.hasBigImage = false;
        holder.bigImageDone = true;
        placeLogo();
        holder.layoutFailedIndicator(mainImage);
    }

    /**
     * Places the channel logo once both the logo and the big image are done.
     */
    private void placeLogo() {
        if (holder.logoDone && holder.bigImageDone) {
            // layoutParams gives the big image's size and is used only to centre the logo when
            // there is no image.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.bigImage.getLayoutParams();
            RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) holder.logo.getLayoutParams();
            // With an image the logo gets its normal size at a fixed inset from the top-left
            // corner; without one it gets the no-image size and is centred. Example: an image
            // width of 300 and a logo width of 100 give a left margin of (300 - 100) / 2 = 100.
            if (holder.hasBigImage) {
                int leftMargin = (int) holder.resources.getDimension(R.dimen.home_item_logo_padding_left);
                int topMargin = (int) holder.resources.getDimension(R.dimen.home_item_logo_padding_top);
                logoParams.width = (int) holder.resources.getDimension(R.dimen.home_item_logo_width);
                logoParams.height = (int) holder.resources.getDimension(R.dimen.home_item_logo_height);
                logoParams.leftMargin = leftMargin;
                logoParams.topMargin = topMargin;
            } else {
                logoParams.width = (int) holder.resources.getDimension(R.dimen.home_item_logo_no_image_width);
                logoParams.height = (int) holder.resources.getDimension(R.dimen.home_item_logo_no_image_height);
                logoParams.leftMargin = (layoutParams.width - logoParams.width) / 2;
                logoParams.topMargin = (layoutParams.height - logoParams.height) / 2;
            }

            // logoVisible is false when the logo load failed or returned no bitmap, so the view
            // stays invisible but still takes up its place.
            if (holder.logoVisible) {
                holder.logo.setVisibility(View.VISIBLE);
            } else {
                holder.logo.setVisibility(View.INVISIBLE);
            }
        }
    }
}
