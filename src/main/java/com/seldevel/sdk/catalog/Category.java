/*
 * A category with an id, a name and a list of CategoryChannel entries. It writes these to a Parcel
 * in that order, and the private constructor reads them back in the same order. Gson or other code
 * that fills the fields needs the no-argument constructor.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.seldevel.sdk.utils.IKeepableClass;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of EPG channels; passed between components as a Parcelable.
 */
public class Category implements Parcelable, IKeepableClass {

    private int mId;
    private String mName;
    private List<CategoryChannel> mChannels;

    /**
     * The list starts empty, so a new category never has a null channel list.
     */
    public Category() {
        mChannels = new ArrayList<>();
    }

    /**
     * The read order must match writeToParcel exactly; reordering either side would misread every
     * field after the change.
     */
    private Category(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mChannels = new ArrayList<>();
        // CategoryChannel's class loader lets the list entries be recreated as CategoryChannel
        // objects.
        in.readList(mChannels, CategoryChannel.class.getClassLoader());
    }

    @Override  public int describeContents() {
        return 0;
    }

    @Override  public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mId);
        out.writeString(mName);
        out.writeList(mChannels);
    }

    /**
     * Android finds this field by name when it recreates the object, so it must stay public,
     * static and called CREATOR.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {

        @Override        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
