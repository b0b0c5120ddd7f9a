/*
 * Wraps a status code and message from a JSON response, and carries them across Android parcels.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ResponseStatus implements Parcelable  {
	@SerializedName("message")
	private String	message;
	@SerializedName("code")
	private String	code;

	public static final Parcelable.Creator<ResponseStatus> CREATOR = new Parcelable.Creator<ResponseStatus>() {
		@Override
		public ResponseStatus createFromParcel(Parcel in) {
			// The fields are set directly because the class has no setters. The code is read
			// before the message, matching writeToParcel.
			ResponseStatus status = new ResponseStatus();
			status.code = in.readString();
			status.message = in.readString();
			return status;
		}

		@Override
		public ResponseStatus[] newArray(int size) {
			return new ResponseStatus[size];
		}
	};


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
