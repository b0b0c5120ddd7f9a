/*
 * Handles the server answer to one favorite toggle. favorite holds the state from before the
 * optimistic flip. Success only marks the request finished with -1. Any error other than a missing
 * connection puts the old state back and marks it finished. A missing connection leaves both the
 * flipped state and the stored request id as they are.
 */
package com.seldevel.kdg.fragments.epg.guide;

import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.sdk.api.ApiManager;

final class FavoriteCallback implements ApiManager.TypedCallback<Boolean> {
	final EpgListPresenter presenter;
	final String channelId;
	final boolean favorite;

	FavoriteCallback(EpgListPresenter pPresenter, String pChannelId, boolean pFavorite) {
		presenter = pPresenter;
		channelId = pChannelId;
		favorite = pFavorite;
	}

	@Override
	public void onSuccess(ApiManager.ResponseWrapper<Boolean> response) {
		presenter.favoriteRequests.put(channelId, -1);
	}

	@Override
	public void onError(ApiManager.ErrorType error) {
		if (error == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
			// ignore no connection type error
			return;
		}
		// Revert the favorite Mark Image !
		MediaListManager.getInstance().putFavoriteState(channelId, favorite);
		presenter.favoriteRequests.put(channelId, -1);
	}
}
