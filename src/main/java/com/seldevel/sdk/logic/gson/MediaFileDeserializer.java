package com.seldevel.sdk.logic.gson;

import com.google.a.f;
import com.google.a.j;
import com.google.a.l;
import com.google.a.p;
import com.seldevel.sdk.catalog.MediaFile;
import com.seldevel.sdk.utils.SeldevelMediaFileContainer;

import java.lang.reflect.Type;

public final class MediaFileDeserializer implements com.google.a.k {
    @Override
    public final Object a(l json, Type typeOfT, j context) throws p {
        SeldevelMediaFileContainer fileContainer = new SeldevelMediaFileContainer();
        f gson = new f();
        com.google.a.i arrayValue = json.i();
        for (int i = 0; i < arrayValue.a(); i++) {
            // Each array element is read as an object and converted to a MediaFile.
            Object t = gson.a(arrayValue.a(i).h(), MediaFile.class);
            MediaFile newFile = (MediaFile) com.google.a.b.i.a(MediaFile.class).cast(t);
            // Files are keyed by getType(). With two files of the same type, the later one is put
            // last.
            fileContainer.putFile(newFile.getType(), newFile);
        }
        return fileContainer;
    }
}
