package com.seldevel.sdk.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds {@link String} = {@link String} pairs.
 */
public class SeldevelKeyValueContainer implements Parcelable, Serializable
{

	/**
	 * Parcelable.Creator implementation.
	 */
	public static final Parcelable.Creator<SeldevelKeyValueContainer> CREATOR = new Parcelable.Creator<SeldevelKeyValueContainer>() {
		@Override
		public final SeldevelKeyValueContainer[] newArray(int size)
		{
			return new SeldevelKeyValueContainer[size];
		}

		@Override
		public final SeldevelKeyValueContainer createFromParcel(Parcel source)
		{
			return new SeldevelKeyValueContainer(source);
		}
	};

	/**
	 * Key to value map.
	 */
	public Map<String, String> values;

	/**
	 * Default Constructor
	 */
	public SeldevelKeyValueContainer()
	{
		values = new HashMap<String, String>();
	}

	/**
	 * Parcelable Constructor
	 */
	public SeldevelKeyValueContainer(Parcel in)
	{
		// The whole map is replaced by the content read from the Bundle written by writeToParcel.
		this.values = Utils.bundleToMap(in.readBundle());
	}

	/**
	 * Puts a value into the map
	 * 
	 * @param key
	 * @param value
	 */
	public final void putValue(String key, String value)
	{
		this.values.put(key, value);
	}

	/**
	 * A shortcut to retrieve a value of a key. referring map.get(key)
	 * <p> For "Series name" both spellings "Series name" and "Series Name" are looked up.
	 * 
	 * @param key
	 * @return
	 */
	public final String getValue(String key)
	{
		// Any casing of the key, such as "SERIES NAME", first checks both stored spellings, and
		// "Series name" wins when both exist. If neither is stored, it falls back to an exact
		// lookup. A null key throws NullPointerException.
		if (key.equalsIgnoreCase("Series name")) {
			String val1 = this.values.get("Series name");
			String val2 = this.values.get("Series Name");

			if (val1 != null)
				return val1;
			else if (val2 != null)
				return val2;
		}

		return this.values.get(key);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		Map<String, String> map = this.values;

		Bundle bundle = new Bundle();
		for (String key : map.keySet()) {
			// Each entry is written as a plain string into a single Bundle, matching what the
			// Parcel constructor reads.
			bundle.putString(key, map.get(key));
		}
		dest.writeBundle(bundle);
	}

	@Override
	public String toString()
	{
		return Utils.nullSafeToString(values);
	}
}
