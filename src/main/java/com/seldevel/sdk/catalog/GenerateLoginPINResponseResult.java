package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Class that represents the results that will be received after generating a pin code.
 */
class GenerateLoginPINResponseResult implements Parcelable {
	
	/**
	 * The generated pin code
	 */
	@SerializedName("pin_code")
	private String pinCode;
	
	/**
	 * The site guid the pin code belongs to
	 */
	@SerializedName("site_guid")
	private String siteGuid;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The pin code is written before the site guid, so any reader must take the two strings in
		// that order.
		dest.writeString(this.pinCode);
		dest.writeString(this.siteGuid);
	}

	public static final Parcelable.Creator<GenerateLoginPINResponseResult> CREATOR = new Parcelable.Creator<GenerateLoginPINResponseResult>() {
		@Override
		public GenerateLoginPINResponseResult createFromParcel(Parcel source) {
			GenerateLoginPINResponseResult result = new GenerateLoginPINResponseResult();
			result.pinCode = source.readString();
			result.siteGuid = source.readString();
			return result;
		}

		@Override
		public GenerateLoginPINResponseResult[] newArray(int size) {
			return new GenerateLoginPINResponseResult[size];
		}
	};
}
