/*
 * Holds the views of one alert menu row. The inflated root must be a LinearLayout or the
 * constructor's cast throws ClassCastException, and the text and image views are looked up inside
 * it by id. textView is public so the binding adapter can set and style the text.
 */
package com.seldevel.kdg.fragments.settings.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.widget.common.KDGTextView;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolderAlt;

public final class AlertItemViewHolder extends SectionViewHolderAlt {
    private LinearLayout container;
    public KDGTextView textView;
    private ImageView icon;

    public AlertItemViewHolder(View itemView) {
        super(itemView);
        this.container = (LinearLayout) itemView;
        this.textView = (KDGTextView) container.findViewById(R.id.alert_item_text);
        this.icon = (ImageView) container.findViewById(R.id.alert_item_image);
    }
}
