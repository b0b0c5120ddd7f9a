package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspDeleteApiRequest;

import org.json.JSONObject;

/**
 * a task to remove a single recording program
 */
@SuppressWarnings("unused")
public class DeleteRecordingProgramTask extends KdspDeleteApiRequest<ProfileResponse> {

  public static final String TAG = "DeleteRecordingProgramTask";

  /**
   * constructor for task.
   *
   * @param url         - the url to delete on
   * @param requestBody - body to send on delete
   * @param callback    - will return operation result
   */
  public DeleteRecordingProgramTask(String url, JSONObject requestBody,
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

    // 200, 201 and 204 all count as success. The callback receives a null ProfileResponse, and the
    // null cache entry keeps the response out of the cache.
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
