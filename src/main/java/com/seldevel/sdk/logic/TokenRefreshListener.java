package com.seldevel.sdk.logic;

/**
 * This interface defines the responses we can expect for
 * when we request to refresh the token
 */
public interface TokenRefreshListener {

    /**
     * Callback for when we failed to refresh this token.
     */
    void onTokenFailedToRefresh();

    /**
     * Callback for when we've successfully refreshed a token for the request.
     * @param newToken The new token to be used
     */
    void onTokenRefresh(String newToken);
}
