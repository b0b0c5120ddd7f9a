/*
 * Snaps the list to an item edge when a swipe ends: onSwipeReleased measures how far the first
 * visible child sits from the left padding, picks a direction from the release velocity or that
 * distance, and hands the scroll amount to smoothScrollContentBy.
 */
package com.seldevel.kdg.widget.infopanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal list whose released swipes settle on an item edge: a fling goes on to the next or
 * back to the current item, a slow release goes to whichever edge is nearer.
 */
public class SwipeHorizontalListView extends AbsSwipeHorizontalListView {

    public SwipeHorizontalListView(Context context) {
        super(context);
    }

    public SwipeHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeHorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * With no children nothing scrolls; with only one child a move to the next item falls back to
     * that child's own edge.
     */
    @Override
    protected void onSwipeReleased(int velocityX) {
        if (getChildCount() == 0) {
            return;
        }
        View first = getChildAt(0);
        // This is zero when the first child is aligned with the padding, and negative by the
        // pixels already scrolled past it.
        int offset = first.getLeft() - getPaddingLeft();
        boolean toNext;
        if (velocityX < 0) {
            toNext = true;
        } else if (velocityX > 0) {
            toNext = false;
        } else {
            // With zero velocity the nearer edge wins, by integer halving: width 100 and offset
            // -70 give 70 > 50, so the list goes to the next item; offset -30 gives 30 > 50 false,
            // so it returns to the current one.
            toNext = -offset > first.getWidth() / 2;
        }
        // Moving the content by -offset aligns the first item; one item width more aligns the next.
        smoothScrollContentBy(toNext && getChildCount() > 1 ? first.getRight() - getPaddingLeft() : offset);
    }
}
