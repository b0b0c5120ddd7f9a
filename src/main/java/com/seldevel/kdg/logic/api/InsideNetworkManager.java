/*
 * Tracks whether the signed-in user is inside the provider's network, and passes sign-in and
 * network-change outcomes to the UI. getInstance creates one instance, which listens to
 * KDGNetworkStateReceiver and to the SDK client settings. signIn starts a login. The SDK answers
 * through onLoginStateChanged, and through onSuccess/onFailure for device registration. Each
 * outcome becomes a NetworkState code for the single InsideNetworkListener and is then broadcast
 * to weakly held StatusRefreshListener observers. The static insideNetwork, networkState and
 * lastCheckTime are shared by all callers. Network changes and onResume re-run refreshUserStatus.
 * onResume and onPause must be paired because they register and unregister the receiver.
 */
package com.seldevel.kdg.logic.api;

import android.content.Context;
import android.text.TextUtils;

import com.seldevel.kdg.KdgConstants;
import com.seldevel.kdg.logic.AppPreferences;
import com.seldevel.kdg.util.NetworkUtils;
import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.catalog.DomainResponse;
import com.seldevel.sdk.catalog.SignInResponse;
import com.seldevel.sdk.catalog.SeldevelUser;
import com.seldevel.sdk.logic.DomainInfoCallback;
import com.seldevel.sdk.logic.ConfigManager;
import com.seldevel.sdk.logic.LoginManager;
import com.seldevel.sdk.logic.SeldevelSDK;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InsideNetworkManager
        implements KDGNetworkStateReceiver.NetworkChangeListener,
        LoginManager.LoginCallback,
        LoginManager.LoginStateListener
{
    /**
     * Result codes passed as the int argument of InsideNetworkListener.onStateChanged;
     * notifyListener never sends RESERVED.
     */
    public static final class NetworkState
    {
        public static final int WRONG_CREDENTIALS = 1;
        public static final int GENERAL_ERROR = 2;
        public static final int SERVER_DOWN = 3;
        public static final int VALIDATION_FAILED = 4;
        public static final int DEVICE_EXISTS = 5;
        public static final int DEVICE_LIMIT_EXCEEDED = 6;
        public static final int USER_LIMIT_EXCEEDED = 7;
        public static final int RESERVED = 8;
        public static final int SUCCESS = 9;

        protected NetworkState()
        {}
    }

    public interface InsideNetworkListener
    {
        /**
         * loggedIn is the SDK login flag, or false on a failed login; result is one of the
         * NetworkState codes.
         */
        void onStateChanged(boolean loggedIn, int result);
    }

    /**
     * Set to true only when the server reports ext_status "0". It is reset to false on
     * construction, when getUserData returns a null user and when getUserData fails.
     */
    public static boolean insideNetwork;
    /**
     * Wall-clock milliseconds of the last setNetworkState call; onResume compares the current time
     * against it using refreshIntervalMs.
     */
    private static long lastCheckTime;
    /**
     * Cached DISABLE_OUT_OF_NETWORK_CHECK flag. Null means it has not been read yet, so the
     * reflection lookup runs at most once.
     */
    private static Boolean disableOutOfNetworkCheck;
    private static InsideNetworkManager instance = null;
    /**
     * Last network type seen from NetworkUtils.getNetworkType. At STATE_OTHER, refreshUserStatus
     * makes no server call and shouldShowInsideNetwork returns false.
     */
    public static int networkState = KDGNetworkStateReceiver.NetworkState.STATE_OTHER;

    /**
     * Validator installed by signIn. It accepts a login only when
     * UserData.m_oDynamicData.m_sUserData has an entry with m_sDataType "ext_status" and m_sValue
     * "0" or "5". Any missing level gives false. For example, [{m_sDataType:"ext_status",
     * m_sValue:"5"}] passes, while a value of "1" fails.
     */
    private static LoginManager.UserDataValidator userStatusParser = new LoginManager.UserDataValidator()
    {
        @Override
        public boolean validateUserData(JSONObject userData) {
            JSONObject data = userData.optJSONObject("UserData");
            JSONObject dynamicData = (data == null) ? null : data.optJSONObject("m_oDynamicData");

            if (dynamicData != null) {
                JSONArray userList = dynamicData.optJSONArray("m_sUserData");
                boolean b = false;

                if (userList != null) {
                    // The !b condition ends the loop at the first matching entry, so later entries
                    // cannot reset b to false.
                    for (int i = 0; i < userList.length() && !b; i++)
                    {
                        JSONObject o = userList.optJSONObject(i);

                        if (o != null) {
                            String dataType = o.optString("m_sDataType");
                            String value = o.optString("m_sValue");
                            // optString returns an empty string for a missing key, and an empty
                            // string fails the equals checks.
                            b = (dataType != null) && (value != null) && dataType.equals("ext_status") && (value.equals("0") || value.equals("5"));
                        }
                    }
                }

                return b;
            }
            else {
                return false;
            }
        }
    };

    /**
     * Holds only the listener from the latest signIn, weakly, so a finished screen is not kept
     * alive. It is null until signIn runs, and notifyListener checks for that.
     */
    private WeakReference<InsideNetworkListener> listenerRef;
    /**
     * onResume refreshes when more than this many milliseconds have passed since lastCheckTime.
     * For example, resuming 500 ms after the last check triggers a refresh, but resuming after 100
     * ms on the same network does not.
     */
    private final long refreshIntervalMs = 300L;
    private final String logTag = getClass().getName();

    /**
     * Weak references, so observers that are never removed can still be collected; dead entries
     * are pruned while iterating.
     */
    private ArrayList<WeakReference<StatusRefreshListener>> observers = null;
    private KDGNetworkStateReceiver networkReceiver;
    private Context context;
    /**
     * Held from signIn until onLoginStateChanged, which saves them only after a successful login
     * and clears them in every case.
     */
    private String pendingPassword = "";
    private String pendingUserName = "";

    /**
     * Keeps the application context rather than the caller's context. Makes this object the
     * receiver's single listener field, replacing any earlier one, and registers it as a
     * login-state listener.
     */
    private InsideNetworkManager(Context context) {
        this.context = context.getApplicationContext();
        this.observers = new ArrayList<>();
        this.networkReceiver = KDGNetworkStateReceiver.getInstance(this.context);
        this.networkReceiver.listener = this;
        InsideNetworkManager.networkState = NetworkUtils.getNetworkType(this.context);
        insideNetwork = false;
        SeldevelSDK.getClientSettings().addListener(this);
    }

    /**
     * Creates the instance lazily on the first call; later calls ignore their context argument.
     */
    public static InsideNetworkManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        else {
            instance = new InsideNetworkManager(context);
            return  instance;
        }
    }

    /**
     * Every state update also stamps lastCheckTime, and that timestamp is what throttles onResume.
     */
    private static void setNetworkState(int state) {
        InsideNetworkManager.networkState = state;
        InsideNetworkManager.lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Reads the SDK's login flag directly; this class keeps no login state of its own.
     */
    public static boolean isConnected() {
        return SeldevelSDK.getClientSettings().loggedIn;
    }

    // Reads a boolean build flag by name; a missing flag counts as false.
    private static boolean getBooleanFlag(String name) {
        try {
            // Reflection keeps this compiling whether or not the build defines the field. A
            // missing field, a non-static field or a non-Boolean value all land in the catch and
            // count as false.
            return ((Boolean) KdgConstants.class.getField(name).get(null)).booleanValue();
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true when the build flag is set or when insideNetwork is true; only the flag is
     * cached, insideNetwork is read on every call.
     */
    public static boolean isOutOfNetworkCheckDisabled() {
        if (disableOutOfNetworkCheck == null) {
            disableOutOfNetworkCheck = getBooleanFlag("DISABLE_OUT_OF_NETWORK_CHECK");
        }

        return disableOutOfNetworkCheck.booleanValue() || insideNetwork;
    }

    public static int getNetworkState() {
        return networkState;
    }

    /**
     * True only when the network type is not STATE_OTHER, the check is disabled or the user is
     * inside, and the SDK reports a login.
     */
    public static boolean shouldShowInsideNetwork() {
        return (InsideNetworkManager.networkState != KDGNetworkStateReceiver.NetworkState.STATE_OTHER) && isOutOfNetworkCheckDisabled() && isConnected();
    }

    /**
     * An observer equal to one already held is not added twice. containsObserver also prunes
     * collected references as a side effect.
     */
    public final void addObserver(StatusRefreshListener observer) {
        WeakReference<StatusRefreshListener> weak = new WeakReference<>(observer);
        if (!containsObserver(observer)) {
            this.observers.add(weak);
        }
    }

    // Also drops references whose observers have been collected.
    private boolean containsObserver(StatusRefreshListener observer) {
        boolean contains = false;
        // Iterating a copy lets dead references be removed from the live list without a
        // ConcurrentModificationException.
        ArrayList<WeakReference<StatusRefreshListener>> arrayCopy = new ArrayList<>(this.observers);
        Iterator<WeakReference<StatusRefreshListener>> it = arrayCopy.iterator();
        while (it.hasNext()) {
            WeakReference<StatusRefreshListener> ref = it.next();
            StatusRefreshListener listener = ref.get();
            if (listener == null) {
                this.observers.remove(ref);
            }
            else if (listener.equals(observer)) {
                contains = true;
            }
        }

        return contains;
    }

    /**
     * Removes the entry matching observer by equals, the last one if several match, and prunes
     * collected references. Removal waits until after the loop because the loop walks the live
     * list.
     */
    public final void removeObserver(StatusRefreshListener observer) {
        ArrayList<WeakReference<StatusRefreshListener>> listToRemove = new ArrayList<>();
        WeakReference<StatusRefreshListener> deleted = null;
        Iterator<WeakReference<StatusRefreshListener>> it = this.observers.iterator();
        while (it.hasNext()) {
            WeakReference<StatusRefreshListener> ref = it.next();
            StatusRefreshListener listener = ref.get();
            if ((listener != null) && listener.equals(observer)) {
                deleted = ref;
            }

            if (listener == null) {
                listToRemove.add(ref);
            }
        }

        if (deleted != null) {
            this.observers.remove(deleted);
        }
        this.observers.removeAll(listToRemove);
    }

    private void notifyObservers() {
        ArrayList<WeakReference<StatusRefreshListener>> listToRemove = new ArrayList<>();
        // Iterates a copy so an observer may add or remove observers inside onStatusRefresh; dead
        // entries are dropped afterwards.
        Iterator<WeakReference<StatusRefreshListener>> it = new ArrayList<>(this.observers).iterator();
        while (it.hasNext())
        {
            WeakReference<StatusRefreshListener> ref = it.next();
            StatusRefreshListener listener = ref.get();

            if (listener != null) {
                listener.onStatusRefresh();
            }
            else {
                listToRemove.add(ref);
            }
        }

        this.observers.removeAll(listToRemove);
    }

    /**
     * Stores the credentials for later saving, installs the ext_status validator and asks the SDK
     * to log in with "SSOSignIn" and providerID "-1". Returns whatever the SDK login call returns.
     * The outcome arrives later through onLoginStateChanged, and device registration through
     * onSuccess/onFailure, because this object is passed as the callback.
     */
    public final int signIn(String username, String password, InsideNetworkListener listener) {
        this.pendingUserName = username;
        this.pendingPassword = password;
        SeldevelSDK.getClientSettings().setValidator(InsideNetworkManager.userStatusParser);
        Map<String, String> additionalParams = new HashMap<>();
        additionalParams.put("providerID", "-1");
        // Set before login starts, so even an immediate callback reaches this listener.
        this.listenerRef = new WeakReference<>(listener);
        return SeldevelSDK.getClientSettings().login(username, password, "SSOSignIn", additionalParams, this);
    }

    public static String getDeviceId() {
        return AppPreferences.getUser();
    }

    /**
     * Returns the stored token from AppPreferences.
     */
    public static String getDeviceBrand() {
        AppPreferences.getUser();
        return AppPreferences.getToken();
    }

    /**
     * Removes the credentials that onLoginStateChanged saved.
     */
    public static void clearDevice() {
        AppPreferences.clearCredentials();
    }

    /**
     * When the SDK is logged in and the network type is not STATE_OTHER, logs out and wipes the
     * saved credentials; otherwise it does nothing.
     */
    public final void refreshDomainIfNeeded() {
        if (SeldevelSDK.getClientSettings().loggedIn && NetworkUtils.getNetworkType(this.context) != KDGNetworkStateReceiver.NetworkState.STATE_OTHER)
        {
            SeldevelSDK.getClientSettings().logout();
            AppPreferences.clearCredentials();
        }
    }

    /**
     * With no session token, reports WRONG_CREDENTIALS at once and makes no server call. With a
     * token on STATE_OTHER, it returns without notifying anyone. Otherwise it fetches the user
     * data asynchronously and sets insideNetwork from it.
     */
    public final void refreshUserStatus() {
        SeldevelSDK.getApiClient();
        String sessionToken = ConfigManager.getToken();
        if (TextUtils.isEmpty(sessionToken)) {
            notifyListener(isConnected(), NetworkState.WRONG_CREDENTIALS);
            isConnected();
            notifyObservers();
        }
        else {
            if (InsideNetworkManager.networkState == KDGNetworkStateReceiver.NetworkState.STATE_OTHER) {
                return;
            }

            ApiManager.getInstance().getUserData(SeldevelSDK.getClientSettings().getSiteGuid(), new ApiListener<SeldevelUser>()
            {
                @Override
                public void onSuccess(ApiManager.ResponseWrapper<SeldevelUser> responseWrapper) {
                    SeldevelUser user = responseWrapper.getResponse();

                    if (user == null) {
                        SeldevelSDK.getLogger().info(InsideNetworkManager.this.logTag, "inside user is null");
                        InsideNetworkManager.insideNetwork = false;
                        notifyListener(isConnected(), NetworkState.GENERAL_ERROR);
                        isConnected();
                        InsideNetworkManager.this.notifyObservers();
                    }
                    else {
                        // Only "0" counts as inside here. A value of "5", which the sign-in
                        // validator accepts, leaves insideNetwork false.
                        String result = user.getUserDynamicData("ext_status");
                        SeldevelSDK.getLogger().info(InsideNetworkManager.this.logTag, "Is inside network? Result " + result);

                        if ((result != null) && result.equals("0")) {
                            InsideNetworkManager.insideNetwork = true;
                        }
                        else {
                            InsideNetworkManager.insideNetwork = false;
                        }

                        // SUCCESS means the lookup completed, whether the user is inside or
                        // outside; callers read insideNetwork for the answer.
                        notifyListener(isConnected(), NetworkState.SUCCESS);
                        isConnected();
                        InsideNetworkManager.this.notifyObservers();
                    }
                }

                @Override
                public void onError(ApiManager.ErrorType errorType) {
                    // Any API error is treated as outside the network.
                    InsideNetworkManager.insideNetwork = false;
                    notifyListener(isConnected(), NetworkState.GENERAL_ERROR);
                    isConnected();
                    InsideNetworkManager.this.notifyObservers();
                }
            });
        }
    }

    @Override
    public final void onLoginStateChanged(boolean loggedIn, LoginManager sender) {
        if (loggedIn) {
            SeldevelUser user = sender.user;

            // With no user object, insideNetwork keeps its previous value.
            if (user != null) {
                String result = user.getUserDynamicData("ext_status");
                SeldevelSDK.getLogger().info(this.logTag, "Is inside network? Result " + result);

                if ((result != null) && result.equals("0")) {
                    InsideNetworkManager.insideNetwork = true;
                }
                else {
                    InsideNetworkManager.insideNetwork = false;
                }
            }

            InsideNetworkManager.setNetworkState(NetworkUtils.getNetworkType(this.context));
            // Credentials are saved only here, after a successful login, so a rejected password is
            // never stored.
            AppPreferences.saveCredentials(this.pendingUserName, this.pendingPassword);
            SeldevelSDK.getInstance().setAppInfo(this.pendingUserName, this.pendingPassword);
            notifyListener(isConnected(), NetworkState.SUCCESS);
            isConnected();
            notifyObservers();
        }
        else {
            if (sender.error != null) {
                // AUTH_TYPE errors all report GENERAL_ERROR; the ApiManager error type is only
                // logged.
                if (sender.error.code == LoginManager.ErrorType.AUTH_TYPE) {
                    ApiManager.ErrorType type = (ApiManager.ErrorType) sender.error.payload;
                    notifyListener(false, NetworkState.GENERAL_ERROR);
                    SeldevelSDK.getLogger().error(this.logTag, "APIErrorTypes " + type.toString());
                }

                if (sender.error.code == LoginManager.ErrorType.ERROR_TYPE) {
                    DomainResponse.DeviceRegistrationResponseEnum type = (DomainResponse.DeviceRegistrationResponseEnum) sender.error.payload;
                    // For example, DeviceExistsInOtherDomains and DeviceAlreadyExists both become
                    // DEVICE_EXISTS, and an unlisted registration result becomes GENERAL_ERROR.
                    switch(type) {
                        case ExceededLimit:
                            notifyListener(false, NetworkState.DEVICE_LIMIT_EXCEEDED);
                            break;
                        case DeviceAlreadyExists:
                            notifyListener(false, NetworkState.DEVICE_EXISTS);
                            break;
                        case ExceededUserLimit:
                            notifyListener(false, NetworkState.USER_LIMIT_EXCEEDED);
                            break;
                        case DeviceExistsInOtherDomains:
                            notifyListener(false, NetworkState.DEVICE_EXISTS);
                            break;
                        default:
                            notifyListener(false, NetworkState.GENERAL_ERROR);
                    }

                    SeldevelSDK.getLogger().error(this.logTag, "DeviceRegistrationResponseEnum " + type.toString());
                }

                if (sender.error.code == LoginManager.ErrorType.SIGN_IN_TYPE) {
                    SignInResponse.UserSignInStatus type = (SignInResponse.UserSignInStatus)sender.error.payload;
                    if (type == SignInResponse.UserSignInStatus.WrongPasswordOrUserName) {
                        notifyListener(false, NetworkState.WRONG_CREDENTIALS);
                    }
                    else if (type == SignInResponse.UserSignInStatus.LoginServerDown) {
                        notifyListener(false, NetworkState.SERVER_DOWN);
                    }
                    else{
                        notifyListener(false, NetworkState.GENERAL_ERROR);
                    }

                    SeldevelSDK.getLogger().error(this.logTag, "UserSignInStatus " + type.toString());
                }

                if (sender.error.code == LoginManager.ErrorType.VALIDATION_TYPE) {
                    notifyListener(false, NetworkState.VALIDATION_FAILED);
                }
            }

            isConnected();
            notifyObservers();
        }

        // Cleared on both paths so one attempt's credentials cannot be saved by a later login.
        this.pendingPassword = "";
        this.pendingUserName = "";
    }

    /**
     * Does nothing when signIn was never called or its listener has been collected.
     */
    private void notifyListener(boolean loggedIn, int state) {
        if (this.listenerRef != null) {
            InsideNetworkListener listener = this.listenerRef.get();

            if (listener != null) {
                listener.onStateChanged(loggedIn, state);
            }
        }
    }

    @Override
    public final void onNetworkChanged(int networkTypeAfter) {
        InsideNetworkManager.setNetworkState(networkTypeAfter);
        refreshUserStatus();
    }

    /**
     * Registers the receiver, then refreshes when the network type differs from the recorded one
     * or the last check is older than refreshIntervalMs.
     */
    public final void onResume() {
        networkReceiver.register();
        int networkState = NetworkUtils.getNetworkType(this.context);
        if (networkState != InsideNetworkManager.networkState || System.currentTimeMillis() - InsideNetworkManager.lastCheckTime > refreshIntervalMs) {
            InsideNetworkManager.setNetworkState(networkState);
            refreshUserStatus();
        }
    }

    /**
     * Records the type at pause so the next onResume can detect a change made while paused. This
     * also stamps lastCheckTime.
     */
    public final void onPause() {
        InsideNetworkManager.setNetworkState(NetworkUtils.getNetworkType(this.context));
        this.networkReceiver.unregister();
    }

    @Override
    public final void onSuccess(LoginManager responder) {
        if ((responder.getDomainIdString() != null) && (responder.getSiteGuid() != null)) {
            JSONObject args = responder.getInitParams();

            try {
                SeldevelSDK.getLogger().info(responder.getClass().getName(), "onUserRequestedRegisterDevice getDeviceBrand() " + LoginManager.getDeviceKey());
                args.put("sDeviceName", responder.getDeviceName());
                args.put("iDeviceBrandID", LoginManager.getDeviceKey());
            }
            catch (Exception e) {
                // A failed JSON put is only printed; the call still goes out with whatever args
                // already hold.
                e.printStackTrace();
            }

            ApiManager.getInstance().callMethod("AddDeviceToDomain", args, new DomainInfoCallback(responder));
        }
        else {
            SeldevelSDK.getLogger().error(responder.getClass().getSimpleName(), "onUserRequestedRegisterDevice called in improper state");
        }

    }

    @Override
    public final void onFailure(LoginManager responder) {
        JSONObject args;

        if ((responder.getDomainIdString() != null) && (responder.getSiteGuid() != null)) {
            args = responder.getInitParams();

            try {
                args.put("sDeviceName", responder.getDeviceName());
                args.put("iDeviceBrandID", LoginManager.getDeviceKey());
                args.put("bActive", "true");
            }
            catch (Exception e) {
                ;
            }

            ApiManager.getInstance().callMethod("ChangeDeviceDomainStatus", args, responder.domainCallback);
        }
        else {
            SeldevelSDK.getLogger().error(responder.getClass().getSimpleName(), "onUserRequestedActivateDevice called in improper state");
        }
    }

    /**
     * Called after every status refresh and every login outcome, whether or not anything changed.
     */
    public interface StatusRefreshListener
    {
        void onStatusRefresh();
    }
}
