/*
 * Routes taps on RecyclerView rows like the menu variant, but with two outcomes. A tap whose down
 * point falls inside the row's big image reports onImageClick; any other tap on a row reports
 * onItemClick. Taps are recognised by a GestureDetector whose onSingleTapUp returns true, so the
 * routing runs on the up event that ends a tap.
 */
package com.seldevel.kdg.widget.sectionview;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.kabeldeutschland.tvapp.R;

public final class ImageTouchListener implements RecyclerView.OnItemTouchListener {
    private ImageTouchCallback callback;
    private GestureDetector gestureDetector;
    private float downX = 0;
    private float downY = 0;

    public ImageTouchListener(final Context context, final ImageTouchCallback callback) {
        this.callback = callback;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
        boolean touchHandled = false;

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            downX = motionEvent.getX();
            downY = motionEvent.getY();
        }

        final View childView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

        // Because && stops early, the detector is only fed events that land on a row while a
        // callback is set.
        if (childView != null && callback != null && gestureDetector.onTouchEvent(motionEvent)) {
            Rect bounds = new Rect();
            childView.getHitRect(bounds);
            // The down point is made row-local because getHitRect gives bounds in the parent's
            // coordinates; the check against the image's rect lines up when the image sits
            // directly in the row view.
            int topX = (int) downX - bounds.left;
            int topY = (int) downY - bounds.top;
            View imageView = childView.findViewById(R.id.imageView_big);
            if (imageView != null) {
                Rect imageRect = new Rect();
                imageView.getHitRect(imageRect);
                if (imageRect.contains(topX, topY)) {
                    callback.onImageClick(recyclerView.getChildPosition(childView));
                    // As on every other path, the event is reported as not intercepted, so the
                    // RecyclerView keeps handling the gesture after the click is reported.
                    return false;
                }
            }
            callback.onItemClick(recyclerView.getChildPosition(childView));
        }

        return touchHandled;
    }

    @Override
    public void onTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
        /* Empty. */
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(final boolean b) {
        /* Empty. */
    }

    public interface ImageTouchCallback {
        void onItemClick(int position);
        void onImageClick(int position);
    }
}
