/*
 * Keeps an access token and a refresh token in memory and in the default SharedPreferences,
 * encrypted with DesCipher. Alongside them it persists a TokenState, which decides whether callers
 * get the cached token, wait for a refresh or get null. init must run before anything else, since
 * every state change writes to the preferences it opens. setValidator decides for each request;
 * when a refresh is needed it queues the callback in pendingCallbacks and issues one refresh
 * request, and the queue is drained on success or failure. Failures can wipe all stored tokens
 * through logout, which notifies the listener registered via setError.
 */
package com.seldevel.sdk.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.authorization.token.Token;
import com.seldevel.sdk.authorization.token.TokenResponse;
import com.seldevel.sdk.utils.DesCipher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class TokenManager implements SessionStore {

    private static final String SHARED_PREFERENCES_TOKEN_KEY = "SHARED_PREFERENCES_TOKEN_KEY";
    private static final String SHARED_PREFERENCES_REFRESH_TOKEN_KEY = "SHARED_PREFERENCES_REFRESH_TOKEN_KEY";
    private static final String SHARED_PREFERENCES_EXPIRATION_DATE_KEY = "SHARED_PREFERENCES_EXPIRATION_DATE_KEY";
    private static final String SHARED_PREFERENCES_REFRESH_EXPIRATION_DATE_KEY = "SHARED_PREFERENCES_REFRESH_EXPIRATION_DATE_KEY";
    private static final String SHARED_PREFERENCES_TOKEN_STATE_KEY = "SHARED_PREFERENCES_TOKEN_STATE_KEY";

    Token accessToken;
    private Token refreshToken;
    /**
     * Every write goes through setTokenState, so memory and preferences stay in step.
     */
    private AtomicReference<TokenState> tokenState = new AtomicReference<>();
    RefreshCallback refreshListener;
    private RefreshCallback sessionListener;
    boolean leewayEnabled;
    private long refreshLeeway;
    private SharedPreferences preferences;
    /**
     * Callbacks waiting for the refresh in flight; refreshTokens drains them as a snapshot.
     */
    Queue<TokenRefreshListener> pendingCallbacks = new LinkedBlockingDeque<TokenRefreshListener>();

    @Override
    public final void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String token = preferences.getString(SHARED_PREFERENCES_TOKEN_KEY, null);
        String refreshToken = preferences.getString(SHARED_PREFERENCES_REFRESH_TOKEN_KEY, null);
        long refreshExpiration = preferences.getLong(SHARED_PREFERENCES_REFRESH_EXPIRATION_DATE_KEY, 0);
        long expiration = preferences.getLong(SHARED_PREFERENCES_EXPIRATION_DATE_KEY, 0);
        TokenState tokenState = TokenState.toTokenState(preferences.getString(SHARED_PREFERENCES_TOKEN_STATE_KEY, TokenState.NotSupported.toString()));
        // A persisted OnRefresh means a refresh was interrupted, so it is reloaded as
        // AccessExpired to force a new one.
        setTokenState(tokenState == TokenState.OnRefresh ? TokenState.AccessExpired : tokenState);
        // Any missing piece, including a zero expiration, means there is no usable session.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(refreshToken) || refreshExpiration == 0 || expiration == 0) {
            setTokenState(TokenState.RefreshExpired);
            return;
        }
        try {
            // Rebuilds the "value|expiration" form that refreshTokens also passes to saveTokens.
            String decryptedToken = (DesCipher.decrypt(token) + "|" + expiration);
            String decryptedRefreshToken = (DesCipher.decrypt(refreshToken) + "|" + refreshExpiration);
            saveTokens(decryptedToken, decryptedRefreshToken);
            // saveTokens has just set Valid, so an expired state loaded from preferences is
            // restored here; the test uses the raw loaded state, not the adjusted one.
            if (tokenState == TokenState.OnRefresh || tokenState == TokenState.AccessExpired) {
                setTokenState(TokenState.AccessExpired);
            }
        } catch (GeneralSecurityException | IOException e) {
            // Data that cannot be decrypted is discarded: save() removes the tokens and the state
            // and leaves RefreshExpired.
            save();
            e.printStackTrace();
        }
    }

    @Override
    public final void setError(RefreshCallback sessionListener) {
        this.sessionListener = sessionListener;
    }

    @Override
    public final void reportError(RefreshCallback refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public final void saveTokens(String token, String refreshToken) {
        this.accessToken = new Token(token);
        this.refreshToken = new Token(refreshToken);
        // Valid only when both strings are non-null; otherwise the state is NotSupported and
        // nothing is written.
        setTokenState(token != null && refreshToken != null ? TokenState.Valid : TokenState.NotSupported);
        if (this.tokenState.get() == TokenState.Valid) {
            SharedPreferences.Editor editor = preferences.edit();
            try {
                // If encryption fails the token strings are not written but the expirations still
                // are, so the next init finds a missing token and starts as RefreshExpired.
                editor.putString(SHARED_PREFERENCES_TOKEN_KEY, DesCipher.encrypt(this.accessToken.value));
                editor.putString(SHARED_PREFERENCES_REFRESH_TOKEN_KEY, DesCipher.encrypt(this.refreshToken.value));
            } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            editor.putLong(SHARED_PREFERENCES_EXPIRATION_DATE_KEY, this.accessToken.expiration);
            editor.putLong(SHARED_PREFERENCES_REFRESH_EXPIRATION_DATE_KEY, this.refreshToken.expiration);
            editor.apply();
            getClass().getSimpleName();
        }
    }

    @Override
    public final void setLoggedIn(boolean loggedIn) {
        // While this is true, setValidator also subtracts refreshLeeway when checking the refresh
        // token; deliverToken and a successful refresh reset it to false.
        leewayEnabled = loggedIn;
    }

    @Override
    public final synchronized void setValidator(final TokenRefreshListener callback) {
        boolean accessTokenValid = false;
        if (accessToken != null) {
            // Times are compared in seconds; with expiration 1000 and refreshLeeway 60, the access
            // token counts as valid up to second 939.
            long currentTime = Calendar.getInstance().getTimeInMillis() / 1000L;
            if (tokenState.get() != TokenState.AccessExpired && currentTime < accessToken.expiration - refreshLeeway) {
                accessTokenValid = true;
            }
        }

        boolean useRefreshLeeway = leewayEnabled;

        boolean refreshTokenValid = false;
        if (refreshToken != null) {
            long currentTime = Calendar.getInstance().getTimeInMillis() / 1000L;
            // Leeway is applied to the refresh token only while leewayEnabled is set.
            if (tokenState.get() != TokenState.RefreshExpired && currentTime < refreshToken.expiration - (useRefreshLeeway ? refreshLeeway : 0)) {
                refreshTokenValid = true;
            }
        }

        // don't use api if we don't have to and we're not logged in
        if (!SeldevelSDK.getClientSettings().loggedIn && tokenState.get() == TokenState.Valid && accessTokenValid && refreshTokenValid && accessToken != null) {
            new StringBuilder().append(this.getClass().getName()).append(" validateTokenAndRefreshIfNeeded 1");
            deliverToken(accessToken.value, callback);
            return;
        }

        // && binds tighter than ||, so this block runs when logged in with any state but
        // NotSupported, or in either expired state whether logged in or not.
        if (SeldevelSDK.getClientSettings().loggedIn && tokenState.get() != TokenState.NotSupported || tokenState.get() == TokenState.RefreshExpired || tokenState.get() == TokenState.AccessExpired) {
            // Only a RefreshExpired state with no refresh value ends with null here; if a value is
            // still present it falls through to the refresh branch below.
            if (tokenState.get() == TokenState.RefreshExpired && (refreshToken == null || refreshToken.value == null) ) {
                // refresh token expired
                new StringBuilder().append(this.getClass().getName()).append(" validateTokenAndRefreshIfNeeded 3");
                deliverToken(null, callback);
            }
            else if(tokenState.get() == TokenState.OnRefresh)
            {
                new StringBuilder().append(this.getClass().getName()).append(" validateTokenAndRefreshIfNeeded 4");
                // A refresh is already running, and the callback is answered when it completes.
                pendingCallbacks.add(callback);
            }
            else if (tokenState.get() == TokenState.RefreshExpired || tokenState.get() == TokenState.AccessExpired) {
                new StringBuilder().append(this.getClass().getName()).append(" validateTokenAndRefreshIfNeeded 5 ");
                pendingCallbacks.add(callback);
                refreshTokens();
            }
            else if (!accessTokenValid || !refreshTokenValid) {
                // a token is out of date: queue the callback and refresh
                new StringBuilder().append(this.getClass().getName()).append(" validateTokenAndRefreshIfNeeded 7");
                pendingCallbacks.add(callback);
                refreshTokens();
            }
            else {
                new StringBuilder().append(this.getClass().getName()).append(" validateTokenAndRefreshIfNeeded 6");
                if (accessToken != null) {
                    new StringBuilder().append(this.getClass().getName()).append(" validateTokenAndRefreshIfNeeded 6.1");
                    deliverToken(accessToken.value, callback);
                }
            }
        } else {
            new StringBuilder().append(this.getClass().getName()).append(" validateTokenAndRefreshIfNeeded 2");
            // Reached when not logged in and the state is Valid but a token is out of date, or
            // when the state is NotSupported.
            deliverToken(null, callback);
        }
    }

    private void refreshTokens() {
        // Set before the request, so calls arriving meanwhile queue instead of starting a second
        // refresh.
        setTokenState(TokenState.OnRefresh);
        ApiManager.getInstance().refreshAccessToken(new JSONObject(), new ApiListener<TokenResponse>() {
            @Override
            public final void onSuccess(ApiManager.ResponseWrapper<TokenResponse> responseWrapper) {
                TokenResponse tokenResponse = responseWrapper.getResponse();
                String accessToken = tokenResponse.accessToken.concat("|").concat(String.valueOf(tokenResponse.accessTokenExpiration));
                String refreshToken = tokenResponse.refreshToken.concat("|").concat(String.valueOf(tokenResponse.refreshTokenExpiration));
                saveTokens(accessToken, refreshToken );
                SeldevelSDK.getApiClient().initObjectDirty = true;
                // Copy and then clear before invoking, so a callback that re-enters setValidator
                // queues into a fresh list rather than the one being iterated.
                LinkedBlockingDeque<TokenRefreshListener> callbacks = new LinkedBlockingDeque<TokenRefreshListener>(pendingCallbacks);
                pendingCallbacks.clear();
                for (TokenRefreshListener callback : callbacks) {
                    callback.onTokenRefresh(TokenManager.this.accessToken.value);
                }
                leewayEnabled = false;
            }

            @Override
            public final void onError(ApiManager.ErrorType errorType) {

                // fire pending callbacks with not authorized
                LinkedBlockingDeque<TokenRefreshListener> callbacks = new LinkedBlockingDeque<TokenRefreshListener>(pendingCallbacks);
                pendingCallbacks.clear();
                for (TokenRefreshListener callback : callbacks) {
                    callback.onTokenFailedToRefresh();
                }

                // set state to error
                if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
                    if (offlineAllowed) {
                        logout();
                    } else {
                        setTokenState(TokenState.AccessExpired);
                        if (refreshListener != null) {
                            refreshListener.onRefreshComplete(leewayEnabled);
                        }
                    }
                }
                // An authentication error always ends the session.
                if (errorType == ApiManager.ErrorType.TOKEN_AUTH_ERROR) {
                    logout();
                }
            }
        });
    }

    protected final void logout() {
        // save() wipes the stored tokens first; the session listener then gets false because
        // leewayEnabled was just cleared.
        save();
        leewayEnabled = false;
        if (sessionListener != null) {
            sessionListener.onRefreshComplete(leewayEnabled);
        }

        // save() removed the persisted state key, so this writes RefreshExpired back.
        setTokenState(TokenState.RefreshExpired);
    }

    private void deliverToken(String token, TokenRefreshListener listener) {
        if (listener != null) {
            listener.onTokenRefresh(token);
        }
        // Any delivery ends the post-login leeway window.
        leewayEnabled = false;
    }

    @Override
    public final boolean isValid() {
        // True only in the RefreshExpired state.
        return tokenState.get() == TokenState.RefreshExpired;
    }

    final void setTokenState(TokenState tokenState) {
        this.tokenState.set(tokenState);
        SharedPreferences.Editor editor = preferences.edit();
        // AtomicReference.toString gives String.valueOf of its value, which is the enum name that
        // TokenState.toTokenState parses in init.
        editor.putString(SHARED_PREFERENCES_TOKEN_STATE_KEY, this.tokenState.toString());
        editor.apply();
    }

    @Override
    public final void setExpiry(long refreshLeeway) {
        this.refreshLeeway = refreshLeeway;
    }

    @Override
    public final String getAccessToken() {
        return accessToken == null ? null : accessToken.value;
    }

    @Override
    public final String getRefreshToken() {
        return refreshToken == null ? null : refreshToken.value;
    }

    @Override
    public final void clear() {
        // Marks the session ended without removing the stored tokens.
        setTokenState(TokenState.RefreshExpired);
    }

    @Override
    public final void refresh() {
        // Forces the next setValidator call to refresh.
        setTokenState(TokenState.AccessExpired);
    }

    @Override
    public final void save() {
        this.accessToken = null;
        this.refreshToken = null;
        setTokenState(TokenState.RefreshExpired);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(SHARED_PREFERENCES_TOKEN_KEY);
        editor.remove(SHARED_PREFERENCES_REFRESH_TOKEN_KEY);
        editor.remove(SHARED_PREFERENCES_EXPIRATION_DATE_KEY);
        editor.remove(SHARED_PREFERENCES_REFRESH_EXPIRATION_DATE_KEY);
        // The state key is removed after setTokenState wrote it, so a later init reads the default
        // NotSupported and then, lacking tokens, RefreshExpired.
        editor.remove(SHARED_PREFERENCES_TOKEN_STATE_KEY);
        editor.apply();
    }

    /**
     * Read when a refresh fails for lack of a connection; set through setRememberMe.
     */
    boolean offlineAllowed;

    @Override
    public final void setRememberMe(boolean allowed) {
        offlineAllowed = allowed;
    }
}
