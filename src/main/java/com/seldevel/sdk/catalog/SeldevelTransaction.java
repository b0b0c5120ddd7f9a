/*
 * Holds one purchase transaction record, filled by Gson from the server field names in each
 * @SerializedName and able to move between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the fields in exactly the same order and with matching types.
 * CREATOR connects that constructor to the Parcelable mechanism. Dates travel as epoch
 * milliseconds, the recurring flag travels as an int, and the price is nested as its own
 * Parcelable.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.logic.SdkClassLoader;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.Date;

public class SeldevelTransaction implements Parcelable, IKeepableClass {

	/**
	 * Possible values of mItemType. getItemType returns the raw int, and nothing here restricts it
	 * to these constants.
	 */
	public static final int ITEMTYPE_UNKNOWN = 0;
	public static final int ITEMTYPE_PPV = 1;
	public static final int ITEMTYPE_SUBSCRIPTION = 2;
	public static final int ITEMTYPE_PREPAID = 3;
	public static final int ITEMTYPE_PREPAIDEXPIRED = 4;
	
	@SerializedName("m_nPurchaseID")
	private int mPurchasId;
	@SerializedName("m_sPurchasedItemName")
	private String mPurchasedItemName;
	@SerializedName("m_sPaymentMethodExtraDetails")
	private String mPaymentMethodExtraDetails;
	@SerializedName("m_eBillingAction")
	private int mBillingAction;
	@SerializedName("m_sRemarks")
	private String mRemarks;
	@SerializedName("m_eItemType")
	private int mItemType;
	@SerializedName("m_dtActionDate")
	private Date mActionDate;
	@SerializedName("m_dtStartDate")
	private Date mStartDate;
	/**
	 * Gson fills this from the boolean m_bIsRecurring; inside a parcel it travels as 1 or 0.
	 */
	@SerializedName("m_bIsRecurring")
	private boolean mReaccuring;
	@SerializedName("m_sPurchasedItemCode")
	private String mPurchasedItemCode;
	@SerializedName("m_ePaymentMethod")
	private int mPaymentMethod;
	@SerializedName("m_nBillingProviderRef")
	private int mBillingProviderReference;
	@SerializedName("m_dtEndDate")
	private Date mEndDate;
	@SerializedName("m_sRecieptCode")
	private String mReceiptCode;
	@SerializedName("m_Price")
	private SeldevelPriceObject mPrice;
	
	public SeldevelTransaction() { }
	
	public SeldevelTransaction(Parcel in) {
		mPurchasId = in.readInt();
		mPurchasedItemName = in.readString();
		mPaymentMethodExtraDetails = in.readString();
		mBillingAction = in.readInt();
		mRemarks = in.readString();
		mItemType = in.readInt();
		// Each date is rebuilt from the long that writeToParcel wrote. Reads must stay in the same
		// order as the writes, or every later field is misread.
		mActionDate = new Date(in.readLong());
		mStartDate = new Date(in.readLong());
		// 1 means true; any other value means false.
		mReaccuring = in.readInt() == 1;
		mPurchasedItemCode = in.readString();
		mPaymentMethod = in.readInt();
		mBillingProviderReference = in.readInt();
		mEndDate = new Date(in.readLong());
		mReceiptCode = in.readString();
		// SdkClassLoader resolves SeldevelPriceObject. A null price written by writeParcelable reads
		// back as null.
		mPrice = in.readParcelable(new SdkClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Every write here has a matching read at the same position in the Parcel constructor.
		// mActionDate, mStartDate and mEndDate must be non-null before writing, since each is read
		// through getTime().
		out.writeInt(mPurchasId);
		out.writeString(mPurchasedItemName);
		out.writeString(mPaymentMethodExtraDetails);
		out.writeInt(mBillingAction);
		out.writeString(mRemarks);
		out.writeInt(mItemType);
		out.writeLong(mActionDate.getTime());
		out.writeLong(mStartDate.getTime());
		out.writeInt(mReaccuring ? 1 : 0);
		out.writeString(mPurchasedItemCode);
		out.writeInt(mPaymentMethod);
		out.writeInt(mBillingProviderReference);
		out.writeLong(mEndDate.getTime());
		out.writeString(mReceiptCode);
		// writeParcelable also records the price's class name, which the constructor resolves
		// through SdkClassLoader.
		out.writeParcelable(mPrice, flags);
	}
	
	/**
	 * Android uses this to rebuild instances from a Parcel; newArray only allocates an empty array
	 * of the requested size.
	 */
	public static Parcelable.Creator<SeldevelTransaction> CREATOR = new Parcelable.Creator<SeldevelTransaction>() {
        public SeldevelTransaction createFromParcel(Parcel in) {
            return new SeldevelTransaction(in);
        }

        public SeldevelTransaction[] newArray(int size) {
            return new SeldevelTransaction[size];
        }
    };

	public int getPurchaseId() {
		return mPurchasId;
	}

	public String getPurchasedItemName() {
		return mPurchasedItemName;
	}

	public String getPaymentMethodExtraDetails() {
		return mPaymentMethodExtraDetails;
	}

	public int getBillingAction() {
		return mBillingAction;
	}

	public String getRemarks() {
		return mRemarks;
	}

	public int getItemType() {
		return mItemType;
	}

	public Date getActionDate() {
		return mActionDate;
	}

	public Date getStartDate() {
		return mStartDate;
	}

	public boolean isReaccuring() {
		return mReaccuring;
	}

	public String getPurchasedItemCode() {
		return mPurchasedItemCode;
	}

	public int getPaymentMethod() {
		return mPaymentMethod;
	}

	public int getBillingProviderReferenceCode() {
		return mBillingProviderReference;
	}

	public Date getEndDate() {
		return mEndDate;
	}

	public String getReceiptCode() {
		return mReceiptCode;
	}

	public SeldevelPriceObject getPrice() {
		return mPrice;
	}
	
}
