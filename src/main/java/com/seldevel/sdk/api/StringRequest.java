/*
 * Passes an API reply on as text, decoded with the charset the response headers name.
 */
package com.seldevel.sdk.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Hands the response body on as text.
 */
final class StringRequest extends ApiRequest<String> {

	public StringRequest(ApiListener<String> listener, String url, JSONObject params) {
		super(listener, url, params);
	}

	@Override
	public final Response<String> parseNetworkResponse(NetworkResponse response) {
		// A missing body becomes an empty string, never null.
		byte[] data = response.data == null ? new byte[0] : response.data;
		String text;
		try {
			// Without a charset in Content-Type, UTF-8 is used.
			text = new String(data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// For an unknown charset name, the bytes are decoded with the platform default
			// instead.
			text = new String(data);
		}
		return Response.success(text, null);
	}
}
