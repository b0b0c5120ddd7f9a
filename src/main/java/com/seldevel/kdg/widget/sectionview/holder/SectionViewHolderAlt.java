/*
 * Second holder subclass with the same section-tracking behavior, distinct from the first only by
 * its class.
 */
package com.seldevel.kdg.widget.sectionview.holder;

import android.view.View;

/**
 * Alternative SectionViewHolder.
 */

public class SectionViewHolderAlt extends BaseSectionViewHolder {
    public SectionViewHolderAlt(final View itemView) {
        super(itemView);
    }
}
