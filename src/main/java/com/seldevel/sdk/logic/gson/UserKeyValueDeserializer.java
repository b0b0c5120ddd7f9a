package com.seldevel.sdk.logic.gson;

import com.google.a.j;
import com.google.a.l;
import com.google.a.o;
import com.google.a.p;
import com.seldevel.sdk.utils.SeldevelUserKeyValueContainer;

import java.lang.reflect.Type;

public final class UserKeyValueDeserializer implements com.google.a.k {
    @Override
    public final Object a(l json, Type typeOfT, j context) throws p {
        SeldevelUserKeyValueContainer valueContainer = new SeldevelUserKeyValueContainer();
        com.google.a.i arrayValue = json.i();
        for (int i = 0; i < arrayValue.a(); i++) {
            o objValue = (o) arrayValue.a(i);
            // m_sDataType is used as the key and m_sValue as the value. An entry missing either
            // one is skipped.
            String key = objValue.a("m_sDataType").c();
            String value = objValue.a("m_sValue").c();
            if (!(key == null || value == null)) {
                valueContainer.putValue(key, value);
            }
        }
        return valueContainer;
    }
}
