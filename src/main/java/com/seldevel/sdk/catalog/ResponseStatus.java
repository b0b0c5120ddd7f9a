package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Parcel order is code, then message. A reader must follow the same order.
 */
public class ResponseStatus implements Parcelable  {
	@SerializedName("message")
	private String	message;
	@SerializedName("code")
	private String	code;


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(message);
	}
}
