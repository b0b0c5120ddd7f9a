/*
 * Request sent with no parameters whose reply is handed back as a raw JSONObject.
 */
package com.seldevel.sdk.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

final class RawJsonRequest extends ApiRequest<JSONObject> {

	/**
	 * Never reassigned here, so requiresToken returns true for every instance.
	 */
	private boolean cacheable = true;
	
	public RawJsonRequest(ApiListener<JSONObject> listener, String url) {
		super(listener, url, null);
	}
	
	@Override
	public final boolean requiresToken() {
		return cacheable;
	}
	
	@Override
	public final Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		final String json = response.data == null ? null : new String(response.data);
		
		try {
			// A body that is not a JSON object, or any other parse failure, becomes an error
			// response carrying the exception. A success carries no cache entry.
			return Response.success(new JSONObject(json), null);
		} catch (Exception e) {
			return Response.error(new VolleyError(e));
		}
	}

	
}
