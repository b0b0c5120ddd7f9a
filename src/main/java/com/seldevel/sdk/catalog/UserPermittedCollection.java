package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.Date;

/**
 * Parcelable holder for one permitted collection. The parcel layout is positional, so
 * writeToParcel and the private Parcel constructor must keep the same field order and types.
 */
public class UserPermittedCollection implements Parcelable, IKeepableClass {

    public static final Creator<UserPermittedCollection> CREATOR = new Creator<UserPermittedCollection>() {

        public UserPermittedCollection[] newArray(int size) {
            return new UserPermittedCollection[size];
        }

        public UserPermittedCollection createFromParcel(Parcel in) {
            return new UserPermittedCollection(in);
        }
    };

    @com.google.gson.annotations.SerializedName("m_sCollectionCode")
    private int mCollectionCode;
    @com.google.gson.annotations.SerializedName("m_dEndDate")
    private Date mEndDate;
    @com.google.gson.annotations.SerializedName("m_dCurrentDate")
    private Date mCurrentDate;
    @com.google.gson.annotations.SerializedName("m_dLastViewDate")
    private Date mLastViewDate;
    @com.google.gson.annotations.SerializedName("m_dPurchaseDate")
    private Date mPurchaseDate;
    @com.google.gson.annotations.SerializedName("m_nCollectionPurchaseID")
    private int mCollectionPurchaseID;
    @com.google.gson.annotations.SerializedName("m_paymentMethod")
    private APIConstants.SeldevelPaymentMethod mPaymentMethod;
    @com.google.gson.annotations.SerializedName("m_sDeviceUDID")
    private String mDeviceUdid;
    @com.google.gson.annotations.SerializedName("m_sDeviceName")
    private String mDeviceName;
    @com.google.gson.annotations.SerializedName("m_bCancelWindow")
    private boolean mCancelWindow;

    public UserPermittedCollection() {}

    public int getCollectionCode() {
        return mCollectionCode;
    }

    public void setCollectionCode(int collectionCode) {
        this.mCollectionCode = collectionCode;
    }

    /**
     * Get the collection end date.
     * The date in which the collection is valid to.
     *
     * @return {@link java.util.Date} representing the collection end date.
     */
    public Date getEndDate() {
        return mEndDate;
    }

    /**
     * Set the end date for the collection.
     *
     * @param endDate {@link java.util.Date} end date.
     */
    public void setEndDate(Date endDate) {
        this.mEndDate = endDate;
    }

    /**
     * Return the collection current date.
     *
     * @return {@link java.util.Date} representing the current date.
     */
    public Date getCurrentDate() {
        return mCurrentDate;
    }

    /**
     * Set the collection current date.
     *
     * @param currentDate {@link java.util.Date} current date.
     */
    public void setCurrentDate(Date currentDate) {
        this.mCurrentDate = currentDate;
    }

    /**
     * Get the collection last view date.
     *
     * @return {@link java.util.Date} last view date.
     */
    public Date getLastViewDate() {
        return mLastViewDate;
    }

    /**
     * Set the Collection last view date.
     *
     * @param mLastViewDate {@link java.util.Date} last view date.
     */
    public void setLastViewDate(Date mLastViewDate) {
        this.mLastViewDate = mLastViewDate;
    }

    /**
     * Return the collection purchase date.
     *
     * @return {@link java.util.Date} collection purchase date.
     */
    public Date getPurchaseDate() {
        return mPurchaseDate;
    }

    /**
     * Set the collection purchase date.
     *
     * @param purchaseDate the collection purchase date.
     */
    public void setPurchaseDate(Date purchaseDate) {
        this.mPurchaseDate = purchaseDate;
    }

    /**
     * Return the collection purchase ID.
     *
     * @return int purchase id.
     */
    public int getCollectionPurchaseID() {
        return mCollectionPurchaseID;
    }

    /**
     * Return the payment method of the collection.
     *
     * @see com.seldevel.sdk.api.APIConstants.SeldevelPaymentMethod PaymentMethods.
     *
     * @return {@link com.seldevel.sdk.api.APIConstants.SeldevelPaymentMethod} payment method.
     */
    public APIConstants.SeldevelPaymentMethod getPaymentMethod() {
        return mPaymentMethod;
    }

    /**
     * Get the collection device UDID.
     *
     * @return String Device UDID.
     */
    public String getDeviceUdid() {
        return mDeviceUdid;
    }

    /**
     * Get the collection payment device name.
     *
     * @return String Device name from which the collection was purchased.
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Set the collection purchase id.
     *
     * @param id int Collection purchase id.
     */
    public void setCollectionPurchaseID(int id) {
        this.mCollectionPurchaseID = id;
    }

    /**
     * Set the payment method of the collection.
     *
     * @param method {@link com.seldevel.sdk.api.APIConstants.SeldevelPaymentMethod}.
     */
    public void setPaymentMethod(APIConstants.SeldevelPaymentMethod method) {
        this.mPaymentMethod = method;
    }

    /**
     * Set the device UDID from which the collection was purchased.
     *
     * @param udid String Device UDID.
     */
    public void setDeviceUdid(String udid) {
        this.mDeviceUdid = udid;
    }

    /**
     * Set the device name for the device from which the collection was purchased.
     *
     * @param name String Device name.
     */
    public void setDeviceName(String name) {
        this.mDeviceName = name;
    }

    /**
     * @return boolean Is the cancellation window enabled.
     */
    public boolean isCancelWindow() {
        return mCancelWindow;
    }

    /**
     * Set indication regarding enabling a cancel window for the collection.
     *
     * @param cancelWindow boolean Cancel window status.
     */
    public void setCancelWindow(boolean cancelWindow) {
        this.mCancelWindow = cancelWindow;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Calls getTime() on all four dates and ordinal() on the payment method, so each must be
     * non-null before parceling. A default-constructed instance leaves them all null and cannot be
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCollectionCode);
        // Dates travel as epoch milliseconds, so a round trip keeps millisecond precision and
        // yields new Date objects.
        dest.writeLong(mEndDate.getTime());
        dest.writeLong(mCurrentDate.getTime());
        dest.writeLong(mLastViewDate.getTime());
        dest.writeLong(mPurchaseDate.getTime());
        dest.writeInt(mCollectionPurchaseID);
        // The enum is sent by ordinal, which only holds while both sides use the same constant
        // order in SeldevelPaymentMethod.
        dest.writeInt(mPaymentMethod.ordinal());
        dest.writeString(mDeviceUdid);
        dest.writeString(mDeviceName);
        // The cancel window flag is stored inverted: 0 means enabled.
        dest.writeInt(!mCancelWindow ? 1 : 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A new field has to go at the
     * same position in both.
     */
    private UserPermittedCollection(Parcel in) {

        mCollectionCode = in.readInt();
        mEndDate = new Date(in.readLong());
        mCurrentDate = new Date(in.readLong());
        mLastViewDate = new Date(in.readLong());
        mPurchaseDate = new Date(in.readLong());
        mCollectionPurchaseID = in.readInt();
        // Indexes values() with the parceled ordinal. A value outside the enum range throws
        // ArrayIndexOutOfBoundsException.
        mPaymentMethod = APIConstants.SeldevelPaymentMethod.values()[in.readInt()];
        mDeviceUdid = in.readString();
        mDeviceName = in.readString();
        // Must stay in step with the inverted write. Changing only one side flips the flag on
        // every round trip.
        mCancelWindow = in.readInt() == 0;
    }
}
