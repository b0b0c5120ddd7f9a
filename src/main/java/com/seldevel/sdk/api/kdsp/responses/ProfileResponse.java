package com.seldevel.sdk.api.kdsp.responses;

import com.google.a.a.b;
import com.seldevel.sdk.utils.IKeepableClass;

public class ProfileResponse implements IKeepableClass {

    @b(a = "deviceId")
    private long mDeviceId;

    @b(a = "smartCardId")
    private long mSmartCardId;

    /**
     * Unlike the ids, this has no key annotation. setErrorReason is the only place shown that sets
     * it.
     */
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
