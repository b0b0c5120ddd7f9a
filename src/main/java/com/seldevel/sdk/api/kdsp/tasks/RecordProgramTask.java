package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspPutApiRequest;

import org.json.JSONObject;

/**
 * Task to create a single recording of a program
 */
@SuppressWarnings("unused")
public class RecordProgramTask extends KdspPutApiRequest<ProfileResponse> {

  public static final String TAG = "RecordProgramTask";

  /**
   * constructor for task.
   *
   * @param url         - url to record a program
   * @param requestBody - body of program
   * @param callback    - will return operation result
   */
  public RecordProgramTask(String url, JSONObject requestBody, AbsKdspAPIResponse<ProfileResponse> callback) {
    super(url, requestBody, callback);
  }

  @Override
  public String getUrl() {
    return super.getUrl();
  }

  @Override
  public Response<ProfileResponse> parseNetworkResponse(NetworkResponse response) {
    new StringBuilder("parseNetworkResponse: ").append(response.statusCode);

    // Decoded with the platform default charset before the status check. It is null when there are
    // no bytes, and only the 409 branch reads it.
    String data = response.data == null ? null : new String(response.data);
    // 200, 201 and 204 are success, with a null ProfileResponse and no cache entry.
    if ((response.statusCode == 200) || (response.statusCode == 201) || (response.statusCode == 204)) {
      return Response.success(null, null);
    } else if (response.statusCode == 409) {
      //parse a conflict
      return tryToParseConflict(data);

    } else {
      return Response.error(new VolleyError("Status code: " + response.statusCode));
    }
  }
}
