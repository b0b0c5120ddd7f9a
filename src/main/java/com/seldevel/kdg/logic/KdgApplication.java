/*
 * Holds process-wide static state and runs setup when the application starts. onCreate stores the
 * application context, seeds first-run preferences and configures the SDK: API URL, logging tied
 * to the debuggable flag, and the EPG program class. It then installs AnalyticsTracker as the
 * analytics dispatcher and hands device info to the SDK. Other code reads the context, the current
 * activity (held weakly) and the current navigation section through static accessors.
 * startIqPegasus depends on onCreate having run first, because it uses the stored context and the
 * SDK's device id.
 */
package com.seldevel.kdg.logic;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.rensarix.android.IQPegasus;
import com.rensarix.listeners.AMPConnectionListener;
import com.seldevel.kdg.activities.abs.AbstractKalturaActivity;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.navigation.NavigationSection;
import com.seldevel.kdg.types.KdgEpgProgram;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.analytics.AnalyticsTracker;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.logic.ConfigManager;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.ImageManager;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * The application class for this app.
 * Used to store static state across the app.
 */
public class KdgApplication extends Application
{
    private final String className = KdgApplication.class.getName();
    /**
     * Held through a weak reference so this static field does not keep a finished activity in
     * memory.
     */
    private static WeakReference<AbstractKalturaActivity> currentActivityRef;
    private static Context appContext;
    /**
     * Stays HOME until setCurrentScreen is called.
     */
    private static NavigationSection currentScreen = NavigationSection.HOME;

    /**
     * Listener handed to the IQPegasus builder; neither connection callback does anything.
     */
    private static AMPConnectionListener ampListener = new AMPConnectionListener()
    {
        @Override
        public final void onConnectedToAMP()
        {
        }

        @Override
        public final void onFailedToConnectToAMP(int errCode, String error)
        {
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Assigned before any other setup step because later steps, such as the AnalyticsTracker
        // constructor, read it through getAppContext.
        appContext = this.getApplicationContext();

        // True when the manifest marks the app debuggable; this flag decides whether SDK logging
        // is enabled below.
        boolean isDebuggable =  (0 != (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        // Runs only on first launch. Analytics is switched on by default, and setting the
        // initialized flag keeps later launches from overwriting the user's later choice.
        if(!AppPreferences.getBoolean(AppPreferences.PrefKey.APP_WAS_INITIALIZED)) {
            AppPreferences.setBoolean(AppPreferences.PrefKey.GOOGLE_ANALYTICS, true);
            AppPreferences.setBoolean(AppPreferences.PrefKey.APP_WAS_INITIALIZED, true);
        }
        SeldevelSDK.initialize(this, "dms", "seldevel");
        SeldevelSDK.enableClientFlag();
        SeldevelSDK.enableSkipCheck();
        SeldevelSDK sdk = SeldevelSDK.markFlagged();
        String packageName = getPackageName();
        ConfigManager config = sdk.apiClient;
        config.appPackageName = packageName;
        config.flagged = true;

        SeldevelSDK.setApiUrl("https://api-live.iptv.example:8443/dms/api.svc/");

        SeldevelSDK.setLogEnabled(isDebuggable);
        SeldevelSDK.setLoggingEnabled(isDebuggable);

        if (!isDebuggable) Logger.setMinLevel(Logger.level);

        // Makes the API manager create EPG programs as KdgEpgProgram instances.
        ApiManager.getInstance().epgProgramClass = KdgEpgProgram.class;

        ImageManager.getInstance();
        getApplicationContext();

        // From here on, analytics events passed to AnalyticsManager are dispatched through
        // AnalyticsTracker.
        AnalyticsManager.getInstance().dispatcher = new AnalyticsTracker();

        DeviceUtils.init(this);
        SeldevelSDK.getInstance().setAppInfo(InsideNetworkManager.getDeviceId(), InsideNetworkManager.getDeviceBrand());
    }

    /***
     * Method which will initiate iQ listening
     * @param host          NP IP host
     * @param port          NP IP port
     * @param apiKey        NP API key
     * @param ignoreSSL     Set to true only for debugging a trusted IP
     */
    public static void startIqPegasus(String host, String port, String apiKey, boolean ignoreSSL) {
        // The connection URI is built as host:port/?apikey=key. For example, host "h", port "1"
        // and key "k" give "h:1/?apikey=k".
        IQPegasus.InstanceBuilder iQPegasus = IQPegasus.Configure().withGeoLocation();

        // Both apiKey and the SDK device id must parse as UUIDs; otherwise UUID.fromString throws
        // IllegalArgumentException before start is reached.
        iQPegasus
                .withAMPConnection(
                        Uri.parse(new StringBuilder(host).append(":").append(port).append("/?apikey=").append(apiKey).toString())
                )
                .withAPIKey(UUID.fromString(apiKey))
                .withAMPConnectionListener(ampListener)
                .withContext(appContext)
                .withNetworkDetection()
                .withUserId(UUID.fromString(SeldevelSDK.getApiClient().deviceId.toString()))
                .withMediaPlayerAdapter(PlaybackTracker.getInstance());

        if (ignoreSSL) iQPegasus.withSSLCertificateCheckingDisabled();

        iQPegasus.start();
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    public static boolean isCurrentActivityFlagged()
    {
        AbstractKalturaActivity act = getCurrentActivity();
        // False when no activity is held or it has been collected; otherwise the activity's
        // started field.
        return act == null ? false : act.started;
    }

    public static AbstractKalturaActivity getCurrentActivity()
    {
        // Null when no activity was ever set or the referenced one has been garbage collected.
        return currentActivityRef == null ? null : currentActivityRef.get();
    }

    public static void setCurrentActivity(AbstractKalturaActivity activity)
    {
        currentActivityRef = new WeakReference<>(activity);
    }

    public static void clearCurrentActivity(AbstractKalturaActivity activity)
    {
        // Clears only when the given activity is still the current one, so a late call from an old
        // activity does not drop a newer one. The activity argument must not be null.
        if (activity.equals(getCurrentActivity())) currentActivityRef.clear();
    }

    public static NavigationSection getCurrentScreen()
    {
        return currentScreen;
    }

    public static void setCurrentScreen(NavigationSection screen)
    {
        currentScreen = screen;
    }
}
