package com.seldevel.sdk.logic.gson;

import com.google.a.e;
import com.google.a.f;
import com.google.a.g;
import com.google.a.k;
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
    private static k<?> createDateAdapter(String dateFormat) {
        return new DateTypeAdapter(dateFormat);
    }

    /**
     * The date adapter takes the calling thread's cached formatter, so this instance shares it
     * with other adapters created on that thread.
     */
    public static f createGson(String dateFormat) {
        g gsonBuilder = new g();
        // The EPG deserializer is registered for the IEpgData interface type.
        gsonBuilder.a((Type) IEpgData.class, (Object) new EpgDataDeserializer());
        gsonBuilder.a(Date.class, createDateAdapter(dateFormat));
        gsonBuilder.a(SeldevelMediaFileContainer.class, new MediaFileDeserializer());
        gsonBuilder.a(SeldevelKeyValueContainer.class, new KeyValueDeserializer());
        gsonBuilder.a(MediaPictureContainer.class, new MediaPictureDeserializer());
        gsonBuilder.a(SeldevelKeyMultiValueContainer.class, new KeyMultiValueDeserializer());
        gsonBuilder.a(SeldevelUserKeyValueContainer.class, new UserKeyValueDeserializer());
        // ItemPriceReason is read by ordinal, while the two recording enums are read by
        // case-insensitive name.
        gsonBuilder.a((Type) APIConstants.ItemPriceReason.class, (Object) new ItemPriceReasonDeserializer());
        gsonBuilder.a((Type) NpvrRecording.RecordingStatus.class, (Object) new RecordingTypeDeserializer());
        gsonBuilder.a((Type) ResponseStatus.class, (Object) new RecordingStatusDeserializer());
        // JSON names equal field names, except mRecordingId
        gsonBuilder.a = new e() {
            @Override
            public final String translateName(Field field) {
                // The field name is compared literally, so renaming mRecordingId drops this
                // mapping.
                if (field.getName().equals("mRecordingId")) {
                    return "recordingId";
                }
                return field.getName();
            }
        };
        return gsonBuilder.a();
    }
}
