/*
 * Shows menu items grouped into sections from the public sections list, one inner list per
 * section, which callers fill before the list reads counts. Each section's header holder is
 * created but never bound, so its title stays hidden as HeaderViewHolder leaves it. Rows are
 * settings cells titled with the item name, with the logout item in bold.
 */
package com.seldevel.kdg.fragments.settings.menu;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.fragments.settings.holders.CellViewHolder;
import com.seldevel.kdg.fragments.settings.holders.HeaderViewHolder;
import com.seldevel.kdg.menu.MenuItemHelper;
import com.seldevel.kdg.widget.sectionview.SectionAdapterDelegate;
import com.seldevel.kdg.widget.sectionview.SectionPosition;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolder;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolderAlt;
import com.seldevel.sdk.catalog.MenuItem;

import java.util.ArrayList;
import java.util.List;

public final class MenuSectionAdapter extends SectionAdapterDelegate {
	public List<List<MenuItem>> sections = new ArrayList<List<MenuItem>>();

	@Override
	public int getSectionCount() {
		return sections.size();
	}

	@Override
	public int getItemCountInSection(int sectionIndex) {
		// Each inner list's size is that section's row count; an index past the outer list makes
		// get throw IndexOutOfBoundsException.
		return sections.get(sectionIndex).size();
	}

	@Override
	public SectionViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_settings_header, parent, false);
		return new HeaderViewHolder(view);
	}

	@Override
	public void onBindHeaderViewHolder(Object viewHolder) {
	}

	@Override
	public SectionViewHolderAlt onCreateItemViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_settings_cell, parent, false);
		return new CellViewHolder(view);
	}

	@Override
	public void onBindItemViewHolder(Object viewHolder, SectionPosition position) {
		CellViewHolder item = (CellViewHolder) viewHolder;
		MenuItem menuItem = sections.get(position.sectionIndex).get(position.rowIndex);
		item.setTitle(menuItem.getName());

		TextView textView = item.title;
		if (MenuItemHelper.isLogout(menuItem)) {
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
		} else {
			// Holders are reused, so a cell that once showed the bold logout item must be reset to
			// a normal typeface explicitly.
			textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
		}
	}

}
