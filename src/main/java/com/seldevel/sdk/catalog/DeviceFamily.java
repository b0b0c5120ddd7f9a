/*
 * Holds one device family and its DeviceInstance list. Gson fills it from JSON through the keys
 * named in @SerializedName, and it moves between components as a Parcelable, written and read in
 * the same field order.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a domain's m_deviceFamilies: the family name and the devices registered in it.
 */
public class DeviceFamily implements Parcelable, IKeepableClass {

    /**
     * The JSON key differs from the field name, so renaming the field is fine but the annotation
     * must keep the key.
     */
    @SerializedName("m_deviceFamilyName")
    private String mDeviceFamilyName;
    @SerializedName("DeviceInstances")
    private List<DeviceInstance> mDeviceInstances;

    public DeviceFamily() {}

    /**
     * A fresh list is made here, so after unparcelling the device list is never null, even though
     * the no-argument constructor leaves it null until Gson fills it.
     */
    private DeviceFamily(Parcel in) {
        mDeviceFamilyName = in.readString();
        mDeviceInstances = new ArrayList<>();
        // DeviceInstance's class loader lets the entries be recreated as that type.
        in.readList(mDeviceInstances, DeviceInstance.class.getClassLoader());
    }

    @Override  public int describeContents() {
        return 0;
    }

    @Override  public void writeToParcel(Parcel out, int flags) {
        out.writeString(mDeviceFamilyName);
        out.writeList(mDeviceInstances);
    }

    /**
     * Android looks this field up by name; it must stay public, static and named CREATOR.
     */
    public static final Creator<DeviceFamily> CREATOR = new Creator<DeviceFamily>() {

        @Override        public DeviceFamily createFromParcel(Parcel in) {
            return new DeviceFamily(in);
        }

        @Override        public DeviceFamily[] newArray(int size) {
            return new DeviceFamily[size];
        }
    };
}
