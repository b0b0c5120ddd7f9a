/*
 * Adds spacing around each programme row, with extra bottom space on the last row; the fragment
 * sets that extra to the player height.
 */
package com.seldevel.kdg.fragments.epg.detail;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class EpgItemDecoration extends RecyclerView.ItemDecoration {

    private final int margin;
    protected int extraBottom = 0;

    public EpgItemDecoration(int margin) {
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = margin;
        outRect.right = margin;
        outRect.bottom = margin;

        int position = parent.getChildPosition(view);
        // Only the first row gets top margin, so consecutive rows are separated by a single bottom
        // margin.
        if (position == 0) {
            outRect.top = margin;
        }
        // Index of the last row: 5 items give 4, so position 4 gets margin plus extraBottom, while
        // a position not yet known (-1) gets the plain margin.
        int adapterSize = parent.getAdapter().getItemCount() - 1;
        if (position >= adapterSize) {
            outRect.bottom = margin + extraBottom;
        } else {
            outRect.bottom = margin;
        }
    }

    public void setExtraBottom(int extraBottom) {
        this.extraBottom = extraBottom;
    }
}
