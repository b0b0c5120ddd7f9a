/*
 * Holds one saved playback position: a user scope, a location and a user id. Gson fills it from
 * the "m_"-prefixed keys, and it is copied through a Parcel by the protected constructor in the
 * same order that writeToParcel writes.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.utils.IKeepableClass;

public class LastPosition  implements Parcelable, IKeepableClass{

	@SerializedName("m_eUserType")
	private APIConstants.UserScope m_eUserType;
	
	@SerializedName("m_nLocation")
	private int m_nLocation;
	
	@SerializedName("m_nUserID")
    private int m_nUserID;

	public APIConstants.UserScope getUserType() {
		return m_eUserType;
	}

	public int getLocation() {
		return m_nLocation;
	}

	/**
	 * Despite the getter's name, this returns the numeric user id.
	 */
	public int getSiteGuid() {
		return m_nUserID;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue stores the enum with a type tag, so a null scope is also written. readValue
		// then returns null for it.
		dest.writeValue(m_eUserType);
        dest.writeInt(m_nLocation);
        dest.writeInt(m_nUserID);
	}

	protected LastPosition(Parcel in) {
		this.m_eUserType = (APIConstants.UserScope) in.readValue(APIConstants.UserScope.class.getClassLoader());
		this.m_nLocation = in.readInt();
        this.m_nUserID = in.readInt();
	}

	public static final Parcelable.Creator<LastPosition> CREATOR = new Parcelable.Creator<LastPosition>() {
		public LastPosition createFromParcel(Parcel in) {
			return new LastPosition(in);
		}

		public LastPosition[] newArray(int size) {
			return new LastPosition[size];
		}
	};

}
