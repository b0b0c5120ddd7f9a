/*
 * Holds the reply to a login PIN request: a status object and a result carrying the PIN code and
 * site guid. Gson can fill it through the serialized names. It can also travel through an Android
 * Parcel, where both nested objects are written and read as parcelables in the same order, result
 * first, then status.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

/**
 * Response of a login PIN generation, holding the response status and the result.
 */
public class GenerateLoginPINResponse implements Parcelable, IKeepableClass {

    /**
     * See get status / set status
     */
    @SerializedName("status")
    private ResponseStatus mStatus;
    /**
     * See setResult()
     */
    @SerializedName("result")
    private GenerateLoginPINResponseResult mResult;

    /**
     * Leaves status and result null until the setters or Gson fill them.
     */
    public GenerateLoginPINResponse() {}

    public static final Creator<GenerateLoginPINResponse> CREATOR = new Creator<GenerateLoginPINResponse>() {
        public GenerateLoginPINResponse createFromParcel(Parcel source) {
            return new GenerateLoginPINResponse(source);
        }

        public GenerateLoginPINResponse[] newArray(int size) {
            return new GenerateLoginPINResponse[size];
        }
    };
    /**
     * See setStatus
     */
    public ResponseStatus getStatus() {
        return mStatus;
    }

    /**
     * Sets the response status object
     */
    public void setStatus(ResponseStatus status) {
        this.mStatus = status;
    }

    /**
     * See setResult
     */
    public GenerateLoginPINResponseResult getResult() {
        return mResult;
    }

    /** Sets The result object. Pin Code and Site Guid. */
    public void setResult(GenerateLoginPINResponseResult result) {
        this.mResult = result;
    }

    private GenerateLoginPINResponse(Parcel source) {
        // Reads must follow writeToParcel's order, result then status, or each object lands in the
        // wrong field. Each class's own loader lets the Parcel rebuild that nested type.
        mResult = source.readParcelable(GenerateLoginPINResponseResult.class.getClassLoader());
        mStatus = source.readParcelable(ResponseStatus.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable stores the class name with each object, so a null result or status reads
        // back as null.
        dest.writeParcelable(mResult, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeParcelable(mStatus, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }
}
