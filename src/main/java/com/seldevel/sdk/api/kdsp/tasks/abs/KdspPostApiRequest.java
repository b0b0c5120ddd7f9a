/*
 * Base for POST requests; the two constructors differ only in whether a JSON body is stored in
 * mPostData after KdspApiRequest is set up with the POST method.
 */
package com.seldevel.sdk.api.kdsp.tasks.abs;

import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspApiRequest;

import org.json.JSONObject;

public abstract class KdspPostApiRequest<T> extends KdspApiRequest<T> {


    protected KdspPostApiRequest(String absUrl, JSONObject jsonPostObject, AbsKdspAPIResponse<T> seldevelAPIResponse) {
        super(com.android.volley.Request.Method.POST, absUrl, seldevelAPIResponse);
        mPostData = jsonPostObject;
    }

    /**
     * Body-less variant: mPostData stays as the parent constructor left it.
     */
    protected KdspPostApiRequest(String absUrl, AbsKdspAPIResponse<T> seldevelAPIResponse) {
        super(com.android.volley.Request.Method.POST, absUrl, seldevelAPIResponse);
    }
}
