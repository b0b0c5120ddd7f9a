/*
 * Holder subclass that adds nothing to the section-tracking base holder.
 */
package com.seldevel.kdg.widget.sectionview.holder;

import android.view.View;

public class SectionViewHolder extends BaseSectionViewHolder {
    public SectionViewHolder(final View itemView) {
        super(itemView);
    }
}
