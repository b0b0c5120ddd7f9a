/*
 * Static helpers for null-tolerant strings, Bundle-to-map conversion, lenient integer parsing,
 * list-valued maps and GMT date parsing; none of them keep state between calls.
 */
package com.seldevel.sdk.utils;

import android.os.Bundle;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Utils contains general util methods.
 */
public final class Utils {

    /**
     * Return the Object's toString if non-null, "null" string otherwise
     *
     * @param obj Object's string value will be returned, null Object is allowed
     * @return obj's toString or "null" if obj is null
     */
    public static String nullSafeToString(Object obj) {
        return obj == null ? "null" : obj.toString();
    }

    /**
     * Converts the keys and values of an Android Bundle to a string-string map.
     * All values are expected to be strings, including the keys.
     *
     * @param bundle Bundle with string keys and values
     * @return map of string keys and values
     */
    public static Map<String,String> bundleToMap(Bundle bundle) {
        Map<String,String> map = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            // Bundle.getString returns null for values that are not strings, so such keys map to
            // null rather than causing a failure.
            map.put(key, bundle.getString(key));
        }
        return map;
    }

    /**
     * Try to parse and integer from the given string. If the string is either empty or does not contain
     * digits only -1 is returned.
     * @param s string to try to parse an integer from
     * @return integer if a transformation succeeded and -1 otherwise
     */
    public static int parseIntOrMinusOne(String s) {
        // Only plain digits pass, so "-5" and "+5" give -1; digits that overflow an int, such as
        // "99999999999", pass the check and Integer.valueOf then throws NumberFormatException.
        if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
            return Integer.valueOf(s);
        }
        return -1;
    }

    /**
     * Adds a value to a {@link List} under a bucket (key) in a {@link Map}. If the map has no bucket for the given key
     * then a new {@link List} is created for the key and the value is added to it.
     * @param key key of the bucket
     * @param value value added to the bucket
     * @param map map that is updated
     * @param <Z> type of List element
     * @param <X> type of bucket
     * @param <Y> type of {@link List} object inside the map
     */
    public static <Z, X, Y extends List<Z>> void addToListMap(X key, Z value, Map<X,Y> map) {
        List<Z> bucket = map.get(key);
        if (bucket == null) {
            bucket = new ArrayList<Z>();
            // The new bucket is always an ArrayList, whatever Y is; the unchecked cast succeeds
            // under erasure, so code that reads the bucket as another List type gets a
            // ClassCastException later.
            map.put(key, (Y)bucket);
        }
        bucket.add(value);
    }

    /**
     * Parses the given string with the given format in the GMT time zone.
     *
     * @return time in milliseconds, or -1 if parsing failed
     */
    public static long parseGmtTime(String str, String format) {
        // A fresh formatter on each call, because SimpleDateFormat is not thread-safe;
        // Locale.ENGLISH keeps month and day names independent of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            java.util.Date date = dateFormat.parse(str);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // -1 is also the value for one millisecond before the epoch, so callers cannot tell that
        // instant apart from a parse failure.
        return -1;
    }
}
