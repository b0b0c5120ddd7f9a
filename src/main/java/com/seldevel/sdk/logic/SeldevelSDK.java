/*
 * Holds one process-wide SDK object that owns the application context, the API configuration, the
 * login settings and a main-thread Handler, all reached through static accessors. initialize must
 * run first, because every accessor that goes through getInstance throws until it has. The static
 * setters return the instance so that calls can be chained after initialization.
 */
package com.seldevel.sdk.logic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Handler;

import com.seldevel.sdk.api.ApiManager;

/**
 * Entry point for interactions with Seldevel SDK.
 * Must be initialized with initialize() before use.
 */
public final class SeldevelSDK {
	
	private Context context = null;

	// these are set explicitly
	String apiUrl = null;
	public ConfigManager apiClient = null;
	public String appName = "";
	String appVersion = "";

	// these are initialized by default
	private LoginManager clientSettings = null;
	private Handler mainHandler = null;

	private static SeldevelSDK instance = null;
	private static boolean debuggable;
	private boolean flagged = false;
	private boolean skipCheck;
	private Logger logger;
	private Configuration configuration;

	public static boolean isDebuggable() {
		return debuggable;
	}

	public static boolean isTablet() {
		// Reads the Configuration object stored at initialization; a smallest width of 600dp
		// counts as a tablet, 599dp does not.
		return SeldevelSDK.getInstance().configuration.smallestScreenWidthDp >= 600;
	}

	public static SeldevelSDK getInstance() {
		// Throws instead of creating the instance lazily, because construction needs a Context
		// that only initialize supplies.
		if (instance == null || instance != null && instance.context == null) {
			throw new RuntimeException("SeldevelSDK not properly initialized using initialize()");
		}
		return instance;
	}

	/**
	 * Creates the SDK instance on the first call and returns it.
	 *
	 * @param context    app context
	 * @param appName    app name
	 * @param appVersion app version
	 */
	public static SeldevelSDK initialize(Context context, String appName, String appVersion) {
		// Later calls return the existing instance and ignore their arguments. appName and
		// appVersion go to ConfigManager here, while the public appName and appVersion fields stay
		// empty until setAppInfo is called.
		if (instance == null) {
			instance = new SeldevelSDK(context, appName, appVersion);
		}
		return instance;
	}

	/**
	 * Switches logcat output only; the in-memory buffer keeps filling.
	 */
	public static SeldevelSDK setLogEnabled(boolean enabled) {
		Logger.setEnabled(enabled);
		return SeldevelSDK.getInstance();
	}

	public static Logger getLogger() {
		return getInstance().logger;
	}

	/**
	 * Switches the in-memory log buffer, not logcat output.
	 */
	public static SeldevelSDK setLoggingEnabled(boolean enabled) {
		Logger.setBufferEnabled(enabled);
		return SeldevelSDK.getInstance();
	}

	public static Context getContext() {
		return getInstance().context;
	}

	public static SeldevelSDK setApiUrl(String apiUrl) {
		SeldevelSDK.getInstance().apiUrl = apiUrl;
		return SeldevelSDK.getInstance();
	}

	private SeldevelSDK(Context context, String appName, String appVersion) {
		// The static instance is not assigned until this constructor returns, so nothing called
		// from here may use getInstance; collaborators receive the context directly instead.
		Logger.getInstance();
		Logger.info(getClass().getName(), "SeldevelSDK initializing");
		this.context = context;
		SeldevelSDK.debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		this.logger = Logger.getInstance();
		this.apiClient = new ConfigManager(context, appName, appVersion);
		this.configuration = context.getResources().getConfiguration();
		this.clientSettings = new LoginManager(this.context);
		// Handler bound to the main looper, so work posted through getMainHandler runs on the UI
		// thread.
		this.mainHandler = new Handler(this.context.getMainLooper());
		ApiManager.getInstance();
	}

	public static ConfigManager getApiClient() {
		return SeldevelSDK.getInstance().apiClient;
	}

	public static LoginManager getClientSettings() {
		return SeldevelSDK.getInstance().clientSettings;
	}

	public static Handler getMainHandler() {
		return SeldevelSDK.getInstance().mainHandler;
	}

	public static boolean isSkipCheck() {
		return SeldevelSDK.getInstance().skipCheck;
	}

	public static SeldevelSDK enableSkipCheck() {
		final SeldevelSDK instance = SeldevelSDK.getInstance();
		instance.skipCheck = true;
		return instance;
	}

	public static SeldevelSDK enableClientFlag() {
		// Reads the static field directly rather than through getInstance, so the initialization
		// check is skipped.
		final SeldevelSDK instance = SeldevelSDK.instance;
		instance.clientSettings.enabled = true;
		return instance;
	}

	public static boolean isFlagged() {
		return SeldevelSDK.getInstance().flagged;
	}

	public static SeldevelSDK markFlagged() {
		SeldevelSDK.getInstance().flagged = true;
		return SeldevelSDK.getInstance();
	}

	public final void setAppInfo(String appName, String appVersion) {
		this.appName = appName;
		this.appVersion = appVersion;
	}
}
