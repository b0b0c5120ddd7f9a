/*
 * Wraps a device record together with a numeric response status, which Gson reads from m_oDevice
 * and m_oDeviceResponseStatus and which is then passed on through parcels. Only the device and the
 * raw status number go into a parcel; the enum is derived from that number on demand.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

public class DeviceResponse implements Parcelable, IKeepableClass {
    @SerializedName("m_oDevice")
    private DeviceInstance mDevice;
    @SerializedName("m_oDeviceResponseStatus")
    private int mStatusInt;

    /**
     * Cache for getStatus, and not parceled: a value given to setStatus does not survive a parcel
     * round trip, where mStatusInt decides the status instead.
     */
    private DeviceResponseStatus mStatus;

    public static enum DeviceResponseStatus {
        UnKnown,
        Error,
        DuplicatePin,
        DeviceNotExists,
        OK
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeParcelable(mDevice, 1);
        out.writeInt(mStatusInt);
    }

    private DeviceResponse(Parcel in) {
        // The DeviceInstance class loader lets the nested parcelable's CREATOR be found, and the
        // reads follow the order of writeToParcel.
        mDevice = ((DeviceInstance) in.readParcelable(DeviceInstance.class.getClassLoader()));
        mStatusInt = in.readInt();
    }

    public DeviceResponse() {}

    public DeviceInstance getDevice() {
        return mDevice;
    }

    public void setDevice(DeviceInstance device) {
        this.mDevice = device;
    }

    public DeviceResponseStatus getStatus() {
        if (mStatus == null) {
            // Maps the number by ordinal, so 4 gives OK; a value outside 0..4 throws
            // ArrayIndexOutOfBoundsException.
            mStatus = DeviceResponseStatus.values()[mStatusInt];
        }
        return mStatus;
    }

    public void setStatus(DeviceResponseStatus status) {
        this.mStatus = status;
    }

    @Override    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceResponse> CREATOR = new Creator() {

        @Override        public Object createFromParcel(Parcel parcel) {
            return new DeviceResponse(parcel);
        }

        @Override        public Object[] newArray(int size) {
            return new DeviceResponse[size];
        }
    };
}
