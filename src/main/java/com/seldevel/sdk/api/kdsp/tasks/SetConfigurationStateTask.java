/*
 * Sends a PUT whose body is always the single character "1" in UTF-8, whichever constructor built
 * the task. A 200 or 204 reply is reported as a null-result success, and any other code is
 * reported as an error.
 */
package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspPutApiRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * KDSP set configuration state task
 */
@SuppressWarnings("unused")
public class SetConfigurationStateTask<T> extends KdspPutApiRequest<T> {

  public SetConfigurationStateTask(String url, JSONObject requestBody, AbsKdspAPIResponse<T> callback) {
    super(url, requestBody, callback);
  }

  public SetConfigurationStateTask(String url, AbsKdspAPIResponse<T> callback) {
    super(url, null, callback);
  }

  @Override
  public byte[] getBody() throws AuthFailureError {

    try {
      // UTF-8 is a charset every Java platform must support, so the empty-array fallback is not
      // expected to be reached.
      return ("1").getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return new byte[0];
    }
  }

  @Override
  public Response<T> parseNetworkResponse(NetworkResponse response) {
    new StringBuilder("parseNetworkResponse: ").append(response);

    // Only 200 and 204 succeed; 201 and every other code give a VolleyError with no message.
    if ((response.statusCode == 200) || (response.statusCode == 204)) {
      return Response.success(null, null);
    } else {
      return Response.error(new VolleyError());
    }
  }
}
