/*
 * Posts a logout through KdspPostApiRequest using the constructor that takes no body. Only a 200
 * reply counts: handleAuthToken then runs on it and the callback gets a null result, while any
 * other status yields a VolleyError with no message.
 */
package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspPostApiRequest;

/**
 * Task for KDSP logout operation
 */
@SuppressWarnings("unused")
public class LogoutTask extends KdspPostApiRequest<Void> {

    public LogoutTask(String url, AbsKdspAPIResponse<Void> callback) {
        super(url, callback);
    }

    @Override
    public Response<Void> parseNetworkResponse(NetworkResponse response) {
        if (response.statusCode == 200) {
            handleAuthToken(response);
            return Response.success(null, null);
        } else {
            return Response.error(new VolleyError());
        }
    }

}
