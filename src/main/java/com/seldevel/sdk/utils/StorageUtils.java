/*
 * Stateless static helpers; the one shown passes straight through to the Context for external
 * storage.
 */
package com.seldevel.sdk.utils;

import android.content.Context;

import java.io.File;

/**
 * Storage locations of the app.
 */
public final class StorageUtils {

    private StorageUtils() {}

    /**
     * The app's cache directory on external storage, or null when there is none.
     */
    public static File getExternalDir(Context context) {
        return context.getExternalCacheDir();
    }
}
