/*
 * Callback contract for KDSP requests: onData receives a parsed response and onError receives an
 * ErrorType. The nested simple implementation forwards both calls to an optional wrapped callback
 * and drops them when none is set.
 */
package com.seldevel.sdk.api.kdsp;

import com.seldevel.sdk.api.ApiManager;

public interface AbsKdspAPIResponse<T> {

    void onData(KdspAPIManager.APIResponse<T> s);

    void onError(ApiManager.ErrorType error);

    class SimpleKdspAPIResponse<T> implements AbsKdspAPIResponse<T> {

        public static final String TAG = SimpleKdspAPIResponse.class.getName();
        protected AbsKdspAPIResponse<T> mResponse;

        @SuppressWarnings("unchecked")
        public AbsKdspAPIResponse setResponse(AbsKdspAPIResponse<T> response) {
            // Returns this so the wrapper can be set up in one chained expression; passing null
            // turns forwarding off.
            mResponse = response;
            return this;
        }

        @Override
        public void onData(KdspAPIManager.APIResponse<T> s) {
            if (mResponse != null) {
                mResponse.onData(s);
            }
        }

        @Override
        public void onError(ApiManager.ErrorType error) {
            new StringBuilder("onError: ").append(error).append(": ").append(error.getExtraReason());
            if (mResponse != null) {
                mResponse.onError(error);
            }
        }
    }

}
