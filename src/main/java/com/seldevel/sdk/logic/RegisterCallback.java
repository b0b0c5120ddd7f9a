/*
 * Handles the register response for ConfigManager. On a registered or success status it repeats
 * the getconfig request with the device family and brand stored by the first request; on any other
 * status it reports REQUEST_ERROR through the manager's listener.
 */
package com.seldevel.sdk.logic;

import com.seldevel.sdk.api.ApiManager;

import org.json.JSONObject;

final class RegisterCallback implements ApiManager.TypedCallback<JSONObject> {
    RegisterCallback(ConfigManager configManager) {
        this.configManager = configManager;
    }


    final ConfigManager configManager;

    @Override
    public void onSuccess(ApiManager.ResponseWrapper<JSONObject> response) {
        JSONObject res = response.getResponse();
        String status = res.optString("status");
        if (status != null && (status.equals("registered") || status.equals("success"))) {

            // Reuses the family and brand stored by requestInitObjectFor, so the second getconfig
            // matches the one that triggered registration.
            configManager.requestInitObjectFor(configManager.deviceFamilyName, configManager.deviceBrandId);

        } else {
            // callback that general error
            configManager.notifyError(ApiManager.ErrorType.REQUEST_ERROR);
        }

    }

    @Override
    public void onError(ApiManager.ErrorType error) {
        // Only NO_CONNECTION_ERROR returns early, so for it the listener gets no callback and no
        // retry is started; every other error type is passed through as it is.
        if (error == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
            // connection errors are not passed on to the listener
            getClass().getSimpleName();
            new StringBuilder("onError: ").append(error);
            return;
        }

        // general error
        configManager.notifyError(error);
    }
}
