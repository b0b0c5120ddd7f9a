/*
 * Declares the token session contract LoginManager relies on. LoginManager calls init on
 * construction, isValid to reset the stored login flag, saveTokens after sign-in, and save during
 * logout.
 */
package com.seldevel.sdk.logic;

import android.content.Context;

public interface SessionStore {
    /**
     * gets the access token
     */
    String getAccessToken();

    /**
     * gets the refresh token
     */
    String getRefreshToken();

    void saveTokens(String accesssToken, String refreshToken);

    /**
     * clears the saved tokens
     */
    void clear();

    void init(Context context);

    void setValidator(TokenRefreshListener listener);

    void refresh();

    void reportError(RefreshCallback callback);

    void setError(RefreshCallback status);

    boolean isValid();

    void setRememberMe(boolean rememberMe);

    void setLoggedIn(boolean isLoggedIn);

    void save();

    void setExpiry(long value);
}
