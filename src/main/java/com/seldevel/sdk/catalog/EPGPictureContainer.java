/*
 * Describes one EPG picture, with its id, pixel size, ratio text and URL, which Gson reads from
 * the keys PicHeight, PicID, PicWidth, Ratio and Url. It can travel as a Parcelable or through
 * Java serialization. The parcel form writes the three ints and then the two strings, and the
 * public Parcel constructor reads them back in that same order.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

import java.io.Serializable;

public class EPGPictureContainer implements Parcelable, IKeepableClass, Serializable {

    @SerializedName("PicHeight")
    private int mPicHeight;
    @SerializedName("PicID")
    private int mPicId;
    @SerializedName("PicWidth")
    private int mPicWidth;
    @SerializedName("Ratio")
    private String mRatio;
    @SerializedName("Url")
    private String mUrl;

    public EPGPictureContainer() {}

    public int getPicHeight() {
        return mPicHeight;
    }

    public void setPicHeight(int mPicHeight) {
        this.mPicHeight = mPicHeight;
    }

    public int getPicId() {
        return mPicId;
    }

    public void setPicId(int mPicId) {
        this.mPicId = mPicId;
    }

    public int getPicWidth() {
        return mPicWidth;
    }

    public void setPicWidth(int mPicWidth) {
        this.mPicWidth = mPicWidth;
    }

    public String getRatio() {
        return mRatio;
    }

    public void setRatio(String mRatio) {
        this.mRatio = mRatio;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    /**
     * Quotes the two string fields so that a null and an empty value look different, as in
     * mRatio='null' versus mRatio=''.
     */
    @Override    public String toString() {
        return "EPGPictureContainer{" +
            "mPicHeight=" + mPicHeight +
            ", mPicId=" + mPicId +
            ", mPicWidth=" + mPicWidth +
            ", mRatio='" + mRatio + '\'' +
            ", mUrl='" + mUrl + '\'' +
            '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPicHeight);
        dest.writeInt(mPicId);
        dest.writeInt(mPicWidth);
        dest.writeString(mRatio);
        dest.writeString(mUrl);
    }

    /**
     * A parcel holds values without names, so these reads must mirror writeToParcel exactly;
     * swapping the first two reads would hand the height to mPicId without raising any error.
     */
    public EPGPictureContainer(Parcel in) {
        this();
        mPicHeight = in.readInt();
        mPicId = in.readInt();
        mPicWidth = in.readInt();
        mRatio = in.readString();
        mUrl = in.readString();
    }

    /**
     * Android uses this to rebuild containers from parcels and to create typed arrays;
     * createFromParcel delegates to the Parcel constructor.
     */
    public static Parcelable.Creator<EPGPictureContainer> CREATOR =
        new Parcelable.Creator<EPGPictureContainer>() {
            @Override
            public EPGPictureContainer createFromParcel(Parcel parcel) {
                return new EPGPictureContainer(parcel);
            }

            @Override public EPGPictureContainer[] newArray(int size) {
                return new EPGPictureContainer[size];
            }
        };
}
