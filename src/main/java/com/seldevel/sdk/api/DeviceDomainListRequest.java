/*
 * Request that streams the reply, a JSON array, into DeviceDomainResponse objects using a Gson
 * built for the EPG date format. It copies the inherited headers and overrides Accept-Encoding,
 * then parses element by element. An empty or missing body succeeds with an empty list, and any
 * parse exception fails the request.
 */
package com.seldevel.sdk.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.catalog.DeviceDomainResponse;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.logic.gson.GsonProvider;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

public final class DeviceDomainListRequest extends ApiRequest<ArrayList<DeviceDomainResponse>> {

	public DeviceDomainListRequest(ApiListener<ArrayList<DeviceDomainResponse>> listener, String url, JSONObject params) {
		super(listener, url, params);
	}
	
	@Override
	public final Map<String, String> getHeaders() throws AuthFailureError {
		// A new map is filled from super, so the added entry leaves the map returned by super
		// untouched.
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(super.getHeaders());
		// An empty Accept-Encoding asks the server to apply no content coding, so the body arrives
		// uncompressed; this replaces any value super set.
		map.put("Accept-Encoding", "");
		return map;
	}
	
	@Override
	public final Response<ArrayList<DeviceDomainResponse>> parseNetworkResponse(NetworkResponse response) {
		ArrayList<DeviceDomainResponse> resultList = new ArrayList<DeviceDomainResponse>();
		
		// Dates in these objects are read with the same pattern as programme dates.
		Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());
		try {
			final String json = response.data == null ? null : new String(response.data);
			if (!TextUtils.isEmpty(json)) {
				// JsonReader pulls one array element at a time instead of building a tree of the
				// whole reply.
				JsonReader topReader = new JsonReader(new StringReader(json));
				topReader.beginArray();
				while(topReader.hasNext()) {
					DeviceDomainResponse opr = gson.fromJson(topReader, DeviceDomainResponse.class);
					// A JSON null element deserializes to null and is skipped.
					if (opr != null) {
						resultList.add(opr);
					} 
				}
				
				topReader.endArray();
				topReader.close();	
			}
		} catch (Exception e) {
			// Malformed JSON, a top level that is not an array, or a type mismatch all end here as
			// an error response carrying the exception.
			return Response.error(new VolleyError(e));
		}
		return Response.success(resultList, null);
	}
}
