/*
 * Reads a JSON array of objects with "Key" and "Value" members into a
 * SeldevelKeyMultiValueContainer through addValue. An empty array gives an empty container.
 */
package com.seldevel.sdk.logic.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.seldevel.sdk.utils.SeldevelKeyMultiValueContainer;

import java.lang.reflect.Type;

public final class KeyMultiValueDeserializer implements com.google.gson.JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        SeldevelKeyMultiValueContainer valueContainer = new SeldevelKeyMultiValueContainer();
        com.google.gson.JsonArray arrayValue = json.getAsJsonArray();
        for (int i = 0; i < arrayValue.size(); i++) {
            // Each element must be a JSON object; any other element makes this cast throw
            // ClassCastException.
            JsonObject objValue = (JsonObject) arrayValue.get(i);
            JsonElement keyElement = objValue.get("Key");
            JsonElement valueElement = objValue.get("Value");
            String key = keyElement == null ? null : keyElement.getAsString();
            String value = valueElement == null ? null : valueElement.getAsString();
            // Entries missing either member are dropped, so [{"Key":"a","Value":"1"},{"Key":"b"}]
            // adds only a→1. Only the capitalized names are read here.
            if (!(key == null || value == null)) {
                valueContainer.addValue(key, value);
            }
        }
        return valueContainer;
    }
}
