/*
 * Request that sets the inherited initObjPending flag whenever its body is built. It parses the
 * whole reply as a single MenuItem with the EPG-format Gson.
 */
package com.seldevel.sdk.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.MenuItem;
import com.seldevel.sdk.logic.gson.GsonProvider;

import org.json.JSONObject;

import com.google.gson.Gson;

final class MenuItemRequest extends ApiRequest<MenuItem> {
	
	public MenuItemRequest(ApiListener<MenuItem> listener, String requestUrl, JSONObject params) {
		super(listener, requestUrl, params);
	}
	
	@Override 
	public final byte[] getBody() throws AuthFailureError {
		// Set before delegating, so the flag is already true when super.getBody builds the bytes.
		initObjPending = true;
		return super.getBody();
	}

	@Override
 	public final Response<MenuItem> parseNetworkResponse(NetworkResponse response) {
		String json = response.data == null ? null : new String(response.data);
		Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());
		// Gson returns null for a null or empty body, which the check below turns into an error
		// response.
		MenuItem item = gson.fromJson(json, MenuItem.class);
		
		if (item == null) {
			return Response.error(new VolleyError());
		} else {
			return Response.success(item, null);
		}
    }
	
}
