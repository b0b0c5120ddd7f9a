package com.seldevel.kdg.util.analytics.event;

import java.util.HashMap;

/**
 * A category event that also carries an action and a label.
 */
public final class ActionEvent extends CategoryEvent {

    private String action;
    private String label;

    /**
     * Class Constructor.
     * @param category event category
     * @param action event action
     * @param label event label
     */
    public ActionEvent(final String category, final String action, final String label) {
        super(category);
        this.action = action;
        this.label = label;
    }

    @Override
    public final String getCategory() {
        return super.getCategory();
    }

    @Override
    public final HashMap<String, String> toMap() {
        // Builds on the parent map, so the result holds the category, action and label keys. Null
        // action or label values are kept as nulls.
        final HashMap<String, String> map = super.toMap();
        map.put("action", action);
        map.put("label", label);
        return map;
    }
}
