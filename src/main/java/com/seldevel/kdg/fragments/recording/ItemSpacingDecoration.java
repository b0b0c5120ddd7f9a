/*
 * Adds spacing around grid cells: every cell gets spacing on its left and right and
 * verticalSpacing below, the first row also gets it above, and cells in the last row get
 * extraBottom more below.
 */
package com.seldevel.kdg.fragments.recording;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    protected final int spacing;
    protected final int verticalSpacing;
    protected int spanCount = 0;
    protected int extraBottom = 0;

    public ItemSpacingDecoration(int spacing, int verticalSpacing, int spanCount) {
        this.spacing = spacing;
        this.verticalSpacing = verticalSpacing;
        this.spanCount = spanCount;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spacing;
        outRect.right = spacing;

        outRect.bottom = verticalSpacing;

        final int childPosition = parent.getChildPosition(view);

        // Positions below spanCount make up the first row, the only row given top spacing.
        if (childPosition < spanCount) {
            outRect.top = verticalSpacing;
        }

        if (childPosition >= lastRowStartIndex(parent.getAdapter().getItemCount())) {
            outRect.bottom = verticalSpacing + extraBottom;
        } else {
            outRect.bottom = verticalSpacing;
        }
    }

    public final int getExtraBottom() {
        return extraBottom;
    }

    public final void setExtraBottom(int extraBottom) {
        this.extraBottom = extraBottom;
    }

    /**
     * Returns the index of the first item in the last row, and spanCount must not be 0 or the
     * modulo throws ArithmeticException. Example with spanCount 4: count 10 leaves remainder 2 and
     * returns 8, while count 8 leaves remainder 0 and returns 4.
     */
    public final int lastRowStartIndex(int count) {
        final int spanCount = this.spanCount;
        final int remainder = count % spanCount;
        if (remainder == 0) {
            return count - spanCount;
        } else {
            return count - remainder;
        }
    }
}
