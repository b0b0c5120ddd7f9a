/*
 * Posts login data through KdspPostApiRequest. On a 200 reply the inherited handleAuthToken runs
 * on the response before a null-result success is returned; any other status gives a VolleyError
 * with no message.
 */
package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspPostApiRequest;

import org.json.JSONObject;

/**
 * Task for KDSP login operation
 */
@SuppressWarnings("unused")
public class LoginTask extends KdspPostApiRequest<Void> {

    public LoginTask(String url, JSONObject jsonBody, AbsKdspAPIResponse<Void> callback) {
        super(url, jsonBody, callback);
    }

    @Override
    public Response<Void> parseNetworkResponse(NetworkResponse response) {
        if (response.statusCode == 200) {
            handleAuthToken(response);
            return Response.success(null, null);
        } else {
            return Response.error(new VolleyError());
        }
    }

    @Override
    public boolean shouldSkipTokenValidation() {
        // Answers true to the base class's shouldSkipTokenValidation check for this request.
        return true;
    }
}
