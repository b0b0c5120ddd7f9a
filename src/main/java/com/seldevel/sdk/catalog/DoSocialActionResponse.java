/*
 * Plain data holder that Gson fills from a social action reply. It holds an internal and an
 * external status, both of type APIConstants.SocialActionResponseStatus, plus a numeric status, a
 * response id and an error text. There is no logic: each getter and setter reads or writes one
 * field as it stands.
 */
package com.seldevel.sdk.catalog;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.utils.IKeepableClass;

public class DoSocialActionResponse implements IKeepableClass {

    /**
     * Gson converts the JSON value into the enum constant; a value that matches no constant leaves
     * the field null instead of failing the whole parse.
     */
    @SerializedName("m_eActionResponseStatusIntern")
    private APIConstants.SocialActionResponseStatus ActionRSponsStatusIntRn;

    @SerializedName("m_eActionResponseStatusExtern")
    private APIConstants.SocialActionResponseStatus ActionRSponsStatusExtRn;

    @SerializedName("m_nStatus")
    private int NStatus;

    @SerializedName("m_sResponseID")
    private String SRSponsID;

    @SerializedName("m_sError")
    private String SError;

    public APIConstants.SocialActionResponseStatus getActionRSponsStatusIntRn() {
        return ActionRSponsStatusIntRn;
    }

    public void setActionRSponsStatusIntRn(
            APIConstants.SocialActionResponseStatus actionRSponsStatusIntRn) {
        ActionRSponsStatusIntRn = actionRSponsStatusIntRn;
    }

    public APIConstants.SocialActionResponseStatus getActionRSponsStatusExtRn() {
        return ActionRSponsStatusExtRn;
    }

    public void setActionRSponsStatusExtRn(
            APIConstants.SocialActionResponseStatus actionRSponsStatusExtRn) {
        ActionRSponsStatusExtRn = actionRSponsStatusExtRn;
    }

    public int getNStatus() {
        return NStatus;
    }

    public void setNStatus(int NStatus) {
        this.NStatus = NStatus;
    }

    public String getSRSponsID() {
        return SRSponsID;
    }

    public void setSRSponsID(String SRSponsID) {
        this.SRSponsID = SRSponsID;
    }

    public String getSError() {
        return SError;
    }

    public void setSError(String SError) {
        this.SError = SError;
    }
}
