/*
 * Base for HEAD requests: fixes the HTTP method to HEAD and hands the URL and callback to
 * KdspApiRequest, optionally storing a JSON body in the inherited mPostData.
 */
package com.seldevel.sdk.api.kdsp.tasks.abs;

import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspApiRequest;

import org.json.JSONObject;

public abstract class KdspHeadApiRequest<T> extends KdspApiRequest<T> {


    protected KdspHeadApiRequest(String absUrl, JSONObject jsonPostObject, AbsKdspAPIResponse<T> seldevelAPIResponse) {
        super(com.android.volley.Request.Method.HEAD, absUrl, seldevelAPIResponse);
        // Assigned only after the parent constructor has run, so it wins over any value set there.
        mPostData = jsonPostObject;
    }

    protected KdspHeadApiRequest(String absUrl, AbsKdspAPIResponse<T> seldevelAPIResponse) {
        super(com.android.volley.Request.Method.HEAD, absUrl, seldevelAPIResponse);
    }
}
