/*
 * Draws a divider under attached rows of a SectionListView after the rows themselves are drawn,
 * choosing each divider's width from the row's SectionPosition. Settings come from a Builder,
 * whose mode decides which attached children get a divider.
 */
package com.seldevel.kdg.widget.sectionview;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.seldevel.kdg.widget.sectionview.holder.BaseSectionViewHolder;

public final class SectionItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int leftOffset;
    private int rightOffset;
    private int mode;


    private SectionItemDecoration(final Builder builder) {
        this.divider = builder.divider;
        this.leftOffset = builder.leftOffset;
        this.rightOffset = builder.rightOffset;
        this.mode = builder.mode;
    }

    @Override
    public void onDrawOver(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        // These casts assume the decoration is added to a SectionListView whose holders are
        // BaseSectionViewHolder.
        final SectionListView listView = (SectionListView) parent;
        final int left = listView.getPaddingLeft();
        final int right = listView.getWidth() - listView.getPaddingRight();

        int childCount = listView.getChildCount();

        // MODE_LEADING covers every attached child, and any other mode skips the first and the
        // last; e.g. five children in trailing mode get dividers under indices 1 to 3.
        for (int i = mode == DividerMode.MODE_LEADING ? 0 : 1, max = mode == DividerMode.MODE_LEADING ? childCount : childCount - 1; i < max; i++) {
            final View child = listView.getChildAt(i);
            BaseSectionViewHolder viewHolder = (BaseSectionViewHolder) listView.getChildViewHolder(child);
            SectionPosition sectionPosition = viewHolder.getSection();

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int leftBound = left;

            // Headers and rows that end a section span from the left padding, while other rows are
            // indented; e.g. padding 16 and leftOffset 72 start the divider at 88.
            if (sectionPosition.isHeader() || sectionPosition.isLastInSection()) {
                leftBound = left;
            } else {
                leftBound += leftOffset;
            }

            int rightBound = right - rightOffset;

            // The divider sits just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height.
            int topBound = child.getBottom() + params.bottomMargin;
            int bottomBound = topBound + divider.getIntrinsicHeight();

            divider.setBounds(leftBound, topBound, rightBound, bottomBound);
            divider.draw(c);
        }
    }

    public static final class DividerMode {
        public static final int MODE_LEADING = 1;
        public static final int MODE_TRAILING = 2;

        protected DividerMode() {
        }
    }

    public static final class Builder {
        /* Public properties. */
        public Drawable divider;
        /**
         * divider must be set before drawing, since onDrawOver uses it without a check; the
         * offsets default to 0.
         */
        public int leftOffset;
        public int rightOffset;
        int mode;

        public Builder(final int mode) {
            this.mode = mode;
        }

        public SectionItemDecoration build() {
            return new SectionItemDecoration(this);
        }
    }
}
