/*
 * Request whose reply body is read as text and turned into a Boolean.
 */
package com.seldevel.sdk.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

final class BooleanRequest extends ApiRequest<Boolean> {

	public BooleanRequest(ApiListener<Boolean> listener, String request, JSONObject params) {
		super(listener, request, params);
	}

	@Override
	public final Response<Boolean> parseNetworkResponse(NetworkResponse response) {
		if (response.data != null) {
			// Only a body exactly equal to "true" yields true. "True", " true" or a quoted
			// "\"true\"" all yield false, and the bytes are decoded with the platform default
			// charset.
			return Response.success(Boolean.valueOf(new String(response.data).equals("true")), null);
		}
		return Response.error(new VolleyError());
	}
}
