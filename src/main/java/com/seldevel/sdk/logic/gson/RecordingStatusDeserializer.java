package com.seldevel.sdk.logic.gson;

import com.google.a.j;
import com.google.a.l;
import com.google.a.p;
import com.seldevel.sdk.catalog.npvr.ResponseStatus;

import java.lang.reflect.Type;

public final class RecordingStatusDeserializer implements com.google.a.k {
    @Override
    public final Object a(l json, Type typeOfT, j context) throws p {
        // The match against each constant's toString is case-insensitive. A null or unmatched name
        // gives Unknown, never null.
        String methodName = json.c();
        ResponseStatus retVal = ResponseStatus.Unknown;
        if (methodName != null) {
            ResponseStatus[] values = ResponseStatus.values();
            int length = values.length;
            for (int i = 0; i < length; i++) {
                ResponseStatus currValue = values[i];
                if (methodName.equalsIgnoreCase(currValue.toString())) {
                    retVal = currValue;
                    break;
                }
            }
        }
        return retVal;
    }
}
