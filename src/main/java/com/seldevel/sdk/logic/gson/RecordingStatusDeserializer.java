/*
 * Maps a JSON string to the ResponseStatus constant whose toString matches it, ignoring case, and
 * defaults to Unknown.
 */
package com.seldevel.sdk.logic.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.seldevel.sdk.catalog.npvr.ResponseStatus;

import java.lang.reflect.Type;

public final class RecordingStatusDeserializer implements com.google.gson.JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String methodName = json.getAsString();
        ResponseStatus retVal = ResponseStatus.Unknown;
        if (methodName != null) {
            ResponseStatus[] values = ResponseStatus.values();
            int length = values.length;
            for (int i = 0; i < length; i++) {
                ResponseStatus currValue = values[i];
                // The first match in declaration order wins. A string matching no constant leaves
                // retVal at Unknown, so an unrecognised value does not throw.
                if (methodName.equalsIgnoreCase(currValue.toString())) {
                    retVal = currValue;
                    break;
                }
            }
        }
        return retVal;
    }
}
