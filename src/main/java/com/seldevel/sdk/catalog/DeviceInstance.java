/*
 * Holds one device's record, which Gson fills from JSON keys such as m_id and m_state, and which
 * Android components pass around as a Parcelable. writeToParcel and readFromParcel move the same
 * eleven values in the same order, and CREATOR builds instances through the private Parcel
 * constructor, which runs readFromParcel. A field added to one of these methods must therefore be
 * added at the same position in the other. In a parcel the device state travels as its enum
 * ordinal, while in JSON it is matched by the names "0" to "5" on DeviceStatusEnum.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.Date;

public class DeviceInstance implements Parcelable, IKeepableClass {

    @SerializedName("m_id")
    private String mID;
    @SerializedName("m_deviceUDID")
    private String mUDID;
    @SerializedName("m_deviceBrand")
    private int mDeviceBrand;
    @SerializedName("m_deviceFamily")
    private String mDeviceFamily;
    @SerializedName("m_deviceFamilyID")
    private int mDeviceFamilyID;
    @SerializedName("m_domainID")
    private int mDomainID;
    @SerializedName("m_deviceName")
    private String mDeviceName;
    @SerializedName("m_deviceBrandID")
    private int mDeviceBrandID;
    @SerializedName("m_pin")
    private String mPIN;
    @SerializedName("m_activationDate")
    private Date mActivationDate;
    /**
     * Has no setter, so only Gson (from m_state) or readFromParcel sets it; on an instance made
     * with the public constructor it stays null.
     */
    @SerializedName("m_state")
    private DeviceStatusEnum mState;
    private int mStateInt;

    public String getID() {
        return mID;
    }

    public void setID(String mID) {
        this.mID = mID;
    }

    public String getUDID() {
        return mUDID;
    }

    public void setUDID(String mUDID) {
        this.mUDID = mUDID;
    }

    public int getDeviceBrand() {
        return mDeviceBrand;
    }

    public void setDeviceBrand(int mDeviceBrand) {
        this.mDeviceBrand = mDeviceBrand;
    }

    public String getDeviceFamily() {
        return mDeviceFamily;
    }

    public void setDeviceFamily(String mDeviceFamily) {
        this.mDeviceFamily = mDeviceFamily;
    }

    public int getDeviceFamilyID() {
        return mDeviceFamilyID;
    }

    public void setDeviceFamilyID(int mDeviceFamilyID) {
        this.mDeviceFamilyID = mDeviceFamilyID;
    }

    public int getDomainID() {
        return mDomainID;
    }

    public void setDomainID(int mDomainID) {
        this.mDomainID = mDomainID;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String mDeviceName) {
        this.mDeviceName = mDeviceName;
    }

    public int getDeviceBrandID() {
        return mDeviceBrandID;
    }

    public void setDeviceBrandID(int mDeviceBrandID) {
        this.mDeviceBrandID = mDeviceBrandID;
    }

    public String getPIN() {
        return mPIN;
    }

    public void setPIN(String mPIN) {
        this.mPIN = mPIN;
    }

    public Date getActivationDate() {
        return mActivationDate;
    }

    public void setActivationDate(Date mActivationDate) {
        this.mActivationDate = mActivationDate;
    }

    /**
     * Derives the number from mState rather than mStateInt, so Activated gives 4, the same digit
     * as its JSON name; a null mState throws NullPointerException.
     */
    @Deprecated
    public int getStateInt() {
        return mState.ordinal();
    }

    public void setStateInt(int stateInt) {
        this.mStateInt = stateInt;
    }

    public DeviceStatusEnum getDeviceState() {
        return this.mState;
    }

    @Override  public int describeContents() {
        return 0;
    }

    @Override  public void writeToParcel(Parcel out, int flags) {
        out.writeString(mID);
        out.writeString(mUDID);
        out.writeInt(mDeviceBrand);
        out.writeString(mDeviceFamily);
        out.writeInt(mDeviceFamilyID);
        out.writeInt(mDomainID);
        out.writeString(mDeviceName);
        out.writeInt(mDeviceBrandID);
        out.writeString(mPIN);
        // The date travels as epoch milliseconds, with Long.MIN_VALUE standing for no date; mState
        // must be non-null before parceling.
        out.writeLong(mActivationDate != null ? mActivationDate.getTime() : Long.MIN_VALUE);
        out.writeInt(mState.ordinal());
    }

    public DeviceInstance() {}

    private DeviceInstance(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        mID = in.readString();
        mUDID = in.readString();
        mDeviceBrand = in.readInt();
        mDeviceFamily = in.readString();
        mDeviceFamilyID = in.readInt();
        mDomainID = in.readInt();
        mDeviceName = in.readString();
        mDeviceBrandID = in.readInt();
        mPIN = in.readString();
        // Here the Long.MIN_VALUE marker written by writeToParcel turns back into a null date.
        long dateLong = in.readLong();
        mActivationDate = dateLong != Long.MIN_VALUE ? new Date(dateLong) : null;
        int state = in.readInt();
        // The ordinal is mapped back by position, so an ordinal of 3 gives Pending; reordering or
        // inserting DeviceStatusEnum constants would change which state old parcels decode to.
        mState = DeviceStatusEnum.values()[state];

    }

    /**
     * Android calls createFromParcel to rebuild an instance from a parcel written by
     * writeToParcel, and newArray to size typed arrays.
     */
    public static final Creator<DeviceInstance> CREATOR = new Creator() {

        @Override        public Object createFromParcel(Parcel in) {
            return new DeviceInstance(in);
        }

        @Override        public Object[] newArray(int size) {
            return new DeviceInstance[size];
        }
    };

    /**
     * Gson matches a JSON state such as "4" to Activated through each constant's SerializedName,
     * while parcels use the ordinal. Both run from 0 to 5 in declaration order, so the names and
     * positions must stay aligned.
     */
    public static enum DeviceStatusEnum implements IKeepableClass {
        @SerializedName("0")
        UnKnown,
        @SerializedName("1")
        Error,
        @SerializedName("2")
        NotExists,
        @SerializedName("3")
        Pending,
        @SerializedName("4")
        Activated,
        @SerializedName("5")
        UnActivated
    }
}
