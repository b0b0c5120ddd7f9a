package com.seldevel.sdk.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds several {@link String} values per {@link String} key.
 */
public class SeldevelKeyMultiValueContainer implements Parcelable
{

	/**
	 * Parcelable.Creator implementation.
	 */
	public static final Parcelable.Creator<SeldevelKeyMultiValueContainer> CREATOR = new Parcelable.Creator<SeldevelKeyMultiValueContainer>() {
		@Override
		public final SeldevelKeyMultiValueContainer[] newArray(int size)
		{
			return new SeldevelKeyMultiValueContainer[size];
		}

		@Override
		public final SeldevelKeyMultiValueContainer createFromParcel(Parcel source)
		{
			return new SeldevelKeyMultiValueContainer(source);
		}
	};

	/**
	 * Map contains multiple values per {@link String} key
	 */
	public Map<String, List<String>> multiValues = new HashMap<String, List<String>>();

	/**
	 * Default Constructor
	 */
	public SeldevelKeyMultiValueContainer()
	{

	}

	/**
	 * Parcelable Constructor
	 * 
	 * @param in
	 */
	public SeldevelKeyMultiValueContainer(Parcel in)
	{
		this();

		Bundle bundle = in.readBundle();

		// Mirrors writeToParcel, which writes one Bundle holding one string list per key. Both
		// sides must change together.
		for (String key : bundle.keySet()) {
			List<String> value = bundle.getStringArrayList(key);
			multiValues.put(key, value);
		}
	}

	/**
	 * Adds value to key's list
	 * 
	 * @param key
	 * @param value
	 */
	public final void addValue(String key, String value)
	{
		Utils.addToListMap(key, value, multiValues);
	}

	/**
	 * Retrieves key's list of values
	 * 
	 * @param key
	 * @return Associated to key List of String
	 */
	public final List<String> getValues(String key)
	{
		// Returns null for a key never added. The returned list is the stored one, so changing it
		// changes the container.
		return multiValues.get(key);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		Bundle bundle = new Bundle();
		for (String key : multiValues.keySet()) {
			// Every list stored in multiValues must be an ArrayList: any other List implementation
			// throws ClassCastException when the container is parcelled.
			bundle.putStringArrayList(key, (ArrayList<String>) multiValues.get(key));
		}
		dest.writeBundle(bundle);
	}

	@Override
	public String toString()
	{
		return Utils.nullSafeToString(multiValues);
	}
}
