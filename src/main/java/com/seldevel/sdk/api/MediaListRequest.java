/*
 * Request that decodes the reply as UTF-8 and streams a JSON array into Media objects or a chosen
 * subclass, skipping null elements. Unlike the programme lists, parsed items get no
 * post-processing step. Any exception becomes an error response carrying it.
 */
package com.seldevel.sdk.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.logic.gson.GsonProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

final class MediaListRequest extends ApiRequest<List<Media>> {
	
	/**
	 * Class Gson instantiates for each element; when null, the parser uses Media itself.
	 */
	private Class<? extends Media> mediaClass;
	
	public MediaListRequest(ApiListener<List<Media>> listener, String url, JSONObject params, Class<? extends Media> mediaClass) {
		super(listener, url, params);
		this.mediaClass = mediaClass;
	}
	
	@Override
	public final Response<List<Media>> parseNetworkResponse(NetworkResponse response) {
		List<Media> resultList = new ArrayList<Media>();
		
		Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());
		
		try {
			// A null body makes this constructor throw, which ends in the error response below.
			InputStream in = new ByteArrayInputStream(response.data);
			JsonReader topReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
			topReader.beginArray();
			while(topReader.hasNext()) {
				Media opr = gson.fromJson(topReader, mediaClass == null ? Media.class : mediaClass);
				// A JSON null element deserializes to null and is left out of the list.
				if ((opr != null)) {
					resultList.add(opr);
				}
			}
			topReader.endArray();
			topReader.close();
			in.close();
		} catch (Exception e) {
			return Response.error(new VolleyError(e));
		}
		return Response.success(resultList, null);
	}
}
