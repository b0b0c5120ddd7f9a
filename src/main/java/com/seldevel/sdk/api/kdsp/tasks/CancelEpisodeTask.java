package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspDeleteApiRequest;

import org.json.JSONObject;

/**
 * A task to cancel an episode recording
 */
@SuppressWarnings("unused")
public class CancelEpisodeTask extends KdspDeleteApiRequest<ProfileResponse> {

  public static final String TAG = "CancelEpisodeTask";

  /**
   * constructor for task.
   *
   * @param url         - the url to delete on
   * @param requestBody - body to send on delete
   * @param callback    - will return operation result
   */
  public CancelEpisodeTask(String url, JSONObject requestBody,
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

    // Decoded before the status check with the platform default charset. It stays null when the
    // response carried no bytes, and only the 409 branch reads it.
    String data = response.data == null ? null : new String(response.data);

    // 200, 201 and 204 all count as success. The callback then gets a null ProfileResponse, and
    // nothing is cached because the cache entry is null.
    if ((response.statusCode == 200) || (response.statusCode == 201) || (response.statusCode == 204)) {
      return Response.success(null, null);
    } else if (response.statusCode == 409) {
      // A 409 body goes to the shared conflict parser, which must accept a null body.
      return tryToParseConflict(data);

    } else {
      return Response.error(new VolleyError("Status code: " + response.statusCode));
    }
  }
}
