/*
 * Handles a domain-info response, given as a string, on behalf of a LoginManager. It parses the
 * response into a DomainResponse and stores it on the manager. It then re-reads the raw JSON to
 * get a registration status and to find this device's activation state among the domain's device
 * families. A status other than OK, or any JSON parse failure, records a LoginError and calls
 * logout. Otherwise the device state decides whether the KDSP login flow starts, the pending
 * LoginCallback gets onSuccess or onFailure, or nothing happens. It reads and writes the manager's
 * package-visible callback, error, domainResponse, loginName and loginPassword fields directly.
 */
package com.seldevel.sdk.logic;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspAPIManager;
import com.seldevel.sdk.api.kdsp.KdspLoginFlowManager;
import com.seldevel.sdk.catalog.DeviceInstance;
import com.seldevel.sdk.catalog.DomainResponse;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.SeldevelDomain;
import com.seldevel.sdk.logic.gson.GsonProvider;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DomainInfoCallback implements ApiManager.TypedCallback<String> {

    /**
     * The manager whose listeners, pending callback and error this callback updates; all outcomes
     * are reported through it.
     */
    final LoginManager loginManager;

    public DomainInfoCallback(LoginManager aLoginManager) {
        loginManager = aLoginManager;
    }

    @Override
    public final void onError(ApiManager.ErrorType errorType) {
        // Listeners hear a logged-out state and the pending callback is dropped, so any later
        // domain result only notifies listeners instead of calling back.
        loginManager.notifyListeners(false);
        loginManager.callback = null;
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

        // When the response parsed but has no nested domain, the same text is parsed again as a
        // bare SeldevelDomain. This way both a wrapped m_oDomain payload and a flat domain payload
        // end up with a domain set. When Gson returned null, nothing is re-read and null is stored
        // below.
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

        // Stored before any status check, so the parsed response is kept even when the code below
        // ends in logout.
        loginManager.domainResponse = response;

        DomainResponse.DeviceRegistrationResponseEnum drre = null;

        DeviceInstance.DeviceStatusEnum state = DeviceInstance.DeviceStatusEnum.NotExists;

        boolean failed = false;
        try {
            final JSONObject domainObj = new JSONObject(wrapper.getResponse());
            // The status integer is used as an ordinal into DeviceRegistrationResponseEnum; for
            // example 0 maps to the first constant. A value below 0 or at least values().length
            // leaves drre null, which is not treated as an error here.
            if (domainObj.has("m_oDomainResponseStatus")) {
                final int status = domainObj.getInt("m_oDomainResponseStatus");
                if (status >= 0 && status < DomainResponse.DeviceRegistrationResponseEnum.values().length) {
                    drre = DomainResponse.DeviceRegistrationResponseEnum.values()[status];
                }
            }

            // Same fallback as the Gson step: the nested m_oDomain object is used when present,
            // otherwise the root object itself is searched.
            JSONObject domain = domainObj.has("m_oDomain") && domainObj.get("m_oDomain") instanceof JSONObject ?  domainObj.getJSONObject("m_oDomain") : domainObj;



            // Any status other than OK ends the flow. The enum becomes the LoginError payload with
            // code ERROR_TYPE, then logout runs, which tells listeners false once sign-out
            // answers.
            if (drre != null && !drre.equals(DomainResponse.DeviceRegistrationResponseEnum.OK)) {
                LoginManager.LoginCallback callback = loginManager.callback;
                loginManager.error = loginManager.new LoginError(drre, LoginManager.ErrorType.ERROR_TYPE, drre.toString());
                loginManager.logout();
                return;
            }

            // A missing m_deviceFamilies key, or missing family or device fields, throws
            // JSONException. That lands in the catch below and takes the failure path.
            JSONArray deviceFamilies = domain.getJSONArray("m_deviceFamilies");

            for (int i = 0; i < deviceFamilies.length(); i++) {
                JSONObject deviceFamily = deviceFamilies.getJSONObject(i);

                // Only families named after the API client's deviceFamilyName are searched, and
                // devices are matched by comparing m_deviceUDID with the client's deviceId string.
                if (deviceFamily.getString("m_deviceFamilyName").equals(SeldevelSDK.getApiClient().deviceFamilyName)) {
                    JSONArray instances = deviceFamily.getJSONArray("DeviceInstances");

                    for (int j = 0; j < instances.length(); j++) {
                        JSONObject device = instances.getJSONObject(j);

                        if (device.getString("m_deviceUDID").equals(SeldevelSDK.getApiClient().deviceId.toString())) {
                            // A matching UDID makes the device at least UnActivated, and an
                            // m_state of 4 upgrades it to Activated. The break leaves only the
                            // inner loop, so later families in the array are still scanned.
                            state = DeviceInstance.DeviceStatusEnum.UnActivated;

                            if(device.getInt("m_state") == 4) {
                                state = DeviceInstance.DeviceStatusEnum.Activated;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            SeldevelSDK.getLogger().v(getClass().getSimpleName(), "error parsing domain info", e);
            e.printStackTrace();
            failed  = true;
        }

        // On a parse failure, a null drre becomes Error, so the recorded LoginError always has a
        // non-null payload and message.
        if(failed) {
            SeldevelSDK.getLogger().info(getClass().getName(), "Sending to caller device cannot be registered ("+ (drre== null ? "null" : drre.toString()) + ")" );
            if (drre == null) {
                drre = DomainResponse.DeviceRegistrationResponseEnum.Error;
            }
            LoginManager.LoginCallback callback = loginManager.callback;
            loginManager.error = loginManager.new LoginError(drre, LoginManager.ErrorType.ERROR_TYPE, drre.toString());
            loginManager.logout();
            return;
        }
        // With no pending callback, for example after onError cleared it, listeners are told false
        // and the device state is not acted on.
        if (loginManager.callback == null) {
            loginManager.notifyListeners(false);
            return;
        }

        // This code only yields NotExists, UnActivated or Activated. For Activated, both the
        // success and the error of the KDSP flow mark the user logged in and notify true, so a
        // KDSP failure does not block login. Error and Pending do nothing.
        switch (state) {
            case Activated:
                SeldevelSDK.getApiClient().initObjectDirty = true;
                KdspLoginFlowManager.getInstance().startKdspLoginFlow(loginManager.loginName, loginManager.loginPassword, new AbsKdspAPIResponse.SimpleKdspAPIResponse<Void>() {
                    @Override
                    public void onData(KdspAPIManager.APIResponse<Void> aResponse) {
                        super.onData(aResponse);
                        loginManager.setLoggedIn(true);
                        loginManager.notifyListeners(true);
                        return;
                    }

                    @Override
                    public void onError(ApiManager.ErrorType type) {
                        super.onError(type);
                        loginManager.setLoggedIn(true);
                        loginManager.notifyListeners(true);
                    }

                });
                break;

            case NotExists:
                loginManager.callback.onSuccess(loginManager);
                break;
            case UnKnown:
                loginManager.callback.onSuccess(loginManager);
                break;
            case UnActivated:
                loginManager.callback.onFailure(loginManager);
                break;

            case Error:
                break;
            case Pending:
                break;
        }

    }
}
