/*
 * Gson-mapped session details from the "lastLogin", "isRememberMe" and "userName" keys, read-only
 * once parsed since there are no setters; lastLogin stays an unparsed string and a missing
 * isRememberMe reads as false.
 */
package com.seldevel.sdk.api.kdsp.responses;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

public class SessionInfoResponse implements IKeepableClass {

    @SerializedName("lastLogin")
    private String mLastLogin;
    @SerializedName("isRememberMe")
    private boolean mIsRememberMe;
    @SerializedName("userName")
    private String mUsername;

    public String getLastLogin() {
        return mLastLogin;
    }

    public boolean isRememberMe() {
        return mIsRememberMe;
    }

    public String getUsername() {
        return mUsername;
    }

    @Override
    public String toString() {
        return "SessionInfoResponse{" +
                "mLastLogin='" + mLastLogin + '\'' +
                ", mIsRememberMe=" + mIsRememberMe +
                ", mUsername='" + mUsername + '\'' +
                '}';
    }
}
