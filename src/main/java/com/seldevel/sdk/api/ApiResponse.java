/*
 * Abstract holder pairing a ResponseType with a payload of type T; both start null and change only
 * through the setters.
 */
package com.seldevel.sdk.api;

public abstract class ApiResponse<T> {
	private ApiManager.ResponseType mType;
	private T mReponse;
	public ApiManager.ResponseType getType() {
		return mType;
	}
	public void setType(ApiManager.ResponseType type) {
		this.mType = type;
	}
	public T getResponse() {
		return mReponse;
	}
	public void setResponse(T response) {
		this.mReponse = response;
	}
}
