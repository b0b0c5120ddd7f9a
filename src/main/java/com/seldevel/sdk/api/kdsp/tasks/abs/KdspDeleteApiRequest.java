/*
 * Base class for DELETE requests: both constructors pass the DELETE method, URL and response
 * callback to KdspApiRequest, and one of them also keeps a JSON body.
 */
package com.seldevel.sdk.api.kdsp.tasks.abs;

import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspApiRequest;

import org.json.JSONObject;

public abstract class KdspDeleteApiRequest<T> extends KdspApiRequest<T> {


    protected KdspDeleteApiRequest(String absUrl, JSONObject jsonPostObject, AbsKdspAPIResponse<T> seldevelAPIResponse) {
        super(com.android.volley.Request.Method.DELETE, absUrl, seldevelAPIResponse);
        // Set after super() returns, so this body replaces whatever the parent constructor left in
        // the inherited mPostData field.
        mPostData = jsonPostObject;
    }

    protected KdspDeleteApiRequest(String absUrl, AbsKdspAPIResponse<T> seldevelAPIResponse) {
        super(com.android.volley.Request.Method.DELETE, absUrl, seldevelAPIResponse);
    }
}
