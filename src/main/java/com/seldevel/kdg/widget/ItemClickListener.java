/*
 * Turns single taps on RecyclerView children into position callbacks. Each touch goes to a gesture
 * detector that reports true only for a completed single tap, and the child under the touch point
 * supplies the position. It never intercepts, so the list and its children still receive every
 * event.
 */
package com.seldevel.kdg.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class ItemClickListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener itemListener;
    private GestureDetector gestureDetector;

    public ItemClickListener(Context context, OnItemClickListener listener) {
        itemListener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // The child check comes first, so the detector only sees events that land on a child.
        if (childView != null && itemListener != null && gestureDetector.onTouchEvent(e)) {
            itemListener.onItemClick(recyclerView.getChildPosition(childView));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public static interface OnItemClickListener {

        void onItemClick(int position);
    }
}
