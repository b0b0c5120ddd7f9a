/*
 * Gives callers one SwipeDelegateBase to scroll a view and post its animation steps, whatever the
 * API level. create checks Build.VERSION.SDK_INT once per call and returns the most capable
 * delegate for that level. Callers keep the returned object and use it only through the base type.
 */
package com.seldevel.kdg.widget.infopanel.compat;

import android.os.Build;
import android.view.View;

import com.seldevel.kdg.widget.infopanel.compat.v14.BaseSwipeDelegate;
import com.seldevel.kdg.widget.infopanel.compat.v16.PostAnimationSwipeDelegate;

/**
 * Picks the swipe delegate that fits the platform level: frame-synced posting from Jelly Bean on,
 * scrollX from Ice Cream Sandwich on, plain View calls before that.
 */
public final class SwipeDelegates {

    private SwipeDelegates() {
    }

    /**
     * Checks run from the highest level down, so a level 16 device gets the level 16 delegate, not
     * the level 14 one.
     */
    public static SwipeDelegateBase create(View view) {
        if (Build.VERSION.SDK_INT >= 16) {
            return new PostAnimationSwipeDelegate(view);
        }
        if (Build.VERSION.SDK_INT >= 14) {
            return new BaseSwipeDelegate(view);
        }
        return new SwipeDelegateBase(view);
    }

    /**
     * Scrolls a view and posts its animation steps with the calls every platform level has.
     */
    public static class SwipeDelegateBase {

        protected final View view;

        public SwipeDelegateBase(View view) {
            this.view = view;
        }

        /**
         * Only the horizontal position changes; the current vertical scroll is passed back
         * unchanged.
         */
        public void setScrollPosition(int x) {
            view.scrollTo(x, view.getScrollY());
        }

        /**
         * The base level always reports false, whatever the view's real rendering mode.
         */
        public boolean isHardwareAccelerated() {
            return false;
        }

        /**
         * Runs r on the view's thread for the next animation step.
         */
        public void postRunnable(Runnable r) {
            view.post(r);
        }
    }
}
