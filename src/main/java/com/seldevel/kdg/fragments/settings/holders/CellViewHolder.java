/*
 * Holds one settings cell with a title, an optional detail and a container whose background marks
 * the cell's place in a section. Adapters set content through setTitle and setDetail, and style
 * the public title view directly.
 */
package com.seldevel.kdg.fragments.settings.holders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolderAlt;

public final class CellViewHolder extends SectionViewHolderAlt {

	public TextView title;
	private TextView detail;
	private View container;

	public CellViewHolder(View itemView) {
		super(itemView);
		container = itemView.findViewById(R.id.linearLayout_container);
		title = (TextView) itemView.findViewById(R.id.textView_title);
		detail = (TextView) itemView.findViewById(R.id.textView_detail);
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	public void setDetail(String detail) {
		this.detail.setText(detail);
		// A null or empty detail collapses the detail view, so a reused cell that once had a
		// detail keeps no space for it.
		this.detail.setVisibility(TextUtils.isEmpty(detail) ? View.GONE : View.VISIBLE);
	}

	/**
	 * 0 selects the top background, 2 the bottom one, any other value the middle one.
	 */
	@SuppressWarnings("deprecation")
	public void setSectionBackground(int sectionPosition) {
		if (sectionPosition == 0) {
			container.setBackgroundDrawable(container.getResources().getDrawable(R.drawable.top_section_item));
		} else if (sectionPosition == 2) {
			container.setBackgroundDrawable(container.getResources().getDrawable(R.drawable.bottom_section_item));
		} else {
			container.setBackgroundDrawable(container.getResources().getDrawable(R.drawable.middle_section_item));
		}
	}
}
