/*
 * Hosts the account adapter in a section list built in code rather than inflated from a layout.
 * newInstance stores the title in the arguments under the key that onCreate reads back. onCreate
 * also creates the adapter, so it exists before onCreateView attaches it. onCreateView sets up a
 * trailing divider decoration whose horizontal insets depend on DeviceUtils.isTablet, then sets
 * the background, a vertical LinearLayoutManager and the adapter on the list. onStart records a
 * screen view each time the fragment starts, and onNavigatorReady puts the search bar into the
 * home section with the account label.
 */
package com.seldevel.kdg.fragments.settings.account;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.actionbar.SearchBarView;
import com.seldevel.kdg.fragments.abs.AbstractKalturaFragment;
import com.seldevel.kdg.navigation.NavigationSection;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ScreenName;
import com.seldevel.kdg.widget.sectionview.SectionItemDecoration;
import com.seldevel.kdg.widget.sectionview.SectionListView;

public class AccountFragment extends AbstractKalturaFragment {
	private String title = "";
	private AccountAdapter adapter;
	private SectionListView sectionListView;

	public static AccountFragment newInstance(String title) {
		AccountFragment fragment = new AccountFragment();
		Bundle args = new Bundle();
		args.putString("Title", title);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Bundle.getString yields null if the key is absent, so a bundle not made by
			// newInstance can leave title null instead of the empty default.
			title = args.getString("Title");
		}

		adapter = new AccountAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Item decoration drawing the settings divider between the cells
		SectionItemDecoration.Builder builder = new SectionItemDecoration.Builder(SectionItemDecoration.DividerMode.MODE_TRAILING);
		builder.divider = getResources().getDrawable(R.drawable.settings_item_divider);

		if (DeviceUtils.isTablet()) {
			// The two dimensions are summed before the cast, so only the total is truncated; for
			// example 16.5 and 8.25 give 24.
			int margin = ((int) (getResources().getDimension(R.dimen.settings_item_padding_horizontal) + getResources()
					.getDimension(R.dimen.settings_item_margin_horizontal)));
			builder.rightOffset = margin;
			builder.leftOffset = margin;
		} else {
			// Phones inset the divider on the left only, by the header title padding.
			int paddingLeft = (int) getResources().getDimension(R.dimen.settings_header_title_left_padding);
			builder.leftOffset = paddingLeft;
			builder.rightOffset = 0;
		}

		sectionListView = new SectionListView(getActivity());
		sectionListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		sectionListView.setBackgroundColor(getResources().getColor(R.color.grayscale_5));
		sectionListView.addItemDecoration(builder.build());
		sectionListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		sectionListView.setAdapter(adapter);

		return sectionListView;
	}

	@Override
	public void onStart() {
		super.onStart();

		AnalyticsManager.getInstance().trackScreen(new ScreenName("Profile page"));
	}

	@Override
	public final void onNavigatorReady(SearchBarView searchBarView) {
		searchBarView.setSection(NavigationSection.HOME, getString(R.string.home_settings_dropdown_account));

	}
}
