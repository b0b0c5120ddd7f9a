/*
 * Builds a single-section list in its constructor from the named children of the my-zone item
 * found under the session's root menu. Each child is shown as an alert row, with the logout item
 * in bold. The list is fixed at construction, so later menu or network changes do not alter items
 * unless the field is reassigned. onCreateHeaderViewHolder returns null, so no header holder is
 * created.
 */
package com.seldevel.kdg.fragments.settings.menu;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.fragments.settings.holders.AlertItemViewHolder;
import com.seldevel.kdg.menu.MenuItemHelper;
import com.seldevel.kdg.logic.AppSession;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.widget.sectionview.SectionAdapterDelegate;
import com.seldevel.kdg.widget.sectionview.SectionPosition;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolder;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolderAlt;
import com.seldevel.sdk.catalog.MenuItem;

import java.util.ArrayList;
import java.util.List;

public final class SubMenuAdapter extends SectionAdapterDelegate {
	public List<MenuItem> items;

	public SubMenuAdapter() {
		List<MenuItem> menuList = new ArrayList<MenuItem>();
		MenuItem myZoneItem = MenuItemHelper.findMyZoneItem(AppSession.getInstance().rootMenu);

		if (myZoneItem != null) {
			for (MenuItem menuItem : myZoneItem.getChildren()) {
				// Children with a null or empty name are skipped.
				if (!TextUtils.isEmpty(menuItem.getName())) {
					menuList.add(menuItem);
				}
			}

			if (!menuList.isEmpty()) {
				// Inside the network the last item is kept only when it is logout: it is appended
				// a second time and one copy removed. So [A, B, Logout] stays as it is, while [A,
				// B, C] loses C. Outside the network the last item is always dropped.
				if (InsideNetworkManager.isConnected()) {
					MenuItem lastItem = menuList.get(menuList.size() - 1);
					if (MenuItemHelper.isLogout(lastItem)) {
						menuList.add(lastItem);
					}
					menuList.remove(menuList.size() - 1);
				} else {
					menuList.remove(menuList.size() - 1);
				}
			}
		}
		items = menuList;
	}

	@Override
	public int getSectionCount() {
		return 1;
	}

	@Override
	public int getItemCountInSection(int sectionIndex) {
		return items.size();
	}

	@Override
	public SectionViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		return null;
	}

	@Override
	public void onBindHeaderViewHolder(Object viewHolder) {
	}

	@Override
	public SectionViewHolderAlt onCreateItemViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_item_layout, parent, false);
		return new AlertItemViewHolder(view);
	}

	@Override
	public void onBindItemViewHolder(Object viewHolder, SectionPosition position) {
		AlertItemViewHolder item = (AlertItemViewHolder) viewHolder;
		MenuItem menuItem = items.get(position.rowIndex);
		item.textView.setText(menuItem.getName());

		TextView textView = item.textView;
		if (MenuItemHelper.isLogout(menuItem)) {
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
		} else {
			textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
		}
	}
}
