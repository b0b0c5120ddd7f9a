/*
 * Requests EPG data with a GET and parses the JSON body with a Gson set to the EPG date format.
 * The outcome goes back to Volley as a success or an error; status codes are not inspected.
 */
package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.EpgDataResponse;
import com.seldevel.sdk.api.kdsp.responses.IEpgData;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspGetApiRequest;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.logic.gson.GsonProvider;

import java.io.StringReader;

/**
 * Task to return epg data
 */
@SuppressWarnings("unused")
public class GetEPGDataTask extends KdspGetApiRequest<EpgDataResponse> {

  /**
   * Constructor for task
   *
   * @param url      - url for epg response
   * @param callback - will return epg response
   */
  public GetEPGDataTask(String url, AbsKdspAPIResponse<EpgDataResponse> callback) {
    super(url, callback);
  }

  @Override
  public Response<EpgDataResponse> parseNetworkResponse(NetworkResponse response) {
    Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());

    try {
      final String jsonString = response.data == null ? null : new String(response.data);
      JsonReader reader = jsonString != null ? new JsonReader(new StringReader(jsonString)) : null;

      // Gson is asked for the IEpgData type, not EpgDataResponse; the reader overload takes a Type
      // and infers its return type, so the cast to EpgDataResponse happens here inside the try,
      // and a mismatch is caught below.
      EpgDataResponse result = gson.fromJson(reader, IEpgData.class);

      return Response.success(result, null);
    } catch (Exception e) {
      // Parse and cast failures alike are wrapped in a VolleyError.
      return Response.error(new VolleyError(e));
    }
  }
}
