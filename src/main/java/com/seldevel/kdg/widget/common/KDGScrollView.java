/*
 * ScrollView that reports each size change to one optional listener after the superclass has
 * handled it; the listener gets no sizes, so it must read them from the view.
 */
package com.seldevel.kdg.widget.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class KDGScrollView extends ScrollView {
    private OnSizeChangeListener sizeListener;
    public KDGScrollView(Context context) {
        super(context);
    }

    public KDGScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KDGScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null) sizeListener.onSizeChanged();
    }

    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        // Replaces any earlier listener; null turns notification off.
        sizeListener = listener;
    }

    public interface OnSizeChangeListener {
        public void onSizeChanged();
    }
}
