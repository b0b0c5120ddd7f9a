/*
 * Base for PUT requests, which UpdateProfileTask extends: the method is fixed to PUT, and the
 * three-argument constructor also stores the JSON body in the inherited mPostData.
 */
package com.seldevel.sdk.api.kdsp.tasks.abs;

import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspApiRequest;

import org.json.JSONObject;

public abstract class KdspPutApiRequest<T> extends KdspApiRequest<T> {


    protected KdspPutApiRequest(String absUrl, JSONObject jsonPostObject, AbsKdspAPIResponse<T> seldevelAPIResponse) {
        super(com.android.volley.Request.Method.PUT, absUrl, seldevelAPIResponse);
        // Set after super() so the supplied body overrides the parent's value.
        mPostData = jsonPostObject;
    }

    protected KdspPutApiRequest(String absUrl, AbsKdspAPIResponse<T> seldevelAPIResponse) {
        super(com.android.volley.Request.Method.PUT, absUrl, seldevelAPIResponse);
    }
}
