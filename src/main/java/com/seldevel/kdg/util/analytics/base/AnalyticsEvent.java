/*
 * Base for events that report a category and key-value fields.
 */
package com.seldevel.kdg.util.analytics.base;

import java.util.HashMap;

public abstract class AnalyticsEvent {
    public abstract String getCategory();

    public abstract HashMap<String, String> toMap();
}
