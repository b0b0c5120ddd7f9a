/*
 * Fetches the user profile with a GET and maps the JSON body to a ProfileResponse, using the Gson
 * from GsonProvider set to EPGProgram's date format. Either the parsed result or the caught
 * exception is handed back to Volley.
 */
package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspGetApiRequest;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.logic.gson.GsonProvider;

import java.io.StringReader;

/**
 * Task to return the user profile
 */
@SuppressWarnings("unused")
public class ProfileTask extends KdspGetApiRequest<ProfileResponse> {

  /**
   * Constructor for task
   *
   * @param url      - the profile url
   * @param callback - will return profile response
   */
  public ProfileTask(String url, AbsKdspAPIResponse<ProfileResponse> callback) {
    super(url, callback);
  }

  @Override
  public Response<ProfileResponse> parseNetworkResponse(NetworkResponse response) {
    Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());

    try {
      // Decoding uses the platform default charset. With no body the reader stays null, is passed
      // to Gson as it is, and any exception that follows is caught below.
      final String jsonString = response.data == null ? null : new String(response.data);
      JsonReader reader = jsonString != null ? new JsonReader(new StringReader(jsonString)) : null;

      ProfileResponse result = gson.fromJson(reader, ProfileResponse.class);

      // Any HTTP status with a readable body counts as success here; the null cache entry means
      // nothing is cached.
      return Response.success(result, null);
    } catch (Exception e) {
      return Response.error(new VolleyError(e));
    }
  }
}
