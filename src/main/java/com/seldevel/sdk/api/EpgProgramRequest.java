/*
 * Requests one channel's programmes for the day window an EpgQuery describes. The static
 * buildParams builds the body before the superclass constructor receives it, combining the SDK
 * init object without its Token entry, the channel id, the window as /Date(ms)/ strings, and the
 * UTC offset. The reply is streamed into instances of ApiManager's epgProgramClass. Each instance
 * is post-processed and de-duplicated, and the list is returned together with the query. An empty
 * result counts as an error.
 */
package com.seldevel.sdk.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.gson.GsonProvider;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

public final class EpgProgramRequest extends ApiRequest<EpgProgramResult> {

	/**
	 * Kept so the result can hand the query back to the listener.
	 */
	private EpgQuery query;
	
	public EpgProgramRequest(String url, ApiListener<EpgProgramResult> listener, EpgQuery query) {
		// buildParams is static because it runs inside the super call, before the instance exists.
		super(listener, url, buildParams(query));
		this.query = query;
	}

	@Override
	public final Response<EpgProgramResult> parseNetworkResponse(NetworkResponse response) {
		Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());
		List<EPGProgram> resultList = new ArrayList<EPGProgram>();
		try {
			String json = response.data == null ? null : new String(response.data);
			JsonReader topReader = json != null ? new JsonReader(new StringReader(json)) : null;
			topReader.beginArray();
			while(topReader.hasNext()) {
				// The element type is read from ApiManager's shared epgProgramClass at parse time,
				// not fixed at construction.
				EPGProgram opr = gson.fromJson(topReader, ApiManager.getInstance().epgProgramClass);
				if ((opr != null)) {
					opr.postParse();
					// contains relies on EPGProgram.equals and scans linearly, so de-duplication
					// costs grow quadratically with the number of programmes.
					if (!resultList.contains(opr)) {
						resultList.add(opr);
					}
				}
			}
			topReader.endArray();
			topReader.close();
		} catch (Exception e) {
			return Response.error(new VolleyError(e));
		}
		
		// An empty array is reported as an error, so a successful reply never carries an empty
		// programme list.
		if (resultList.isEmpty()) {
			return Response.error(new VolleyError());
		}
		
		return Response.success(new EpgProgramResult(resultList, query), null);
	}

	@Override
	public final boolean requiresToken() {
		return true;
	}
	
	private static JSONObject buildParams(EpgQuery epgQuery) {
		JSONObject body = new JSONObject();
		
		try {
			JSONObject initObj = SeldevelSDK.getApiClient().getInitObject();
			// The Token entry is removed from the init object before it is embedded as initObj.
			initObj.remove("Token");
			body.put("initObj", initObj);
			body.put("picSize", "70x52");
			body.put("channelID", epgQuery.channelId);
			long fromDate = epgQuery.startTime;
			long toDate = epgQuery.endTime;
			// shift the start back by twice the UTC offset unless the check is skipped
			if (!SeldevelSDK.isSkipCheck()) {
				// Example: an offset of 3 hours gives 3 * 2 * 3,600,000 = 21,600,000 ms, moving
				// fromDate six hours earlier; toDate is not shifted.
				fromDate -= ApiManager.getTimezoneOffsetHours() * 2 * 1000 * 60 * 60 ;
			}
			// Both bounds are sent as epoch milliseconds wrapped in /Date(...)/ strings.
			body.put("fromDate", "/Date("+ fromDate +")/");
			body.put("toDate", "/Date("+ toDate +")/");
			body.put("utcOffSet", ApiManager.getTimezoneOffsetHours());
			body.put("MethodName", "GetEPGChannelProgrammeByDates");

		} catch (JSONException e) {
			// A JSON failure is only printed, and whatever body was built so far is still
			// returned.
			e.printStackTrace();
		}
		return body;
		
	}
	
	
}
