/*
 * Request that reads the reply as a JSON array of channel objects and builds an EPGChannel from
 * each element.
 */
package com.seldevel.sdk.api;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.catalog.EPGChannel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChannelListRequest extends ApiRequest<List<EPGChannel>> {

	public ChannelListRequest(ApiListener<List<EPGChannel>> listener, String url, JSONObject params) {
		super(listener, url, params);
	}
	
	@Override
	public final Response<List<EPGChannel>> parseNetworkResponse(NetworkResponse response) {
		String json = response.data == null ? null : new String(response.data);
		List<EPGChannel> result = new ArrayList<EPGChannel>();
		
		if (!TextUtils.isEmpty(json)) {
			try {
				// The body must be a top-level JSON array. An object or malformed text throws
				// JSONException, which becomes an error response.
				JSONArray channels = new JSONArray(json);			
				for (int i = 0; i < channels.length(); i++) {
					JSONObject channelJSON = channels.getJSONObject(i);
					// Each element is turned back into text because fromJSONData takes a JSON
					// string. An element that is not an object throws JSONException above.
					EPGChannel channel = EPGChannel.fromJSONData(channelJSON.toString());
					result.add(channel);
				}				
				
				// The cache entry is null, so Volley stores nothing for this reply.
				return Response.success(result, null);		
			} catch (JSONException e) {
				return Response.error(new VolleyError(e));
			}
			
		}
		return null;
		
	}
}
