/*
 * Fetches existing recording conflicts with a GET through KdspGetApiRequest and deserializes the
 * JSON body into a ConflictsResponse. It uses a Gson from GsonProvider set to the EPG date format,
 * and any parsing failure is caught and reported as a Volley error instead of being thrown.
 */
package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.ConflictsResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspGetApiRequest;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.logic.gson.GsonProvider;

import java.io.StringReader;

/**
 * Getting the existing conflicts
 */
@SuppressWarnings("unused")
public class ConflictsTask extends KdspGetApiRequest<ConflictsResponse> {

  /**
   * Instantiates a new conflicts task.
   *
   * @param url      the url
   * @param callback the callback
   */
  public ConflictsTask(String url, AbsKdspAPIResponse<ConflictsResponse> callback) {
    super(url, callback);
  }

  @Override
  public Response<ConflictsResponse> parseNetworkResponse(NetworkResponse response) {

    // A new Gson is built for each response so dates in the payload follow EPGProgram's date
    // format.
    Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());

    try {

      final String jsonString = response.data == null ? null : new String(response.data);
      JsonReader reader = jsonString != null ? new JsonReader(new StringReader(jsonString)) : null;

      ConflictsResponse result = gson.fromJson(reader, ConflictsResponse.class);

      // The status code is not checked: any body Gson can read becomes a success, and the null
      // cache entry keeps Volley from caching it.
      return Response.success(result, null);
    } catch (Exception e) {
      return Response.error(new VolleyError(e));
    }
  }
}
