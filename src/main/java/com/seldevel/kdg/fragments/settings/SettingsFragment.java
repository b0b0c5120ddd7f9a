/*
 * Shows the settings screen as a sectioned list built from the children of the session's "my zone"
 * menu item, and routes each tap to a fresh SettingsActionHandler. While attached, it observes
 * InsideNetworkManager status changes. Each change redraws the list and, half a second later, may
 * send the user back to the home screen. The navigator's status view is locked when the navigator
 * becomes ready and unlocked in onDestroy. The observer added in onAttach is removed there too, so
 * those lifecycle calls bracket both the lock and the registration.
 */
package com.seldevel.kdg.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.actionbar.SearchBarView;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.fragments.abs.AbstractKalturaFragment;
import com.seldevel.kdg.fragments.home.HomeFragment;
import com.seldevel.kdg.fragments.settings.menu.MenuSectionAdapter;
import com.seldevel.kdg.logic.AppSession;
import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.menu.MenuItemHelper;
import com.seldevel.kdg.navigation.NavigationSection;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ScreenName;
import com.seldevel.kdg.widget.sectionview.SectionItemDecoration;
import com.seldevel.kdg.widget.sectionview.SectionListView;
import com.seldevel.kdg.widget.sectionview.SectionPosition;
import com.seldevel.sdk.catalog.MenuItem;
import com.seldevel.sdk.logic.SeldevelSDK;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends AbstractKalturaFragment {

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	/**
	 * Holds the sections both for rendering and for mapping a tapped position back to its
	 * MenuItem.
	 */
	MenuSectionAdapter mAdapter;
	/**
	 * The context from onAttach, kept so onDestroy passes the same context to
	 * InsideNetworkManager.getInstance as onAttach did.
	 */
	private Context activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new MenuSectionAdapter();
		mAdapter.sections = buildSections();
	}

	private SectionListView sectionList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SectionItemDecoration.Builder decorationBuilder = new SectionItemDecoration.Builder(SectionItemDecoration.DividerMode.MODE_LEADING);
		decorationBuilder.divider = getResources().getDrawable(R.drawable.settings_item_divider);
		decorationBuilder.leftOffset = (int) getResources().getDimension(R.dimen.settings_header_title_left_padding);
		// The adapter and its sections are rebuilt for each new view, so the list reflects the
		// menu and login state at that moment.
		mAdapter = new MenuSectionAdapter();
		mAdapter.sections = buildSections();
		sectionList = new SectionListView(getActivity());
		sectionList.setAdapter(mAdapter);
		sectionList.addItemDecoration(decorationBuilder.build());
		sectionList.setListener(new SectionListView.SectionClickListener() {
			@Override
			public void onSectionItemClick(SectionPosition position) {
				SettingsActionHandler actionHandler = new SettingsActionHandler((MainActivity) getActivity());
				// A position maps to sections[sectionIndex][rowIndex]. A null position gives a
				// null item, which handleItem ignores.
				MenuItem item = position == null ? null : mAdapter.sections.get(position.sectionIndex).get(position.rowIndex);
				actionHandler.handleItem(item);
			}
		});
		sectionList.setBackgroundColor(getResources().getColor(R.color.background));
		return sectionList;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundColor(getResources().getColor(R.color.grayscale_5));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		InsideNetworkManager.getInstance(this.activity).addObserver(sessionListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		InsideNetworkManager.getInstance(activity).removeObserver(sessionListener);
		navigator.getStatusView().locked = false;
	}

    /**
     * Notifies the adapter without rebuilding its sections. After a 500 ms delay, it checks that
     * the fragment still has an activity, then switches to the home screen only when the
     * application flags the current activity.
     */
    private InsideNetworkManager.StatusRefreshListener sessionListener = new InsideNetworkManager.StatusRefreshListener() {
        @Override
        public void onStatusRefresh() {
            sectionList.adapter.notifyDataSetChanged();
            if (getActivity() instanceof MainActivity) {
                SeldevelSDK.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() == null) return;
                        if (KdgApplication.isCurrentActivityFlagged()) {
                            MainActivity activity = (MainActivity) getActivity();
                            KdgApplication.setCurrentScreen(NavigationSection.HOME);
                            activity.showFragment(HomeFragment.newInstance());
                        }
                    }
                }, 500);
            }
        }
    };

    /**
     * Returns an empty list when there is no root menu. Otherwise the first section holds every
     * named child of the my-zone item except the last, and the last one gets a second section only
     * if it is a logout item. For example, children A, B, Logout give [[A, B], [Logout]], or a
     * login-labeled entry in the second section when not connected. Children A, B, C give just
     * [[A, B]].
     */
    private List<List<MenuItem>> buildSections() {
		List<MenuItem> myZoneItems = new ArrayList<MenuItem>();
		List<List<MenuItem>> data = new ArrayList<List<MenuItem>>();

		MenuItem root = AppSession.getInstance().rootMenu;
		if(root != null) {
			MenuItem myZone = MenuItemHelper.findMyZoneItem(root);

			for (MenuItem item : myZone.getChildren()) {
				if(!TextUtils.isEmpty(item.getName())) {
					myZoneItems.add(item);
				}
			}

			List<MenuItem> insideCheckList = new ArrayList<MenuItem>();
			// the last item goes to its own section; when logged out it is shown as a login entry
			MenuItem lastItem = myZoneItems.get(myZoneItems.size() - 1);
			if (MenuItemHelper.isLogout(lastItem)) {
				if (!InsideNetworkManager.isConnected()) {
					MenuItem loginItem = new MenuItem(lastItem);
					loginItem.setName(getString(R.string.login));
					insideCheckList.add(loginItem);
				} else {
					insideCheckList.add(lastItem);
				}
			}
			// Removed whether or not it was a logout item, so a last child that is not a logout
			// item is not shown at all.
			myZoneItems.remove(myZoneItems.size() - 1);

			data.add(myZoneItems);
			// The second section is added only when it holds the logout or login entry.
			if (!insideCheckList.isEmpty()) {
				data.add(insideCheckList);
			}
		}

		return data;
	}

	@Override
	public final void onNavigatorReady(SearchBarView navigator) {
		navigator.setTitleText(getString(R.string.settings));
		navigator.setStatusEnabled(false);
		// Locked here while the status indicator is disabled for this screen; onDestroy releases
		// the lock.
		navigator.getStatusView().locked = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Recorded on every start, so returning to this screen counts as a new view.
		AnalyticsManager.getInstance().trackScreen(new ScreenName("Settings page"));
	}

}
