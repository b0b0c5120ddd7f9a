/*
 * Keeps a horizontally scrolling frame positioned relative to the current time.
 * setCurrentTimePosition computes an offset from the content's measured width, and scrollToTime
 * applies it. The content child must be found at inflation and already measured, or the offset
 * ignores its width.
 */
package com.seldevel.kdg.widget.checkable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class EPGTimeLineView extends FrameLayout {

    private View contentView;
    private int timeOffset;

    public EPGTimeLineView(Context context) {
        super(context);
    }

    public EPGTimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EPGTimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        contentView = findViewById(android.R.id.content);
    }

    public final void scrollToTime(int time) {
        // With offset 800, scrollToTime(1000) sets scrollX to 200.
        setScrollX(time - timeOffset);
    }

    public void setCurrentTimePosition(int currentTimePosition) {
        // Subtracting half the content width centers that position. For example, position 1000
        // with width 400 gives an offset of 800.
        timeOffset = currentTimePosition - (contentView.getMeasuredWidth() / 2);
    }
}
