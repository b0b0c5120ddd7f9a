/*
 * Base for GET requests: fixes the HTTP method to GET and, unlike the sibling bases, has no
 * constructor that takes a JSON body.
 */
package com.seldevel.sdk.api.kdsp.tasks.abs;

import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspApiRequest;

public abstract class KdspGetApiRequest<T> extends KdspApiRequest<T> {

    protected KdspGetApiRequest(String absUrl, AbsKdspAPIResponse<T> seldevelAPIResponse) {
        super(com.android.volley.Request.Method.GET, absUrl, seldevelAPIResponse);
    }
}
