package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

/**
 * <p>
 * Class has "Home Network Response" entity fields
 * </p>
 */
public class HomeNetworkResponse implements Parcelable, IKeepableClass {

    // Reason
    public enum Reason implements IKeepableClass {
        OK, QuantityLimitation, FrequencyLimitation, NetworkExists, NetworkDoesNotExist, InvalidInput, Error;
    }

    // Reason
    @SerializedName("eReason")
    private int mReasonInt;
    /**
     * Filled lazily from mReasonInt by getReason and never written to the parcel.
     */
    private Reason mReason;

    // Success
    @SerializedName("bSuccess")
    private boolean mSuccess;

    public HomeNetworkResponse() {
        // Until a reason is parsed, the response reports Error.
        mReasonInt = Reason.Error.ordinal();
    }

    private HomeNetworkResponse(Parcel in) {
        // Success is read as 0 for true and 1 for false, matching writeToParcel.
        this.setSuccess(in.readInt() == 0 ? true : false);
        mReasonInt = in.readInt();
    }

    public static final Parcelable.Creator<HomeNetworkResponse> CREATOR
            = new Parcelable.Creator<HomeNetworkResponse>() {
        public HomeNetworkResponse createFromParcel(Parcel in) {
            return new HomeNetworkResponse(in);
        }

        public HomeNetworkResponse[] newArray(int size) {
            return new HomeNetworkResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isSuccess() ? 0 : 1);
        dest.writeInt(mReasonInt);
    }

    /**
     * Returns true if the operation is successful. False otherwise
     *
     * @return boolean
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * Sets true if the operation is successful. False otherwise
     */
    public void setSuccess(boolean bSuccess) {
        this.mSuccess = bSuccess;
    }


    /**
     * Returns the reason for the result of the operation. Permitted values in {@link Reason}
     */
    public Reason getReason() {
        if (mReason == null) {
            // Computed once. A mReasonInt outside 0..6 throws ArrayIndexOutOfBoundsException.
            mReason = Reason.values()[mReasonInt];
        }
        return mReason;
    }

    /**
     * Sets the reason for the result of the operation. Permitted values in {@link Reason}
     */
    public void setReason(Reason reason) {
        // The enum and mReasonInt, which writeToParcel carries, are both updated.
        this.mReason = reason;
        if (reason != null) {
            this.mReasonInt = reason.ordinal();
        }
    }
}
