/*
 * Holds one metadata title with its list of values, copied on construction.
 */
package com.seldevel.kdg.metadata;

import java.util.ArrayList;

public final class MetadataItem {
    public String title;
    public ArrayList<String> values;

    public MetadataItem(String title, ArrayList<String> values) {
        this.title = title;
        // The copy keeps later changes to the caller's list out of this item; a null list throws.
        this.values = new ArrayList<>(values);
    }

    @Override
    public String toString() {
        return "MetadataItem{" +
               "mTitle='" + title + '\'' + ", mValues=" + values +
               '}';
    }
}
