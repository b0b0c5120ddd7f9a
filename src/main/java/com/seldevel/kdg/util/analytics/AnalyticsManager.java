/*
 * Lazily creates a single AnalyticsManager that forwards events and screen changes to whatever
 * AnalyticsDispatcher is stored in its public dispatcher field. Until a dispatcher is assigned,
 * every track call does nothing. Building the instance applies the analytics preference to Google
 * Analytics.
 */
package com.seldevel.kdg.util.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.seldevel.kdg.logic.AppPreferences;
import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.util.analytics.base.AnalyticsDispatcher;
import com.seldevel.kdg.util.analytics.base.AnalyticsEvent;
import com.seldevel.kdg.util.analytics.event.FormattedEvent;
import com.seldevel.kdg.util.analytics.event.ScreenName;

public final class AnalyticsManager {

    private static AnalyticsManager instance;
    public AnalyticsDispatcher dispatcher;

    private AnalyticsManager() {
        initAnalytics();
    }

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }

        return instance;
    }

    public void trackEvent(AnalyticsEvent event) {
        if (dispatcher != null) {
            dispatcher.dispatchEvent(event);
        };
    };

    public void trackScreen(ScreenName screenName) {
        if (dispatcher != null) {
            dispatcher.dispatchScreen(screenName);
        };
    };

    public void trackEvent(FormattedEvent formattedEvent) {
        if (dispatcher != null) {
            dispatcher.dispatchEvent(formattedEvent);
        };
    };

    /**
     * Dry run is on when the GOOGLE_ANALYTICS preference is false, so hits are not sent. Because
     * the method is static, it can be called again without the instance.
     */
    public static void initAnalytics() {
        // Enable/disabling Dry Run
        GoogleAnalytics.getInstance(KdgApplication.getAppContext()).setDryRun(!AppPreferences.getBoolean(AppPreferences.PrefKey.GOOGLE_ANALYTICS));
    }
}
