/*
 * Holds the reply to a last-position query: an optional list of positions, a status and a
 * description. Gson fills it by key, and it is copied through a Parcel. A leading flag byte lets a
 * null list be told apart from an empty one, and the status enum is written with writeValue.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.ArrayList;
import java.util.List;

public class LastPositionResponse  implements Parcelable, IKeepableClass{
	
	@SerializedName("m_lPositions")
	private List<LastPosition> m_lPositions;
	
	@SerializedName("m_sStatus")
    private STATUS m_sStatus;
	
	@SerializedName("m_sDescription")
	private String m_sDescription;
	
	public enum STATUS  implements IKeepableClass{
		/**
		 * Gson maps the JSON text "NO DATA" to NO_DATA. The other constants match JSON values by
		 * their exact names.
		 */
		@SerializedName("NO DATA") NO_DATA, OK, BAD_REQUEST, INVALID_PARAMS, Error;
		
	}

	public List<LastPosition> getLastPositions() {
		return m_lPositions;
	}
	
	public STATUS getStatus() {
		return m_sStatus;
	}


	public String getDescription() {
		return m_sDescription;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flag byte 0x00 marks a null list and 0x01 a present one. The constructor reads this
		// byte first, so an empty list comes back as empty and not as null.
		if (m_lPositions == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(m_lPositions);
        }
		
		dest.writeValue(m_sStatus);
        dest.writeString(m_sDescription);
	}
	
	protected LastPositionResponse(Parcel in) {
		 if (in.readByte() == 0x01) {
				m_lPositions = new ArrayList<LastPosition>();
	            // readList rebuilds each element through the loader of LastPosition, which finds
	            // that class's CREATOR.
	            in.readList(m_lPositions, LastPosition.class.getClassLoader());
	        } else {
	        	m_lPositions = null;
	        }
		// Reads the status that writeValue wrote, so a null status is restored as null.
		this.m_sStatus = (STATUS) in.readValue(STATUS.class.getClassLoader());
		this.m_sDescription = in.readString();
	}

	public static final Parcelable.Creator<LastPositionResponse> CREATOR = new Parcelable.Creator<LastPositionResponse>() {
		public LastPositionResponse createFromParcel(Parcel in) {
			return new LastPositionResponse(in);
		}

		public LastPositionResponse[] newArray(int size) {
			return new LastPositionResponse[size];
		}
	};


}
