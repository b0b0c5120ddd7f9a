/*
 * Describes a recording as the programme data inherited from EPGProgram plus a recording id, a
 * source, a protection flag, a channel name and a status, each mapped from JSON by its Gson name.
 * The object goes through a Parcel with the programme fields written first and its own fields
 * after them in a fixed order, which the Parcel constructor reads back in the same order. Plain
 * getters and setters expose each field, and the status can be changed after parsing through
 * setStatus.
 */
package com.seldevel.sdk.catalog.npvr;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.catalog.EPGProgram;

public class NpvrRecording extends EPGProgram implements Parcelable {
    /**
     * Goes through a Parcel as a Serializable, which every Java enum is, so no custom conversion
     * is needed.
     */
    public static enum RecordingStatus {Completed, Ongoing, Scheduled, Cancelled, Unknown}

    @SerializedName("RecordingID")
    private String mRecordingId;
    @SerializedName("RecordSource")
    private String mRecordingSource;
    @SerializedName("IsAssetProtected")
    private boolean mProtected;
    @SerializedName("ChannelName")
    private String mChannelName;
    @SerializedName("STATUS")
    private RecordingStatus mStatus;

    public static Creator<NpvrRecording> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new NpvrRecording(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new NpvrRecording[size];
        }
    };

    public NpvrRecording(){}

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        // The order is source, id, protected flag, channel, status. The Parcel constructor below
        // must read this same sequence after the EPGProgram part, or every later field shifts.
        dest.writeString(mRecordingSource);
        dest.writeString(mRecordingId);
        // The flag is written as an int, 1 for true and 0 for false, and the reader maps only 1
        // back to true.
        dest.writeInt(mProtected?1:0);
        dest.writeString(mChannelName);
        // A null status is written as null and read back as null.
        dest.writeSerializable(mStatus);
    }

    public NpvrRecording(final Parcel in){
        super(in);
        mRecordingSource=in.readString();
        mRecordingId=in.readString();
        mProtected=in.readInt()==1;
        mChannelName=in.readString();
        // The cast matches the enum that writeToParcel stored.
        mStatus=(RecordingStatus)in.readSerializable();
    }

    public String getRecordingSource() {
        return mRecordingSource;
    }

    public String getRecordingId() {
        return mRecordingId;
    }

    public boolean isProtected() {
        return mProtected;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public void setRecordingSource(final String pRecordingSource) {
        mRecordingSource = pRecordingSource;
    }

    public void setRecordingId(final String pRecordingId) {
        mRecordingId = pRecordingId;
    }

    public void setProtected(final boolean pProtected) {
        mProtected = pProtected;
    }

    public void setChannelName(final String pChannelName) {
        mChannelName = pChannelName;
    }

    public RecordingStatus getStatus() {
        return mStatus;
    }

    public void setStatus(final RecordingStatus pStatus) {
        mStatus = pStatus;
    }
}
