/*
 * Holds a session token, a remember token, an expiry time and a TokenState, mirroring each in
 * default SharedPreferences so attach can restore them after a restart. Callers ask for a token
 * through setTracker, which either answers at once with the current token or queues the
 * TokenRefreshListener; queued listeners are answered only when the login started by logEvent
 * succeeds or fails. A login failure other than a missing connection marks the login rejected, so
 * canRetry returns false until new tokens are stored. attach must run before the other methods,
 * since every state or token change writes through the stored context.
 */
package com.seldevel.sdk.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspAPIManager;
import com.seldevel.sdk.logic.polling.StatePoller;

import java.util.Calendar;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Keeps the KDSP auth and remember-me tokens, persists them in the default
 * shared preferences and refreshes them through a KDSP login when needed.
 */
public class KdspTokenManager implements PlatformHelper {

    public static final String LOG_TAG = "c";

    private Context context;
    private RefreshCallback listener;
    private String token;
    private String rememberToken;
    private long expirationDate;
    /**
     * Listeners waiting on a login; each drain copies and clears the queue before notifying, so a
     * listener that calls setTracker again is not handled twice in the same loop.
     */
    private Queue<TokenRefreshListener> pendingCallbacks = new LinkedBlockingDeque<TokenRefreshListener>();

    private TokenState tokenState;
    /**
     * Set only by a login error other than no connection; cleared only when logEventWithTime
     * receives two non-null tokens.
     */
    private boolean loginRejected;

    @Override
    public final void attach(Context context) {
        this.context = context;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        String initToken = sharedPreferences.getString("SHARED_PREF_KDSP_TOKEN_KEY", null);
        String initRefreshToken = sharedPreferences.getString("SHARED_PREF_KDSP_REMEMBER_TOKEN_KEY", null);
        long initExpirationDate = sharedPreferences.getLong("SHARED_PREF_KDSP_EXPIRATION_DATE_KEY", -1);
        // With no saved state the manager starts as NotSupported.
        TokenState initTokenState = TokenState.toTokenState(sharedPreferences.getString("SHARED_PREF_KDSP_TOKEN_STATE_KEY", TokenState.NotSupported.toString()));

        // A saved OnRefresh means a login was in flight when the process ended and its callback
        // will never arrive; left as is, setTracker would only queue callbacks forever.
        if (initTokenState == TokenState.OnRefresh) {
            initTokenState = TokenState.AccessExpired;
        }
        setTokenState(initTokenState);

        // Verifying we have a valid token & refresh token to restore what we have from shared prefs
        if (!TextUtils.isEmpty(initToken) &&
                !TextUtils.isEmpty(initRefreshToken) &&
                initExpirationDate != -1) {
            // Re-saves the restored values and sets the state to Valid, replacing the state
            // restored just above; if any value is missing the state becomes RefreshExpired
            // instead.
            logEventWithTime(initToken, initRefreshToken, initExpirationDate);
        } else {
            setTokenState(TokenState.RefreshExpired);
        }
    }

    @Override
    public final void setCallback(RefreshCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void logEventWithTime(String authToken, String refreshToken, long expirationDateValue) {
        // Tokens are kept in memory and written with apply, which saves asynchronously; passing
        // null for either token is how release clears the session.
        token = authToken;
        rememberToken = refreshToken;
        expirationDate = expirationDateValue;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("SHARED_PREF_KDSP_TOKEN_KEY", token);
        editor.putString("SHARED_PREF_KDSP_REMEMBER_TOKEN_KEY", refreshToken);
        editor.putLong("SHARED_PREF_KDSP_EXPIRATION_DATE_KEY", expirationDateValue);
        editor.apply();
        // Either token null gives NotSupported, e.g. release passes (null, null, -1) and leaves
        // loginRejected unchanged.
        setTokenState(authToken == null || refreshToken == null ? TokenState.NotSupported : TokenState.Valid);
        if (authToken != null && refreshToken != null) {
            loginRejected = false;
        }
    }

    /**
     * Every state change is persisted so attach can restore it.
     */
    private void setTokenState(TokenState state) {
        this.tokenState = state;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("SHARED_PREF_KDSP_TOKEN_STATE_KEY", tokenState.toString());
        editor.apply();
    }

    @Override
    public final String getSessionToken() {
        return token;
    }

    @Override
    public final String getDomainId() {
        // Returns the remember token.
        return rememberToken;
    }

    @Override
    public final void refresh() {
        // Only marks the remember token as expired; no login is started here.
        setTokenState(TokenState.RefreshExpired);
    }

    @Override
    public final void clearSession() {
        // Marks the access token expired while keeping both tokens stored.
        setTokenState(TokenState.AccessExpired);
    }

    @Override
    public final void setTracker(TokenRefreshListener callback) {
        // The auth token counts as valid when present and not marked AccessExpired; the remember
        // token's validity comes from isActive.
        boolean isValidToken = token != null && tokenState != TokenState.AccessExpired;
        boolean isValidRefresh = isActive();
        if (!isValidToken || !isValidRefresh) {
            StringBuilder builder = new StringBuilder();
            builder.append("validateTokenAndRefreshIfNeeded: is valid auth token: ");
            builder.append(isValidToken);
            builder.append(" is valid remember me token: ");
            builder.append(isValidRefresh);
        }
        if (!SeldevelSDK.getClientSettings().enabled && tokenState == TokenState.Valid && isValidToken && isValidRefresh) {
            callback.onTokenRefresh(token);
            return;
        } else if (!SeldevelSDK.getClientSettings().enabled || tokenState == TokenState.NotSupported) {
            callback.onTokenRefresh(token);
            return;
        }

        // In either expired state the callback is queued, release clears the tokens and the
        // listener hears false; no login starts here, so the callback waits for a later logEvent
        // to finish.
        if (tokenState == TokenState.RefreshExpired || tokenState == TokenState.AccessExpired) {
            pendingCallbacks.add(callback);

            release();
            if (listener != null) {
                listener.onRefreshComplete(false);
            }
        } else if (tokenState == TokenState.OnRefresh) {
            // A login is already running, so the callback just joins the queue for its result.
            pendingCallbacks.add(callback);
        } else {
            if (isValidToken && isValidRefresh) {
                callback.onTokenRefresh(token);
            } else {
                pendingCallbacks.add(callback);
                // Starts a login using the SDK instance's appName and appVersion as username and
                // password.
                logEvent(SeldevelSDK.getInstance().appName, SeldevelSDK.getInstance().appVersion);
            }
        }
    }

    @Override
    public final boolean canRetry() {
        return !loginRejected;
    }

    @Override
    public final boolean isActive() {
        // Without a remember token it is never active; otherwise the state must not be
        // RefreshExpired and now must be before expirationDate, e.g. -1 after release always
        // fails.
        if (rememberToken == null) {
            return false;
        }

        // getTimeInMillis is epoch milliseconds, which does not depend on the GMT time zone
        // chosen.
        long nowTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
        return tokenState != TokenState.RefreshExpired && nowTime < expirationDate;
    }

    @Override
    public final void logEvent(String username, String password) {
        // Marked before the request so setTracker calls made meanwhile queue their callbacks
        // instead of starting a second login.
        setTokenState(TokenState.OnRefresh);

        // Request the new login pairing and update our token manager
        KdspAPIManager.getInstance().requestKdspLogin(username, password, new AbsKdspAPIResponse<Void>() {
            @Override
            public void onData(KdspAPIManager.APIResponse<Void> response) {
                // The response carries no data and the token field is not changed here, so queued
                // listeners receive the token already held.
                setTokenState(TokenState.Valid);

                Queue<TokenRefreshListener> pendingTrackersCopy =
                        new LinkedBlockingDeque<TokenRefreshListener>(pendingCallbacks);
                pendingCallbacks.clear();

                // Finally, start popping the old trackers and call onTokenRefresh() each and every single one
                for (TokenRefreshListener tracker : pendingTrackersCopy) {
                    tracker.onTokenRefresh(token);
                }
            }

            @Override
            public void onError(ApiManager.ErrorType errorType) {
                // On a missing connection the state becomes AccessExpired, as attach restores a
                // login cut off by a restart, so the next setTracker call starts the login again.
                // Queued callbacks are told of the failure.
                if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
                    new StringBuilder().append("onError: ").append(errorType);
                    setTokenState(TokenState.AccessExpired);
                    Queue<TokenRefreshListener> pendingTrackersCopy =
                            new LinkedBlockingDeque<TokenRefreshListener>(pendingCallbacks);
                    pendingCallbacks.clear();
                    for (TokenRefreshListener tracker : pendingTrackersCopy) {
                        tracker.onTokenFailedToRefresh();
                    }
                    return;
                } else {
                    // The listener is told of failure before the final state is set;
                    // RefreshExpired is set after release because release leaves the state
                    // NotSupported.
                    StatePoller.getInstance().stop();
                    release();
                    loginRejected = true;

                    if (listener != null) {
                        listener.onRefreshComplete(false);
                    }

                    setTokenState(TokenState.RefreshExpired);

                    Queue<TokenRefreshListener> pendingTrackersCopy =
                            new LinkedBlockingDeque<TokenRefreshListener>(pendingCallbacks);
                    pendingCallbacks.clear();

                    // Finally, report about the failure to refresh tokens
                    for (TokenRefreshListener tracker : pendingTrackersCopy) {
                        tracker.onTokenFailedToRefresh();
                    }
                    return;
                }
            }
        });
    }

    @Override
    public final void release() {
        // Clears both tokens and the expiry in memory and in preferences, leaving the state
        // NotSupported.
        logEventWithTime(null, null, -1);
    }
}
