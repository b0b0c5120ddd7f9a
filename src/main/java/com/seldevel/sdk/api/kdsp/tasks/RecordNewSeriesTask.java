package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspPostApiRequest;

import org.json.JSONObject;

/**
 * Task to create new series recordings
 */
@SuppressWarnings("unused")
public class RecordNewSeriesTask extends KdspPostApiRequest<ProfileResponse> {
  //timeout in seconds, converted to milliseconds for the retry policy
  private static final int NEW_SERIES_TIMEOUT_MS = 120;

  /**
   * Constructor for task
   *
   * @param url                 - the request url
   * @param recordNewSeriesBody - series request body
   * @param callback            - will return operation result
   */
  public RecordNewSeriesTask(String url, JSONObject recordNewSeriesBody,
                             AbsKdspAPIResponse<ProfileResponse> callback) {
    super(url, recordNewSeriesBody, callback);
    // 120 * 1000 gives a first timeout of 120000 ms, with up to 2 retries and backoff 2. Volley
    // grows the timeout by timeout × 2 on each retry: 120000, then 360000, then 1080000 ms.
    setRetryPolicy(new DefaultRetryPolicy(NEW_SERIES_TIMEOUT_MS * 1000, 2, 2f));
  }

  @Override
  public Response<ProfileResponse> parseNetworkResponse(NetworkResponse response) {
    new StringBuilder("parseNetworkResponse: ").append(response.statusCode);

    String data = response.data == null ? null : new String(response.data);

    // Only 200 is success here. A 201 or 204 falls through to the generic error, unlike
    // RecordProgramTask.
    if (response.statusCode == 200) {
      return Response.success(null, null);
    } else if (response.statusCode == 409) {
      //parse as a conflict
      return tryToParseConflict(data);

    } else {
      return Response.error(new VolleyError("Status code: " + response.statusCode));
    }
  }

}
