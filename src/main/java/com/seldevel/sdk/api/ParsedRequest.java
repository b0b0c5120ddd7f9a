/*
 * A request whose listener is also its parser. parseNetworkResponse casts the listener to
 * ResponseParser and turns the raw response bytes into T, failing with a VolleyError when parse
 * returns null. BaseResponseParser forwards onSuccess and onError to another listener, so a caller
 * only has to write parse. ApiManager.createParsedRequest builds these requests.
 */
package com.seldevel.sdk.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public final class ParsedRequest<T> extends ApiRequest<T> {
    ParsedRequest(ResponseParser<T> handler, String baseUrl, JSONObject payload) {
        super(handler, baseUrl, payload);
    }

    @Override
    public final Response<T> parseNetworkResponse(NetworkResponse response) {
        // Without a ResponseParser listener, null is returned instead of a Response.
        if (listener != null && (listener instanceof ResponseParser)) {
            ResponseParser<T> parser = (ResponseParser<T>) listener;
            T resp = parser.parse(response.data);

            if (resp != null) {
                // The null cache entry means Volley does not store this response in its disk
                // cache.
                return Response.success(resp, null);
            } else {
                return Response.error(
                        new VolleyError("SeldevelGenericAPIRequestParser has returned a null object, failing"));
            }
        }

        return null;
    }

    /**
     * With a null delegate, both callbacks are dropped silently.
     */
    public static abstract class BaseResponseParser<T> implements ResponseParser<T> {
        protected ApiListener<T> delegate;

        public BaseResponseParser(ApiListener<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public final void onSuccess(ApiManager.ResponseWrapper<T> response) {
            if (delegate != null) {
                delegate.onSuccess(response);
            }
        }

        @Override
        public final void onError(ApiManager.ErrorType errorType) {
            if (delegate != null) {
                delegate.onError(errorType);
            }
        }
    }

    public static interface ResponseParser<T> extends ApiListener<T> {
        T parse(byte[] response);
    }
}
