/*
 * Base for every gateway request: a Volley POST whose URL is the gateway base plus the payload's
 * method name and app parameters, and whose body is the remaining JSON payload. Results reach an
 * ApiListener on both paths. deliverResponse wraps a parsed value in ResponseWrapper, while
 * ErrorHandler maps HTTP status and connectivity failures to ErrorType values. Both paths finish
 * by removing the request from ApiManager's id map. Subclasses supply parseNetworkResponse and may
 * override requiresToken. A 401 on most requests triggers a session refresh and sends the same
 * request again through addRequest.
 */
package com.seldevel.sdk.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.api.url.AbstractSeldevelRequest;
import com.seldevel.sdk.api.url.UrlHelper;
import com.seldevel.sdk.logic.SeldevelSDK;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest<T> extends Request<T> {
    protected ApiListener<T> listener = null;
    protected JSONObject payload = null;
    /**
     * When null, getPriority falls back to Volley's own default.
     */
    Priority priority;
    protected String marker = "ee";
    protected JSONObject extraParams = null;
    /**
     * When true, getBody rebuilds initObj from the API client at send time instead of using the
     * one stored in the payload.
     */
    protected boolean initObjPending = false;

    private boolean cancelled = false;
    /**
     * Assigned by ApiManager.addRequest and 0 until then. It is the key used to remove the request
     * from the id map.
     */
    int requestId;

    /**
     * Creates a POST request to the given URL whose errors are reported to the given handler.
     *
     * @param url
     * @param listener
     */
    private ApiRequest(String url, ErrorHandler listener) {
        // Volley's constructor must run first, so the handler's back-link is set just after it,
        // before the request can be queued or fail.
        super(Method.POST, url, listener);
        listener.request = this;
        this.priority = Priority.LOW;
    }

    /**
     * Has a null URL, no listener and no payload, so subclasses must set whatever they send.
     */
    protected ApiRequest() {
        this(null, new ErrorHandler());
    }

    ApiRequest(ApiListener<T> listener, String baseUrl, JSONObject payload) {
        // buildUrl runs before the payload is stored and removes MethodName from it, so the sent
        // body never contains that key.
        this(buildUrl(baseUrl, payload), new ErrorHandler());
        this.listener = listener;
        this.payload = payload;
        this.priority = Priority.LOW;
    }

    // Moves the payload's "MethodName" into the URL.
    private static String buildUrl(String baseUrl, JSONObject payload) {
        // Example: base "…jsonpostgw.aspx?m=" and MethodName "GetMenu" give
        // "…jsonpostgw.aspx?m=GetMenu", before app parameters are added. A missing or empty name
        // leaves the base URL unchanged.
        if (payload != null) {
            String methodName = payload.optString("MethodName");
            if (!TextUtils.isEmpty(methodName)) {
                payload.remove("MethodName");
                return UrlHelper.addAppParams(baseUrl.concat(methodName));
            }
        }
        return UrlHelper.addAppParams(baseUrl);
    }

    @Override
    public void addMarker(String tag) {
        super.addMarker(tag);

        if (tag != null) {
            // Volley adds this marker when a network dispatcher takes the request off the queue,
            // so the log line shows when sending actually starts.
            if (tag.equals("network-queue-take")) {
                SeldevelSDK.getLogger().info(this.getClass().getName(), "request queue-take [" + this.toString() + "]");
            }
        }
    }

    /**
     * Token is set only when non-empty; otherwise the init object keeps whatever Token it already
     * had. With a null payload, nothing is attached.
     */
    public final void attachInitObj() {
        JSONObject initObj = SeldevelSDK.getApiClient().getInitObject();
        try {
            String currentToken = SeldevelSDK.getApiClient().getToken();
            if( !TextUtils.isEmpty( currentToken ) ) {
                initObj.put("Token", currentToken);
            }
            if (payload != null) {
                payload.put("initObj", initObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (initObjPending) {
            try {
                // Reparsing the payload replaces the field with a copy before initObj is
                // overwritten.
                payload = new JSONObject(payload.toString());
                JSONObject initObj = SeldevelSDK.getApiClient().getInitObject();
                payload.put("initObj", initObj);
            } catch (JSONException e) {
                SeldevelSDK.getLogger().info(this.getClass().getName(), "Failed creating new init object");
            }
        }

        if (payload == null) {
            return new byte[0];
        }

        // Encoded with the platform's default charset.
        return payload.toString().getBytes();
    }

    /**
     * The listener is notified before removal. A request with no listener is still removed.
     */
    protected final void finishWithError(ApiManager.ErrorType type) {
        if (listener != null) {
            listener.onError(type);
        }

        ApiManager.getInstance().removeRequest(this);
    }

    @Override
    public void deliverResponse(T response) {
        if (listener != null) {
            ApiManager.ResponseWrapper<T> wrapper = new ApiManager.ResponseWrapper<T>();
            wrapper.setResponse(response);
            listener.onSuccess(wrapper);
        }

        ApiManager.getInstance().removeRequest(this);
    }

    @Override
    public Priority getPriority() {
        // Volley's default priority is NORMAL, which differs from the LOW that ApiRequest's
        // constructors set.
        return priority == null ?
                super.getPriority()
                : priority;
    }

    /**
     * false is the default, and it makes ApiManager.sendWithToken wait for the session's token
     * refresh before sending. Subclasses return true to be queued immediately.
     */
    public boolean requiresToken() {
        return false;
    }

    /**
     * Turns Volley failures into ErrorType values for the owning request. It is linked to that
     * request in ApiRequest's private constructor.
     */
    static final class ErrorHandler implements Response.ErrorListener {

        ApiRequest<?> request;

        private ErrorHandler() {
        }

        @Override
        public final void onErrorResponse(VolleyError error) {
            error.printStackTrace();

            if (request != null) {

                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    // Requests of type AbstractSeldevelRequest only get TOKEN_AUTH_ERROR, without
                    // token invalidation or a retry.
                    if (!(request instanceof AbstractSeldevelRequest)) {
                        // Runs before the branch, so a 401 on a TokenRequest also asks the session
                        // to refresh before the session is cleared.
                        SeldevelSDK.getClientSettings().session.refresh();
                        if( request instanceof TokenRequest ) {
                            SeldevelSDK.getClientSettings().session.clear();
                        } else  {
                            // addRequest gives the request a new id and queues it again; the
                            // listener gets the outcome of that retry.
                            ApiManager.getInstance().addRequest(request);
                            return;
                        }
                    }
                    request.finishWithError(ApiManager.ErrorType.TOKEN_AUTH_ERROR);
                } else if (error.networkResponse != null && error.networkResponse.statusCode == 400 && request instanceof TokenRequest) {
                    SeldevelSDK.getClientSettings().session.clear();
                    request.finishWithError(ApiManager.ErrorType.TOKEN_AUTH_ERROR);
                } else if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                    request.finishWithError(ApiManager.ErrorType.FORBIDDEN_AUTH_ERROR);
                } else {
                    // Timeouts, parse errors and any status other than 401 or 403 are reported as
                    // BE_DOWN_ERROR. Only a NoConnectionError gives NO_CONNECTION_ERROR.
                    boolean isConnection = (error instanceof NoConnectionError);

                    if (!isConnection) {
                        request.finishWithError(ApiManager.ErrorType.BE_DOWN_ERROR);
                    } else if (isConnection) {
                        request.finishWithError(ApiManager.ErrorType.NO_CONNECTION_ERROR);
                    } else {
                        request.finishWithError(ApiManager.ErrorType.NETWORK_ERROR);
                    }
                }
            }
        }
    }
}
