/*
 * Holds the price details of one item, filled by Gson from the "m_"-prefixed keys, and flattened
 * into a Parcel field by field. The current and full Price objects are each written as a price
 * string, three currency strings and a currency id, then rebuilt as new Price objects on read.
 * Coupon status is kept as a stored ordinal and as an enum that is resolved lazily from it. The
 * price reason travels as an ordinal, with -1 for null. writeToParcel and readFromParcel must stay
 * in the same order, because the parcel carries no field names.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.logic.SdkClassLoader;
import com.seldevel.sdk.utils.IKeepableClass;

/**
 * This object contains the price of an item for different end users.
 */
public class ItemPrice implements Parcelable, IKeepableClass {
    public ItemPrice() {

    }

    /**
     * Runs the no-arg constructor first, then fills every field from the parcel. CREATOR uses this
     * constructor.
     */
    private ItemPrice(Parcel in) {
        this();
        readFromParcel(in);
    }

    @SerializedName("m_oPrice")
    private Price mPrice;
    @SerializedName("m_oFullPrice")
    private Price mFullPrice;
    @SerializedName("m_sPPVModuleCode")
    private String mPPVModuleCode;
    @SerializedName("m_relevantSub")
    private Subscription mRelevantSubscription;
    /**
     * ID of the ppv
     */
    @SerializedName("m_relevantPP")
    private int mRelevantPPV;
    @SerializedName("m_sProductCode")
    private String mProductCode;

    @SerializedName("m_bSubscriptionOnly")
    private boolean mIsSubscriptionsOnly;

    /**
     * status of the relevant subscription coupon
     */
    @SerializedName("m_couponStatus")
    private int mCouponStatusInt;

    private APIConstants.CouponStatus mCouponStatus;

    @SerializedName("m_PriceReason")
    private APIConstants.ItemPriceReason mPriceReason;
    @SerializedName("m_sFirstDeviceNameFound")
    private String mFirstDeviceNameFound;

    /**
     * Should not be used, use {@link #getRelevantSubscriptionObject()} and access {@link com.seldevel.sdk.catalog.Subscription#getSubscriptionPurchaseID()}
     * 
     * @return the internal id of {@link #getRelevantSubscriptionObject()} or -1 if none exists
     */
    @Deprecated
    public int getRelevantSubscription() {
        // Returns -1 when there is no subscription, so callers cannot tell a missing subscription
        // from a purchase id of -1.
        return mRelevantSubscription == null ? -1 : mRelevantSubscription.getSubscriptionPurchaseID();
    }

    /**
     * 
     * @return the a {@link Subscription} object representing the relevant subscription. Will return null if no
     *         subscription.<BR>
     * <BR>
     *         You can access a subscriptions id from here using: <BR>
     *         Subscription.getSubscriptionPurchaseID()
     */
    public Subscription getRelevantSubscriptionObject() {
        return mRelevantSubscription;
    }

    @Deprecated
    public void setRelevantSubscription(int nRelevantSubscription) {

    }

    public void setRelevantSubscription(Subscription relevantSubscription) {
        this.mRelevantSubscription = relevantSubscription;
    }

    public int getRelevantPPV() {
        return mRelevantPPV;
    }

    public void setRelevantPPV(int nRelevantPPV) {
        this.mRelevantPPV = nRelevantPPV;
    }

    /*
     * Getters & Setters
     */

    /**
     * @return the {@link #mPPVModuleCode}
     */
    public String getPPVModuleCode() {
        return mPPVModuleCode;
    }

    /**
     * @param PPVModuleCode
     *            the {@link #mPPVModuleCode} to set
     */
    public void setPPVModuleCode(String PPVModuleCode) {
        this.mPPVModuleCode = PPVModuleCode;
    }

    /**
     * @return {@link #mIsSubscriptionsOnly}
     */
    public boolean isSubscriptionsOnly() {
        return mIsSubscriptionsOnly;
    }

    /**
     * @param isSubscriptionsOnly
     *            the {@link #mIsSubscriptionsOnly} to set
     */
    public void setSubscriptionsOnly(boolean isSubscriptionsOnly) {
        this.mIsSubscriptionsOnly = isSubscriptionsOnly;
    }

    /**
     * @return the PriceType descriptor for the item price
     */
    public Price getPrice() {
        return mPrice;
    }

    public void setPrice(Price mPrice) {
        this.mPrice = mPrice;
    }

    /**
     * 
     * @return standard price with no discounts
     */
    public Price getFullPrice() {
        return mFullPrice;
    }

    public void setFullPrice(Price mFullPrice) {
        this.mFullPrice = mFullPrice;
    }

    /**
     * @return the coupon status, resolved from its stored ordinal on first access
     */
    public APIConstants.CouponStatus getCouponStatus() {

        if (mCouponStatus == null) {
            // Treats the stored int as an index into the enum's declaration order. For example, 2
            // picks the third CouponStatus constant. A value outside the range throws
            // ArrayIndexOutOfBoundsException. The result is cached, so later changes to
            // mCouponStatusInt alone are not seen.
            mCouponStatus = APIConstants.CouponStatus.values()[mCouponStatusInt];
        }
        return mCouponStatus;
    }

    public void setCouponStatus(APIConstants.CouponStatus couponStatus) {
        this.mCouponStatus = couponStatus;
        // A null status clears the cached enum but keeps the old ordinal, so the next
        // getCouponStatus resolves from that ordinal again.
        if (couponStatus != null) {
            this.mCouponStatusInt = couponStatus.ordinal();
        }
    }

    public APIConstants.ItemPriceReason getPriceReason() {
        return mPriceReason;
    }

    public void setPriceReason(APIConstants.ItemPriceReason priceReason) {
        this.mPriceReason = priceReason;
    }

    public String getFirstDeviceNameFound() {
        return mFirstDeviceNameFound;
    }

    public void setFirstDeviceNameFound(String firstDeviceNameFound) {
        this.mFirstDeviceNameFound = firstDeviceNameFound;
    }

    public String getProductCode() {
        return mProductCode;
    }

    public void setProductCode(String productCode) {
        this.mProductCode = productCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mPPVModuleCode);
        // The encoding is inverted: true is written as 0 and false as 1. readFromParcel mirrors
        // this at its matching read, so the two lines must change together.
        out.writeInt(mIsSubscriptionsOnly ? 0 : 1);
        if (mPrice == null) {
            // Writing replaces a null price with a new Price on this object. A null price
            // therefore does not survive parceling, and this object is changed by the write.
            mPrice = new Price();
        }
        out.writeString(mPrice.getPrice());
        out.writeString(mPrice.getCurrency().currencySign);
        out.writeString(mPrice.getCurrency().currencyCode3);
        out.writeString(mPrice.getCurrency().currencyCode2);
        out.writeInt(mPrice.getCurrency().currencyId);
        if (mFullPrice == null) {
            mFullPrice = new Price();
        }
        out.writeString(mFullPrice.getPrice());
        out.writeString(mFullPrice.getCurrency().currencySign);
        out.writeString(mFullPrice.getCurrency().currencyCode3);
        out.writeString(mFullPrice.getCurrency().currencyCode2);
        out.writeInt(mFullPrice.getCurrency().currencyId);
        // A null subscription is written as a null marker, and readParcelable then returns null.
        out.writeParcelable(mRelevantSubscription, flags);
        out.writeInt(mRelevantPPV);
        out.writeInt(mCouponStatusInt);
        // -1 stands for a null reason. Any other value is the enum ordinal, which readFromParcel
        // maps back through values().
        out.writeInt(mPriceReason == null ? -1 : mPriceReason.ordinal());
        out.writeString(mFirstDeviceNameFound);
        out.writeString(mProductCode);

    }

    private void readFromParcel(Parcel in) {
        mPPVModuleCode = in.readString();
        mIsSubscriptionsOnly = in.readInt() == 0 ? true : false;
        // The currency fields are set directly on the Price's currency object. This relies on a
        // new Price already holding a currency object.
        mPrice = new Price();
        mPrice.setPrice(in.readString());
        mPrice.getCurrency().currencySign = in.readString();
        mPrice.getCurrency().currencyCode3 = in.readString();
        mPrice.getCurrency().currencyCode2 = in.readString();
        mPrice.getCurrency().currencyId = in.readInt();
        mFullPrice = new Price();
        mFullPrice.setPrice(in.readString());
        mFullPrice.getCurrency().currencySign = in.readString();
        mFullPrice.getCurrency().currencyCode3 = in.readString();
        mFullPrice.getCurrency().currencyCode2 = in.readString();
        mFullPrice.getCurrency().currencyId = in.readInt();
        // Using the loader passed here, readParcelable resolves the Subscription Creator from the
        // class name that writeParcelable recorded.
        mRelevantSubscription = in.readParcelable(new SdkClassLoader());
        mRelevantPPV = in.readInt();
        mCouponStatusInt = in.readInt();
        int priceReason = in.readInt();
        mPriceReason = priceReason == -1 ? null : APIConstants.ItemPriceReason.values()[priceReason];
        mFirstDeviceNameFound = in.readString();
        mProductCode = in.readString();

    }

    public static final Parcelable.Creator<ItemPrice> CREATOR = new Parcelable.Creator<ItemPrice>() {
        public ItemPrice createFromParcel(Parcel in) {
            return new ItemPrice(in);
        }

        public ItemPrice[] newArray(int size) {
            return new ItemPrice[size];
        }
    };
}
