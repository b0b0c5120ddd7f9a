/*
 * Builds the SDK's Gson instance. It registers a deserializer for each custom container, enum and
 * date type, adds a field naming rule, and returns the built Gson. Each call creates fresh
 * deserializer instances.
 */
package com.seldevel.sdk.logic.gson;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.api.kdsp.responses.IEpgData;
import com.seldevel.sdk.catalog.MediaPictureContainer;
import com.seldevel.sdk.catalog.npvr.NpvrRecording;
import com.seldevel.sdk.catalog.npvr.ResponseStatus;
import com.seldevel.sdk.utils.SeldevelKeyMultiValueContainer;
import com.seldevel.sdk.utils.SeldevelKeyValueContainer;
import com.seldevel.sdk.utils.SeldevelMediaFileContainer;
import com.seldevel.sdk.utils.SeldevelUserKeyValueContainer;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Date;

public final class GsonProvider {
    private static JsonDeserializer<?> createDateAdapter(String dateFormat) {
        // This runs on the thread that calls createGson, so the adapter takes that thread's
        // SimpleDateFormat from DateTypeAdapter's per-thread cache.
        return new DateTypeAdapter(dateFormat);
    }

    public static Gson createGson(String dateFormat) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // registerTypeAdapter binds to the exact type. So this deserializer runs for values
        // declared as IEpgData, not for EpgDataResponse itself, which EpgDataDeserializer parses
        // through the context.
        gsonBuilder.registerTypeAdapter((Type) IEpgData.class, (Object) new EpgDataDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, createDateAdapter(dateFormat));
        gsonBuilder.registerTypeAdapter(SeldevelMediaFileContainer.class, new MediaFileDeserializer());
        gsonBuilder.registerTypeAdapter(SeldevelKeyValueContainer.class, new KeyValueDeserializer());
        gsonBuilder.registerTypeAdapter(MediaPictureContainer.class, new MediaPictureDeserializer());
        gsonBuilder.registerTypeAdapter(SeldevelKeyMultiValueContainer.class, new KeyMultiValueDeserializer());
        gsonBuilder.registerTypeAdapter(SeldevelUserKeyValueContainer.class, new UserKeyValueDeserializer());
        gsonBuilder.registerTypeAdapter((Type) APIConstants.ItemPriceReason.class, (Object) new ItemPriceReasonDeserializer());
        gsonBuilder.registerTypeAdapter((Type) NpvrRecording.RecordingStatus.class, (Object) new RecordingTypeDeserializer());
        gsonBuilder.registerTypeAdapter((Type) ResponseStatus.class, (Object) new RecordingStatusDeserializer());
        // JSON names equal field names, except mRecordingId
        gsonBuilder.setFieldNamingStrategy(new FieldNamingStrategy() {
            @Override
            public final String translateName(Field field) {
                // Gson uses the same translated name when writing JSON, so mRecordingId is also
                // written as recordingId.
                if (field.getName().equals("mRecordingId")) {
                    return "recordingId";
                }
                return field.getName();
            }
        });
        return gsonBuilder.create();
    }
}
