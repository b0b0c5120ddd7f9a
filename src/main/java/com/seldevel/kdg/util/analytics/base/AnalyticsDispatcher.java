package com.seldevel.kdg.util.analytics.base;

import com.seldevel.kdg.util.analytics.event.FormattedEvent;
import com.seldevel.kdg.util.analytics.event.ScreenName;

/**
 * An abstract base class for dispatching Analytics events for a particular implementation
 */
public abstract class AnalyticsDispatcher {
	/** dispatch an event */
	public abstract void dispatchEvent(final AnalyticsEvent event);
	/** send information about an app-screen change event */
	public abstract void dispatchScreen(final ScreenName screenName);
	/** dispatch a formatted event (pre-built string) */
	public abstract void dispatchEvent(final FormattedEvent formattedEvent);
}
