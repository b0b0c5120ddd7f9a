/*
 * Keeps MediaFile values under String keys and carries them across a Parcel as one Bundle.
 * writeToParcel stores each entry as a Parcelable under its own key. The Parcel constructor reads
 * that Bundle back and rebuilds a fresh HashMap through readFiles, so both sides depend on the
 * same key-per-file layout.
 */
package com.seldevel.sdk.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldevel.sdk.catalog.MediaFile;
import com.seldevel.sdk.logic.SdkClassLoader;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds {@link String} = {@link MediaFile} pairs.
 */
public class SeldevelMediaFileContainer implements Parcelable, Serializable
{

	public static final Parcelable.Creator<SeldevelMediaFileContainer> CREATOR = new Parcelable.Creator<SeldevelMediaFileContainer>() {
		@Override
		public final SeldevelMediaFileContainer[] newArray(int size)
		{
			return new SeldevelMediaFileContainer[size];
		}

		@Override
		public final SeldevelMediaFileContainer createFromParcel(Parcel source)
		{
			return new SeldevelMediaFileContainer(source);
		}
	};

	public Map<String, MediaFile> files;

	/**
	 * Default Constructor
	 */
	public SeldevelMediaFileContainer()
	{
		files = new HashMap<String, MediaFile>();
	}

	public SeldevelMediaFileContainer(Parcel in)
	{
		// The Bundle uses this class loader when it unparcels the MediaFile values.
		Map<String, MediaFile> bundle = readFiles(in.readBundle(new SdkClassLoader()));
		this.files = bundle;
	}

	public final void putFile(String key, MediaFile mediaFile)
	{
		files.put(key, mediaFile);
	}

	public final Collection<MediaFile> getFiles()
	{
		// Returns the map's live values view, so removing through it also removes entries from
		// files.
		return this.files.values();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		Map<String, MediaFile> map = files;

		Bundle bundle = new Bundle();
		for (String key : map.keySet()) {
			bundle.putParcelable(key, map.get(key));
		}
		dest.writeBundle(bundle);
	}

	private static Map<String, MediaFile> readFiles(Bundle in)
	{
		Map<String, MediaFile> map = new HashMap<String, MediaFile>();

		for (String key : in.keySet()) {
			// Each value is cast to MediaFile; a key written with a null file reads back as null.
			map.put(key, (MediaFile) in.getParcelable(key));
		}

		return map;
	}

}
