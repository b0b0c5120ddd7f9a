package com.seldevel.sdk.logic.gson;

import com.google.a.j;
import com.google.a.l;
import com.google.a.p;
import com.seldevel.sdk.api.APIConstants.ItemPriceReason;

import java.lang.reflect.Type;

public final class ItemPriceReasonDeserializer implements com.google.a.k {
    @Override
    public final Object a(l json, Type typeOfT, j context) throws p {
        // The number is the enum's ordinal, so reordering ItemPriceReason changes the mapping.
        // Out-of-range values, including negatives, give null.
        int enumAsInt = json.f();
        ItemPriceReason[] values = ItemPriceReason.values();
        if (enumAsInt < 0 || enumAsInt >= values.length) {
            return null;
        }
        return values[enumAsInt];
    }
}
