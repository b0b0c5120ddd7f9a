/*
 * Redraws the list when a row's image finishes loading, but only if that row is currently on
 * screen.
 */
package com.seldevel.kdg.fragments.epg.guide;

import com.seldevel.kdg.epg.adapters.EpgChannelAdapter2;

final class ImageLoadedBridge implements EpgChannelAdapter2.OnItemImageLoadedListener {
	final EpgListPresenter presenter;

	ImageLoadedBridge(EpgListPresenter pPresenter) {
		presenter = pPresenter;
	}

	@Override
	public void onItemImageLoaded(int i) {
		if (i >= presenter.listView.getFirstVisiblePosition()
				&& i <= presenter.listView.getLastVisiblePosition()) {
			presenter.adapter.notifyDataSetChanged();
		}
	}

}
