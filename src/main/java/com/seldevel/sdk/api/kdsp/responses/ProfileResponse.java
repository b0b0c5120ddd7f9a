/*
 * Maps the deviceId and smartCardId JSON keys to longs, which stay 0 when absent. The error reason
 * has no JSON name annotation and is meant to be set by callers.
 */
package com.seldevel.sdk.api.kdsp.responses;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

public class ProfileResponse implements IKeepableClass {

    @SerializedName("deviceId")
    private long mDeviceId;

    @SerializedName("smartCardId")
    private long mSmartCardId;

    private String mErrorReason;

    public long getDeviceId() {
        return mDeviceId;
    }

    public long getSmartCardId() {
        return mSmartCardId;
    }

    public String getErrorReason() {
        return mErrorReason;
    }

    public void setErrorReason(String errorReason) {
        mErrorReason = errorReason;
    }
}
