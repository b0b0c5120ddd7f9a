/*
 * Holds the views of one folder entry in a RecyclerView: a cover image and its container, both
 * forced to the given imageSize, a title, a subtitle and four thumbnail Slots bound to the img1 to
 * img4 views. The image listeners in this package write load results into its public fields and
 * views, and they use toGrayscale to desaturate the bitmaps they show. The row passed in must
 * place the cover views in a RelativeLayout, because applySize casts their layout params.
 */
package com.seldevel.kdg.fragments.recording;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.TvinciImageLoader;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.types.Size;

public class BigImageViewHolder extends RecyclerView.ViewHolder {
    public View bigImageContainer;
    public ImageView bigImage;
    public final TextView titleView;
    public final TextView subTitleView;
    /**
     * Pending cover request; FolderCoverListener sets it to null once the load ends, whatever the
     * outcome.
     */
    public TvinciImageLoader.ImageContainer imageContainer;
    private String label;
    public boolean visible = true;
    /**
     * hasBitmap and loadDone are written by FolderCoverListener: loadDone turns true on any
     * outcome, hasBitmap only when a bitmap arrived.
     */
    public boolean hasBitmap = true;
    public boolean pending = false;
    public boolean loadDone = false;

    private static final String TAG = "a";

    public Size imageSize;

    public Slot[] thumbSlots;
    public LinearLayout imagesContainer;

    public BigImageViewHolder(View itemView, Size imageSize, String labelHidden) {
        super(itemView);
        this.imageSize = imageSize;
        this.label = labelHidden;
        bigImage = (ImageView) itemView.findViewById(R.id.imageView_big);
        bigImageContainer = itemView.findViewById(R.id.imageView_big_container);
        titleView = (TextView) itemView.findViewById(android.support.v4.R.id.title);
        subTitleView = (TextView) itemView.findViewById(R.id.sub_title);
        imagesContainer = (LinearLayout) itemView.findViewById(R.id.images_container);

        applySize(bigImage);
        applySize(bigImageContainer);

        // Slot i is paired with view img(i+1), so slot 0 gets img1 and slot 3 gets img4.
        thumbSlots = new Slot[4];
        for (int i = 0; i < 4; i++) {
            thumbSlots[i] = new Slot();
        }

        thumbSlots[0].imageView = (ImageView) imagesContainer.findViewById(R.id.img1);
        thumbSlots[1].imageView = (ImageView) imagesContainer.findViewById(R.id.img2);
        thumbSlots[2].imageView = (ImageView) imagesContainer.findViewById(R.id.img3);
        thumbSlots[3].imageView = (ImageView) imagesContainer.findViewById(R.id.img4);
    }

    private void applySize(View view) {
        // The cast throws ClassCastException unless the view's params are
        // RelativeLayout.LayoutParams; setting the params back makes the new width and height take
        // effect.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = imageSize.width;
        layoutParams.height = imageSize.height;
        view.setLayoutParams(layoutParams);
    }

    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        // The copy has the source's width and height, and because RGB_565 keeps no alpha it is
        // fully opaque even where the source is transparent.
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmpGrayscale);
        c.drawARGB(0, 0, 0, 0);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 maps each pixel to its luminance, so the copy keeps its brightness but
        // loses all colour.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

    /**
     * Load state of one thumbnail, kept by FolderItemImageListener: image is the pending request,
     * loaded turns true when the load ends, and hasImage records whether a bitmap came back.
     */
    public final class Slot {
        public ImageView imageView;
        boolean hasImage = true;
        public boolean loaded = false;
        public TvinciImageLoader.ImageContainer image;

        Slot() {}
    }
}
