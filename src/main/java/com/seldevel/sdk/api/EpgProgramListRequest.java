/*
 * Request that decodes the reply as UTF-8 and streams a JSON array of programmes into EPGProgram
 * objects or a chosen subclass. Each parsed programme has postParse called before it is added, so
 * the list holds post-processed objects. Any exception is logged and turned into an error
 * response. The request declares a JSON body in UTF-8.
 */
package com.seldevel.sdk.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.gson.GsonProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

final class EpgProgramListRequest extends ApiRequest<List<EPGProgram>> {
	
	/**
	 * Class Gson instantiates for each element; when null, the parser uses EPGProgram itself.
	 */
	private Class<? extends EPGProgram> programClass;
	
	public EpgProgramListRequest(ApiListener<List<EPGProgram>> listener, String url, JSONObject params, Class<? extends EPGProgram> programClass) {
		super(listener, url, params);
		this.programClass = programClass;
	}

	@Override
	 public final Response<List<EPGProgram>> parseNetworkResponse(NetworkResponse response) {
		 List<EPGProgram> resultList = new ArrayList<EPGProgram>();
		 
		 Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());
		 
		 try {
			 // A null body makes this constructor throw, which lands in the catch below as an
			 // error response.
			 InputStream in = new ByteArrayInputStream(response.data);
			 // Decodes explicitly as UTF-8 rather than with the platform default charset.
			 JsonReader topReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
			 topReader.beginArray();
			 while(topReader.hasNext()) {
				 EPGProgram opr = gson.fromJson(topReader, programClass == null ? EPGProgram.class : programClass);
				 if (opr != null) {
					 // postParse runs on each object before it enters the list, so callers receive
					 // objects with that step already applied.
					 opr.postParse();
					 resultList.add(opr);
				 } 
			 }
			 topReader.endArray();
			 topReader.close();
			 in.close();
		 } catch (Exception e) {
			 SeldevelSDK.getInstance();
			 // Logs the exception under this class's name before it is handed to Volley as the
			 // error cause.
			 Logger.error(getClass().getName(), "EPGProgramListTask failing, dumping exception", e);
			 return Response.error(new VolleyError(e));
		 }
		 return Response.success(resultList, null);
	 }

	@Override
	public final String getBodyContentType() {
		// Declares the outgoing request body as JSON in UTF-8.
		return "application/json; charset=utf-8";
	}
}
