/*
 * Fetches the user's recordings with a GET and parses the JSON body into a RecordingResponse with
 * a Gson set to the EPG date format. Any status code with a readable body succeeds, and exceptions
 * become Volley errors.
 */
package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspGetApiRequest;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.logic.gson.GsonProvider;

/**
 * task to get user recordings
 */
@SuppressWarnings("unused")
public class RecordingTask extends KdspGetApiRequest<RecordingResponse> {

    /**
     * Constructor for task
     *
     * @param url      - recording url
     * @param callback - will return recording response
     */
    public RecordingTask(String url, AbsKdspAPIResponse<RecordingResponse> callback) {
        super(url, callback);
    }

    @Override
    public Response<RecordingResponse> parseNetworkResponse(NetworkResponse response) {
        Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());

        try {
            final String jsonString = response.data == null ? null : new String(response.data);
            // Unlike the other GET tasks here, the string goes straight to Gson with no
            // JsonReader; a null string from a missing body is passed as it is.
            RecordingResponse result = gson.fromJson(jsonString, RecordingResponse.class);

            return Response.success(result, null);
        } catch (Exception e) {
            // Decoding or parsing failures are wrapped in a VolleyError for the caller.
            return Response.error(new VolleyError(e));
        }
    }
}
