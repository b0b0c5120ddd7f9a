/*
 * Carries a domain reply and its registration status, built either by Gson from m_oDomain and
 * m_oDomainResponseStatus or by hand through fromJSONData. The two paths fill different fields.
 * Gson sets mDomain and mDomainResponseStatusInt, while fromJSONData keeps the raw domain as a
 * JSONObject and sets mStatus directly, so getDomain stays null after fromJSONData.
 */
package com.seldevel.sdk.catalog;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

import org.json.JSONObject;

public class DomainResponse implements IKeepableClass {
    @SerializedName("m_oDomain")
    private SeldevelDomain mDomain;
    @SerializedName("m_oDomainResponseStatus")
    private int mDomainResponseStatusInt;

    private DeviceRegistrationResponseEnum mStatus;
    private JSONObject mDomainObject;

    public static DomainResponse fromJSONData(String json) {
        // Stays null only when the JSONObject constructor throws, for example on text that is not
        // JSON; otherwise an object is returned even if both keys are missing.
        DomainResponse domainResponse = null;
        try {
            JSONObject jObj = new JSONObject(json);
            domainResponse = new DomainResponse();
            domainResponse.setDomainObject(jObj.optJSONObject("m_oDomain"));

            // A missing or non-numeric status yields -1, which the range check skips. mStatus then
            // stays null, and getStatus falls back to the unset mDomainResponseStatusInt, so the
            // input {} reports LimitationPeriod.
            int iStatus = jObj.optInt("m_oDomainResponseStatus", -1);

            if (iStatus >= 0 && iStatus < DeviceRegistrationResponseEnum.values().length) {
                domainResponse.setStatus(DeviceRegistrationResponseEnum.values()[iStatus]);
            }
        } catch (Exception e) {
            //InputData Supplied is not proper JSON
        }

        return domainResponse;
    }

    /**
     * Falls back to mapping mDomainResponseStatusInt by ordinal, e.g. 10 gives OK and the default
     * 0 gives LimitationPeriod; values outside 0..23 leave the status null.
     */
    public DeviceRegistrationResponseEnum getStatus() {
        if (mStatus == null && mDomainResponseStatusInt >= 0
                && mDomainResponseStatusInt < DeviceRegistrationResponseEnum.values().length) {
            mStatus = DeviceRegistrationResponseEnum.values()[mDomainResponseStatusInt];
        }
        return mStatus;
    }

    public void setStatus(DeviceRegistrationResponseEnum status) {
        this.mStatus = status;
    }

    /**
     * @return Original Domain JSONObject.
     */
    public JSONObject getDomainObject() {
        return this.mDomainObject;
    }

    /**
     * Set the Original Domain JSONObject.
     */
    public void setDomainObject(JSONObject domainObject) {
        this.mDomainObject = domainObject;
    }

    public SeldevelDomain getDomain() {
        return mDomain;
    }

    public void setDomain(SeldevelDomain domain) {
        this.mDomain = domain;
    }

    /**
     * Statuses are decoded by ordinal, so position matters: LimitationPeriod is 0, OK is 10 and
     * InvalidUser is 23. Inserting a constant anywhere but the end shifts the meaning of every
     * later number.
     */
    public enum DeviceRegistrationResponseEnum implements IKeepableClass {
        LimitationPeriod,
        UnKnown,
        Error,
        DomainAlreadyExists,
        ExceededLimit,
        DeviceTypeNotAllowed,
        DeviceNotInDomin,
        DeviceNotExists,
        DeviceAlreadyExists,
        UserNotExistsInDomain,
        OK,
        ActionUserNotMaster,
        UserNotAllowed,
        ExceededUserLimit,
        NoUsersInDomain,
        UserExistsInOtherDomains,
        DomainNotExists,
        HouseholdUserFailed,
        DeviceExistsInOtherDomains,
        DomainNotInitialized,
        RequestSent,
        DeviceNotConfirmed,
        RequestFailed,
        InvalidUser
    }
}
