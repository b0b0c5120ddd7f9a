/*
 * Data source for SectionAdapter: reports section and item counts, and creates and binds header
 * and item holders; H and C are the holder types handed to the two bind methods.
 */
package com.seldevel.kdg.widget.sectionview;

import android.view.ViewGroup;

import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolder;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolderAlt;

public abstract class SectionAdapterDelegate<H, C> {

    public abstract int getItemCountInSection(int section);

    public abstract int getSectionCount();

    public abstract SectionViewHolder onCreateHeaderViewHolder(final ViewGroup parent);

    public abstract void onBindHeaderViewHolder(final H viewHolder);

    public abstract SectionViewHolderAlt onCreateItemViewHolder(final ViewGroup parent);

    public abstract void onBindItemViewHolder(final C viewHolder, final SectionPosition position);
}
