/*
 * Adds two integer counts, total and occupied quota, to the base status and message, both filled
 * from JSON. writeToParcel and the Parcel constructor must keep one order: base fields, then
 * totalQuota, then occupiedQuota.
 */
package com.seldevel.sdk.catalog.npvr;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NpvrQuota extends NpvrStatusResponse implements Parcelable {
    @SerializedName("totalQuota")
    private int totalQuota;
    @SerializedName("occupiedQuota")
    private int occupiedQuota;
    public static Creator<NpvrQuota> CREATOR3 = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new NpvrQuota(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new NpvrQuota[size];
        }
    };
    /**
     * CREATOR is the name the framework looks up, and it refers to the same object as CREATOR3.
     */
    public static final Creator<NpvrQuota> CREATOR = CREATOR3;

    public NpvrQuota(){}

    public NpvrQuota(final Parcel in){
        super(in);
        // Both ints are read by position, so swapping these two reads, or the matching writes,
        // would exchange total and occupied without any error.
        totalQuota=in.readInt();
        occupiedQuota=in.readInt();
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        dest.writeInt(totalQuota);
        dest.writeInt(occupiedQuota);
    }
}
