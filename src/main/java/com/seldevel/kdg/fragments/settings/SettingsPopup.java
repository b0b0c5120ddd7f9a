/*
 * Shows a fixed-width dropdown popup listing sub-menu items and reports the tapped item to an
 * optional listener. The constructor wires a SubMenuAdapter into the section list and sets an
 * initial height. It also installs a one-shot layout listener that resizes the popup to its rows
 * once they have been measured. showAt positions the popup under an anchor view, and
 * getLayoutHeight supplies the height used in both places.
 */
package com.seldevel.kdg.fragments.settings;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.fragments.settings.menu.SubMenuAdapter;
import com.seldevel.kdg.popup.BasePopup;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ScreenName;
import com.seldevel.kdg.widget.sectionview.SectionItemDecoration;
import com.seldevel.kdg.widget.sectionview.SectionListView;
import com.seldevel.kdg.widget.sectionview.SectionPosition;
import com.seldevel.sdk.catalog.MenuItem;

public final class SettingsPopup extends BasePopup {
	public static interface OnItemSelectListener {
		public void onItemSelected(MenuItem menuItem);
	}

	protected SectionListView sectionList;
	/**
	 * When null, taps are ignored and the popup stays open.
	 */
	public OnItemSelectListener listener;

	private int padding = 0;
	private int spacing = 0;

	public SettingsPopup(Context context) {
		super(context);

		View view = inflater.inflate(R.layout.alert_layout, null);

		sectionList = (SectionListView) view.findViewById(R.id.itemContainer);

		SectionItemDecoration.Builder decorationBuilder = new SectionItemDecoration.Builder(SectionItemDecoration.DividerMode.MODE_TRAILING);
		decorationBuilder.divider = getContext().getResources().getDrawable(R.drawable.settings_item_divider);
		decorationBuilder.leftOffset = 0;
		decorationBuilder.rightOffset = 0;

		background = getContext().getResources().getDrawable(R.drawable.drop_down_menu_top);
        final SubMenuAdapter adapter = new SubMenuAdapter();

		sectionList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		sectionList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		sectionList.setAdapter(adapter);
		sectionList.addItemDecoration(decorationBuilder.build());
		sectionList.setListener(new SectionListView.SectionClickListener() {
			@Override
			public void onSectionItemClick(SectionPosition position) {
				if (listener != null) {
					// The popup shows a single flat list, so only the row index is used to pick
					// the item.
					MenuItem item = (position != null) ? adapter.items.get(position.rowIndex) : null;
					listener.onItemSelected(item);
					dismiss();
				}
			}
		});

		// once laid out, size the popup to the measured height of its rows
		sectionList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Waits for a layout with a nonzero size, then applies the summed row height plus
				// one pixel to the popup and the list. It removes itself afterwards, so this runs
				// only once.
				if (bottom > 0 && right > 0) {
					int height = getLayoutHeight() + 1;
					popup.setHeight(height);
					sectionList.setMinimumHeight(height);
					sectionList.getLayoutParams().height = height;
					sectionList.removeOnLayoutChangeListener(this);
				}
			}
		});

		setContentView(view);
		// Before layout no row has a height yet, so this takes the base class height until the
		// layout listener corrects it.
		popup.setHeight(getLayoutHeight());
		popup.setWidth(context.getResources().getDimensionPixelSize(R.dimen.settings_popup_width));
	}

	public final void showAt(View anchor) {
		if (anchor != null) {
			show();

			// For an ImageView with a drawable, the popup shifts left so its right edge meets the
			// right edge of a drawable centered in the anchor. For example, popup width 300,
			// anchor width 48 and drawable width 24 give xOff = -300 + 24 + 12 = -264. Other
			// anchors use no offset.
			int xOff = 0;
			if (anchor instanceof ImageView && ((ImageView) anchor).getDrawable() != null) {
				final Rect rect = ((ImageView) anchor).getDrawable().getBounds();
				xOff = -popup.getWidth() + anchor.getWidth() / 2 + (rect.right - rect.left) / 2;
			}

			popup.showAsDropDown(anchor, xOff, 0);
		}
	}

	@Override
	public final int getLayoutHeight() {
		// Sums the heights of attached children only: getChildAt returns null past the attached
		// rows, and those are skipped. A sum of zero defers to the base class height.
		final RecyclerView.LayoutManager layoutManager = sectionList.getLayoutManager();
		int counts = layoutManager.getItemCount();
		int sum = 0;
		for (int i = 0; i < counts; i++) {
			View itemView = layoutManager.getChildAt(i);
			if (itemView != null) {
				sum += itemView.getHeight();
			}
		}

		return sum == 0 ? super.getLayoutHeight() : sum;
	}

	@Override
	public final void onBeforeShow() {
		super.onBeforeShow();
		AnalyticsManager.getInstance().trackScreen(new ScreenName("Settings page"));
	}
}
