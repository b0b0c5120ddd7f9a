/*
 * Turns AbsListView scroll callbacks into per-item visible and hidden events by comparing the
 * visible index range from the previous onScroll with the current one. previousVisible persists
 * between calls, while currentVisible is scratch space that is emptied at the end of each call.
 */
package com.seldevel.sdk.utils;

import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

public final class VisibleItemTracker implements AbsListView.OnScrollListener {
    /**
     * Callback for items visibility changes.
     */
    public interface ItemVisibilityListener {
        /**
         * Called when an item visibility changed to "visible".
         *
         * @param item index of item that changed visibility
         */
        void onItemVisible(int item);

        /**
         * Called when an item visibility changed to "hidden".
         *
         * @param item index of item that changed visibility
         */
        void onItemHidden(int item);
    }

    private ItemVisibilityListener listener;

    private List<Integer> previousVisible = new ArrayList<>();
    private List<Integer> currentVisible = new ArrayList<>();

    public VisibleItemTracker(ItemVisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int last = firstVisibleItem + visibleItemCount;
        // A visibleItemCount of 0 skips everything, leaving the previous set intact so no items
        // are reported hidden.
        if (firstVisibleItem < last) {
            for (int i = firstVisibleItem; i < last; i++) {
                currentVisible.add(i);
                if (!previousVisible.contains(i)) {
                    listener.onItemVisible(i);
                }
            }

            // Example: previous 0-4, now first 2 with count 5 gives 2-6, so the first loop
            // reported 5 and 6 visible and this loop reports 0 and 1 hidden.
            for (int i : previousVisible) {
                if (!currentVisible.contains(i)) {
                    listener.onItemHidden(i);
                }
            }

            previousVisible.clear();
            previousVisible.addAll(currentVisible);
            currentVisible.clear();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // do nothing
    }
}
