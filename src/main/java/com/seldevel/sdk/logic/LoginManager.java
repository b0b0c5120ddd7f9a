/*
 * Tracks the SDK user's login state and drives the sign-in chain. login stores the credentials and
 * calls ApiManager.signIn; signInCallback saves tokens, runs optional validation, checks the site
 * GUID and domain id, then requests device domains. deviceCallback or domainCallback then decide
 * whether this device is activated: if it is, they start the KDSP login flow, otherwise they
 * report to the pending LoginCallback. The logged-in flag is persisted in default
 * SharedPreferences. Weakly held LoginStateListener objects hear every outcome through
 * notifyListeners, and the last failure is left in the error field for them to read. logout
 * reverses the state on both the server and the client.
 */
package com.seldevel.sdk.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspAPIManager;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;
import com.seldevel.sdk.api.kdsp.KdspLoginFlowManager;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.catalog.DeviceDomainResponse;
import com.seldevel.sdk.catalog.DeviceInstance;
import com.seldevel.sdk.catalog.DomainResponse;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.SignInResponse;
import com.seldevel.sdk.catalog.SeldevelDomain;
import com.seldevel.sdk.catalog.SeldevelUser;
import com.seldevel.sdk.logic.gson.GsonProvider;
import com.seldevel.sdk.logic.polling.StatePoller;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as a TypedCallback of JSONObject itself: an error on that path logs out, and a success
 * does nothing.
 */
public class LoginManager implements ApiManager.TypedCallback<JSONObject> {

    public static final String TAG = "g";
    public SeldevelUser user;
    /**
     * Outcome of the latest login step, read by listeners after notifyListeners. A sign-in success
     * first resets it to an empty LoginError with code 0 and a null payload.
     */
    public LoginError error;
    /**
     * Int codes stored in LoginError.code to tell which step failed: AUTH_TYPE for transport or
     * token errors, SIGN_IN_TYPE for a rejected sign-in status, ERROR_TYPE for domain or device
     * registration failures, and VALIDATION_TYPE when the UserDataValidator rejects the user data.
     */
    public final static class ErrorType {
        public static final int AUTH_TYPE = 1;
        public static final int SIGN_IN_TYPE = 2;
        public static final int ERROR_TYPE = 3;
        public static final int VALIDATION_TYPE = 4;
        protected ErrorType() {

        }

        private static final int[] VALUES = new int[] {
                AUTH_TYPE,
                SIGN_IN_TYPE,
                ERROR_TYPE,
                VALIDATION_TYPE
        };
    }
    private final Context context;
    private String userName;
    private String password;

    /**
     * Credentials from the last login call, package-visible so DomainInfoCallback can pass them to
     * the KDSP login flow. Unlike userName and password, logout does not clear them.
     */
    String loginName;
    String loginPassword;

    /**
     * Last parsed domain response, written by domainCallback or DomainInfoCallback.
     */
    DomainResponse domainResponse;
    /**
     * Caller callback for the current login. prepareLogin sets it even when already logged in, and
     * domain or device errors set it to null, so later results only notify listeners.
     */
    LoginCallback callback = null;

    public boolean enabled = true;

    public SessionStore session;

    public PlatformHelper deviceStore;

    private Map<String,String> extras = null;


    /**
     * Held weakly, so validation is skipped once the caller drops its own reference; a null or
     * collected validator means no validation runs.
     */
    private WeakReference<UserDataValidator> validatorRef = null;

    /**
     * validation for user data
     */
    public interface UserDataValidator {
        /**
         * callback for validation of user data
         *
         * @return if the user data is valid or not
         */
        boolean validateUserData(JSONObject userData);
    }

    public final void setValidator(UserDataValidator userDataValidator) {
        validatorRef = new WeakReference<UserDataValidator>(userDataValidator);
    }

    /**
     * Both getters return null while no user is signed in; the domain id is turned into a string
     * as is.
     */
    public final String getSiteGuid() {
        return user == null ? null : user.getSiteGuidStr();
    }

    public final String getDomainIdString() {
        return user == null ? null : String.valueOf(user.getDomainId());
    }

    public final class ValidationResult {
        String message;
    }

    public boolean loggedIn;

    /**
     * Session and device store are initialised with the context before the persisted flag is read.
     * context is assigned before setLoggedIn, which needs it. When the session is valid, the flag
     * is reset to false and persisted, so the manager starts logged out until a sign-in chain
     * completes.
     */
    LoginManager(Context aContext) {
        listeners = new ArrayList<WeakReference<LoginStateListener>>();
        validatorRef = new WeakReference<UserDataValidator>(null);
        extras = new HashMap<String, String>();
        session = new TokenManager();
        session.init(aContext);
        deviceStore = new KdspTokenManager();
        deviceStore.attach(aContext);

        this.context = aContext;
        loggedIn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IS_LOGGED_IN_KEY", false);
        if(session.isValid()) {
            setLoggedIn(false);
        }
    }

    /**
     * On sign-out success it clears the user and credentials, stops polling, notifies listeners
     * false, then sends a KDSP Logout; only that request's success clears recordings and devices.
     * On sign-out error, only the flag, session, device store and init flag are reset, and the
     * user and credentials stay.
     */
    public final void logout() {

        ApiManager.getInstance().signOut(new ApiManager.TypedCallback<Void>() {
            @Override
            public void onSuccess(ApiManager.ResponseWrapper<Void> wrapper) {
                setLoggedIn(false);
                userName = null;
                password = null;
                user = null;
                session.save();
                deviceStore.release();
                SeldevelSDK.getApiClient().initObjectDirty = true;
                StatePoller.getInstance().stop();
                notifyListeners(false);
                /**
                 * Perform server side KDSP logout
                 */
                KdspAPIManager.getInstance().request(KdspAPIManager.KdspMethod.Logout, new AbsKdspAPIResponse() {
                    @Override
                    public void onData(KdspAPIManager.APIResponse aResponse) {
                        StatePoller.getInstance().stop();
                        KdspRecordingManager.getInstance().clearRecordings();
                        KdspDeviceManager.getInstance().clear();
                    }

                    @Override
                    public void onError(ApiManager.ErrorType type) {
                    }
                });
            }

            @Override
            public void onError(ApiManager.ErrorType type) {
                setLoggedIn(false);
                session.save();
                deviceStore.release();
                SeldevelSDK.getApiClient().initObjectDirty = true;
                notifyListeners(false);
            }
        });
    }

    /**
     * Returns -1 without any request when already logged in; listeners then hear true at once, and
     * the callback is stored but never called. Otherwise it returns whatever ApiManager.signIn
     * returns, and signInCallback continues the chain.
     */
    public final int login(String username, String password, String provider, Map<String, String> map, LoginCallback callback) {
        if(!prepareLogin(callback)) {
            return -1;
        }
        loginName = username;
        loginPassword = password;
        this.password = password;
        return ApiManager.getInstance().signIn(provider, map , username, password, signInCallback);
    }

    private boolean prepareLogin(LoginCallback callback) {
        this.callback = callback;
        boolean result = true;
        if (loggedIn) {
            notifyListeners(true);
            result = false;
        }

        return result;
    }

    /**
     * Requires a signed-in user, because user is dereferenced. "First Last's MODEL" is tried
     * first; at 50 or more characters the last name is dropped, and if still too long the name is
     * cut to 48. For example, a 30-char first name plus a 25-char model gives 30+3+25=58, which is
     * cut to 48.
     */
    public final String getDeviceName() {
        String deviceName = user.getFirstName() + " " + user.getLastName() + "'s " + android.os.Build.MODEL;
        if(deviceName.length() >= 50) {
            deviceName = user.getFirstName() + "'s " + android.os.Build.MODEL;
        }

        if(deviceName.length() >= 50) {
            deviceName = deviceName.substring(0, 48);
        }

        return deviceName;
    }

    public static String getDeviceKey() {
        return SeldevelSDK.getApiClient().deviceBrandId;
    }

    /**
     * Replaces SiteGuid and DomainID in the API client's init object with the current user's
     * values and wraps it as initObj. With org.json, putting a null value removes the key, so
     * without a user both keys are absent. Any exception is swallowed, and params may then lack
     * initObj.
     */
    public final JSONObject getInitParams() {
        JSONObject params = new JSONObject();

        JSONObject initObj = SeldevelSDK.getApiClient().getInitObject();
        try {
            initObj.remove("SiteGuid");
            initObj.remove("DomainID");
            initObj.put("SiteGuid", getSiteGuid());
            initObj.put("DomainID", getDomainIdString());
            params.put("initObj", initObj);
        } catch(Exception e) {

        }

        return params;
    }
    /**
     * Weak references, so registration does not keep listeners alive; collected entries are pruned
     * in hasListener and notifyListeners.
     */
    private ArrayList<WeakReference<LoginStateListener>> listeners = null;
    ApiManager.TypedCallback<SignInResponse> signInCallback = new ApiManager.TypedCallback<SignInResponse>() {

        @Override
        public final void onError(ApiManager.ErrorType errorType) {
            // A missing connection returns without setting error or notifying, so the login stays
            // pending with no listener call. Every other error records AUTH_TYPE and notifies
            // false.
            if(errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR){
                getClass().getSimpleName();
                new StringBuilder("onError: ").append(errorType);
                return ;
            }
            LoginManager.this.error = new LoginError(errorType, ErrorType.AUTH_TYPE, errorType.toString());
            LoginManager.this.notifyListeners(false);
        }

        @Override
        public final void onSuccess(ApiManager.ResponseWrapper<SignInResponse> responseWrapper) {
            SignInResponse response = responseWrapper.getResponse();

            LoginManager.this.error = new LoginError();
            SeldevelUser user = response.getUser();
            if (user != null) {
                LoginManager.this.userName = user.getUsername();
            }

            // Tokens are saved only when both are non-empty, and the init object is then marked
            // dirty so it is rebuilt with them.
            if (!TextUtils.isEmpty(response.getAccessToken()) && !TextUtils.isEmpty(response.getRefreshToken())) {
                LoginManager.this.session.saveTokens(response.getAccessToken(), response.getRefreshToken());
                SeldevelSDK.getApiClient().initObjectDirty = true;
            }

            ValidationResult vres = LoginManager.this.new ValidationResult();
            UserDataValidator userDataValidator = validatorRef.get();
            // valid is false whenever there is no validator or no user. The next check repeats
            // those conditions, so a rejection happens only when a validator actually ran and
            // returned false.
            boolean valid = userDataValidator != null && user != null && userDataValidator.validateUserData(user.getUserDataInJson());
            if (userDataValidator != null && user != null && !valid) {
                LoginManager.this.error = new LoginError(vres.message, ErrorType.VALIDATION_TYPE, vres.message);
                LoginManager.this.notifyListeners(false);
            } else if (user == null || TextUtils.isEmpty(user.getSiteGuidStr()) || TextUtils
                    .isEmpty(String.valueOf(user.getDomainId())) || user
                    .getSiteGuidStr().equals("null") || user.getDomainId() == 0
                    || !(response.getSignInStatus() == SignInResponse.UserSignInStatus.OK || response.getSignInStatus()
                    == SignInResponse.UserSignInStatus.DeviceNotRegistered)) {
                // Reached with no user, an empty or "null" site GUID, domain id 0, or a status
                // other than OK or DeviceNotRegistered. Without a status, error stays the empty
                // LoginError set above.
                if (response.getSignInStatus() != null) {
                    LoginManager.this.error = new LoginError(response.getSignInStatus(),
                            ErrorType.SIGN_IN_TYPE, response.getSignInStatus().toString());
                }

                LoginManager.this.notifyListeners(false);
            } else if (user != null) {
                // The login password is attached to the user. error is preset to TOKEN_AUTH_ERROR
                // with AUTH_TYPE and stays unless a later step replaces it. Device domains are
                // then requested with deviceCallback.
                user.setPassword(LoginManager.this.password);
                LoginManager.this.user = user;

                LoginManager.this.error = new LoginError(ApiManager.ErrorType.TOKEN_AUTH_ERROR,
                        ErrorType.AUTH_TYPE, vres.message);
                LoginManager.this.getInitParams();
                ApiManager.getInstance().getDeviceDomains("", LoginManager.this.deviceCallback);
            }
        }
    };

    ApiListener<ArrayList<DeviceDomainResponse>> deviceCallback = new ApiListener<ArrayList<DeviceDomainResponse>>() {

        @Override
        public void onError(ApiManager.ErrorType error) {
            if(error == ApiManager.ErrorType.NO_CONNECTION_ERROR){
                getClass().getSimpleName();
                new StringBuilder("onError: ").append(error);
                return ;
            }
            // TOKEN_AUTH_ERROR is ignored entirely: no listener call, and the callback is kept.
            // FORBIDDEN_AUTH_ERROR is recorded as DeviceExistsInOtherDomains. Any other error
            // keeps the preset error, notifies false and clears the callback.
            if (error != ApiManager.ErrorType.TOKEN_AUTH_ERROR) {
                if (error == ApiManager.ErrorType.FORBIDDEN_AUTH_ERROR) {
                    LoginManager.this.error = new LoginError(DomainResponse.DeviceRegistrationResponseEnum.DeviceExistsInOtherDomains, ErrorType.ERROR_TYPE, error.toString());
                }

                LoginManager.this.notifyListeners(false);
                LoginManager.this.callback = null;
            }
        }

        @Override
        public void onSuccess(ApiManager.ResponseWrapper<ArrayList<DeviceDomainResponse>> response) {
            // Requires user to be set, which the sign-in success path does before requesting. The
            // device counts as Activated once any entry with a positive domain id and a device has
            // the user's domain id. Otherwise it stays NotExists, so only those two cases reach
            // the switch.
            DeviceInstance.DeviceStatusEnum state = DeviceInstance.DeviceStatusEnum.NotExists;
            final int domainId = LoginManager.this.user.getDomainId();

            for (DeviceDomainResponse deviceDomainResponse : response.getResponse()) {
                if(deviceDomainResponse != null && deviceDomainResponse.domainId > 0 && deviceDomainResponse.device != null){
                    if (deviceDomainResponse.domainId == domainId) {
                        state = DeviceInstance.DeviceStatusEnum.Activated;
                        break;
                    }
                }
            }
            if (LoginManager.this.callback == null) {
                LoginManager.this.notifyListeners(false);
                return ;
            }

            // For Activated, both outcomes of the KDSP flow mark the user logged in and notify
            // true. NotExists hands the manager to the caller's onSuccess.
            switch (state) {
                case Activated:
                    SeldevelSDK.getApiClient().initObjectDirty = true;
                    KdspLoginFlowManager.getInstance().startKdspLoginFlow(LoginManager.this.loginName, LoginManager.this.loginPassword, new AbsKdspAPIResponse.SimpleKdspAPIResponse<Void>() {
                        @Override
                        public void onData(KdspAPIManager.APIResponse<Void> aResponse) {
                            super.onData(aResponse);
                            LoginManager.this.setLoggedIn(true);
                            LoginManager.this.notifyListeners(true);
                            return;
                        }
                        @Override
                        public void onError(ApiManager.ErrorType type) {
                            super.onError(type);
                            LoginManager.this.setLoggedIn(true);
                            LoginManager.this.notifyListeners(true);
                        }
                    });
                    break;

                case NotExists:
                    LoginManager.this.callback.onSuccess(LoginManager.this);
                    break;
                case UnKnown:
                    LoginManager.this.callback.onSuccess(LoginManager.this);
                    break;
                case UnActivated:
                    LoginManager.this.callback.onFailure(LoginManager.this);
                    break;

                case Error:
                    break;
                case Pending:
                    break;
            }

        }
    };

    /**
     * Same parsing, status check and device matching as DomainInfoCallback, bound to this manager.
     * Unlike that class, its onError ignores NO_CONNECTION_ERROR and keeps the callback pending.
     */
    public ApiManager.TypedCallback<String> domainCallback = new ApiManager.TypedCallback<String>() {

        @Override
        public final void onError(ApiManager.ErrorType errorType) {
            if(errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR){
                getClass().getSimpleName();
                new StringBuilder("onError: ").append(errorType);
                return ;
            }
            LoginManager.this.notifyListeners(false);
            LoginManager.this.callback = null;
        }

        @Override
        public final void onSuccess(ApiManager.ResponseWrapper<String> wrapper) {
            Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());
            JsonReader jsonReader = new JsonReader(new StringReader(wrapper.getResponse()));
            DomainResponse response = gson.fromJson(jsonReader, DomainResponse.class);
            try {
                jsonReader.close();
            } catch (IOException e) {
                SeldevelSDK.getLogger().error(getClass().getName(), "Failed closeing jsonreader", e);
            }

            // The response is re-parsed as a bare SeldevelDomain when there is no nested domain,
            // so flat payloads still get a domain.
            if (response != null && response.getDomain() == null) {
                JsonReader secondReader = new JsonReader(new StringReader(wrapper.getResponse()));
                SeldevelDomain domain = gson.fromJson(secondReader, SeldevelDomain.class);
                if (domain != null) {
                    response.setDomain(domain);
                }
                try {
                    secondReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            LoginManager.this.domainResponse = response;

            DomainResponse.DeviceRegistrationResponseEnum drre = null;

            DeviceInstance.DeviceStatusEnum state = DeviceInstance.DeviceStatusEnum.NotExists;

            boolean failed = false;
            try {
                final JSONObject domainObj = new JSONObject(wrapper.getResponse());
                if (domainObj.has("m_oDomainResponseStatus")) {
                    final int status = domainObj.getInt("m_oDomainResponseStatus");
                    if (status >= 0 && status < DomainResponse.DeviceRegistrationResponseEnum.values().length) {
                        drre = DomainResponse.DeviceRegistrationResponseEnum.values()[status];
                    }
                }

                final JSONObject domain = domainObj.has("m_oDomain") && domainObj
                        .get("m_oDomain") instanceof JSONObject ?
                        domainObj.getJSONObject("m_oDomain") :
                        domainObj;

                // A non-OK registration status records an ERROR_TYPE error and logs out; listeners
                // hear false after sign-out answers.
                if (drre != null && !drre.equals(DomainResponse.DeviceRegistrationResponseEnum.OK)) {
                    LoginCallback callback = LoginManager.this.callback;
                    LoginManager.this.error = LoginManager.this.new LoginError(drre, ErrorType.ERROR_TYPE, drre.toString());
                    LoginManager.this.logout();
                    return;
                }

                JSONArray deviceFamilies = domain.getJSONArray("m_deviceFamilies");

                for (int i = 0; i < deviceFamilies.length(); i++) {
                    JSONObject deviceFamily = deviceFamilies.getJSONObject(i);

                    if (deviceFamily.getString("m_deviceFamilyName").equals(SeldevelSDK.getApiClient().deviceFamilyName)) {
                        JSONArray instances = deviceFamily.getJSONArray("DeviceInstances");

                        for (int j = 0; j < instances.length(); j++) {
                            JSONObject device = instances.getJSONObject(j);

                            if (device.getString("m_deviceUDID").equals(SeldevelSDK.getApiClient().deviceId.toString())) {
                                state = DeviceInstance.DeviceStatusEnum.UnActivated;

                                // An m_state of 4 marks the matched device Activated; any other
                                // value leaves it UnActivated.
                                if (device.getInt("m_state") == 4) {
                                    state = DeviceInstance.DeviceStatusEnum.Activated;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                SeldevelSDK.getLogger().v(getClass().getSimpleName(), "error parsing domain info", e);
                failed = true;
            }
            if (failed) {
                SeldevelSDK.getLogger().info(getClass().getName(), "Sending to caller device cannot be registered (" + (
                        drre == null ? "null" : drre.toString()) + ")");
                if (drre == null) {
                    drre = DomainResponse.DeviceRegistrationResponseEnum.Error;
                }
                LoginCallback callback = LoginManager.this.callback;
                LoginManager.this.error = LoginManager.this.new LoginError(drre, ErrorType.ERROR_TYPE, drre.toString());
                LoginManager.this.logout();
                return ;
            }
            // Without a pending callback, listeners hear false and the device state is not acted
            // on.
            if (LoginManager.this.callback == null) {
                LoginManager.this.notifyListeners(false);
                return ;
            }

            switch (state) {
                case Activated:
                    SeldevelSDK.getApiClient().initObjectDirty = true;
                    KdspLoginFlowManager.getInstance().startKdspLoginFlow(LoginManager.this.loginName, LoginManager.this.loginPassword, new AbsKdspAPIResponse.SimpleKdspAPIResponse<Void>() {
                        @Override
                        public void onData(KdspAPIManager.APIResponse<Void> aResponse) {
                            super.onData(aResponse);
                            LoginManager.this.setLoggedIn(true);
                            LoginManager.this.notifyListeners(true);
                            return;
                        }
                        @Override
                        public void onError(ApiManager.ErrorType type) {
                            super.onError(type);
                            LoginManager.this.setLoggedIn(true);
                            LoginManager.this.notifyListeners(true);
                        }
                    });
                    break;

                case NotExists:
                    LoginManager.this.callback.onSuccess(LoginManager.this);
                    break;
                case UnKnown:
                    LoginManager.this.callback.onSuccess(LoginManager.this);
                    break;
                case UnActivated:
                    LoginManager.this.callback.onFailure(LoginManager.this);
                    break;

                case Error:
                    break;
                case Pending:
                    break;
            }

        }
    };

    /**
     * Adds the listener only when no live entry equals it, so registering the same object twice
     * keeps one entry; the check also prunes collected references.
     */
    public final void addListener(LoginStateListener listener) {
        final WeakReference<LoginStateListener> reference = new WeakReference<LoginStateListener>(listener);

        if(!hasListener(listener)) {
            listeners.add(reference);
        }
    }

    private boolean hasListener(LoginStateListener listener) {
        boolean hasListener = false;
        // Iterates over a copy so dead references can be removed from listeners without a
        // ConcurrentModificationException.
        for (WeakReference<LoginStateListener> stateListenerReference : new ArrayList<WeakReference<LoginStateListener>>(listeners)) {
            LoginStateListener checkLoginStateListener = stateListenerReference.get();
            if(checkLoginStateListener == null) {
                listeners.remove(stateListenerReference);
            } else {
                if(checkLoginStateListener.equals(listener)) {
                    hasListener = true;
                }

            }
        }

        return hasListener;
    }

    public interface LoginCallback {
        /**
         * on login success
         */
        void onSuccess(LoginManager loginManager);

        /**
         * on login failure
         */
        void onFailure(LoginManager loginManager);
    }

    /**
     * Inner class, so other classes in the package create it with loginManager.new
     * LoginError(...). payload holds an ApiManager.ErrorType, a sign-in status or a registration
     * enum, depending on code.
     */
    public final class LoginError implements Serializable {
        private static final long serialVersionUID = 1L;
        private String message;
        public int code;
        public Object payload;

        LoginError(Object payload, int code, String message) {
            this.message = message;
            this.code = code;
            this.payload = payload;
        }

        private LoginError() { }

    }

    /**
     * Calls live listeners synchronously in registration order. Dead references are collected in a
     * separate list and removed after the loop, so the list is not changed while it is iterated.
     */
    void notifyListeners(boolean newState) {
        List<WeakReference<LoginStateListener>> deleteList = new ArrayList<WeakReference<LoginStateListener>>();
        for (WeakReference<LoginStateListener> reference : listeners) {
            LoginStateListener loginStateListener = reference.get();
            if (loginStateListener != null) {
                loginStateListener.onLoginStateChanged(newState, this);
            } else {
                deleteList.add(reference);
            }
        }

        listeners.removeAll(deleteList);
    }

    /**
     * Persists the flag under IS_LOGGED_IN_KEY with apply, which writes asynchronously; the
     * constructor reads the same key at start-up.
     */
    public final void setLoggedIn(boolean isLoggedIn) {
        loggedIn = isLoggedIn;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("IS_LOGGED_IN_KEY", loggedIn);
        editor.apply();

    }

    static public interface LoginStateListener {
        void onLoginStateChanged(boolean newState, LoginManager manager);
    }

    /**
     * logout itself notifies false once sign-out answers, so listeners may hear false twice on
     * this path.
     */
    @Override
    public void onError(ApiManager.ErrorType error) {
        logout();
        notifyListeners(false);
    }

    @Override
    public void onSuccess(ApiManager.ResponseWrapper<JSONObject> wrapper) {

    }
}
