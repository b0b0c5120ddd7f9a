/*
 * Turns a JSON array of objects into a SeldevelMediaFileContainer, storing each parsed MediaFile
 * under its getType() value.
 */
package com.seldevel.sdk.logic.gson;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.seldevel.sdk.catalog.MediaFile;
import com.seldevel.sdk.utils.SeldevelMediaFileContainer;

import java.lang.reflect.Type;

public final class MediaFileDeserializer implements com.google.gson.JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        SeldevelMediaFileContainer fileContainer = new SeldevelMediaFileContainer();
        // This is a plain Gson, not the configured one. The custom deserializers, date adapter and
        // naming rule from GsonProvider do not apply inside MediaFile.
        Gson gson = new Gson();
        com.google.gson.JsonArray arrayValue = json.getAsJsonArray();
        for (int i = 0; i < arrayValue.size(); i++) {
            Object t = gson.fromJson(arrayValue.get(i).getAsJsonObject(), MediaFile.class);
            // For a non-primitive class, wrap returns the class itself, so this is an ordinary
            // cast.
            MediaFile newFile = com.google.gson.internal.Primitives.wrap(MediaFile.class).cast(t);
            fileContainer.putFile(newFile.getType(), newFile);
        }
        return fileContainer;
    }
}
