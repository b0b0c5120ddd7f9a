/*
 * Base RecyclerView view holder that carries a SectionPosition; the field stays null until
 * setSection is called, and subclasses can read it directly.
 */
package com.seldevel.kdg.widget.sectionview.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.seldevel.kdg.widget.sectionview.SectionPosition;

public class BaseSectionViewHolder extends RecyclerView.ViewHolder {
    protected SectionPosition section;
    public BaseSectionViewHolder(View itemView) {
        super(itemView);
    }

    public final void setSection(final SectionPosition section) {
        this.section = section;
    }

    public final SectionPosition getSection() {
        return this.section;
    }
}
