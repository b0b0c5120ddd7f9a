/*
 * Flattens sectioned data from a SectionAdapterDelegate into one RecyclerView list, in which each
 * section is a header row followed by its item rows. Each flat position is resolved to a
 * SectionPosition by walking the section sizes. The result is cached by position until
 * notifyDataSetChanged or an insert, remove or move clears the cache. View types 0 and 1 tie the
 * header and item paths together across getItemViewType, onCreateViewHolder and onBindViewHolder.
 */
package com.seldevel.kdg.widget.sectionview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.seldevel.kdg.fragments.settings.holders.HeaderViewHolder;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolder;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolderAlt;

import java.util.HashMap;
import java.util.Map;

public final class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /* Core properties. */
    private SectionAdapterDelegate dataSource;

    /* Data properties. */
    private Map<Integer, SectionPosition> positionCache = new HashMap<>();

    public SectionAdapter(final SectionAdapterDelegate dataSource) {
        this.dataSource = dataSource;
        // A data change can move sections, so resolved positions are dropped.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                positionCache.clear();
            }

            @Override
            public void onItemRangeInserted(final int positionStart, final int itemCount) {
                positionCache.clear();
            }

            @Override
            public void onItemRangeRemoved(final int positionStart, final int itemCount) {
                positionCache.clear();
            }

            @Override
            public void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount) {
                positionCache.clear();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        switch (viewType) {
            case 0:
                SectionViewHolder h = dataSource.onCreateHeaderViewHolder(parent);
                // When the delegate gives no header holder, an empty View stands in so the header
                // row still exists.
                if (h == null) {
                    View view = new View(parent.getContext());

                    return new HeaderViewHolder(view);
                } else {
                    return h;
                }
            default:
                return dataSource.onCreateItemViewHolder(parent);

        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        SectionPosition pos = getSectionPosition(position);
        // Holders that are SectionViewHolder are bound as headers; any other holder is cast to
        // SectionViewHolderAlt and bound as an item, and each first gets its SectionPosition.
        if (viewHolder instanceof SectionViewHolder) {
            ((SectionViewHolder) viewHolder).setSection(pos);
            dataSource.onBindHeaderViewHolder(viewHolder);
        } else {
            ((SectionViewHolderAlt) viewHolder).setSection(pos);
            dataSource.onBindItemViewHolder(viewHolder, pos);
        }
    }

    @Override
    public int getItemCount() {
        int idx = dataSource.getSectionCount();
        // Starts with one header row per section, then adds the items; e.g. sections of 2 and 3
        // items give 2 + 2 + 3 = 7 rows.
        int sum = idx;

        while (--idx >= 0) {
            sum += dataSource.getItemCountInSection(idx);
        }

        return sum;
    }

    @Override
    public int getItemViewType(final int position) {
        SectionPosition sectionPosition = getSectionPosition(position);

        if (sectionPosition.isHeader())
            return 0;
        else
            return 1;
    }

    private SectionPosition getSectionPosition(final int position) {
        SectionPosition here = positionCache.get(position);

        if (here == null) {

            int idx = 0;
            int sum = 0;
            int sections = dataSource.getSectionCount();
            int rowsInCurrentSection;

            // Position 0 is always section 0's header and skips the walk.
            if (position == 0) {
                here = new SectionPosition(0, 0, sections);
            } else {
                // sum holds the flat position of the current section's header, and setting idx to
                // sections ends the loop once a match is found. With sections of 2 and 3 items,
                // position 5 passes section 0 (sum becomes 3), then 5 <= 3 + 3, so it is row 5 - 3
                // - 1 = 1 of section 1.
                while (idx < sections) {
                    rowsInCurrentSection = dataSource.getItemCountInSection(idx);

                    if (position == sum) {
                        here = new SectionPosition(position, idx, sections);
                        idx = sections;
                    } else if (position <= sum + rowsInCurrentSection) {
                        here = new SectionPosition(position, idx, position - sum - 1, sections, rowsInCurrentSection);
                        idx = sections;
                    } else {
                        sum = sum + rowsInCurrentSection + 1;
                        idx++;
                    }
                }
            }

            // A position past the last row leaves here null, which is cached and returned as it
            // is.
            positionCache.put(position, here);
        }

        return here;
    }
}
