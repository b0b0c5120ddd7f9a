package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.seldevel.sdk.utils.IKeepableClass;

/**
 * Parcelable holder for an app name, client version, force-update flag and platform number. Fields
 * are positional in the parcel.
 */
public class VersionInfo implements Parcelable, IKeepableClass {

    private String mAppName;
    private String mClientVersion;
    private boolean mIsForceUpdate;
    private int mPlatform;

    public VersionInfo() {

    }

    /**
     * Get application name.
     *
     * @return String Application name.
     */
    public String getAppName() {
        return mAppName;
    }

    /**
     * Get client version.
     *
     * @return String Client version.
     */
    public String getClientVersion() {
        return mClientVersion;
    }

    /**
     * Return whether an update is forced.
     *
     * @return Boolean force update flag.
     */
    public boolean isForceUpdate() {
        return mIsForceUpdate;
    }

    /**
     * Get the platform.
     *
     * @return Integer platform.
     */
    public int getPlatform() {
        return mPlatform;
    }

    /**
     * Set the application name.
     *
     * @param appName String apps name.
     */
    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    /**
     * Set the current client version.
     *
     * @param clientVersion String representing client version.
     */
    public void setClientVersion(String clientVersion) {
        this.mClientVersion = clientVersion;
    }

    /**
     * Set whether an update is forced.
     *
     * @param forceUpdate Boolean
     */
    public void setIsForceUpdate(boolean forceUpdate) {
        this.mIsForceUpdate = forceUpdate;
    }

    /**
     * Set the platform.
     *
     * @param platform Integer representing system platform.
     */
    public void setPlatform(int platform) {
        this.mPlatform = platform;
    }

    /**
     * Reads in the same order writeToParcel writes. The flag is true only for exactly 1, matching
     * the 1/0 written below.
     */
    protected VersionInfo(Parcel in) {
        this.mAppName = in.readString();
        this.mClientVersion = in.readString();
        this.mIsForceUpdate = in.readInt() == 1;
        this.mPlatform = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null, so an unset name or version round-trips as null.
        dest.writeString(this.mAppName);
        dest.writeString(this.mClientVersion);
        dest.writeInt(this.mIsForceUpdate ? 1 : 0);
        dest.writeInt(this.mPlatform);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VersionInfo> CREATOR = new Creator<VersionInfo>() {
        public VersionInfo createFromParcel(Parcel source) {
            return new VersionInfo(source);
        }

        public VersionInfo[] newArray(int size) {
            return new VersionInfo[size];
        }
    };
}
