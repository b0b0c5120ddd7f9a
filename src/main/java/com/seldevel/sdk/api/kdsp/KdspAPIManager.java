/*
 * Entry point for KDSP server calls. Each public request method builds a KdspApiRequest task from
 * a KdspMethod path appended to the SDK's active base URL. processTask then gives the task a new
 * job id, stores it in mActiveTasks and executes it. Tasks that need a token wait for the device
 * store's refresh tracker before they join a lazily built Volley queue; a failed refresh delivers
 * TOKEN_AUTH_ERROR instead. Callers keep the returned id for cancelJob, and onJobDone removes
 * finished tasks from the map.
 */
package com.seldevel.sdk.api.kdsp;

import android.content.Context;
import android.os.Environment;
import android.util.SparseArray;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.TvinciBasicNetwork;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.ApiResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.tasks.CancelSeriesTask;
import com.seldevel.sdk.api.kdsp.tasks.ConflictsTask;
import com.seldevel.sdk.api.kdsp.tasks.DeleteRecordingProgramTask;
import com.seldevel.sdk.api.kdsp.tasks.DeleteSeriesTask;
import com.seldevel.sdk.api.kdsp.tasks.DeviceListTask;
import com.seldevel.sdk.api.kdsp.tasks.GetEPGDataTask;
import com.seldevel.sdk.api.kdsp.tasks.LoginTask;
import com.seldevel.sdk.api.kdsp.tasks.LogoutTask;
import com.seldevel.sdk.api.kdsp.tasks.ProfileTask;
import com.seldevel.sdk.api.kdsp.tasks.QueueStateTask;
import com.seldevel.sdk.api.kdsp.tasks.RecordExistingSeriesTask;
import com.seldevel.sdk.api.kdsp.tasks.RecordNewSeriesTask;
import com.seldevel.sdk.api.kdsp.tasks.RecordProgramTask;
import com.seldevel.sdk.api.kdsp.tasks.RecordingTask;
import com.seldevel.sdk.api.kdsp.tasks.SessionInfoTask;
import com.seldevel.sdk.api.kdsp.tasks.SetConfigurationStateTask;
import com.seldevel.sdk.api.kdsp.tasks.UpdateProfileTask;
import com.seldevel.sdk.logic.TokenRefreshListener;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class KdspAPIManager implements IKdspAPIManager {

    public static class APIResponse<T> extends ApiResponse<T> {
        /**
         * True when either the wrapper or its payload is null, so one call checks both.
         */
        public static boolean isEmpty(APIResponse apiResponse) {
            return apiResponse == null || apiResponse.getResponse() == null;
        }
    }

    /**
     * Each constant pairs a path, appended to the active base URL, with the task class that the
     * generic request methods instantiate by reflection. Paths ending in a slash are completed
     * with an id by the caller, as requestRecordProgram does with epgId.
     */
    public enum KdspMethod {

        Login("/auth-service/Login?rememberMe=true", LoginTask.class),
        Logout("/auth-service/Logout", LogoutTask.class),
        Devices("/auth-service/proxy/mss-profile-manager/Account/Devices", DeviceListTask.class),
        SessionInfo("/auth-service/SessionInfo", SessionInfoTask.class),
        QueueState("/auth-service/proxy/mss-profile-manager/Account/Profiles/Devices/QueueState", QueueStateTask.class),
        Conflicts("/auth-service/proxy/mss-profile-manager/Account/Profiles/Devices/Conflicts", ConflictsTask.class),
        RecordingsTree("/auth-service/proxy/mss-profile-manager/Account/Profiles/Devices/RecordingsTree", RecordingTask.class),
        DefaultProfile("/auth-service/DefaultProfile", ProfileTask.class),
        ActiveProfile("/auth-service/ActiveProfile", ProfileTask.class),
        /**
         * Same path as ActiveProfile, but handled by UpdateProfileTask instead of ProfileTask.
         */
        UpdateActiveProfile("/auth-service/ActiveProfile", UpdateProfileTask.class),
        DefaultProfileFromActiveProfile("/auth-service/DefaultProfileFromActiveProfile",UpdateProfileTask.class),
        RecordProgram("/auth-service/proxy/mss-profile-manager/Account/Profiles/Devices/Recordings/", RecordProgramTask.class),
        DeleteRecording("/auth-service/proxy/mss-profile-manager/Account/Profiles/Devices/Recordings/",DeleteRecordingProgramTask.class),
        RecordExistingSeries("/auth-service/proxy/mss-profile-manager/Account/Profiles/Devices/SeriesRecording/", RecordExistingSeriesTask.class),
        RecordNewSeries("/auth-service/proxy/mss-profile-manager/Account/Profiles/Devices/SeriesRecording", RecordNewSeriesTask.class),
        DeleteSeries("/auth-service/proxy/mss-profile-manager/Account/Profiles/Devices/RecordingFolders/",DeleteSeriesTask.class),
        CancelSeries("/auth-service/proxy/mss-profile-manager/Account/Profiles/Devices/SeriesRecording/",CancelSeriesTask.class),
        GetEPGData("/auth-service/proxy/epg-data-service/epg/tv/data/item/", GetEPGDataTask.class),
        SetConfigurationState("/auth-service/proxy/mss-profile-manager/Account/Profiles/Devices/State/ConfigurationState?notPermittedForOther=true", SetConfigurationStateTask.class),
        /**
         * Same path as SetConfigurationState, without the notPermittedForOther query flag.
         */
        SetConfigurationStateOld("/auth-service/proxy/mss-profile-manager/Account/Profiles/Devices/State/ConfigurationState", SetConfigurationStateTask.class);

        private String methodName;
        /**
         * Raw Class whose constructor is looked up by parameter types, so each task class must
         * declare the constructor that its request method asks for, or that method returns -1.
         */
        private Class taskClass;

        KdspMethod(String url, Class aClass) {
            methodName = url;
            taskClass = aClass;
        }

    }

    private static final String TAG = KdspAPIManager.class.getName();

    /**
     * Volley runs a single network dispatcher thread, so queued tasks go out one at a time.
     */
    private final static int NETWORK_THREAD_POOL_SIZE = 1;
    /**
     * Folder name created under the directory chosen by getDiskCacheDir.
     */
    private final static String CACHE_DIR = "tvincisdk";
    /**
     * The sInstance.
     */
    private static KdspAPIManager sInstance;

    /**
     * Built on first use in addRequestToPoolAndExecute and kept for the life of the singleton.
     */
    private volatile RequestQueue mRequestQueue;
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes, the maximum size given to the DiskBasedCache.
     */
    private int mDiskCacheSize = 20 * 1024 * 1024;
    /**
     * Last job id handed out. Ids start at 1 and grow by one per task, so the -1 returned on
     * failure never matches a real job.
     */
    private int mJobsCounter = 0;

    /**
     * Maps each job id to its in-flight task so cancelJob can find it; entries leave through
     * onJobDone or cancelJob.
     */
    private SparseArray<KdspApiRequest<?>> mActiveTasks = new SparseArray<KdspApiRequest<?>>();

    private KdspAPIManager() {

    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static KdspAPIManager getInstance() {

        // Created on the first call; later calls share this instance, its queue and its job
        // counter.
        if (sInstance == null) {
            sInstance = new KdspAPIManager();
        }
        return sInstance;
    }

    /**
     * Uses the task's (String url, AbsKdspAPIResponse) constructor with the bare method path. Any
     * reflection failure is printed and -1 is returned without calling the callback.
     */
    public int request(KdspMethod method, AbsKdspAPIResponse resposeCallback) {
        int jobId = -1;

        try {
            Constructor constructor = method.taskClass.getDeclaredConstructor(String.class,
                    AbsKdspAPIResponse.class);
            // Lets constructors that are not public be called.
            constructor.setAccessible(true);
            // An exception thrown inside the task constructor arrives here as
            // InvocationTargetException.
            KdspApiRequest request = (KdspApiRequest<?>) constructor.newInstance(SeldevelSDK.getApiClient().activeBaseUrl + method.methodName, resposeCallback);
            jobId = processTask(request);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return jobId;
    }

    /**
     * Picks the (String, JSONObject, AbsKdspAPIResponse) constructor and passes an empty
     * JSONObject as the body, while params is appended to the path unchanged.
     */
    public int requestWithParamsAndStub(String params, KdspMethod method, AbsKdspAPIResponse callback) {
        int jobId = -1;
        try {
            Constructor constructor = method.taskClass.getDeclaredConstructor(String.class, JSONObject.class,
                    AbsKdspAPIResponse.class);
            constructor.setAccessible(true);
            KdspApiRequest request = (KdspApiRequest<?>) constructor.newInstance(SeldevelSDK.getApiClient().activeBaseUrl + method.methodName + params, new JSONObject(), callback);
            jobId = processTask(request);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return jobId;
    }

    public int requestWithParams(String params, KdspMethod method,
                                 AbsKdspAPIResponse callback) {
        int jobId = -1;

        try {
            Constructor constructor = method.taskClass.getDeclaredConstructor(String.class,
                    AbsKdspAPIResponse.class);
            constructor.setAccessible(true);
            // params is appended with no encoding or separator, so it must carry any slash or
            // question mark the path needs.
            KdspApiRequest request = (KdspApiRequest<?>) constructor.newInstance(SeldevelSDK.getApiClient().activeBaseUrl + method.methodName + params, callback);
            jobId = processTask(request);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return jobId;
    }

    /**
     * Request kdsp login.
     *
     * @param username    the username
     * @param password    the password
     * @param mUiCallback the response listener
     * @return the int
     */
    public int requestKdspLogin(String username, String password,
                                AbsKdspAPIResponse<Void> mUiCallback) {
        // If the JSON body cannot be built, -1 is returned and nothing is sent.
        int jobId = -1;
        try {
            // Credentials travel in the JSON body; rememberMe=true is already part of the Login
            // path.
            JSONObject params = new JSONObject();
            params.put("username", username);
            params.put("password", password);
            LoginTask request = new LoginTask(SeldevelSDK.getApiClient().activeBaseUrl + KdspMethod.Login.methodName, params,
                    mUiCallback);
            jobId = processTask(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobId;
    }

    public int requestUpdateActiveProfile(String deviceId, String smartCardId, AbsKdspAPIResponse<ProfileResponse> apiResponse) {
        int jobId = -1;
        try {
            JSONObject postData = new JSONObject();
            postData.put("deviceId", deviceId);
            postData.put("smartCardId", smartCardId);
            UpdateProfileTask request = new UpdateProfileTask(SeldevelSDK.getApiClient().activeBaseUrl
                    + KdspMethod.UpdateActiveProfile.methodName, postData, apiResponse);
            jobId = processTask(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobId;
    }

    /**
     * epgId completes the Recordings/ path, params becomes the task body, and the job id from
     * processTask is returned directly.
     */
    public int requestRecordProgram(String epgId, JSONObject params, AbsKdspAPIResponse<ProfileResponse> absKdspAPIResponse) {
        RecordProgramTask task = new RecordProgramTask(SeldevelSDK.getApiClient().activeBaseUrl
                + KdspMethod.RecordProgram.methodName + epgId, params, absKdspAPIResponse);
        return processTask(task);
    }

    public int requestRecordNewSeries(JSONObject params, AbsKdspAPIResponse<ProfileResponse> absKdspAPIResponse) {
        RecordNewSeriesTask task = new RecordNewSeriesTask(SeldevelSDK.getApiClient().activeBaseUrl
                + KdspMethod.RecordNewSeries.methodName, params, absKdspAPIResponse);
        return processTask(task);
    }

    public int requestRecordExistingSeries(String folderSourceId, JSONObject params, AbsKdspAPIResponse<ProfileResponse> absKdspAPIResponse) {
        // folderSourceId completes the SeriesRecording/ path.
        RecordExistingSeriesTask task = new RecordExistingSeriesTask(SeldevelSDK.getApiClient().activeBaseUrl
                + KdspMethod.RecordExistingSeries.methodName + folderSourceId, params, absKdspAPIResponse);
        return processTask(task);
    }

    public int requestDefaultProfileFromActiveProfile(AbsKdspAPIResponse<ProfileResponse> mUiCallback) {
        int jobId = -1;

        // Passes null as the body, unlike requestUpdateActiveProfile.
        UpdateProfileTask request = new UpdateProfileTask(SeldevelSDK.getApiClient().activeBaseUrl
                + KdspMethod.DefaultProfileFromActiveProfile.methodName, null, mUiCallback);
        jobId = processTask(request);

        return jobId;
    }

    int processTask(KdspApiRequest<?> task) {
        // The counter grows before use, so the first task gets id 1 and the next gets 2. The task
        // is stored and given its id before execRequest, so onJobDone and cancelJob can find it
        // even if it ends at once.
        mJobsCounter++;
        int tempJobIndex = mJobsCounter;
        mActiveTasks.put(tempJobIndex, task);
        task.setId(tempJobIndex);
        execRequest(task);
        return tempJobIndex;
    }

    public void execRequest(final KdspApiRequest<?> task) {
        // Tasks that skip token validation go straight to the queue.
        if (task.shouldSkipTokenValidation()) {
            // skip token validation
            addRequestToPoolAndExecute(task);
            return;
        }

        // validate token and refresh if needed
        SeldevelSDK.getClientSettings().deviceStore.setTracker(new TokenRefreshListener() {
            @Override
            public void onTokenRefresh(String clientToken) {
                addRequestToPoolAndExecute(task);
            }

            @Override
            public void onTokenFailedToRefresh() {
                // the task is not sent; its callback is told why
                task.deliverKdspAPIError(ApiManager.ErrorType.TOKEN_AUTH_ERROR);
            }
        });
    }

    private void addRequestToPoolAndExecute(KdspApiRequest<?> task) {
        // The queue, its HTTP stack and its disk cache are built by the first task that reaches
        // here, then reused.
        if (mRequestQueue == null) {
            Context context = SeldevelSDK.getContext();
            HttpClientStack stack;
            TvinciBasicNetwork network;

            stack = new HttpClientStack(new DefaultHttpClient());
            network = new TvinciBasicNetwork(stack);
            DiskBasedCache cache = new DiskBasedCache(getDiskCacheDir(context, CACHE_DIR), mDiskCacheSize);
            mRequestQueue = new RequestQueue(cache, network, NETWORK_THREAD_POOL_SIZE);
            // start() launches the dispatcher threads; without it, added tasks would never be
            // sent.
            mRequestQueue.start();
        }

        mRequestQueue.add(task);

    }

    private static File getDiskCacheDir(Context context, String uniqueName) {

        final File externalDir = StorageUtils.getExternalDir(context);
        final String cachePath;
        // Uses the app cache dir when external storage is removable and not mounted, or when
        // StorageUtils returns no external dir; otherwise uses the external dir.
        if ((!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable()) || externalDir == null) {
            cachePath = context.getCacheDir().getPath();
        } else {
            cachePath = StorageUtils.getExternalDir(context).getPath();
        }

        // For example, the app cache path plus a separator plus tvincisdk.
        return new File(cachePath + File.separator + uniqueName);
    }

    @Override
    public void onJobDone(KdspApiRequest<?> taskAsset) {
        // Removes by the id that processTask set; an id already removed by cancelJob is simply
        // ignored.
        mActiveTasks.remove(taskAsset.getId());
    }

    /**
     * Cancel a request by the id
     *
     * @param mId the id of the request to cancel
     */

    public void cancelJob(int mId) {
        KdspApiRequest<?> task = mActiveTasks
                .get(mId);
        // Unknown or finished ids are ignored. A found task is cancelled in Volley and dropped
        // from the map, so a second cancel with the same id does nothing.
        if (task != null) {
            task.cancel();
            mActiveTasks.remove(mId);
        }
    }
}
