package com.seldevel.kdg.widget;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Animation for resizing and repositioning view layout.
 */
public final class LayoutResizeAnimation extends Animation {

    /**
     * Target view for animating.
     */
    ViewGroup target;

    /**
     * Left border target layout point.
     */
    int targetLeft;

    /**
     * Top border target layout point.
     */
    int targetTop;

    /**
     * Right border target layout point.
     */
    int targetRight;

    /**
     * Bottom border target layout point.
     */
    int targetBottom;

    /**
     * Whether the vertical pivot is placed at the bottom edge of the view.
     */
    boolean bottomPivot;

    /**
     * Left border initial layout point.
     */
    int startLeft;

    /**
     * Top border initial layout point.
     */
    int startTop;

    /**
     * Right border initial layout point.
     */
    int startRight;

    /**
     * Bottom border initial layout point.
     */
    int startBottom;

    /**
     * @param view View to resize the layout of.
     * @param width New width to change to.
     * @param height New height to change to.
     */
    public LayoutResizeAnimation(ViewGroup view, int width, int height) {
        // Left and top are 0, so right and bottom act as the target width and height.
        this(view, 0, 0, width, height, false);
    }

    /**
     * @param view View to resize the layout of.
     * @param left Left border target layout point.
     * @param top Top border target layout point.
     * @param right Right border target layout point.
     * @param bottom Bottom border target layout point.
     * @param bottomPivot Whether the vertical pivot is placed at the bottom edge of the view.
     */
    public LayoutResizeAnimation(ViewGroup view, int left, int top, int right, int bottom, boolean bottomPivot) {
        target = view;
        targetLeft = left;
        targetTop = top;
        targetRight = right;
        targetBottom = bottom;
        this.bottomPivot = bottomPivot;
        // Start bounds and pivot are captured at construction, not when the animation starts, so
        // build it just before starting.
        if (target != null) {
            startLeft = target.getLeft();
            startTop = target.getTop();
            startRight = target.getRight();
            startBottom = target.getBottom();
            if (this.bottomPivot) {
                target.setPivotY(target.getHeight());
            }
            else {
                target.setPivotY(0);
            }
        }
        // Fixed 500 ms unless setDuration is called again.
        setDuration(500);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation from start to target. Example: start 300 to target 600 at t = 0.5
        // gives 450.
        float left = startLeft + (targetLeft - startLeft) * interpolatedTime;
        float top = startTop + (targetTop - startTop) * interpolatedTime;
        // width and height hold the interpolated right and bottom borders; the layout size is
        // their distance from left and top.
        float width = startRight + (targetRight - startRight) * interpolatedTime;
        float height = startBottom + (targetBottom - startBottom) * interpolatedTime;
        // Does nothing unless the target sits in a RelativeLayout.
        if (target != null && target.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) target.getLayoutParams();
            // Margins are zeroed so position comes only from setLeft and setTop.
            lp.topMargin = 0;
            lp.leftMargin = 0;
            lp.rightMargin = 0;
            lp.bottomMargin = 0;
            target.setLeft((int)left);
            target.setTop((int)top);
            lp.width = (int) (width - left);
            lp.height = (int) (height - top);
            target.requestLayout();
            target.invalidate();
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
