/*
 * Fetches the app configuration from the device management service and turns it into the values
 * the SDK needs for later API calls. The constructor works out a stable device UUID, the package
 * name and version, and a default locale. requestInitObject or requestInitObjectFor then sends the
 * getconfig request; when the response status is not registered, a RegisterCallback sends a
 * register request and, on success, calls requestInitObjectFor again. A registered response fills
 * the media types, file formats, params, gateway and base URLs and locale, marks the init object
 * dirty, and notifies the weakly held listener of success or error. getInitObject builds the JSON
 * object attached to requests and caches it until it is marked dirty.
 */
package com.seldevel.sdk.logic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.url.UrlHelper;
import com.seldevel.sdk.catalog.VersionInfo;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConfigManager {

    /**
     * Used for both getconfig and register unless SeldevelSDK.getInstance().apiUrl is non-null.
     */
    private final String dmsBaseUrl = "http://dms.vendor.example/api.svc/";
    private final String platformName = "Android";

    private final String registerPath = "register";
    private final String configPath = "getconfig";

    String username;
    String password;
    public String appPackageName = "";
    /**
     * Set in the constructor and sent as the cver query parameter; it stays empty if the package
     * info can't be read.
     */
    public String appVersion = "";

    /**
     * holds versionInfo parsed from response
     */
    public VersionInfo versionInfo;

    String facebookUrl = "http://203.0.113.10:9003/webservices/social/facebook_api.aspx?";

    /**
     * hold locale object as will be used in tasks
     */
    JSONObject locale = null;

    /**
     * api url
     */
    public String gatewayUrl;

    /**
     * type of device
     */
    String deviceType = "iPad";

    /**
     * device family name sent with the config request
     */
    String deviceFamilyName;

    /**
     * device brand id sent with the config request
     */
    String deviceBrandId;

    /**
     * Device id
     */
    public UUID deviceId;

    /**
     * device os version
     */
    String osVersion;

    /**
     * hold the params map from getconfig
     */
    HashMap<String, String> params;

    /**
     * hold the map of media types as extracted from getconfig
     */
    HashMap<String, String> mediaTypes;

    /**
     * hold the map of file formats as extracted from getconfig
     */
    public HashMap<String, String> fileFormats;

    /**
     * hold the api username retrieved from params - username to use when communicating with the WS server
     */
    String apiUser;

    /**
     * hold the api password retrieved from params - password to use when communicating with the WS server
     */
    String apiPassword = "11111";

    /**
     * extracted from JSON
     */
    public String activeBaseUrl;

    /**
     * Overwritten from the DxPers_URL param on each registered response that has params.
     */
    String personalizationServer;

    /**
     * Comes from the KDSPImagePrefix param and is an empty string when that param is absent.
     */
    public String imagePrefix;

    /**
     * holds whether the configuration has been successfully parsed and set.
     */
    public boolean configured;

    /**
     * set by the app together with SeldevelSDK.markFlagged
     */
    public boolean flagged;

    /**
     * interface for listening on config manager events
     */
    public static interface ConfigListener {
        /**
         * Called only after a registered response leaves every required value set; see the check
         * before configured is set.
         */
        public void onConfigLoaded(ConfigManager configManager);

        /**
         * Receives either the transport error or REQUEST_ERROR, the latter when the response has
         * no usable status or lacks required values.
         */
        public void onError(ApiManager.ErrorType error);
    }

    /**
     * holds listener for notifiying of load and error events
     */
    WeakReference<ConfigListener> listenerRef = null;

    /**
     * cached instance of config manager's init object
     */
    private JSONObject initObject = null;


    /**
     * indication that the initObject data has changed and obj should be recreated
     */
    public boolean initObjectDirty = true;

    /**
     * Reads the current access token from the client settings session; getInitObject adds it only
     * when it is non-empty.
     */
    public static String getToken() {
        return SeldevelSDK.getClientSettings().session.getAccessToken();
    }

    /**
     * Keyed by media type id, so a second call with the same id replaces the stored name.
     */
    public final void putMediaType(final String mediaTypeIdString, final String mediaTypeName) {
        mediaTypes.put(mediaTypeIdString, mediaTypeName);
    }

    public final String getMediaType(final String mediaTypeIdString) {
        return mediaTypes.get(mediaTypeIdString);
    }

    /**
     * the media type id for a media type name, or null when getconfig listed no such name
     */
    public final String getMediaTypeId(final String mediaTypeName) {
        // Scans every entry. If several ids share the name, which one is returned depends on
        // HashMap iteration order.
        for (Map.Entry<String, String> entry : mediaTypes.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equals(mediaTypeName)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public final String getParam(final String paramName) {
        String paramValue = null;
        // Returns null for unknown names. Values were trimmed when the getconfig response stored
        // them.
        if (params.containsKey(paramName)) paramValue = params.get(paramName);
        return paramValue;
    }

    /**
     * Package-private and needs no network. configured stays false until a getconfig response
     * passes the required-values check.
     */
    ConfigManager(Context context, String username, String password) {

        configured = false;

        // Must be set here, because getInitObject and every request URL call deviceId.toString()
        // without a null check.
        deviceId = createDeviceId(context);
        mediaTypes = new HashMap<String, String>();
        fileFormats = new HashMap<String, String>();
        params = new HashMap<String, String>();

        // extract packagename and version
        try {
            appPackageName = context.getPackageName();

            // drop the last segment of the version name
            try {
                String clientVerStr = context.getPackageManager()
                        .getPackageInfo(appPackageName, 0).versionName;
                // Example: versionName 2.3.1 has its last dot at index 3, so appVersion becomes
                // 2.3.
                appVersion = clientVerStr.substring(0, clientVerStr.lastIndexOf("."));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Falls back to the full version name. If this lookup also throws, the outer catch
                // logs it and appVersion stays empty.
                appVersion = context.getPackageManager().getPackageInfo(appPackageName, 0).versionName;
            }

        } catch (Exception ex) {
            SeldevelSDK.getLogger().error(getClass().getName(), "Configuration manager failed getting package info", ex);
        }
        // Starts as an empty reference so notifyError and the success path can call get() before
        // setListener has been called.
        listenerRef = new WeakReference<ConfigListener>(null);

        // set os version
        osVersion = Build.VERSION.RELEASE;

        // initialize our locale object
        locale = new JSONObject();
        // Defaults sent in the init object until a getconfig response supplies a Locale table; the
        // user state starts as Unknown.
        try {
            locale.put("LocaleLanguage", "");
            locale.put("LocaleCountry", "");
            locale.put("LocaleDevice", "");
            locale.put("LocaleUserState", "Unknown");
        } catch (Exception ex) {
            SeldevelSDK.getLogger().error(getClass().getName(), "panic - failed creating locale object", ex);
        }

        // init string list
        stringList = new ArrayList<String>();

        this.username = username;
        this.password = password;
    }

    /**
     * Builds a name-based UUID from the UTF-8 bytes of the chosen id, so the same id always gives
     * the same UUID across app starts.
     */
    private static UUID createDeviceId(final Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        try {
            // this android id value is shared by many devices, fall back to the telephony device id
            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                return UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            } else {
                final String deviceId =
                        ((TelephonyManager) context
                                .getSystemService(Context.TELEPHONY_SERVICE))
                                .getDeviceId();
                return UUID.nameUUIDFromBytes(deviceId
                        .getBytes("utf8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new RuntimeException(e);
        }
    }

    /**
     * Field initializers run before the constructor body, so the constructor's empty list replaces
     * this null.
     */
    public List<String> stringList = null;

    /**
     * set the listener for notification on config loaded and error events
     * @param listner
     */
    public final void setListener(ConfigListener listner) {
        // Held weakly: once no other strong reference to the listener remains, it may be
        // collected, and after that it receives no callbacks.
        this.listenerRef = new WeakReference<ConfigListener>(listner);
    }

    /**
     * Rebuilds when initObjectDirty is set or nothing is cached, and otherwise returns the same
     * instance. The Locale entry refers to the live locale object, so locale updates from
     * getconfig show up in it even without a rebuild.
     */
    public final JSONObject getInitObject() {
        if (initObjectDirty || initObject == null) {
            initObject = new JSONObject();

            try {
                // attach the user location
                initObject.put("Locale", locale);

                // attach details needed for authorization. if user is anonymous, all fields will be zeroed
                initObject.put("SiteGuid", SeldevelSDK.getClientSettings().loggedIn ?  SeldevelSDK.getClientSettings().getSiteGuid() : "0");

                // Anonymous users send 0 for both SiteGuid and DomainID, so the server sees no
                // user or domain.
                initObject.put("DomainID", SeldevelSDK.getClientSettings().loggedIn ? SeldevelSDK.getClientSettings().getDomainIdString() : "0");

                // attach device type
                initObject.put("Platform", deviceType);

                // add api user name and password
                initObject.put("ApiUser", apiUser);
                // JSONObject.put with a null value removes the key, so ApiUser is left out
                // entirely until getconfig has supplied it.
                initObject.put("ApiPass", apiPassword);

                String tokenValue = getToken();
                if (!TextUtils.isEmpty(tokenValue)) initObject.put("Token", tokenValue);

                initObject.put("UDID", deviceId.toString());

                // If any put throws, this stays unset so the next call rebuilds, but the partly
                // filled object is still returned.
                initObjectDirty = false;
            } catch (Exception e) {
                SeldevelSDK.getLogger().error(getClass().getName(), "Failed creating initObject", e);
            }
        }
        return initObject;
    }


    /**
     * request/refresh the init object based on currently provided details
     */
    public final void requestInitObject() {
        SeldevelSDK.getLogger().v(getClass().getName(), "requestInitObject()");
        // Falls back to Tablet and brand 31 until a family or brand has been stored, and reuses
        // the stored values after that.
        String deviceFamName = deviceFamilyName == null ? "Tablet" : deviceFamilyName;
        String deviceBrandIdStr = deviceBrandId == null ? "31" : deviceBrandId;

        requestInitObjectFor(deviceFamName, deviceBrandIdStr);
    }

    public final void requestInitObjectFor(String deviceFam, String deviceBrandIdStr) {
        SeldevelSDK.getLogger().v(getClass().getName(), "requestInitObject - deviceFamilyName= " +
                deviceFam + " deviceBrandId= " + deviceBrandIdStr);
        // set device family name and brand id
        String devFamData = deviceFam;
        String devBrandIdData = deviceBrandIdStr;

        // keep data for future reference
        deviceFamilyName = devFamData;
        // Stored so RegisterCallback can repeat the same request once registration succeeds.
        deviceBrandId = devBrandIdData;

        String apiUrl = SeldevelSDK.getInstance().apiUrl;
        String baseUrl = apiUrl == null ? dmsBaseUrl : apiUrl;
        // Example: with no apiUrl set, the request goes to dmsBaseUrl followed by getconfig, with
        // username, password, appname, cver, udid and platform Android as query parameters.
        String url = baseUrl + configPath + "?username=" + username + "&password=" + password + "&appname=" + appPackageName + "&cver=" + appVersion + "&udid=" + deviceId + "&platform=" + platformName;

        ApiManager.TypedCallback<JSONObject> callback = new ApiManager.TypedCallback<JSONObject>() {

            @Override
            public void onSuccess(ApiManager.ResponseWrapper<JSONObject> response) {

                JSONObject res = response.getResponse();
                String status = res.optString("status");

                if (status != null) {

                    // optString gives an empty string for a missing field, so any status other
                    // than registered, including a missing one, takes the registration branch
                    // below.
                    if (status.equals("registered")) {

                        JSONObject version = res.optJSONObject("version");
                        // Replaced on every registered response with the appname, clientversion,
                        // isforceupdate and platform of the version object.
                        versionInfo = new VersionInfo();
                        versionInfo.setAppName(version.optString("appname"));
                        versionInfo.setClientVersion(version.optString("clientversion"));
                        versionInfo.setIsForceUpdate(version.optBoolean("isforceupdate"));
                        versionInfo.setPlatform(version.optInt("platform"));

                        JSONObject params = res.optJSONObject("params");

                        if (params != null) {

                            // InitObj is an array of single-key objects, and findValue takes the
                            // value from the first element that holds the requested key.
                            JSONArray SeldevelInitArr = params.optJSONArray("InitObj");

                            // Replaces the default URL; if FacebookURL is absent, it becomes an
                            // empty string.
                            facebookUrl = params.optString("FacebookURL");

                            HashMap<String, String> serversMap = new HashMap<String, String>();
                            String tmpStr = params.optString("LicenseServer");
                            // optString returns an empty string rather than null, so LicenseServer
                            // is always put, empty when absent.
                            if (tmpStr != null) serversMap.put("LicenseServer", tmpStr);

                            tmpStr = params.optString("DxPers_URL");
                            if (tmpStr != null) {
                                serversMap.put("PersonalizationServer", tmpStr);
                                personalizationServer = tmpStr;
                            }

                            JSONArray widevineDataArr = params.optJSONArray("Widevine");

                            if (widevineDataArr != null) {

                                int widevineAmount = widevineDataArr.length();

                                // Each Widevine element is read as a single-key object, and only
                                // its first key and value are copied into the server map.
                                for (int i = 0; i < widevineAmount; i++) {
                                    JSONObject obj = widevineDataArr.optJSONObject(i);
                                    String objKey = obj.names().optString(0);
                                    if (objKey != null) serversMap.put(objKey, obj.optString(objKey));

                                }
                            }

                            // attach server map to config manager model object
                            serverUrls = serversMap;

                            // Runs only when InitObj is present. Each of the three fields becomes
                            // null if no element has its key.
                            if (SeldevelInitArr != null) {
                                apiPassword =
                                        findValue("ApiPass",
                                                SeldevelInitArr);
                                deviceType =
                                        findValue("Platform",
                                                SeldevelInitArr);
                                apiUser =
                                        findValue("ApiUser",
                                                SeldevelInitArr);

                                // replace the locale object containing user country, device, language
                                int localeIndex =
                                        indexOfKey("Locale",
                                                SeldevelInitArr);
                                JSONObject localeObj;

                                // Null when no element has a Locale key or that element's Locale
                                // is not an array; otherwise it is the inner array of single-key
                                // locale entries.
                                JSONArray localeTable =
                                        localeIndex == -1 ? null : (localeObj =
                                                SeldevelInitArr
                                                        .optJSONObject(localeIndex)) == null ? null : localeObj
                                                .optJSONArray("Locale");
                                if (localeTable != null) {
                                    String xUserState =
                                            findValue("LocaleUserState",
                                                    localeTable);
                                    try {
                                        // A missing value or the text null becomes
                                        // JSONObject.NULL, so the key stays present with a JSON
                                        // null. A failed put is ignored and keeps the previous
                                        // value.
                                        locale.put("LocaleUserState", toJsonValue(xUserState));
                                    } catch (Exception e) {
                                    }

                                    String xCountry =
                                            findValue("LocaleCountry",
                                                    localeTable);
                                    try {
                                        locale.put("LocaleCountry", toJsonValue(xCountry));
                                    } catch (Exception e) {
                                    }

                                    String xDevice =
                                            findValue("LocaleDevice",
                                                    localeTable);
                                    try {
                                        locale.put("LocaleDevice", toJsonValue(xDevice));
                                    } catch (Exception e) {
                                    }

                                    String xLanguage = findValue("LocaleLanguage", localeTable);
                                    try {
                                        locale.put("LocaleLanguage", toJsonValue(xLanguage));
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            // Only objects with exactly one key are used, mapped from key to
                            // value; a key that repeats keeps its last value. Entries from earlier
                            // responses are never removed.
                            JSONArray fileFormatsJson = params.optJSONArray("FilesFormat");
                            if (fileFormatsJson != null) {
                                for (int i = 0; i < fileFormatsJson.length(); i++) {
                                    JSONObject fileFormatEntry = fileFormatsJson.optJSONObject(i);
                                    if (fileFormatEntry != null && fileFormatEntry.names() != null && fileFormatEntry.names().length() == 1) {
                                        String keyString = fileFormatEntry.names().optString(0);
                                        String entryValue = fileFormatEntry.optString(keyString);
                                        if (keyString != null && entryValue != null) {
                                            fileFormats.put(keyString, entryValue);
                                        }
                                    }
                                }
                            }

                            JSONArray gatewaysJson = params.optJSONArray("Gateways");
                            if (gatewaysJson != null) {
                                String gw =
                                        findValue("JsonGW",
                                                gatewaysJson);
                                // A Gateways array without JsonGW clears gatewayUrl, which then
                                // fails the configured check. Example: a gateway value X becomes
                                // X?m=, so a method name can be appended.
                                if (gw == null) {
                                    gatewayUrl = null;
                                } else {
                                    gatewayUrl = gw + "?m=";
                                }
                            }
                            // fetch the safety time
                            String refreshTokenSafetyMarginInSeconds = params.optString("refreshTokenSafetyMarginInSeconds");
                            // Applied only when the param is present and non-empty, and passed to
                            // the session as an int number of seconds.
                            if (!TextUtils.isEmpty(refreshTokenSafetyMarginInSeconds)) {
                                SeldevelSDK.getClientSettings().session.setExpiry(Integer.parseInt(refreshTokenSafetyMarginInSeconds));
                            }

                            // The fallback null, not an empty string, marks a missing GID.
                            gid = params.optString("GID", null);

                            JSONArray mediaTypesJson = params.optJSONArray("MediaTypes");
                            if (mediaTypesJson != null) {

                                for (int i = 0; i < mediaTypesJson.length(); i++) {
                                    JSONObject obj = mediaTypesJson.optJSONObject(i);
                                    // Each entry maps a name key to an id value, but putMediaType
                                    // stores id to name, so getMediaType looks up by id. Example:
                                    // an entry Movie with value 1 stores 1 mapped to Movie.
                                    if (obj != null && obj.names() != null && obj.names().length() == 1) {
                                        String keyString = obj.names().optString(0);
                                        String entryValue = obj.optString(String.valueOf(keyString));
                                        if (keyString != null && entryValue != null) {
                                            putMediaType(entryValue, keyString);
                                        }
                                    }
                                }

                            }
                            // fixed entry for the episode group media type
                            putMediaType("0", "Episodes Group");

                            SeldevelSDK.getLogger().debug("", "");

                            // initialize set of params
                            JSONArray keys = params.names();
                            // Copies every top-level param into the instance map read by getParam
                            // as a trimmed string, with arrays and objects stored as their JSON
                            // text. The local params shadows the field, hence the
                            // ConfigManager.this qualifier.
                            if (keys != null) {
                                for (int i = 0; i < keys.length(); i++) {
                                    String key = keys.optString(i);
                                    if (key != null) {
                                        String paramValue = params.optString(key);
                                        if (paramValue != null) ConfigManager.this.params.put(key, paramValue.trim());
                                    }
                                }
                            }

                            // attemp to fetch active base url specified by the id
                            String activeBaseUrlId = params.optString("ActiveBaseURL", "");
                            // Two-step lookup: ActiveBaseURL names another param, and that param's
                            // value is the base URL. Example: ActiveBaseURL Main and Main U give
                            // U; if the named param is missing, the result is empty.
                            activeBaseUrl = params.optString(activeBaseUrlId, "");

                            imagePrefix = params.optString("KDSPImagePrefix", "");

                            // params were changed - declare the init object dirty
                            initObjectDirty = true;

                        }

                        // The fields are never reset between responses, so values from an earlier
                        // response still count here. Once a params block has been processed, the
                        // fixed Episodes Group entry alone makes the media type count non-zero.
                        if (!TextUtils.isEmpty(gatewayUrl) && !TextUtils.isEmpty(activeBaseUrl) && !TextUtils.isEmpty(apiPassword) && !TextUtils.isEmpty(apiUser) && mediaTypes.size() > 0 && fileFormats.size() > 0) {
                            configured = true;

                            // configure url helper
                            UrlHelper.urlPrefix = gatewayUrl;
                            // UrlHelper fields are static, so these values are shared by the whole
                            // process and are set only when configuration succeeds.
                            UrlHelper.androidVersion = osVersion;
                            UrlHelper.appVersion = appVersion;

                            // Read only once configured is true, so the listener never sees a
                            // half-filled manager.
                            final ConfigListener l = listenerRef.get();
                            if (l != null) l.onConfigLoaded(ConfigManager.this);
                        } else {
                            // Missing required values are reported as REQUEST_ERROR, and
                            // configured keeps its previous value.
                            notifyError(ApiManager.ErrorType.REQUEST_ERROR);
                        }
                    } else {
                        // site isn't registered - perform the registration
                        String apiUrl = SeldevelSDK.getInstance().apiUrl;
                        String baseUrl = apiUrl == null ? dmsBaseUrl : apiUrl;
                        // Same query as getconfig but on the register path. RegisterCallback runs
                        // requestInitObjectFor again on success, so a successful registration
                        // leads to a second getconfig with the stored family and brand.
                        String url = baseUrl + registerPath + "?username=" + username + "&password=" + password + "&appname=" + appPackageName + "&cver=" + appVersion + "&udid=" + deviceId + "&platform=" + platformName;

                        RegisterCallback callback = new RegisterCallback(ConfigManager.this);

                        ApiManager.getInstance().sendRaw(url,callback);
                    }

                } else {
                    // didn't receive status from DMS
                    SeldevelSDK.getLogger().error(getClass().getName(), "panic! no registration state from dms!");
                    notifyError(ApiManager.ErrorType.REQUEST_ERROR);
                }
            }

            @Override
            public void onError(ApiManager.ErrorType error) {
                // Transport errors reach the listener unchanged.
                notifyError(error);

            }
        };
        ApiManager.getInstance().sendRaw(url, callback);
    }


    /**
     * Returns JSONObject.NULL for null or the literal text null, and any other string unchanged. A
     * JSON null read through optString arrives as the text null and so turns back into a JSON null
     * here.
     */
    static final Object toJsonValue(final String javaVal) {
        if (javaVal == null || javaVal.equals("null")) {
            return JSONObject.NULL;
        } else {
            return javaVal;
        }
    }

    /**
     * Scans in order and stops at the first object that has the key, returning its index, or -1 if
     * none has it.
     */
    static int indexOfKey(String key, JSONArray arr) {
        int outVal = -1;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj.has(key)) {
                outVal = i;
                break;
            }
        }
        return outVal;
    }

    /**
     * Returns the key's value, as a string, from the first element that has it, or null if none
     * does. Example: with elements A 1, B 2 and A 3, key A gives 1.
     */
    static String findValue(String key, JSONArray arr) {
        int indexToObj = indexOfKey(key, arr);
        JSONObject obj = indexToObj == -1 ? null : arr.optJSONObject(indexToObj);
        String outputVal = obj == null ? null : obj.optString(key);
        return outputVal;
    }

    // hold map of servers urls
    HashMap<String, String> serverUrls;


    /**
     * Drops the error without notice when no listener was set or the listener has been collected.
     */
    final void notifyError(ApiManager.ErrorType errorType) {
        ConfigListener l = listenerRef.get();
        if (l != null) l.onError(errorType);
    }

    /**
     * Set from the GID param on each registered response that has params, and null until then.
     */
    String gid = null;


}
