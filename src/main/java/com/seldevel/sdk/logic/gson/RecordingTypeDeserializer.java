/*
 * Converts a JSON string into an NpvrRecording.RecordingStatus constant by comparing it, ignoring
 * case, with each constant's toString. If nothing matches, the result is Unknown.
 */
package com.seldevel.sdk.logic.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.seldevel.sdk.catalog.npvr.NpvrRecording.RecordingStatus;

import java.lang.reflect.Type;

public final class RecordingTypeDeserializer implements com.google.gson.JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String methodName = json.getAsString();
        RecordingStatus retVal = RecordingStatus.Unknown;
        if (methodName != null) {
            RecordingStatus[] values = RecordingStatus.values();
            int length = values.length;
            for (int i = 0; i < length; i++) {
                RecordingStatus currValue = values[i];
                // Constants are compared through toString, so any toString override, not the
                // constant name, decides which text matches. The loop stops at the first match.
                if (methodName.equalsIgnoreCase(currValue.toString())) {
                    retVal = currValue;
                    break;
                }
            }
        }
        return retVal;
    }
}
