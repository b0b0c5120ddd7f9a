package com.seldevel.kdg.fragments.settings.holders;

import android.view.View;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.widget.common.KDGTextView;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolder;

public final class HeaderViewHolder extends SectionViewHolder {
	public KDGTextView titleView;

	public HeaderViewHolder(View view) {
		super(view);
		titleView = (KDGTextView) view.findViewById(R.id.textView_title);
		// The title starts hidden, so a header shows no text unless onBindHeaderViewHolder sets and shows it.
		// The null check tolerates layouts without this view.
		if (titleView != null) {
			titleView.setVisibility(View.GONE);
		}
	}
}
