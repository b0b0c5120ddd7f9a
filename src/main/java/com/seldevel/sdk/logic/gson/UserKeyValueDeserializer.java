/*
 * Reads a JSON array of objects into a SeldevelUserKeyValueContainer, taking the key from
 * m_sDataType and the value from m_sValue.
 */
package com.seldevel.sdk.logic.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.seldevel.sdk.utils.SeldevelUserKeyValueContainer;

import java.lang.reflect.Type;

public final class UserKeyValueDeserializer implements com.google.gson.JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        SeldevelUserKeyValueContainer valueContainer = new SeldevelUserKeyValueContainer();
        com.google.gson.JsonArray arrayValue = json.getAsJsonArray();
        for (int i = 0; i < arrayValue.size(); i++) {
            // Elements must be JSON objects, or this cast throws ClassCastException.
            JsonObject objValue = (JsonObject) arrayValue.get(i);
            // has() only checks that a member is present. An element lacking either member is
            // skipped, so {"m_sDataType":"age"} adds nothing.
            String key = objValue.has("m_sDataType") ? objValue.get("m_sDataType").getAsString() : null;
            String value = objValue.has("m_sValue") ? objValue.get("m_sValue").getAsString() : null;
            if (!(key == null || value == null)) {
                valueContainer.putValue(key, value);
            }
        }
        return valueContainer;
    }
}
