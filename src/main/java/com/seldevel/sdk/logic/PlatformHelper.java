/*
 * Defines the contract for a session helper. It is attached to a Context, given a refresh callback
 * and a token refresh listener, and then refreshes, reports and clears a session token, exposes
 * the domain id, and logs named events, optionally with a playback time, until release.
 */
package com.seldevel.sdk.logic;

import android.content.Context;

public interface PlatformHelper {


    public void attach(final Context context);

    public void setCallback(final RefreshCallback refreshtokenCallbacks);

    public void setTracker(final TokenRefreshListener refreshListeners);

    public void refresh();

    public void clearSession();

    public String getSessionToken();

    public boolean isActive();

    /**
     * false after a login with the stored credentials was rejected, until new tokens are saved.
     */
    public boolean canRetry();

    public void release();

    public String getDomainId();

    public void logEvent(final String domainId, final String eventName);

    public void logEventWithTime(final String domainId, final String eventName, final long playbackTime);


}
