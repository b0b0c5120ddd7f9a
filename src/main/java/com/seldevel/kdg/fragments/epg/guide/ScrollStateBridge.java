/*
 * Passes the adapter's scroll-enable requests on to the list view; the cast means the presenter's
 * list view must be a PhoneEpgListView.
 */
package com.seldevel.kdg.fragments.epg.guide;

import com.seldevel.kdg.epg.adapters.EpgChannelAdapter2;
import com.seldevel.kdg.widget.PhoneEpgListView;

final class ScrollStateBridge implements EpgChannelAdapter2.OnScrollStateListener {
	final EpgListPresenter presenter;

	ScrollStateBridge(EpgListPresenter pPresenter) {
		presenter = pPresenter;
	}

	@Override
	public void onScrollStateChanged(boolean scrollEnable) {
		((PhoneEpgListView) presenter.listView).setScrollEnable(scrollEnable);
	}
}
