/*
 * Parses the RefreshAccessToken reply into a TokenResponse with Gson, using the EPG date format,
 * and gives Volley either that object or an error.
 */
package com.seldevel.sdk.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.seldevel.sdk.authorization.token.TokenResponse;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.logic.gson.GsonProvider;

import org.json.JSONObject;

/**
 * RefreshAccessToken; ApiRequest's error handler tells the token manager when it fails.
 */
final class TokenRequest extends ApiRequest<TokenResponse> {

	public TokenRequest(ApiListener<TokenResponse> listener, String url, JSONObject params) {
		super(listener, url, params);
	}

	@Override
	public final Response<TokenResponse> parseNetworkResponse(NetworkResponse response) {
		// Null data gives null text, and Gson returns null for it, which ends in the check below.
		String json = response.data == null ? null : new String(response.data);
		Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());
		TokenResponse tokenResponse;
		try {
			tokenResponse = gson.fromJson(json, TokenResponse.class);
		} catch (RuntimeException e) {
			return Response.error(new VolleyError(e));
		}
		// Both token strings are required. The expirations are primitive longs, so a reply that
		// leaves them out still passes here with expiration 0.
		if (tokenResponse == null || tokenResponse.accessToken == null || tokenResponse.refreshToken == null) {
			return Response.error(new VolleyError());
		}
		return Response.success(tokenResponse, null);
	}
}
