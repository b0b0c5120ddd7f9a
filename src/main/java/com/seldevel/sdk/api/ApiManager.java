/*
 * Builds JSON payloads for named gateway methods, wraps each in a typed request object and hands
 * it to a Volley queue that is created on first use. Most public methods fill "initObj" (the API
 * client's init object plus the current token) and "MethodName", pick a request subclass by the
 * expected response type, and pass it to addRequest. addRequest gives the request an increasing
 * id, records it in requestsById and routes it through sendWithToken to enqueue. Requests leave
 * the id map when they deliver, fail or are cancelled. Creating the singleton also starts a
 * background task that opens a disk cache under the shared lock.
 */
package com.seldevel.sdk.api;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseArray;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.KalturaOTTHurlStack;
import com.android.volley.toolbox.TvinciBasicNetwork;
import com.seldevel.kdg.security.PinnedTrustManager;
import com.seldevel.sdk.authorization.token.TokenResponse;
import com.seldevel.sdk.catalog.DeviceDomainResponse;
import com.seldevel.sdk.catalog.EPGChannel;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MenuItem;
import com.seldevel.sdk.catalog.SignInResponse;
import com.seldevel.sdk.catalog.SeldevelUser;
import com.seldevel.sdk.logic.TokenRefreshListener;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.CacheManager;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {

    private static final String TAG = "com.seldevel.sdk.api.t";
    private Class<? extends Media> mediaClass;
    /**
     * Public, and passed to EpgProgramListRequest by searchEpgPrograms, so assigning a subclass
     * changes the class that request is given for its results.
     */
    public Class<? extends EPGProgram> epgProgramClass = EPGProgram.class;
    /**
     * Fallback only: getBaseUrl prefers the API client's gatewayUrl. The method name is appended
     * to whichever base is used, so it becomes the value of the trailing "m=" parameter.
     */
    private String baseUrl = "https://tvpapi.example/v1_7/gateways/jsonpostgw.aspx?m=";
    private CacheManager diskCache;

    private HttpClient httpClient = AndroidHttpClient.newInstance("SeldevelAndroid");

    /**
     * The int cast applies to maxMemory() before the division by 1024.
     */
    private final int maxMemoryKb = (int) Runtime.getRuntime().maxMemory() / 1024;
    private final int cacheSize = maxMemoryKb / 6;
    /**
     * Gets a third of a sixth of the heap figure, so 1/18 of it: a 196608 KB heap gives cacheSize
     * 32768 and a limit of 10922. Without a sizeOf override, LruCache counts entries, so the limit
     * is a number of strings rather than kilobytes.
     */
    private LruCache<String, String> memoryCache = new LruCache<String, String>(cacheSize / 3);

    /**
     * When non-null, enqueue replaces each request's retry policy with a DefaultRetryPolicy built
     * from these values. When null, requests keep their own policy.
     */
    private RetryConfig retryPolicy;

    /**
     * CacheInitTask assigns diskCache while holding this monitor and then calls notifyAll, so
     * threads waiting on it can read the result.
     */
    final Object lock = new Object();

    /**
     * Set by the first getInstance call and reused afterwards.
     */
    private static ApiManager instance;

    private HashMap<JSONObject, ArrayList<Object>> pendingByInit = null;

    private ArrayList<JSONObject> pendingPayloads = null;

    private boolean busy = false;

    /**
     * Only grows and is incremented before use, so the first id is 1 and -1 can never clash with a
     * real id.
     */
    private int requestCounter = 0;
    /**
     * Maps each id handed out by addRequest to its request so cancelRequest can find it. Entries
     * are removed when the request delivers, fails or is cancelled.
     */
    private SparseArray<ApiRequest<?>> requestsById;

    private ApiManager() {
        // The task runs in the background, so diskCache is still null when the constructor
        // returns. It also stays null if CacheManager throws.
        new CacheInitTask().execute();
        pendingByInit = new HashMap<JSONObject, ArrayList<Object>>();
        pendingPayloads = new ArrayList<JSONObject>();
        requestsById = new SparseArray<ApiRequest<?>>();
    }

    /**
     * Read when each request is built, so a change to gatewayUrl affects only requests created
     * afterwards.
     */
    public final String getBaseUrl() {
        if (!TextUtils.isEmpty(SeldevelSDK.getApiClient().gatewayUrl)) {
            return SeldevelSDK.getApiClient().gatewayUrl;
        }

        return baseUrl;
    }

    public static ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }

        return instance;
    }

    // Opens the disk cache in the background and wakes up anyone waiting on the lock.
    final class CacheInitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            synchronized (lock) {
                try {
                    diskCache = new CacheManager(SeldevelSDK.getContext(), "sdk_cache");
                } catch (Exception ex) {
                    // A failed open leaves no cache object, so users of diskCache must handle
                    // null.
                    diskCache = null;
                }

                // Runs whether or not construction succeeded, so threads waiting on the lock
                // always wake and must then check diskCache.
                lock.notifyAll();
            }

            return null;
        }
    }

    /**
     * Returns the request without queuing it. The caller must pass it to addRequest to send it. A
     * JSONException is swallowed, so the payload may lack initObj or MethodName.
     */
    public final <T> ParsedRequest<T> createParsedRequest(String methodName, JSONObject obj, ParsedRequest.ResponseParser<T> tResponseParser) {
        try {
            obj.put("initObj", buildInitObj());
            obj.put("MethodName", methodName);
        } catch (JSONException ignored) {
        }

        return new ParsedRequest<T>(tResponseParser, getBaseUrl(), obj);
    }

    /**
     * Sends the given request to MediaServer.<br/>
     * Event notifications are sent to supplied callback object.<br/>
     * <p/>
     *
     * @param methodName - MediaServer command name, e.g. GetUserData, SubscriptionPurchase, etc
     * @param obj        - MediaServer REST service parameters (wrapped by JSON)
     * @param apiHandler - Echo event callback object
     * @return Request sequential number
     */
    public final int callMethod(String methodName, JSONObject obj, ApiListener<String> apiHandler) {
        try {
            // No initObj is added here, so the caller's obj must carry any session fields. The
            // object is mutated: MethodName is put into it and then removed again when the request
            // constructor moves it into the URL.
            obj.put("MethodName", methodName);
            StringRequest request = new StringRequest(apiHandler, getBaseUrl(), obj);
            return addRequest(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Calls enqueue directly rather than addRequest, so the request gets no id, is not tracked in
     * requestsById, skips sendWithToken, and the method returns -1 even on success.
     */
    public final int refreshAccessToken(JSONObject obj, ApiListener<TokenResponse> apiHandler) {
        try {
            obj.put("MethodName", "RefreshAccessToken");
            obj.put("refreshToken", SeldevelSDK.getClientSettings().session.getRefreshToken());
            JSONObject initObj = buildInitObj();
            initObj.put("Token", SeldevelSDK.getApiClient().getToken());
            obj.put("initObj", initObj);

            TokenRequest request = new TokenRequest(apiHandler, getBaseUrl(), obj);
            // HIGH lets the queue take this request ahead of waiting requests at the default LOW
            // priority.
            request.priority = Request.Priority.HIGH;
            enqueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public final int getMenu(int iMenuID, ApiListener<MenuItem> apiHandler) {
        try {
            JSONObject request = new JSONObject();

            request.put("initObj", buildInitObj());
            request.put("MethodName", "GetMenu");
            request.put("ID", iMenuID);

            MenuItemRequest req = new MenuItemRequest(apiHandler, getBaseUrl(), request);
            return addRequest(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public final int getMediaByOrder(String channelId, APIConstants.MediaOrderByEnum orderBy, ApiListener<List<Media>> apiHandler) {
        // An empty tag array applies no tag filter, and the direction is always ascending.
        return filterMediaByTags(new JSONArray(), orderBy, APIConstants.MediaOrderingDirections.Asc, channelId, apiHandler);
    }

    public final int getEpgAutoComplete(String query, ApiListener<List<String>> apiHandler) {
        try {
            JSONObject request = new JSONObject();

            request.put("initObj", buildInitObj());
            request.put("searchText", query);
            // Asks for the first page of up to 100 suggestions.
            request.put("pageSize", 100);
            request.put("pageIndex", 0);
            request.put("MethodName", "GetEPGAutoComplete");
            return addRequest(new StringListRequest(apiHandler, getBaseUrl(), request));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public final int getEpgChannels(String channelId, String channelSize, ApiListener<List<EPGChannel>> apiHandler) {
        try {
            JSONObject request = new JSONObject();

            request.put("initObj", buildInitObj());
            request.put("sPicSize", channelSize);
            request.put("orderBy", channelId);
            request.put("MethodName", "GetEPGChannels");
            return addRequest(new ChannelListRequest(apiHandler, getBaseUrl(), request));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Uses the caller's complete URL with no payload. The request is given no id, is not tracked,
     * and does not go through sendWithToken.
     */
    public final void sendRaw(String url, ApiListener<JSONObject> apiHandler) {
        try {
            JSONObject request = new JSONObject();
            request.put("MethodName", "");
            RawJsonRequest req = new RawJsonRequest(apiHandler, url);
            enqueue(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final int searchEpgPrograms(String searchText, ApiListener<List<EPGProgram>> apiHandler) {
        try {
            JSONObject request = new JSONObject();
            request.put("initObj", buildInitObj());
            request.put("MethodName", "SearchEPGPrograms");
            request.put("searchText", searchText);

            // Only the first page of up to 300 programs is requested.
            request.put("pageSize", 300);
            request.put("pageIndex", 0);
            return addRequest(new EpgProgramListRequest(apiHandler, getBaseUrl(), request, epgProgramClass));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sends JSON string form of search tags and converts inorder to filter the response results.<br/>
     * Event notifications are sent to supplied callback object.<br/>
     * <p/>
     *
     * @param tagsArray    - string form of logical AND of equality conditions between Tag/Meta of metadatas to search for
     * @param orderType    - criteria to order the result array by
     * @param orderDir     - result order direction
     * @param channelId    - MediaServer channel id to filter search results by
     * @param responseType - echo event callback object
     */
    private int filterMediaByTags(JSONArray tagsArray, APIConstants.MediaOrderByEnum orderType, APIConstants.MediaOrderingDirections orderDir, String channelId, ApiListener<List<Media>> responseType) {
        return requestChannelMultiFilter(tagsArray, orderType, orderDir, channelId, responseType);
    }

    /**
     * Sends JSON string form of search tags and converts inorder to filter the response results.<br/>
     * Event notifications are sent to supplied callback object.<br/>
     * <p/>
     *
     * @param tagsAsSting  - string form of logical AND of equality conditions between Tag/Meta of metadatas to search for
     * @param orderType    - criteria to order the result array by
     * @param orderDir     - result order direction
     * @param channelId    - MediaServer channel id to filter search results by
     * @param apiHandler - echo event callback object
     */
    private int requestChannelMultiFilter(JSONArray tagsAsSting, APIConstants.MediaOrderByEnum orderType, APIConstants.MediaOrderingDirections orderDir, String channelId, ApiListener<List<Media>> apiHandler) {
        // Failures here go to the SDK logger rather than printStackTrace, and the method returns
        // -1.
        try {
            JSONObject request = new JSONObject();
            request.put("initObj", buildInitObj());

            request.put("tagsMetas", tagsAsSting);
            // pageSize is sent as the string "1000", while pageIndex is sent as a number.
            request.put("pageSize", "1000");
            // Produces "256x143" (see formatPicSize).
            request.put("picSize", formatPicSize(256, 143));
            request.put("pageIndex", 0);
            request.put("orderBy", orderType.toString());
            request.put("orderDir", orderDir.toString());

            request.put("ChannelID", channelId);
            request.put("cutWith", "OR");
            request.put("MethodName", "GetChannelMultiFilter");
            return addRequest(new MediaListRequest(apiHandler, getBaseUrl(), request, mediaClass));
        } catch (JSONException e) {
            SeldevelSDK.getLogger().error(this.getClass().getSimpleName(), "Failed creating requestFilteredChannel request", e);
        }
        return -1;
    }

    public final int signIn(String methodName, Map<String, String> extra, String userName, String password, ApiListener<SignInResponse> apiHandler) {

        try {
            // Keys from extra become top-level payload fields. Any of them named initObj,
            // userName, password or MethodName are overwritten by the puts below.
            JSONObject request = new JSONObject(extra);

            JSONObject initObj = buildInitObj();
            // The sign-in payload is sent without a Token in initObj.
            initObj.remove("Token");

            request.put("initObj", initObj);
            request.put("userName", userName);
            request.put("password", password);
            request.put("MethodName", methodName);

            SignInRequest req = new SignInRequest(apiHandler, getBaseUrl(), request);

            return addRequest(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sends the sign-out request to MediaServer.<br/>
     * Event notifications are sent to supplied callback object.<br/>
     * <p/>
     *
     * @param callback - Echo event callback object
     */
    public final int signOut(ApiListener<Void> callback) {
        try {
            JSONObject request = new JSONObject();

            request.put("initObj", buildInitObj());
            request.put("MethodName", "SignOut");

            VoidRequest req = new VoidRequest(callback, getBaseUrl(), request);
            // LOW is also the default set by ApiRequest's constructor.
            req.priority = Request.Priority.LOW;
            return addRequest(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public final int getDeviceDomains(String udid, ApiListener<ArrayList<DeviceDomainResponse>> callback) {
        try {
            JSONObject request = new JSONObject();
            JSONObject initObj = buildInitObj();
            // udid must not be null, since isEmpty is called on it. An empty udid leaves the UDID
            // from the client's init object unchanged.
            if (!udid.isEmpty()) {
                initObj.put("UDID", udid);
            }
            request.put("initObj", initObj);
            request.put("MethodName", "GetDeviceDomains");

            DeviceDomainListRequest req = new DeviceDomainListRequest(callback, getBaseUrl(), request);

            return addRequest(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public final int getUserData(String siteGuid, ApiListener<SeldevelUser> callback) {
        try {
            JSONObject request = new JSONObject();

            request.put("initObj", buildInitObj());
            request.put("sSiteGuid", siteGuid);
            request.put("MethodName", "GetUserData");

            SeldevelUserRequest req = new SeldevelUserRequest(callback, getBaseUrl(), request);

            return addRequest(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public final int getFavorites(int pageSize, ApiListener<List<Media>> callback) {
        try {
            JSONObject request = new JSONObject();

            request.put("initObj", buildInitObj());
            request.put("MethodName", "GetUserItems");

            // Sends the enum constant's name, "Favorite".
            request.put("itemType", MediaItemType.Favorite.toString());
            request.put("mediaType", 0);

            request.put("picSize", formatPicSize(512, 176));
            request.put("pageSize", pageSize);
            request.put("start_index", 0);

            MediaListRequest req = new MediaListRequest(callback, getBaseUrl(), request, mediaClass);

            return addRequest(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public final int getMediasInfo(List<String> medias, ApiListener<List<Media>> callback) {
        try {
            JSONObject request = new JSONObject();

            request.put("initObj", buildInitObj());
            // The ids go out as a JSON array of strings, in the list's order.
            request.put("MediaID", new JSONArray(medias));

            request.put("mediaType", "0");
            request.put("picSize", formatPicSize(256, 143));
            request.put("withDynamic", "false");
            request.put("MethodName", "GetMediasInfo");

            MediaListRequest req = new MediaListRequest(callback, getBaseUrl(), request, mediaClass);

            return addRequest(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public final int actionDone(String mediaID, String mediaType, String updateType, String sExtraVal, ApiListener<Boolean> apiHandler) {
        try {
            JSONObject request = new JSONObject();

            request.put("initObj", buildInitObj());
            request.put("mediaID", mediaID);
            request.put("mediaType", mediaType);
            request.put("action", updateType);
            request.put("extraVal", sExtraVal);
            request.put("MethodName", "ActionDone");

            return addRequest(new BooleanRequest(apiHandler, getBaseUrl(), request));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public final int mediaMark(String mediaID, String fileID, int mediaType, int offset, String eventType, String npvrId, ApiListener<String> apiHandler) {
        try {
            JSONObject request = new JSONObject();

            request.put("initObj", buildInitObj());
            // A non-empty npvrId replaces iMediaID rather than being sent alongside it. The
            // numeric arguments below are sent as decimal strings.
            if (!TextUtils.isEmpty(npvrId)) {
                request.put("NPVRID", npvrId);
            } else {
                request.put("iMediaID", mediaID);
            }
            request.put("iFileID", fileID);
            request.put("mediaType", String.valueOf(mediaType));
            request.put("iLocation", String.valueOf(offset));
            request.put("Action", eventType);
            request.put("MethodName", "MediaMark");

            StringRequest req = new StringRequest(apiHandler, getBaseUrl(), request);
            req.priority = Request.Priority.LOW;

            return addRequest(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public final int mediaHit(String mediaID, String fileID, int mediaType, int offset, String cdnStreamerType, ApiListener<String> apiHandler) {
        try {
            JSONObject request = new JSONObject();

            request.put("initObj", buildInitObj());
            request.put("iMediaID", mediaID);
            request.put("iFileID", fileID);
            request.put("mediaType", String.valueOf(mediaType));
            request.put("iLocation", String.valueOf(offset));
            // Unlike mediaMark, iMediaID is always sent here. NPVRID is added for any non-null
            // value, including an empty string.
            if (cdnStreamerType != null) {
                request.put("NPVRID", cdnStreamerType);
            }
            request.put("MethodName", "MediaHit");

            StringRequest req = new StringRequest(apiHandler, getBaseUrl(), request);
            req.priority = Request.Priority.LOW;

            return addRequest(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Also re-entered by ApiRequest.ErrorHandler after a 401, which gives the same request object
     * a new id. Example: the third request added returns 3 and is stored under key 3 before it is
     * sent.
     */
    public final int addRequest(ApiRequest<?> request) {
        requestCounter++;

        int requestId = requestCounter;
        requestsById.put(requestId, request);
        request.requestId = requestId;

        SeldevelSDK.getLogger().v(this.getClass().getSimpleName(), "API Manager proccessed " + requestCounter + " so far");

        sendWithToken(request);

        return requestId;
    }

    /**
     * Requests whose requiresToken() returns true are queued at once. All other requests,
     * including every request that keeps the base class default of false, are installed as the
     * session's validator and sent only when the session calls onTokenRefresh.
     */
    public final void sendWithToken(final ApiRequest<?> request) {

        final String oldToken = SeldevelSDK.getApiClient().getToken();

        if (request.requiresToken()) {
            enqueue(request);
        } else {
            SeldevelSDK.getClientSettings().session.setValidator(new TokenRefreshListener() {
                @Override
                public final void onTokenRefresh(String tokenValue) {
                    new StringBuilder("old token = ").append(oldToken).append(" new token = ").append(tokenValue);
                    // Replaces the initObj built when the payload was created with one carrying
                    // the token current at refresh time.
                    request.attachInitObj();
                    enqueue(request);
                    SeldevelSDK.getClientSettings().session.setLoggedIn(false);
                }

                @Override
                public final void onTokenFailedToRefresh() {
                    // the request is not sent; its listener is told why
                    request.finishWithError(ErrorType.TOKEN_AUTH_ERROR);
                }
            });
        }
    }

    private void enqueue(ApiRequest<?> request) {
        // Built on the first enqueue and reused afterwards. The stack uses the pinned-trust socket
        // factory, or an HttpClientStack below API 11. The cache is 20 MB in a "tvincisdk"
        // directory. The queue runs four network threads.
        if (requestQueue == null) {
            Context ctx = SeldevelSDK.getContext();

            KalturaOTTHurlStack hurlStack = new KalturaOTTHurlStack(createSslSocketFactory());
            hurlStack.userAgent = "SeldevelSDK/3.0";

            HttpStack stack;
            if (Build.VERSION.SDK_INT < 11) {
                stack = new HttpClientStack(AndroidHttpClient.newInstance("SeldevelSDK/3.0"));
            } else {
                stack = hurlStack;
            }

            TvinciBasicNetwork network = new TvinciBasicNetwork(stack);

            DiskBasedCache cache = new DiskBasedCache(getCacheDirectory(ctx, "tvincisdk"), diskCacheSize);
            requestQueue = new RequestQueue(cache, network, 4);
            requestQueue.start();
        }

        // Applied on every enqueue, so it overrides any policy a subclass set in its constructor.
        if ( retryPolicy != null ) {
            request.setRetryPolicy( new DefaultRetryPolicy(retryPolicy.getTimeoutMs(), retryPolicy.getMaxRetries(), retryPolicy.getBackoffMultiplier() ) );
        }

        requestQueue.add(request);
    }

    /**
     * Uses the external cache directory when external storage is mounted or is not removable, and
     * getExternalCacheDir() is non-null. Otherwise it falls back to internal cache storage. In
     * both cases it appends uniqueName, giving for example <cache dir>/tvincisdk.
     */
    private static File getCacheDirectory(Context context, String uniqueName) {
        final File externalCacheDir = context.getExternalCacheDir();
        boolean externalIsWritable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable();

        final String cachePath = externalIsWritable && externalCacheDir != null
                ? context.getExternalCacheDir().getPath()
                : context.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Called by ApiRequest after delivery or error. Removing an id that is not present does
     * nothing.
     */
    public final void removeRequest(ApiRequest<?> request) {
        requestsById.remove(request.requestId);
    }

    /**
     * An unknown id is ignored. A cancelled Volley request is not delivered, so neither
     * deliverResponse nor finishWithError would remove it, and the explicit removal below is
     * needed.
     */
    public final void cancelRequest(int requestId) {
        ApiRequest<?> request = requestsById.get(requestId);

        if (request != null) {
            request.cancel();
            requestsById.remove(requestId);
        }
    }

    /**
     * Null until the first enqueue creates and starts it.
     */
    RequestQueue requestQueue;
    /**
     * 20 × 1024 × 1024 = 20971520 bytes for Volley's DiskBasedCache.
     */
    private int diskCacheSize = 20 * 1024 * 1024;

    /**
     * toString() of a constant is sent as the itemType value, as in getFavorites.
     */
    public static enum MediaItemType {
        Rental,
        Subscription,
        Package,
        Favorite,
        All
    }

    public static interface TypedCallback<T> extends ApiListener<T> {
    }

    /**
     * Concrete type that ApiRequest.deliverResponse uses to wrap each parsed result before passing
     * it to the listener.
     */
    public static final class ResponseWrapper<T> extends ApiResponse<T> {

    }

    public static enum ResponseType {
        ChannelMediaList,

        Media,

        String,

        Void,

        Boolean,

        JsonObject,

        JsonArray;
    }

    /**
     * The three values map directly onto DefaultRetryPolicy's timeout, retry count and backoff
     * multiplier arguments.
     */
    public static interface RetryConfig {
        public abstract int getTimeoutMs();

        public abstract int getMaxRetries();

        public abstract float getBackoffMultiplier();
    }

    /**
     * Synchronized on the manager. It sets Token on whatever object getInitObject returns, even
     * when the token is null or empty.
     */
    private synchronized JSONObject buildInitObj() {
        JSONObject initObj = SeldevelSDK.getApiClient().getInitObject();
        try {
            initObj.put("Token", SeldevelSDK.getApiClient().getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return initObj;
    }

    public static enum ErrorType {
        NETWORK_ERROR,
        REQUEST_ERROR,
        RESPONSE_ERROR,
        TOKEN_AUTH_ERROR,
        FORBIDDEN_AUTH_ERROR,
        CONFLICT_ERROR,
        DEVICE_BUSY_ERROR, UNKNOWN_ERROR, BE_DOWN_ERROR, NO_CONNECTION_ERROR;

        /**
         * Enum constants are single shared instances, so a reason set here stays visible on every
         * later use of that constant until it is overwritten.
         */
        private String mExtraReason;
        public final void setExtraReason(String ext) {
            mExtraReason = ext;
        }

        public final String getExtraReason() {
            return mExtraReason;
        }
    }

    /**
     * Includes daylight saving at the current instant. Integer division truncates toward zero:
     * +5:30 (19800000 ms) gives 5, and −3:30 gives −3.
     */
    public static int getTimezoneOffsetHours() {
        return TimeZone.getDefault().getOffset(new Date().getTime()) / (60*60*1000);
    }

    /**
     *
     * Gets the size in pixels from a width and height integers.
     *
     * @param width Width of the image
     * @param height Height of the image
     * @return The size parameter for the request
     */
    private static String formatPicSize(int width, int height) {
        // A negative width or height means the full-size image is requested.
        if (width < 0 || height < 0) {
            return ("full");
        }

        // Locale.US keeps ASCII digits whatever the device locale; 512 and 176 give "512x176".
        return String.format(Locale.US, "%dx%d", width, height);
    }

    /**
     * Builds a TLS context whose only trust manager is PinnedTrustManager, with default key
     * managers and randomness, and wraps its factory in TlsSocketFactory. If either exception
     * occurs, the method returns null, and that null is passed to the HTTP stack in enqueue.
     */
    private static SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory result = null;

        try {
            TrustManager[] trustManager = new TrustManager[] { new PinnedTrustManager() };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManager, null);
            result = new TlsSocketFactory(sslContext.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return result;
    }
}
