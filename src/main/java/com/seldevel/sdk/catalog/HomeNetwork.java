package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.Date;

/**
 * <p>
 * Class has "Home Network" entity fields
 * </p>
 */
public class HomeNetwork implements Parcelable, IKeepableClass {

    @SerializedName("UID")
    private String mUID;
    @SerializedName("Name")
    private String mName;
    @SerializedName("Description")
    private String mDescription;
    @SerializedName("CreateDate")
    private Date mCreationDate;
    @SerializedName("IsActive")
    private Boolean mIsActive;

    public HomeNetwork() {
    }

    /**
     * Gets the name of a selected home network
     *
     * @return The name of a selected home network
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the name of a selected home network
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Gets the unique id of a selected home network
     *
     * @return The unique id
     */
    public String getUID() {
        return mUID;
    }

    /**
     * Sets the unique id of a selected home network
     */
    public void setmUID(String uID) {
        this.mUID = uID;
    }

    /**
     * Gets the description of a selected home network
     *
     * @return The description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets the description of a selected home network
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * Gets the creation date of a selected home network
     *
     * @return The creation date of a selected home network
     */
    public Date getCreationDate() {
        return mCreationDate;
    }

    /**
     * Sets the creation date of a selected home network
     */
    public void setmCreationDate(Date creationDate) {
        this.mCreationDate = creationDate;
    }

    /**
     * Gets true if the selected home network is active
     *
     * @return true if the selected home network is active
     */
    public Boolean getIsActive() {
        return mIsActive;
    }

    /**
     *  Sets true if the selected home network is active
     */
    public void setIsActive(Boolean isActive) {
        this.mIsActive = isActive;
    }


    public static final Parcelable.Creator<HomeNetwork> CREATOR
            = new Parcelable.Creator<HomeNetwork>() {
                public HomeNetwork createFromParcel(Parcel in) {
                    return new HomeNetwork(in);
                }

                public HomeNetwork[] newArray(int size) {
                    return new HomeNetwork[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order (name, UID, description, creation date, active flag) must match the Parcel
        // constructor. A missing creation date or active flag is written so that it reads back
        // as null.
        dest.writeString(mName);
        dest.writeString(mUID);
        dest.writeString(mDescription);
        dest.writeByte(mCreationDate != null ? (byte) 1 : (byte) 0);
        if (mCreationDate != null) {
            dest.writeLong(mCreationDate.getTime());
        }
        // The flag is stored inverted: 0 means true, 1 means false and -1 means not set. The
        // Parcel constructor reads it the same way.
        dest.writeInt(mIsActive == null ? -1 : (mIsActive ? 0 : 1));
    }

    private HomeNetwork(Parcel in) {
        this.mName = in.readString();
        this.mUID = in.readString();
        this.mDescription = in.readString();
        // The date is rebuilt from its millisecond value.
        this.mCreationDate = in.readByte() != 0 ? new Date(in.readLong()) : null;
        int isActive = in.readInt();
        this.mIsActive = isActive < 0 ? null : (isActive == 0 ? true : false);
    }
}
