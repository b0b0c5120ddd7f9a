/*
 * Callback pair for a request: a wrapped parsed result on success, or an ErrorType.
 */
package com.seldevel.sdk.api;

public interface ApiListener<T> {

	public abstract void onSuccess(ApiManager.ResponseWrapper<T> response);

	public abstract void onError(ApiManager.ErrorType error);

}
