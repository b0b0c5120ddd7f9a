package com.seldevel.sdk.logic.gson;

import com.google.a.j;
import com.google.a.l;
import com.google.a.o;
import com.google.a.p;
import com.seldevel.sdk.utils.SeldevelKeyMultiValueContainer;

import java.lang.reflect.Type;

public final class KeyMultiValueDeserializer implements com.google.a.k {
    @Override
    public final Object a(l json, Type typeOfT, j context) throws p {
        SeldevelKeyMultiValueContainer valueContainer = new SeldevelKeyMultiValueContainer();
        com.google.a.i arrayValue = json.i();
        for (int i = 0; i < arrayValue.a(); i++) {
            // Every array element is cast to an object. An entry missing Key or Value is skipped,
            // and a repeated key reaches addValue again.
            o objValue = (o) arrayValue.a(i);
            String key = objValue.a("Key").c();
            String value = objValue.a("Value").c();
            if (!(key == null || value == null)) {
                valueContainer.addValue(key, value);
            }
        }
        return valueContainer;
    }
}
