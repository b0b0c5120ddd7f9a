/*
 * Carries the status and message of a base response plus a main URL from the JSON field mainUrl.
 * Through a Parcel it writes the inherited fields first and the URL last, and the Parcel
 * constructor reads them back in that same order.
 */
package com.seldevel.sdk.catalog.npvr;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NpvrLicensedLinkResponse extends NpvrStatusResponse implements Parcelable {
    @SerializedName("mainUrl")
    private String mainUrl;
    public static Creator<NpvrLicensedLinkResponse> CREATOR2 = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new NpvrLicensedLinkResponse(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new NpvrLicensedLinkResponse[size];
        }
    };
    /**
     * The framework looks for the field named CREATOR; it refers to the same object as CREATOR2.
     */
    public static final Creator<NpvrLicensedLinkResponse> CREATOR = CREATOR2;

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        dest.writeString(mainUrl);
    }

    public NpvrLicensedLinkResponse() {}

    public NpvrLicensedLinkResponse(final Parcel parcel) {
        super(parcel);
        // Must follow super(parcel), because the base reads status and message first; reading the
        // URL earlier would take the wrong value.
        mainUrl=parcel.readString();
    }
}
