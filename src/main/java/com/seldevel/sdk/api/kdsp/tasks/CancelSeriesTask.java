/*
 * Sends a delete request for series recordings through the inherited KdspDeleteApiRequest, passing
 * url, body and callback unchanged. The reply is judged by its status code alone; the body is
 * never read, so the callback never receives parsed data.
 */
package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspDeleteApiRequest;

import org.json.JSONObject;

/**
 * Task to cancel series recordings
 */
@SuppressWarnings("unused")
public class CancelSeriesTask extends KdspDeleteApiRequest<ProfileResponse> {

  public static final String TAG = "CancelSeriesTask";

  /**
   * Constructor for task
   *
   * @param url         - the request url
   * @param requestBody - the request body
   * @param callback    - will return operation result
   */
  public CancelSeriesTask(String url, JSONObject requestBody,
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

    // 200, 201 and 204 all count as success with a null result, and the null cache entry means
    // Volley caches nothing.
    if ((response.statusCode == 200) || (response.statusCode == 201) || (response.statusCode == 204)) {
      return Response.success(null, null);
    } else {
      // Every other status, 409 included, becomes an error naming the code, e.g. "Status code:
      // 409"; no conflict parsing is tried here.
      return Response.error(new VolleyError("Status code: " + response.statusCode));
    }
  }
}
