/*
 * Two lookups over org.json. One rewrites a loosely written object string before it parses it and
 * reads a key. The other scans an array for the first object that holds a key.
 */
package com.seldevel.kdg.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers for JSON held in config and menu strings.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Reads key from the JSON object in json, which may be written the way menu item urls hold
     * JSON (two single quotes for a double quote, square brackets around the object body).
     * Returns null when json is empty, not an object, or lacks the key.
     */
    public static String getJsonString(String json, String key) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        // Example: [''title'':''News''] becomes ["title":"News"], then {"title":"News"}, and the
        // key title yields News.
        String content = json.replace("''", "\"");
        if (content.startsWith("[") && content.endsWith("]")) {
            content = "{" + content.substring(1, content.length() - 1) + "}";
        }
        try {
            JSONObject object = new JSONObject(content);
            return object.has(key) ? object.getString(key) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns the first object of array that contains key, or null.
     */
    public static JSONObject findObjectWithKey(JSONArray array, String key) {
        if (array == null) {
            return null;
        }
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for entries that aren't objects, so those entries are
            // skipped.
            JSONObject object = array.optJSONObject(i);
            if (object != null && object.has(key)) {
                return object;
            }
        }
        return null;
    }
}
