package com.seldevel.sdk.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * A request that is responsible for handling a void response.
 * The response code must be HttpStatus.SC_OK in order to be successful.
 */
final class VoidRequest extends ApiRequest<Void> {

    public VoidRequest(ApiListener<Void> mListener, String url, JSONObject params) {
        super(mListener, url, params);
    }

    @Override
    public Response<Void> parseNetworkResponse(NetworkResponse response) {
        // Only exactly 200 succeeds. Any other status, including other 2xx codes, is reported as
        // an error, and the body is never read.
        if (response.statusCode == HttpStatus.SC_OK) {
            return Response.success(null, null);
        }
        return Response.error(new VolleyError());
    }

}
