/*
 * Carries one picture variant's size label, pixel width, pixel height and URL, and moves it across
 * Android parcels in a fixed field order. Instances compare by pixel area, so a sorted list runs
 * from the smallest picture to the largest.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.seldevel.sdk.utils.IKeepableClass;

import java.io.Serializable;

public class MediaPictureContainer implements Parcelable, IKeepableClass, Serializable, Comparable<MediaPictureContainer> {
	public static Parcelable.Creator<MediaPictureContainer>	CREATOR	= new Parcelable.Creator<MediaPictureContainer>() {
																		public MediaPictureContainer createFromParcel(Parcel in) {
																			return new MediaPictureContainer(in);
																		}

																		public MediaPictureContainer[] newArray(int size) {
																			return new MediaPictureContainer[size];
																		}
																	};

	/**
	 * Defaults are an empty string and 1 by 1, so an unset container has non-null strings and an
	 * area of 1 rather than 0.
	 */
	private String			mSizeStr	= "";
	private int				mWidth		= 1;
	private int				mHeight		= 1;
	private String			mUrl		= "";

	public MediaPictureContainer() {
	}

	/**
	 * @return the sizeStr
	 */
	public String getSizeStr() {
		return mSizeStr;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * @param sizeStr
	 *            the sizeStr to set
	 */
	public void setSizeStr(String sizeStr) {
		this.mSizeStr = sizeStr;
	}

	public void setWidth(int width) {
		this.mWidth = width;
	}

	public void setHeight(int height) {
		this.mHeight = height;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	@Override
	public int compareTo(MediaPictureContainer another) {
		// Compares width times height. A 100x50 picture (area 5000) against an 80x80 one (area
		// 6400) returns -1, so sorting puts the smaller picture first. Equal areas, such as 40x40
		// and 80x20, return 0.
		if (another.getWidth() * another.getHeight() > mHeight * mWidth)
			return -1;
		else if (another.getWidth() * another.getHeight() < mHeight * mWidth)
			return 1;
		else
			return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes the size label, width, height and URL in that order, and the Parcel constructor
		// reads them back in the same order.
		out.writeString(mSizeStr);
		out.writeInt(mWidth);
		out.writeInt(mHeight);
		out.writeString(mUrl);

	}

	public MediaPictureContainer(Parcel in) {
		this();
		mSizeStr = in.readString();
		mWidth = in.readInt();
		mHeight = in.readInt();
		mUrl = in.readString();

	}

	@Override
	public String toString() {
		return "MediaPictureContainer [mSizeStr=" + mSizeStr + ", mWidth=" + mWidth + ", mHeight=" + mHeight + ", mUrl=" + mUrl
				+ "]";
	}
}
