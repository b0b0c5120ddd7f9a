package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspPostApiRequest;

import org.json.JSONObject;

/**
 * Creating a new folder
 */
@SuppressWarnings("unused")
public class CreateFolderTask<T> extends KdspPostApiRequest<T> {

  /**
   * Instantiates a new create folder task.
   *
   * @param url         the url
   * @param requestBody the request body
   * @param callback    the callback
   */
  public CreateFolderTask(String url, JSONObject requestBody, AbsKdspAPIResponse<T> callback) {
    super(url, requestBody, callback);
  }

  @Override
  public Response<T> parseNetworkResponse(NetworkResponse response) {
    new StringBuilder("parseNetworkResponse: ").append(response);

    // Only 200 is success, with a null result and no cache entry. 201, 204 and every other status
    // give a VolleyError carrying neither message nor status.
    if (response.statusCode == 200) {
      return Response.success(null, null);
    } else {
      return Response.error(new VolleyError());
    }
  }
}
