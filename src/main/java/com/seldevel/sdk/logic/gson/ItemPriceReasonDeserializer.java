/*
 * Maps a JSON integer to the ItemPriceReason constant with that ordinal.
 */
package com.seldevel.sdk.logic.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.seldevel.sdk.api.APIConstants.ItemPriceReason;

import java.lang.reflect.Type;

public final class ItemPriceReasonDeserializer implements com.google.gson.JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        int enumAsInt = json.getAsInt();
        ItemPriceReason[] values = ItemPriceReason.values();
        // Example: 0 gives the first constant, while -1 or values.length gives null instead of an
        // exception.
        if (enumAsInt < 0 || enumAsInt >= values.length) {
            return null;
        }
        return values[enumAsInt];
    }
}
