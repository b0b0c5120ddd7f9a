/*
 * Adds no state or behavior to SeldevelKeyValueContainer; it only gives the type its own CREATOR,
 * which rebuilds instances of this subclass through the Parcel constructor while the parent reads
 * the Bundle into values.
 */
package com.seldevel.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class SeldevelUserKeyValueContainer extends SeldevelKeyValueContainer
{
	/**
	 * Parcelable.Creator implementation.
	 */
	public static final Parcelable.Creator<SeldevelUserKeyValueContainer> CREATOR = new Parcelable.Creator<SeldevelUserKeyValueContainer>() {
		@Override
		public final SeldevelUserKeyValueContainer[] newArray(int size)
		{
			return new SeldevelUserKeyValueContainer[size];
		}

		@Override
		public final SeldevelUserKeyValueContainer createFromParcel(Parcel source)
		{
			return new SeldevelUserKeyValueContainer(source);
		}
	};

	/**
	 * Default Constructor
	 */
	public SeldevelUserKeyValueContainer()
	{
		super();
	}

	/**
	 * Parcelable Constructor
	 * 
	 * @param in
	 */
	public SeldevelUserKeyValueContainer(Parcel in)
	{
		super(in);
	}
}
