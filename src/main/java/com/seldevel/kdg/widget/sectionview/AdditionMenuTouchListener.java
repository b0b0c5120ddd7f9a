/*
 * Turns taps on RecyclerView rows into one of three callbacks, picked by where the finger went
 * down inside the row: the big image, the menu button's touch area, or anywhere else. The down
 * point is saved on ACTION_DOWN and the choice is made on ACTION_UP. It hit-tests the saved point
 * against views looked up by id in the row found under the up point.
 */
package com.seldevel.kdg.widget.sectionview;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.kabeldeutschland.tvapp.R;

public final class AdditionMenuTouchListener implements RecyclerView.OnItemTouchListener {
    private AdditionMenuCallback callback;
    private GestureDetector gestureDetector;
    /**
     * Raw down coordinates in RecyclerView space, kept from ACTION_DOWN until the matching
     * ACTION_UP.
     */
    private float downX = 0;
    private float downY = 0;

    public AdditionMenuTouchListener(final Context context, final AdditionMenuCallback callback) {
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

        if (childView != null && callback != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            float endX = motionEvent.getX();
            float endY = motionEvent.getY();

            float dX = Math.abs(downX - endX);
            float dY = Math.abs(downY - endY);

            // A tap means at most 200 px of movement on each axis; e.g. down (100, 500) and up
            // (250, 520) give dX 150 and dY 20, a tap, while a dX of 201 counts as a swipe and is
            // left to the RecyclerView.
            boolean isTap = !(dX > 200 || dY > 200);

            if (!isTap)
                return false;

            Rect bounds = new Rect();
            childView.getHitRect(bounds);
            // Makes the down point row-local, since getHitRect gives bounds in the parent's
            // coordinates; a row at top 300 with a down at y 340 gives topY 40.
            int topX = (int) downX - bounds.left;
            int topY = (int) downY - bounds.top;
            View imageView = childView.findViewById(R.id.imageView_big);
            if (imageView != null) {
                Rect imageRect = new Rect();
                imageView.getHitRect(imageRect);
                // The image is tested first, so where it overlaps the button area the image
                // callback wins.
                if (imageRect.contains(topX, topY)) {
                    callback.onImageClick(recyclerView.getChildLayoutPosition(childView));
                    return true;
                }
            }

            // The touch area is what gets hit-tested, but the visible button view is what is
            // passed to the callback.
            View clickableImageContainerView = childView.findViewById(R.id.addition_menu_btn_touch_area);
            View clickableImageView = childView.findViewById(R.id.addition_menu_btn);
            if (clickableImageContainerView != null) {
                Rect imageRect = new Rect();
                clickableImageContainerView.getHitRect(imageRect);
                if (imageRect.contains(topX, topY)) {
                    callback.onMenuButtonClick(clickableImageView, recyclerView.getChildPosition(childView));
                    return true;
                }
            }
            callback.onItemClick(recyclerView.getChildPosition(childView));
            // Returning true tells the RecyclerView that this listener intercepted the event.
            touchHandled = true;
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

    public interface AdditionMenuCallback {
        void onItemClick(int position);
        void onImageClick(int position);
        void onMenuButtonClick(View v, int position);
    }
}
