package com.seldevel.sdk.logic.gson;

import com.google.a.j;
import com.google.a.l;
import com.google.a.o;
import com.google.a.p;
import com.seldevel.sdk.utils.SeldevelKeyValueContainer;

import java.lang.reflect.Type;

public final class KeyValueDeserializer implements com.google.a.k {
    @Override
    public final Object a(l json, Type typeOfT, j context) throws p {
        SeldevelKeyValueContainer valueContainer = new SeldevelKeyValueContainer();
        com.google.a.i arrayValue = json.i();
        for (int i = 0; i < arrayValue.a(); i++) {
            o objValue = (o) arrayValue.a(i);
            // accept both capitalized and lower-case key names
            l keyJson = objValue.a("Key");
            l valueJson = objValue.a("Value");
            // The capitalized name wins when both spellings are present.
            if (keyJson == null) {
                keyJson = objValue.a("key");
            }
            if (valueJson == null) {
                valueJson = objValue.a("value");
            }
            // Either lookup may still come back null, so the pair is skipped unless both the key
            // and the value were found.
            String key = keyJson == null ? null : keyJson.c();
            String value = valueJson == null ? null : valueJson.c();
            if (!(key == null || value == null)) {
                valueContainer.putValue(key, value);
            }
        }
        return valueContainer;
    }
}
