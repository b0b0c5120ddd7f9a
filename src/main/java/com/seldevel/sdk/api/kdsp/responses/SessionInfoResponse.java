package com.seldevel.sdk.api.kdsp.responses;

import com.google.a.a.b;
import com.seldevel.sdk.utils.IKeepableClass;

/**
 * Getters only. Until the fields are set, both strings stay null and isRememberMe is false.
 */
public class SessionInfoResponse implements IKeepableClass {

    @b(a = "lastLogin")
    private String mLastLogin;
    @b(a = "isRememberMe")
    private boolean mIsRememberMe;
    @b(a = "userName")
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
