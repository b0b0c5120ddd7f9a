/*
 * Builds a MediaPictureContainer from an object with a URL and a PicSize in the form width X
 * height. It returns null whenever either member is missing or the size does not parse.
 */
package com.seldevel.sdk.logic.gson;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.seldevel.sdk.catalog.MediaPictureContainer;

import java.lang.reflect.Type;

public final class MediaPictureDeserializer implements com.google.gson.JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject objValue = json.getAsJsonObject();
        String sizeStr = objValue.has("PicSize") ? objValue.get("PicSize").getAsString() : null;
        String url = objValue.has("URL") ? objValue.get("URL").getAsString() : null;
        if (url != null && sizeStr != null) {
            // size is given as "<width>X<height>"
            String[] sizes = sizeStr.split("X");
            if (sizes != null && sizes.length == 2) {
                String width = sizes[0];
                String height = sizes[1];
                // Both parts must be non-empty digit strings, which rules out signs. A digit
                // string beyond int range still makes parseInt throw NumberFormatException.
                if (!TextUtils.isEmpty(height) && !TextUtils.isEmpty(width) && TextUtils.isDigitsOnly(width)
                        && TextUtils.isDigitsOnly(height)) {
                    MediaPictureContainer container = new MediaPictureContainer();
                    container.setHeight(Integer.parseInt(height));
                    container.setWidth(Integer.parseInt(width));
                    container.setSizeStr(sizeStr);
                    container.setUrl(url);
                    return container;
                }
            }
        }
        return null;
    }
}
