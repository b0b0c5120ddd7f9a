/*
 * Reads a JSON array of key/value objects into a SeldevelKeyValueContainer via putValue, skipping
 * entries that lack either part. An empty array yields an empty container.
 */
package com.seldevel.sdk.logic.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.seldevel.sdk.utils.SeldevelKeyValueContainer;

import java.lang.reflect.Type;

public final class KeyValueDeserializer implements com.google.gson.JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        SeldevelKeyValueContainer valueContainer = new SeldevelKeyValueContainer();
        com.google.gson.JsonArray arrayValue = json.getAsJsonArray();
        for (int i = 0; i < arrayValue.size(); i++) {
            // Non-object elements make this cast throw ClassCastException.
            JsonObject objValue = (JsonObject) arrayValue.get(i);
            // accept both capitalized and lower-case key names
            JsonElement keyJson = objValue.get("Key");
            JsonElement valueJson = objValue.get("Value");
            // Each member falls back to its lower-case name on its own, so {"Key":"a","value":"1"}
            // is accepted. When both spellings are present, the capitalized one wins.
            if (keyJson == null) {
                keyJson = objValue.get("key");
            }
            if (valueJson == null) {
                valueJson = objValue.get("value");
            }
            String key = keyJson == null ? null : keyJson.getAsString();
            String value = valueJson == null ? null : valueJson.getAsString();
            if (!(key == null || value == null)) {
                valueContainer.putValue(key, value);
            }
        }
        return valueContainer;
    }
}
