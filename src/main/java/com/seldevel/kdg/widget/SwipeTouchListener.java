/*
 * Turns touches on a view into tap, vertical swipe and pinch-end callbacks that subclasses
 * override; by default they do nothing. Single-pointer events go to a gesture detector, while
 * two-finger moves are tracked apart: the largest finger spread is recorded and a pinch is flagged
 * once the spread shrinks by over 100 pixels from that maximum. The pinch callback fires when the
 * last finger lifts.
 */
package com.seldevel.kdg.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

	private float maxSpanX = 0;
	private float maxSpanY = 0;

	private boolean pinching = false;

	private final GestureDetector gestureDetector;

	public SwipeTouchListener(Context ctx) {
		gestureDetector = new GestureDetector(ctx, new SwipeGestureListener());
	}

	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			pinching = false;
			// Spans are measured between the first two pointers only.
			maxSpanX = Math.abs(event.getX(0) - event.getX(1));
			maxSpanY = Math.abs(event.getY(0) - event.getY(1));
			return false;
		case MotionEvent.ACTION_DOWN:
			pinching = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				float spanX = Math.abs(event.getX(0) - event.getX(1));
				float spanY = Math.abs(event.getY(0) - event.getY(1));
				if (maxSpanX < spanX) {
					maxSpanX = spanX;
				}
				if (maxSpanY < spanY) {
					maxSpanY = spanY;
				}
				float spanDifX = maxSpanX - spanX;
				float spanDifY = maxSpanY - spanY;
				// E.g. fingers reaching 400 pixels apart and then 290 give a difference of 110 and
				// mark a pinch; spreading apart never marks one.
				if (pinching == false && (spanDifX > 100 || spanDifY > 100)) {
					pinching = true;
				}
				// Multi-finger moves bypass the gesture detector.
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pinching) {
				onMultiTouchEnd();
			}
			break;
		}

		return gestureDetector.onTouchEvent(event);
	}

	private final class SwipeGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown lets the detector go on to report taps and flings.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			onTap();
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			boolean result = false;
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// A vertical swipe needs both travel and velocity above 100; positive travel is
				// downward.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					// Horizontal flings are not handled.
					result = true;
				} else if (Math.abs(diffY) > 100
						&& Math.abs(velocityY) > 100) {
					if (diffY > 0) {
						onSwipeDown();
					} else {
						onSwipeUp();
					}
				}
				result = true;

			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return result;
		}
	}

	public void onSwipeDown() {
	}

	public void onSwipeUp() {
	}

	public void onTap() {
	}

	public void onMultiTouchEnd() {
	}
}
