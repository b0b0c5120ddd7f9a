/*
 * Static checks that compare SDK_INT with fixed version codes, plus a lookup of the app's own
 * version code. Callers use the results to choose between API paths. The class can't be
 * instantiated.
 */
package com.seldevel.kdg.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Feature and platform version checks used to pick code paths at runtime.
 */
public final class AnalyticsTracker {

    private AnalyticsTracker() {
    }

    /**
     * setBackground and removeOnGlobalLayoutListener exist from Jelly Bean (API 16) on.
     */
    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * The system UI visibility flags used for full screen (SYSTEM_UI_FLAG_FULLSCREEN and friends)
     * exist from Jelly Bean on; older versions fall back to window flags.
     */
    public static boolean supportsSystemUi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Immersive full screen (hidden navigation bar that returns with the player controls) is
     * available from KitKat on.
     */
    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * ExoPlayer needs the MediaCodec APIs of Jelly Bean; older versions use Android's MediaPlayer.
     */
    public static boolean useExoPlayer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Reads the installed version code of this app's own package.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to 0 when the package manager can't find the package, so callers get a
            // number rather than an exception.
            return 0;
        }
    }
}
