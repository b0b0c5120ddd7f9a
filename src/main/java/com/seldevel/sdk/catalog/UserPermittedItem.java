/*
 * Holds one media item the user is permitted to use, with its use counts, dates, purchasing device
 * and payment method, filled by Gson from the serialized keys or rebuilt from a Parcel. The
 * payment method arrives as an int code and becomes an enum only when getSeldevelPaymentMethod
 * first runs, which caches the result. writeToParcel and readFromParcel must keep the same field
 * order: two strings, two ints, three dates as milliseconds, two strings, then the payment code.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.Date;

public class UserPermittedItem implements Parcelable, IKeepableClass {


    @com.google.gson.annotations.SerializedName("m_nMediaID")
	private String mMediaID;
	
	@com.google.gson.annotations.SerializedName("m_nMediaFileID")
	private String mMediaFileID;
	
	@com.google.gson.annotations.SerializedName("m_nMaxUses")
	private int mMaxUses;
	
	@com.google.gson.annotations.SerializedName("m_nCurrentUses")
	private int mCurrentUses;
	
	@com.google.gson.annotations.SerializedName("m_dEndDate")
	private Date mEndDate;
	
	@com.google.gson.annotations.SerializedName("m_dLastViewDate")
	private Date mLastViewDate;
	
	@com.google.gson.annotations.SerializedName("m_dPurchaseDate")
	private Date mPurchaseDate;
	
	@com.google.gson.annotations.SerializedName("m_sDeviceUDID")
	private String mDeviceUDID;
	
	@com.google.gson.annotations.SerializedName("m_sDeviceName")
	private String mDeviceName;
	
	/**
	 * Raw payment code from the JSON key or from a parcel; setSeldevelPaymentMethod does not
	 * update it, so the two fields can disagree after a set.
	 */
	@com.google.gson.annotations.SerializedName("m_SeldevelPaymentMethod")
	private int mSeldevelPaymentMethodInt;
	/**
	 * Derived lazily from mSeldevelPaymentMethodInt by getSeldevelPaymentMethod, and parceled as
	 * its code.
	 */
	private APIConstants.SeldevelPaymentMethod mSeldevelPaymentMethod;
	
	

	public static final Creator<UserPermittedItem> CREATOR = new Creator<UserPermittedItem>() {

		@Override
		public UserPermittedItem[] newArray(final int size) {
			return new UserPermittedItem[size];
		}

		@Override
		public UserPermittedItem createFromParcel(final Parcel source) {
			return new UserPermittedItem(source);
		}
	};

    @Override
    public int describeContents() {
        return 0;
    }

	public UserPermittedItem() {};

	/**
	 * Used only by CREATOR; the enum field is left null here, so the payment method is rebuilt
	 * from the code on its first read.
	 */
	private UserPermittedItem(final Parcel in) {
		this();
		readFromParcel(in);
	}

    public String getMediaID() {
        return mMediaID;
    }

    public void setMediaID(String mediaID) {
        this.mMediaID = mediaID;
    }

    public String getMediaFileID() {
        return mMediaFileID;
    }

    public void setMediaFileID(String mediaFileID) {
        this.mMediaFileID = mediaFileID;
    }

    public int getMaxUses() {
        return mMaxUses;
    }

    public void setMaxUses(int maxUses) {
        this.mMaxUses = maxUses;
    }

    public int getCurrentUses() {
        return mCurrentUses;
    }

    public void setCurrentUses(int currentUses) {
        this.mCurrentUses = currentUses;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Date endDate) {
        this.mEndDate = endDate;
    }

    public Date getLastViewDate() {
        return mLastViewDate;
    }

    public void setLastViewDate(Date lastViewDate) {
        this.mLastViewDate = lastViewDate;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }

    public void setPurchaseDate(Date purchaseDate) {
        this.mPurchaseDate = purchaseDate;
    }

    public String getDeviceUDID() {
        return mDeviceUDID;
    }

    public void setDeviceUDID(String deviceUDID) {
        this.mDeviceUDID = deviceUDID;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public APIConstants.SeldevelPaymentMethod getSeldevelPaymentMethod() {
        // The cached enum wins over the int code, so a value passed to setSeldevelPaymentMethod is
        // never replaced; if getPurchaseMethod returns null, the lookup is retried on every call.
        if (mSeldevelPaymentMethod == null) {
            mSeldevelPaymentMethod = APIConstants.SeldevelPaymentMethod.getPurchaseMethod(mSeldevelPaymentMethodInt);
        }
        return mSeldevelPaymentMethod;
    }

    public void setSeldevelPaymentMethod(APIConstants.SeldevelPaymentMethod seldevelPaymentMethod) {
        this.mSeldevelPaymentMethod = seldevelPaymentMethod;
    }

	/**
	 * All three dates must be non-null, since getTime() is called on each. The payment method is
	 * written as the code of the enum getSeldevelPaymentMethod returns, so a set one is kept.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mMediaID);
        dest.writeString(mMediaFileID);
        dest.writeInt(mMaxUses);
        dest.writeInt(mCurrentUses);
        dest.writeLong(mEndDate.getTime());
        dest.writeLong(mLastViewDate.getTime());
        dest.writeLong(mPurchaseDate.getTime());
        dest.writeString(mDeviceUDID);
        dest.writeString(mDeviceName);
        // The code written here is read back into mSeldevelPaymentMethodInt, and a later
        // getSeldevelPaymentMethod passes it to getPurchaseMethod.
        dest.writeInt(getSeldevelPaymentMethod().getValue());
	}

    /**
     * Reads in exactly the order writeToParcel writes; adding or reordering a field on one side
     * alone would shift every later read.
     */
    private void readFromParcel(Parcel in) {
        this.setMediaID(in.readString());
        this.setMediaFileID(in.readString());
        this.setMaxUses(in.readInt());
        this.setCurrentUses(in.readInt());
        // Dates come back from epoch milliseconds, so a written date of 0 ms is restored as a Date
        // at the epoch rather than null.
        this.mEndDate = new Date(in.readLong());
        this.mLastViewDate = new Date(in.readLong());
        this.mPurchaseDate = new Date(in.readLong());
        this.setDeviceUDID(in.readString());
        this.setDeviceName(in.readString());
        // Only the int code is restored; the enum stays null until requested.
        this.mSeldevelPaymentMethodInt = in.readInt();
    }

}
