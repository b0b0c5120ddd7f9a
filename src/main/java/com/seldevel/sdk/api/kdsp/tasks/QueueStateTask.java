/*
 * Reads the recording queue state with a GET and deserializes the reply into a QueueStateResponse
 * through a Gson set to the EPG date format. Whether the request succeeds depends only on the body
 * parsing, not on the status code.
 */
package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.QueueStateResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspGetApiRequest;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.logic.gson.GsonProvider;

import java.io.StringReader;

/**
 * KDSP queue state task.
 */
@SuppressWarnings("unused")
public class QueueStateTask extends KdspGetApiRequest<QueueStateResponse> {

    /**
     * Constructor for task
     *
     * @param url      - queue url
     * @param callback - will return queue state response
     */
    public QueueStateTask(String url, AbsKdspAPIResponse<QueueStateResponse> callback) {
        super(url, callback);
    }

    @Override
    public Response<QueueStateResponse> parseNetworkResponse(NetworkResponse response) {
        Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());

        try {
            final String jsonString = response.data == null ? null : new String(response.data);
            // Wrapping the text in a JsonReader lets Gson read it as a stream; the same null check
            // leaves the reader null when the reply had no body.
            JsonReader reader = jsonString != null ? new JsonReader(new StringReader(jsonString)) : null;
            QueueStateResponse result = gson.fromJson(reader, QueueStateResponse.class);

            // The parsed object goes back as the result, with a null cache entry so Volley stores
            // nothing.
            return Response.success(result, null);
        } catch (Exception e) {
            // Any failure from decoding or Gson becomes a VolleyError carrying the exception.
            return Response.error(new VolleyError(e));
        }
    }
}
