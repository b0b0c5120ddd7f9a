/*
 * Base class for the recording responses, holding a status code and a message read from the JSON
 * fields status and msg. Subclasses parcel their own fields after these two and rely on this class
 * to write and read status first, then message.
 */
package com.seldevel.sdk.catalog.npvr;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NpvrStatusResponse implements Parcelable {
    @SerializedName("status")
    private ResponseStatus status;
    @SerializedName("msg")
    private String message;

    @Override
    public int describeContents() {
        return 0;
    }

    public NpvrStatusResponse() {
    }

    public static Creator<NpvrStatusResponse> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new NpvrStatusResponse(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new NpvrStatusResponse[size];
        }
    };


    /**
     * Protected so subclasses can chain to it. It must read exactly what writeToParcel writes: the
     * status as a Serializable, then the message string.
     */
    protected NpvrStatusResponse(final Parcel in) {
        status = (ResponseStatus) in.readSerializable();
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(status);
        dest.writeString(message);
    }
}
