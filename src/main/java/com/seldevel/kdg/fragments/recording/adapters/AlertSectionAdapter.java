/*
 * Feeds a single-section list of popup alert rows from alertItems, each row showing the item's
 * text and, when it has one, its icon. The section count is fixed at one and the row count follows
 * the list, while headers are neither created nor bound. Rows are inflated from alert_item_layout,
 * and the row index of the SectionPosition selects the item. Only the Tooltip item changes the
 * text alignment and padding.
 */
package com.seldevel.kdg.fragments.recording.adapters;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.fragments.recording.actions.RecordingPopupWindow;
import com.seldevel.kdg.widget.common.KDGTextView;
import com.seldevel.kdg.widget.sectionview.SectionAdapterDelegate;
import com.seldevel.kdg.widget.sectionview.SectionPosition;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolder;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolderAlt;

import java.util.ArrayList;
import java.util.List;

public final class AlertSectionAdapter extends SectionAdapterDelegate {

    /**
     * Callers fill this list directly, and the row count and binding read it at the time of each
     * call.
     */
    public List<RecordingPopupWindow.PopupItem> alertItems;

    public AlertSectionAdapter() {
        alertItems = new ArrayList<>();
    }

    @Override
    public int getSectionCount() {
        return 1;
    }

    @Override
    public int getItemCountInSection(int section) {
        return alertItems.size();
    }

    @Override
    public void onBindItemViewHolder(final Object holder, SectionPosition position) {
        final AlertItemViewHolder viewHolder = (AlertItemViewHolder)holder;
        final RecordingPopupWindow.PopupItem item = alertItems.get(position.rowIndex);
        // textResId is a string resource id, so the view resolves the text itself.
        viewHolder.textView.setText(item.textResId);

        // The value -1 marks an item without an icon, and GONE removes the icon from the layout so
        // the text takes its room.
        if (item.imageResId != -1) {
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(item.imageResId);
        } else {
            viewHolder.iconView.setVisibility(View.GONE);
        }

        // tooltip has different layout
        if (item == RecordingPopupWindow.PopupItem.Tooltip) {
            viewHolder.textView.setGravity(Gravity.START);
            // The left padding is set to zero, the top and right padding are kept, and the bottom
            // padding comes from a dimension resource converted to pixels.
            viewHolder.textView.setPadding(0, viewHolder.textView.getPaddingTop(), viewHolder.textView.getPaddingRight(), viewHolder.textView.getContext().getResources().getDimensionPixelSize(R.dimen.outofhome_dialog_bottom_padding));
        }
    }

    @Override
    public void onBindHeaderViewHolder(final Object holder) {
    }

    @Override
    public SectionViewHolderAlt onCreateItemViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_item_layout, parent, false);
        return new AlertItemViewHolder(view);
    }

    @Override
    public SectionViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // A null header holder is returned because the single section is shown without a header.
        return null;
    }

    /**
     * Caches the text and icon views of one row. The inflated root must be a LinearLayout, or the
     * cast in the constructor throws.
     */
    public final class AlertItemViewHolder extends SectionViewHolderAlt {

        ImageView iconView;
        KDGTextView textView;
        private LinearLayout itemLayout;

        public AlertItemViewHolder(View itemView) {
            super(itemView);
            itemLayout = (LinearLayout) itemView;
            textView = (KDGTextView) itemLayout.findViewById(R.id.alert_item_text);
            iconView = (ImageView) itemLayout.findViewById(R.id.alert_item_image);
        }

    }

}
