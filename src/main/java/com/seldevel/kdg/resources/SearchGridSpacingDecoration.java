/*
 * Reuses GridSpacingDecoration's spacing values and last-row logic for a grid whose first item
 * fills a whole row, shifting the row counts by one position. Only item 0 gets a top gap, and only
 * last-row items get bottomExtra below them.
 */
package com.seldevel.kdg.resources;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.seldevel.kdg.fragments.home.GridSpacingDecoration;

/**
 * Grid spacing for the search results, whose item 0 spans the whole first row: the rows after it
 * hold spanCount items each, starting at position 1.
 */
public final class SearchGridSpacingDecoration extends GridSpacingDecoration {

    public SearchGridSpacingDecoration(int spacing, int verticalSpacing, int spanCount) {
        super(spacing, verticalSpacing, spanCount);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spacing;
        outRect.right = spacing;

        int position = parent.getChildPosition(view);
        int total = parent.getAdapter().getItemCount();

        // Only item 0 is in the first row.
        if (position == 0) {
            outRect.top = verticalSpacing;
        }

        // The last row is counted among the items after the full-width one.
        boolean lastRow = position == 0 ? total == 1 : position >= 1 + getLastRowStart(total - 1);
        outRect.bottom = lastRow ? verticalSpacing + bottomExtra : verticalSpacing;
    }
}
