/*
 * Sends a PUT to record an existing series through KdspPutApiRequest and sorts the reply by status
 * code into success, conflict or error. On success no body is parsed, so callers learn only that
 * the request went through; on 409 the body is handed to the inherited conflict parser.
 */
package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspPutApiRequest;

import org.json.JSONObject;

/**
 * Task to record an existing series
 */
@SuppressWarnings("unused")
public class RecordExistingSeriesTask extends KdspPutApiRequest<ProfileResponse> {

  public static final String TAG = "RecordExistingSeriesTask";

  /**
   * Constructor for task
   *
   * @param url         - record existing series url
   * @param requestBody - series request body
   * @param callback    - will return operation result
   */
  public RecordExistingSeriesTask(String url, JSONObject requestBody,
                                  AbsKdspAPIResponse<ProfileResponse> callback) {
    super(url, requestBody, callback);
  }

  @Override
  public String getUrl() {
    return super.getUrl();
  }

  @Override
  public Response<ProfileResponse> parseNetworkResponse(NetworkResponse response) {
    new StringBuilder("parseNetworkResponse: ").append(response.statusCode);

    // The body is decoded before the status checks so it is ready for conflict parsing; it is null
    // when the reply carried no data.
    String data = response.data == null ? null : new String(response.data);

    // 200, 201 and 204 all mean success with a null result.
    if ((response.statusCode == 200) || (response.statusCode == 201) || (response.statusCode == 204)) {
      return Response.success(null, null);
    } else if (response.statusCode == 409) {
      //parse as a conflict
      return tryToParseConflict(data);

    } else {
      // A 409 is passed to the inherited tryToParseConflict above; any other code becomes an error
      // naming it, e.g. "Status code: 500".
      return Response.error(new VolleyError("Status code: " + response.statusCode));
    }
  }
}
