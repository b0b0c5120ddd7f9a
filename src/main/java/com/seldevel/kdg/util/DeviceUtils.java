/*
 * Answers screen and device questions from Resources, Configuration and Build. Methods without a
 * Context use the application context stored by init and read the configuration that is current at
 * each call. Platform dimensions are looked up by name in the android package and give 0 when
 * absent.
 */
package com.seldevel.kdg.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.kabeldeutschland.tvapp.R;

/**
 * Device and screen helpers. init must run once (from the application) before the methods that
 * take no context are used; they read the application context's current configuration.
 */
public final class DeviceUtils {

    /**
     * Smallest screen width, in dp, from which a device counts as a tablet.
     */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    /**
     * The application context, so this static field doesn't keep an Activity alive. It is null
     * until init runs, so calling a context-less method earlier throws a NullPointerException.
     */
    private static Context appContext;

    private DeviceUtils() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isTablet() {
        return isTablet(appContext);
    }

    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp is the shorter of the two screen sides, so a device gives the same
        // answer in both orientations; a shorter side of exactly 600 dp counts as a tablet.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    /**
     * isLandscape and isPortrait can both be false when the configuration reports some other
     * orientation.
     */
    public static boolean isLandscape() {
        return appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait() {
        return appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Extra offset for a tooltip whose arrow points at a player control: the arrow's distance from
     * the popup edge.
     */
    public static int getArrowOffset(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.player_tooltip_arrow_distance);
    }

    /**
     * The player changes the music stream itself unless the device runs with a fixed volume.
     */
    public static boolean shouldHandleVolumeKeys() {
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // isVolumeFixed exists only from Lollipop on, so on older versions the SDK check decides
        // before it is called; without an AudioManager the answer is false.
        return audioManager != null
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !audioManager.isVolumeFixed());
    }

    /**
     * Pixel width in the current orientation, so width and height swap when the device rotates.
     */
    public static int getScreenWidth() {
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return appContext.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Example: at density 2.0, 16 dp gives 32.0 px; the result is not rounded.
     */
    public static float dpToPx(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    /**
     * Height of the on-screen navigation bar, or 0 when the device has none.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no such flag. Only a flag that is present
        // and set to false returns 0 here; otherwise the dimension lookup decides.
        int showId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (showId > 0 && !resources.getBoolean(showId)) {
            return 0;
        }
        String name = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "navigation_bar_height_landscape" : "navigation_bar_height";
        return getSystemDimension(context, name);
    }

    /**
     * Devices with an on-screen navigation bar settle their layout only after the bar has moved, so
     * the player measures its mini bounds after a delay there.
     */
    public static boolean needsDelayedLayout(Context context) {
        // Inherits every case in which getNavigationBarHeight returns 0, so a device where the
        // lookups find nothing is treated as needing no delay.
        return getNavigationBarHeight(context) > 0;
    }

    /**
     * The tablet layouts place overlay labels relative to the image instead of centering them.
     */
    public static boolean useAlternateLayout() {
        // Runs the same test as isTablet, so it also needs init to have run first.
        return isTablet();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private static int getSystemDimension(Context context, String name) {
        int resourceId = context.getResources().getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
