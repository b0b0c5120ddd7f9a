/*
 * Fetches session info with a GET that adds a remember-me header carrying the stored domain id,
 * and parses the reply into a SessionInfoResponse with the EPG-dated Gson. A 200 reply first goes
 * through the inherited handleAuthToken, and then the body is parsed whatever the status. The task
 * also answers true to shouldSkipTokenValidation.
 */
package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.SessionInfoResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspGetApiRequest;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.gson.GsonProvider;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * KDSP user session info task
 */
@SuppressWarnings("unused")
public class SessionInfoTask extends KdspGetApiRequest<SessionInfoResponse> {

    /**
     * The constant REMEMBER_ME_TOKEN.
     */
    public static final String REMEMBER_ME_TOKEN = "remember-me";

    /**
     * Instantiates a new session info task.
     *
     * @param url      the url
     * @param callback the callback
     */
    public SessionInfoTask(String url, AbsKdspAPIResponse<SessionInfoResponse> callback) {
        super(url, callback);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        // A new map is built so the base headers can be copied and extended without altering the
        // map that super.getHeaders returns.
        Map<String, String> headers = new HashMap<>();

        headers.putAll(super.getHeaders());

        // The value is the domain id from the SDK client settings' device store, read fresh on
        // each call.
        final String token = SeldevelSDK.getClientSettings().deviceStore.getDomainId();
        // Putting this after putAll means it replaces any remember-me entry the base headers
        // already hold.
        headers.put(REMEMBER_ME_TOKEN, token);

        return headers;
    }

    @Override
    public Response<SessionInfoResponse> parseNetworkResponse(NetworkResponse response) {
        // Token handling runs only for 200 and before parsing, but a non-200 reply with a readable
        // body still ends as a success below.
        if (response.statusCode == 200) {
            handleAuthToken(response);
        }
        Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());

        try {
            final String jsonString = response.data == null ? null : new String(response.data);
            JsonReader reader = jsonString != null ? new JsonReader(new StringReader(jsonString)) : null;

            SessionInfoResponse result = gson.fromJson(reader, SessionInfoResponse.class);

            return Response.success(result, null);
        } catch (Exception e) {
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    public boolean shouldSkipTokenValidation() {
        // Answers true to the base class's shouldSkipTokenValidation check for this request.
        return true;
    }
}
