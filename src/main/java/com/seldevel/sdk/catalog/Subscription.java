package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.Date;

/**
 * Subscription record filled by Gson from the m_-prefixed keys. It is parceled field by field in
 * the order of writeToParcel.
 */
public class Subscription implements IKeepableClass, Parcelable {

	@SerializedName("m_sSubscriptionCode")
	private String mSubsriptionCode;
	@SerializedName("m_nMaxUses")
	private int mMaxUses;
	@SerializedName("m_nCurrentUses")
	private int mCurrentUses;
	@SerializedName("m_dEndDate")
	private Date mEndDate;
	@SerializedName("m_dLastViewDate")
	private Date mLastViewDate;
	@SerializedName("m_dPurchaseDate")
	private Date mPurchasedDate;
	@SerializedName("m_dNextRenewalDate")
	private Date mNextRenewalDate;
	@SerializedName("m_bRecurringStatus")
	private boolean mIsRecurring;
	@SerializedName("m_bIsSubRenewable")
	private boolean mIsRenewable;
	@SerializedName("m_nSubscriptionPurchaseID")
	private int mSubscriptionPurchaseID;
	@SerializedName("m_paymentMethod")
	private int mPaymentMethodInt;
	/**
	 * Not mapped by Gson. It is derived from mPaymentMethodInt on the first call to
	 * getPaymentMethod and then cached.
	 */
	private APIConstants.SeldevelPaymentMethod mPaymentMethod;
	@SerializedName("m_sDeviceUDID")
	private String mDeviceUDID;
	@SerializedName("m_sDeviceName")
	private String mDeviceName;

	/**
	 * @return the mSubsriptionCode
	 */
	public String getSubsriptionCode() {
		return mSubsriptionCode;
	}

	/**
	 * @param mSubsriptionCode
	 *            the mSubsriptionCode to set
	 */
	public void setSubsriptionCode(final String mSubsriptionCode) {
		this.mSubsriptionCode = mSubsriptionCode;
	}

	/**
	 * @return the mMaxUses
	 */
	public int getMaxUses() {
		return mMaxUses;
	}

	/**
	 * @param mMaxUses
	 *            the mMaxUses to set
	 */
	public void setMaxUses(final int mMaxUses) {
		this.mMaxUses = mMaxUses;
	}

	/**
	 * @return the mCurrentUses
	 */
	public int getCurrentUses() {
		return mCurrentUses;
	}

	/**
	 * @param mCurrentUses
	 *            the mCurrentUses to set
	 */
	public void setCurrentUses(final int mCurrentUses) {
		this.mCurrentUses = mCurrentUses;
	}

	/**
	 * @return the mEndDate
	 */
	public Date getEndDate() {
		return mEndDate;
	}

	/**
	 * @param mEndDate
	 *            the mEndDate to set
	 */
	public void setEndDate(final Date mEndDate) {
		this.mEndDate = mEndDate;
	}

	/**
	 * @return the mLastViewDate
	 */
	public Date getLastViewDate() {
		return mLastViewDate;
	}

	/**
	 * @param mLastViewDate
	 *            the mLastViewDate to set
	 */
	public void setLastViewDate(final Date mLastViewDate) {
		this.mLastViewDate = mLastViewDate;
	}

	/**
	 * @return the mPurchasedDate
	 */
	public Date getPurchasedDate() {
		return mPurchasedDate;
	}

	/**
	 * @param mPurchasedDate
	 *            the mPurchasedDate to set
	 */
	public void setPurchasedDate(final Date mPurchasedDate) {
		this.mPurchasedDate = mPurchasedDate;
	}

	/**
	 * @return the mNextRenewalDate
	 */
	public Date getNextRenewalDate() {
		return mNextRenewalDate;
	}

	/**
	 * @param mNextRenewalDate
	 *            the mNextRenewalDate to set
	 */
	public void setNextRenewalDate(final Date mNextRenewalDate) {
		this.mNextRenewalDate = mNextRenewalDate;
	}

	/**
	 * @return the mIsRecurring
	 */
	public boolean isRecurring() {
		return mIsRecurring;
	}

	/**
	 * @param mIsRecurring
	 *            the mIsRecurring to set
	 */
	public void setIsRecurring(final boolean mIsRecurring) {
		this.mIsRecurring = mIsRecurring;
	}

	/**
	 * @return the mIsRenewable
	 */
	public boolean isRenewable() {
		return mIsRenewable;
	}

	/**
	 * @param mIsRenewable
	 *            the mIsRenewable to set
	 */
	public void setIsRenewable(final boolean mIsRenewable) {
		this.mIsRenewable = mIsRenewable;
	}

	/**
	 * @return the mSubscriptionPurchaseID
	 */
	public int getSubscriptionPurchaseID() {
		return mSubscriptionPurchaseID;
	}

	/**
	 * @param mSubscriptionPurchaseID
	 *            the mSubscriptionPurchaseID to set
	 */
	public void setSubscriptionPurchaseID(final int mSubscriptionPurchaseID) {
		this.mSubscriptionPurchaseID = mSubscriptionPurchaseID;
	}

	/**
	 * @return the mPaymentMethod
	 */
	public APIConstants.SeldevelPaymentMethod getPaymentMethod() {
		// Converts the raw value only while no enum is cached. Only the enum's code is parceled,
		// so an unparceled copy resolves the enum again here.
		if (mPaymentMethod == null)
			setPaymentMethod(APIConstants.SeldevelPaymentMethod
					.getPurchaseMethod(mPaymentMethodInt));
		return mPaymentMethod;
	}

	/**
	 * @param mPaymentMethod
	 *            the mPaymentMethod to set
	 */
	public void setPaymentMethod(final APIConstants.SeldevelPaymentMethod mPaymentMethod) {
		this.mPaymentMethod = mPaymentMethod;
	}

	public String getDeviceUDID() {
		return mDeviceUDID;
	}

	public void setDeviceUDID(final String mDeviceUDID) {
		this.mDeviceUDID = mDeviceUDID;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public void setDeviceName(final String mDeviceName) {
		this.mDeviceName = mDeviceName;
	}

	public Subscription() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The order and types here must match readFromParcel exactly, or every later field is
		// misread.
		dest.writeString(mSubsriptionCode);
		dest.writeInt(mMaxUses);
		dest.writeInt(mCurrentUses);
		// All four dates must be non-null before parceling, since each one is sent as epoch
		// milliseconds from getTime().
		dest.writeLong(mEndDate.getTime());
		dest.writeLong(mLastViewDate.getTime());
		dest.writeLong(mPurchasedDate.getTime());
		dest.writeLong(mNextRenewalDate.getTime());
		// true is written as 0 and false as 1. readFromParcel reads 0 as true, so the two methods
		// must change together.
		dest.writeInt(mIsRecurring ? 0 : 1);
		dest.writeInt(mIsRenewable ? 0 : 1);
		dest.writeInt(getPaymentMethod().getValue());
		dest.writeString(mDeviceUDID);
		dest.writeString(mDeviceName);

	}

	public static final Parcelable.Creator<Subscription> CREATOR = new Creator<Subscription>() {
		@Override
		public Subscription[] newArray(final int size) {
			return new Subscription[size];
		}

		@Override
		public Subscription createFromParcel(final Parcel source) {
			return new Subscription(source);
		}
	};

	private Subscription(final Parcel source) {
		// Runs the no-argument constructor first, then fills every field from the parcel.
		this();
		readFromParcel(source);
	}

	private void readFromParcel(final Parcel source) {
		mSubsriptionCode = source.readString();
		mMaxUses = source.readInt();
		mCurrentUses = source.readInt();
		// Each date comes back as a new Date built from the stored milliseconds. For example, 0
		// gives the start of the epoch.
		mEndDate = new Date(source.readLong());
		mLastViewDate = new Date(source.readLong());
		mPurchasedDate = new Date(source.readLong());
		mNextRenewalDate = new Date(source.readLong());
		mIsRecurring = source.readInt() == 0 ? true : false;
		mIsRenewable = source.readInt() == 0 ? true : false;
		mPaymentMethodInt = source.readInt();
		mDeviceUDID = source.readString();
		mDeviceName = source.readString();
	}

}
