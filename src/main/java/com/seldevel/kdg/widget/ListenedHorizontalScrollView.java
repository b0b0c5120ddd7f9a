/*
 * Classifies the scroll position after each scroll as at the left end, at the right end or in
 * between, and notifies one listener only when that classification changes. The state starts at
 * the left end, so no callback fires until the view first scrolls away from it.
 */
package com.seldevel.kdg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ListenedHorizontalScrollView extends HorizontalScrollView {

    public enum ScrollState {
        SCROLLED_TO_LEFT, SCROLLED_TO_RIGHT, NORMAL,
    };

    private ScrollState state = ScrollState.SCROLLED_TO_LEFT;
    private ScrollListener scrollListener;

    public ListenedHorizontalScrollView(final Context context, final AttributeSet attrs, final int i) {
        super(context, attrs, i);
    }

    public ListenedHorizontalScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenedHorizontalScrollView(final Context context) {
        super(context);
    }

    public void setOnScrolledToEndListener(final ScrollListener l) {
        scrollListener = l;
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The left end is checked first, so content too narrow to scroll either way reports the
        // left end.
        if (this.canScrollHorizontally(-1) == false) {
            setState(ScrollState.SCROLLED_TO_LEFT);
        } else if (this.canScrollHorizontally(1) == false) {
            setState(ScrollState.SCROLLED_TO_RIGHT);
        } else {
            setState(ScrollState.NORMAL);
        }

    }

    private void setState(final ScrollState newState) {
        // Repeated scrolls within the same zone produce no callback.
        if (state != newState) {
            state = newState;

            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(state);
            }
        }
    }

    public static interface ScrollListener {
        void onScrollStateChanged(ScrollState state);
    }
}
