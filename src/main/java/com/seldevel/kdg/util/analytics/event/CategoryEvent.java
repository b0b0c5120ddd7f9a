/*
 * Event carrying only a category, which toMap emits under the "category" key.
 */
package com.seldevel.kdg.util.analytics.event;

import com.seldevel.kdg.util.analytics.base.AnalyticsEvent;

import java.util.HashMap;

/**
 * AnalyticsEvent with a "category".
 */
public class CategoryEvent extends AnalyticsEvent {

    private String category;

    /**
     * Class Constructor
     * @param category event category
     */
    public CategoryEvent(final String category) {
        this.category = category;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public HashMap<String, String> toMap() {
        final HashMap<String, String> map = new HashMap<String, String>();
        // Builds a new map on each call, so ActionEvent can add its action and label keys to the
        // map it gets from super.
        map.put("category", category);
        return map;
    }
}
