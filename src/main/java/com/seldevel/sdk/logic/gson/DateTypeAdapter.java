/*
 * Turns a JSON string into a Date for Gson by trying three things in order: the configured
 * pattern, a numeric epoch value, then a fixed list of fallback patterns. Adapters created on one
 * thread share that thread's cached SimpleDateFormat. So each parse reapplies patterns on that
 * shared object, and restores the configured pattern after the fallbacks have been tried. When
 * every attempt fails, the result is the current time and an error is logged with the caller's
 * stack.
 */
package com.seldevel.sdk.logic.gson;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class DateTypeAdapter implements com.google.gson.JsonDeserializer {
    // one SimpleDateFormat per thread id, reused across adapters
    private static Map<Long, SimpleDateFormat> formatCache = new HashMap();
    private SimpleDateFormat format;
    private String pattern = null;

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseDate(json);
    }

    DateTypeAdapter(String dateFormat) {
        this.pattern = dateFormat;
        Long key = Long.valueOf(Thread.currentThread().getId());
        if (formatCache.containsKey(key)) {
            this.format = formatCache.get(key);
            // A reused format may hold a pattern applied by another adapter on this thread, so the
            // configured pattern is applied over it. Lenient parsing is switched off below for
            // both the reused and the new format.
            this.format.applyLocalizedPattern(dateFormat);
        } else {
            this.format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            formatCache.put(key, this.format);
        }
        if (SeldevelSDK.isSkipCheck()) {
            this.format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        this.format.setLenient(false);
    }

    private Date parseDate(JsonElement value) throws JsonParseException {
        boolean failed = true;
        Date retVal = new Date();
        String str = value.getAsString();
        String[] defaultDateFormats = new String[]{"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "M/dd/yyyy h:mm:ss a", "MM/dd/yyyy HH:mm:ss aa", "dd/MM/yyyy HH:mm:ss"};
        // A null pattern, or one equal to the EPG date pattern, skips the configured format and
        // goes straight to the numeric and fallback attempts.
        if (this.pattern == null || this.pattern.equals(EPGProgram.getEPGDateFormat())) {
            failed = true;
        } else {
            try {
                retVal = this.format.parse(str);
                failed = false;
            } catch (Exception e) {
                failed = true;
            }
        }
        // numeric timestamps: 10 digits are seconds, otherwise milliseconds
        if (failed && TextUtils.isDigitsOnly(str)) {
            try {
                long time = Long.parseLong(str);
                if (time > 0) {
                    // Example: "1500000000" becomes 1500000000000 ms, while "1500000000000" (13
                    // digits) is used as is. "0" fails the time > 0 test and falls through to the
                    // patterns.
                    if (str.length() == 10) {
                        time *= 1000;
                    }
                    retVal = new Date(time);
                    failed = false;
                }
            } catch (Exception e2) {
            }
        }
        // fall back to the known server date formats
        if (failed) {
            for (String m : defaultDateFormats) {
                String nextCandidate = m;
                try {
                    if (SeldevelSDK.isSkipCheck()) {
                        this.format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }
                    // This overwrites the shared format's pattern, which is why the configured
                    // pattern is reapplied after the loop. The first candidate that parses wins.
                    this.format.applyLocalizedPattern(nextCandidate);
                    retVal = this.format.parse(str);
                    failed = false;
                    break;
                } catch (Exception e3) {
                }
            }
            if (this.pattern != null) {
                this.format.applyLocalizedPattern(this.pattern);
            }
        }
        if (failed) {
            // Built only to carry the current thread's stack trace into the log entry; it is never
            // thrown.
            Exception e4 = new Exception("Dummy Exception");
            e4.setStackTrace(Thread.currentThread().getStackTrace());
            SeldevelSDK.getLogger();
            Logger.error(getClass().getName(), "GSON Failed parsing a date - " + (str == null ? "null" : str), e4);
        }
        return retVal;
    }
}
