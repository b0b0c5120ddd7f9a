/*
 * Turns the SSO sign-in reply into a SignInResponse for the listener. The body is read as text and
 * parsed with Gson set to the EPG date format. A parse failure or an empty result becomes a Volley
 * error. The raw JSON is then handed to the user object.
 */
package com.seldevel.sdk.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.SignInResponse;
import com.seldevel.sdk.logic.gson.GsonProvider;

import org.json.JSONObject;

/**
 * SSO sign-in; the body is one SignInResponse object.
 */
final class SignInRequest extends ApiRequest<SignInResponse> {

	public SignInRequest(ApiListener<SignInResponse> listener, String url, JSONObject params) {
		super(listener, url, params);
	}

	@Override
	public final Response<SignInResponse> parseNetworkResponse(NetworkResponse response) {
		// Null data gives null text, and Gson returns null for null input, which ends in the error
		// below.
		String json = response.data == null ? null : new String(response.data);
		Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());
		SignInResponse signInResponse;
		// Gson reports malformed JSON with runtime exceptions, so those are caught here and passed
		// on as the error's cause.
		try {
			signInResponse = gson.fromJson(json, SignInResponse.class);
		} catch (RuntimeException e) {
			return Response.error(new VolleyError(e));
		}
		if (signInResponse == null) {
			return Response.error(new VolleyError());
		}
		// The user keeps the whole reply as its raw JSON, which the user-data validator reads.
		if (signInResponse.getUser() != null) {
			signInResponse.getUser().postParse(json);
		}
		// The null cache entry means Volley keeps no cached copy of this reply.
		return Response.success(signInResponse, null);
	}
}
