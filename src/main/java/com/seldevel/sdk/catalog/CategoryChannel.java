/*
 * Holds one channel entry of a category: the channel id and its position in the group. It writes
 * the id and then the position to a Parcel and reads them back in the same order.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.seldevel.sdk.utils.IKeepableClass;

/**
 * A channel's place in a Category: the channel id and its position in the group.
 */
public class CategoryChannel implements Parcelable, IKeepableClass {

    private String mChannelId;
    private int mPosition;

    public CategoryChannel() {}

    /**
     * The read order must match writeToParcel: string first, then int.
     */
    private CategoryChannel(Parcel in) {
        mChannelId = in.readString();
        mPosition = in.readInt();
    }

    @Override  public int describeContents() {
        return 0;
    }

    @Override  public void writeToParcel(Parcel out, int flags) {
        out.writeString(mChannelId);
        out.writeInt(mPosition);
    }

    /**
     * Android uses this field, found by name, when it rebuilds entries, including the ones inside
     * Category's channel list.
     */
    public static final Creator<CategoryChannel> CREATOR = new Creator<CategoryChannel>() {

        @Override        public CategoryChannel createFromParcel(Parcel in) {
            return new CategoryChannel(in);
        }

        @Override        public CategoryChannel[] newArray(int size) {
            return new CategoryChannel[size];
        }
    };
}
