package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspDeleteApiRequest;

import org.json.JSONObject;

/**
 * Task to delete series recordings
 */
@SuppressWarnings("unused")
public class DeleteSeriesTask extends KdspDeleteApiRequest<ProfileResponse> {

  public static final String TAG = "DeleteSeriesTask";

  /**
   * Constructor for task
   *
   * @param url         - the url to delete on
   * @param requestBody - body to send on delete
   * @param callback    - will return operation result
   */
  public DeleteSeriesTask(String url, JSONObject requestBody,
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

    // Success accepts 200, 201 and 204 alike, with a null result and nothing cached.
    if ((response.statusCode == 200) || (response.statusCode == 201) || (response.statusCode == 204)) {
      return Response.success(null, null);
    } else if (response.statusCode == 409) {
      //parse a conflict
      return tryToParseConflict(response.data != null ? new String(response.data) : null);

    } else {
      return Response.error(new VolleyError("Status code: " + response.statusCode));
    }
  }
}
