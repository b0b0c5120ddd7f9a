/*
 * Parses a reply body that must be a JSON array into a list of strings. The whole array is read
 * before anything is returned.
 */
package com.seldevel.sdk.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body must be a top-level JSON array of strings.
 */
final class StringListRequest extends ApiRequest<List<String>> {

	public StringListRequest(ApiListener<List<String>> listener, String url, JSONObject params) {
		super(listener, url, params);
	}

	@Override
	public final Response<List<String>> parseNetworkResponse(NetworkResponse response) {
		String json = response.data == null ? null : new String(response.data);
		List<String> result = new ArrayList<String>();
		try {
			// Any item that fails to read turns the whole reply into an error, so no partial list
			// is ever delivered. For example, ["a","b"] gives the list [a, b].
			JSONArray items = new JSONArray(json);
			for (int i = 0; i < items.length(); i++) {
				result.add(items.getString(i));
			}
		} catch (JSONException | NullPointerException e) {
			return Response.error(new VolleyError(e));
		}
		return Response.success(result, null);
	}
}
