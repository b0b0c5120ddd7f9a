/*
 * Vertical seek bar that, on every progress change, tints its progress layer with the brand color.
 * The layer is taken from a layer drawable directly, or from the current state of a state-list
 * drawable; any failure in that lookup, such as a current state that is not a layer drawable, is
 * logged and leaves the bar untinted.
 */
package com.seldevel.kdg.widget.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.ui.VerticalSeekBar;

public class KDGVerticalSeekBar extends VerticalSeekBar {

    public KDGVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KDGVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KDGVerticalSeekBar(Context context) {
        super(context);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);

        Drawable progress_drawable = getProgressDrawable();
        Drawable correct_progress = null;

        try {
            if (progress_drawable instanceof LayerDrawable) {
                correct_progress = ((LayerDrawable) progress_drawable).findDrawableByLayerId(android.R.id.progress);
            }
            else if (progress_drawable instanceof StateListDrawable) {
                StateListDrawable drawable = (StateListDrawable) progress_drawable;
                LayerDrawable progressStates = (LayerDrawable) drawable.getCurrent();
                correct_progress = progressStates.findDrawableByLayerId(android.R.id.progress);
            }
        }
        catch (Exception e) {
            SeldevelSDK.getLogger();
            Logger.error(getClass().getName(), "Volume SeekBar", e);
        }

        if (correct_progress != null) {
            // SRC_IN keeps the layer's shape and replaces its colors with the brand color.
            correct_progress.setColorFilter(getContext().getResources().getColor(R.color.brand_color), PorterDuff.Mode.SRC_IN);
        }

        // Re-runs the size-change handling with the unchanged size after each progress update.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
