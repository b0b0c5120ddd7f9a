/*
 * Gives each grid cell horizontal spacing on both sides and vertical spacing below. Only the first
 * row also gets top spacing, and setBottomExtra adds an extra gap under the last row.
 */
package com.seldevel.kdg.fragments.home;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds spacing around the Home tab grid items
 */

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    protected final int spacing;
    protected final int verticalSpacing;
    protected int spanCount = 0;
    protected int bottomExtra = 0;

    public GridSpacingDecoration(int spacing, int verticalSpacing, int spanCount) {
        this.spacing = spacing;
        this.verticalSpacing = verticalSpacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.bottom = verticalSpacing;

        int position = parent.getChildPosition(view);

        // Positions below spanCount form the first row, so only that row gets a top gap; later
        // rows are spaced by the bottom gap of the row above.
        if (position < spanCount) {
            outRect.top = verticalSpacing;
        }

        int lastStart = getLastRowStart(parent.getAdapter().getItemCount());
        if (position >= lastStart) {
            outRect.bottom = verticalSpacing + bottomExtra;
        } else {
            outRect.bottom = verticalSpacing;
        }
    }

    public final int getSpacing() {
        return spacing;
    }

    public final int getBottomExtra() {
        return bottomExtra;
    }

    public final void setBottomExtra(int bottomExtra) {
        this.bottomExtra = bottomExtra;
    }

    /**
     * Example with spanCount 3: 10 items leave 1 in the last row, so it starts at 9; 9 items leave
     * 0, so the full last row starts at 6.
     */
    public final int getLastRowStart(int totalItems) {
        final int itemsInLastRow = totalItems % spanCount;
        if (itemsInLastRow == 0) {
            return totalItems - spanCount;
        } else {
            return totalItems - itemsInLastRow;
        }
    }
}
