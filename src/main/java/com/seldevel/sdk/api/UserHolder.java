/*
 * Gson holder that reads the JSON field "m_user" into a SeldevelUser.
 */
package com.seldevel.sdk.api;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.catalog.SeldevelUser;

public class UserHolder {
    @SerializedName("m_user")
    SeldevelUser user;

    UserHolder() {
    }
}
