/*
 * Holds one currency record that Gson fills from keys such as m_nCurrencyID and m_sCurrencySign,
 * and carries it as a Parcelable. The id is written first and then the three strings, and the
 * parcel constructor reads them back in that same order, so changing one side means changing the
 * other.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

public class SeldevelCurrencyItem implements Parcelable, IKeepableClass {

	@SerializedName("m_nCurrencyID")
	private int mCurrencyId;

	@SerializedName("m_sCurrencySign")
	private String mCurrencySign;
	@SerializedName("m_sCurrencyCD2")
	private String mCurrencyCD2;
	@SerializedName("m_sCurrencyCD3")
	private String mCurrencyCD3;

	/**
	 * Leaves every field at its default, 0 for the id and null for the strings, until Gson or a
	 * caller fills them.
	 */
	public SeldevelCurrencyItem() {

	}

	public SeldevelCurrencyItem(final Parcel source) {
		mCurrencyId = source.readInt();
		mCurrencySign = source.readString();
		mCurrencyCD2 = source.readString();
		mCurrencyCD3 = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(mCurrencyId);
		dest.writeString(mCurrencySign);
		dest.writeString(mCurrencyCD2);
		dest.writeString(mCurrencyCD3);
	}

	/**
	 * Android finds this field by name, and each item it creates is built by the public parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<SeldevelCurrencyItem> CREATOR = new Creator<SeldevelCurrencyItem>() {
		@Override
		public SeldevelCurrencyItem[] newArray(final int size) {
			return new SeldevelCurrencyItem[size];
		}

		@Override
		public SeldevelCurrencyItem createFromParcel(final Parcel source) {
			return new SeldevelCurrencyItem(source);
		}
	};

	public int getCurrencyId() {
		return mCurrencyId;
	}

	public String getCurrencySign() {
		return mCurrencySign;
	}

	public String getCurrencyCD2() {
		return mCurrencyCD2;
	}

	public String getCurrencyCD3() {
		return mCurrencyCD3;
	}
}
