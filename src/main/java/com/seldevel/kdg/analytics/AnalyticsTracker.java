/*
 * Forwards app analytics to Google Analytics through one Tracker built from the property id string
 * resource. Plain events become event hits. Screen names are set on the tracker before a
 * screen-view hit. Formatted events are sent as non-fatal exception hits. Each dispatch method
 * reuses the single tracker created in the constructor.
 */
package com.seldevel.kdg.analytics;

import android.content.res.Resources;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.util.analytics.base.AnalyticsDispatcher;
import com.seldevel.kdg.util.analytics.base.AnalyticsEvent;
import com.seldevel.kdg.util.analytics.event.FormattedEvent;
import com.seldevel.kdg.util.analytics.event.ScreenName;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;

import java.util.HashMap;

public final class AnalyticsTracker extends AnalyticsDispatcher {

    private Tracker tracker;

    public AnalyticsTracker() {
        Resources resources = KdgApplication.getAppContext().getResources();
        String propertyId = resources.getString(R.string.analytics_property_id);
        final GoogleAnalytics ga = GoogleAnalytics.getInstance
                (KdgApplication.getAppContext());
        // The tracker is created once per instance and shared by all three dispatch methods.
        tracker = ga.newTracker(propertyId);
        tracker.enableExceptionReporting(true);
        ga.getLogger().setLogLevel(com.google.android.gms.analytics.Logger.LogLevel.VERBOSE);
    }

    @Override public final void dispatchEvent(AnalyticsEvent event) {
        // The map must contain "action" and "label" entries, because isEmpty is called on them
        // directly below.
        HashMap<String, String> evtMap = event.toMap();
        SeldevelSDK.getLogger();
        Logger.info(this.getClass().getName(), event.getCategory() + " category: " + evtMap.get("category") + " action: " + evtMap.get("action") + " label " + evtMap.get("label"));
        HitBuilders.EventBuilder hitBilder = new HitBuilders.EventBuilder();
        hitBilder.setCategory(evtMap.get("category"));
        // The action is set only when it is non-empty, and the label only when an action was set.
        // For example, category "x", action "" and label "y" sends the category alone.
        if(!evtMap.get("action").isEmpty()){
            hitBilder.setAction(evtMap.get("action"));
            if(!evtMap.get("label").isEmpty()) hitBilder.setLabel(evtMap.get("label"));
        }

        tracker.send(hitBilder.build());
    }

    @Override public final void dispatchScreen(ScreenName screenName) {
        SeldevelSDK.getLogger();
        Logger.info(this.getClass().getName(), screenName.name);
        // The screen name is stored on the tracker first so the screen-view hit that follows
        // carries it.
        tracker.setScreenName(screenName.name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override public final void dispatchEvent(FormattedEvent event){
        // Formatted events go out as non-fatal exception hits whose description is the event
        // message, not as event hits.
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(event.message).setFatal(false).build());
    }

}
