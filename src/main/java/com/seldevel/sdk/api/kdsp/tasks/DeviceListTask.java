/*
 * Gets the user's device list with a GET through KdspGetApiRequest and turns the JSON body into a
 * DeviceResponse with a Gson from GsonProvider using the EPG date format. Success or error depends
 * only on whether parsing works, not on the status code.
 */
package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.DeviceResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspGetApiRequest;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.logic.gson.GsonProvider;

import java.io.StringReader;

/**
 * Task to get the user devices
 */
@SuppressWarnings("unused")
public class DeviceListTask extends KdspGetApiRequest<DeviceResponse> {

  /**
   * Constructor for task
   *
   * @param url      - devices url
   * @param callback - will return devices response
   */
  public DeviceListTask(String url, AbsKdspAPIResponse<DeviceResponse> callback) {
    super(url, callback);
  }

  @Override
  public Response<DeviceResponse> parseNetworkResponse(NetworkResponse response) {
    Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());

    try {
      // The bytes are decoded with the platform default charset; with no body both the string and
      // the reader stay null, and Gson is handed null.
      final String jsonString = response.data == null ? null : new String(response.data);
      JsonReader reader = jsonString != null ? new JsonReader(new StringReader(jsonString)) : null;

      DeviceResponse result = gson.fromJson(reader, DeviceResponse.class);

      return Response.success(result, null);
    } catch (Exception e) {
      // Any exception from decoding or Gson is wrapped in a VolleyError so the request ends in an
      // error rather than a crash.
      return Response.error(new VolleyError(e));
    }
  }
}
