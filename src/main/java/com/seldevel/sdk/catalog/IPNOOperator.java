/*
 * Holds one operator's settings, filled either by Gson through the @SerializedName keys or by
 * fromJSONData from a raw JSON string, and carried between components as a Parcelable.
 * fromJSONData reads its own key set: "ApiUN" and "APIPass" instead of "GroupUserName" and
 * "GroupPassword", and "Logo" instead of "picURL". It fills in default API credentials when those
 * keys are empty. writeToParcel and the private Parcel constructor must move the same fields in
 * the same order, because the parcel carries no field names. The constructor always creates the
 * menu container, so getGroupsOperatorsMenus can delegate to it without a null check.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SdkClassLoader;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.IKeepableClass;
import com.seldevel.sdk.utils.SeldevelKeyValueContainer;

import org.json.JSONObject;

/**
 * This class represents a basic set of IPNO operator settings.
 */
public class IPNOOperator implements Parcelable, IKeepableClass {

    @SerializedName("ID")
    private int mId;

    @SerializedName("Name")
    private String mName;

    @SerializedName("SubGroupID")
    private int mSubGroupId;

    @SerializedName("Type")
    private int mType;

    /**
     * Gson fills these from the "ColorCode" and "picURL" keys, while fromJSONData puts the UIData
     * "Logo" value into picUrl.
     */
    public static final class DisplayParameters {

        @SerializedName("ColorCode")
        String colorCode;
        @SerializedName("picURL")
        String picUrl;
    }

    @SerializedName("LoginUrl")
    private String mLoginUrl;

    @SerializedName("Scopes")
    private String mScopes;

    @SerializedName("GroupUserName")
    private String mApiUserName;

    @SerializedName("GroupPassword")
    private String mApiPassword;

    @SerializedName("UIData")
    private DisplayParameters mDisplayParameters;

    @SerializedName("AboutUs")
    private String mAboutUsLink;

    @SerializedName("ContactUs")
    private String mContactUsString;

    private String mTermsAndConditionsLink;

    private String mInformationLink;

    @SerializedName("Groups_operators_menus")
    private SeldevelKeyValueContainer mGroupsOperatorsMenus;

    /**
     * Returns null when the string is not valid JSON. Otherwise every missing key falls back to 0
     * for ints and an empty string for strings, as optInt and optString do. AboutUs, ContactUs,
     * the two links and the menus are not read here.
     */
    public static IPNOOperator fromJSONData(String JsonData) {
        JSONObject operatorJSONObject = null;

        IPNOOperator operator = null;
        try {
            operatorJSONObject = new JSONObject(JsonData);
        } catch (Exception e) {
            SeldevelSDK.getLogger();
            Logger.error(IPNOOperator.class.getName(), "Failed parsing JSON Data", e);
        }

        if (operatorJSONObject != null) {
            operator = new IPNOOperator();
            int ID = operatorJSONObject.optInt("ID", 0);
            String Name = operatorJSONObject.optString("Name");
            int SubGroupID = operatorJSONObject.optInt("SubGroupID", 0);
            int Type = operatorJSONObject.optInt("Type");
            String LoginUrl = operatorJSONObject.optString("LoginUrl");
            String Scopes = operatorJSONObject.optString("Scopes");

            // When UIData is absent, mDisplayParameters stays null, and writeToParcel has to
            // handle that case.
            JSONObject uiJsonObject = operatorJSONObject.optJSONObject("UIData");
            if (uiJsonObject != null) {
                String logo = uiJsonObject.optString("Logo");
                String color = uiJsonObject.optString("ColorCode");
                DisplayParameters parameters = operator.newOperatorDisplayParametersInstance();
                parameters.colorCode = color;
                parameters.picUrl = logo;
                operator.setDisplayParameters(parameters);
            }

            String apiUserName = operatorJSONObject.optString("ApiUN");
            String apiPass = operatorJSONObject.optString("APIPass");

            // An empty or missing "APIPass" is replaced by a fixed default string.
            if (TextUtils.isEmpty(apiPass)) {
                apiPass = "YOUR_API_PASSWORD";
            }
            if (TextUtils.isEmpty(apiUserName)) {
                // The default user name comes from the sub-group. For example, SubGroupID 215 with
                // no "ApiUN" gives "tvpapi_215". When SubGroupID is missing it is 0, giving
                // "tvpapi_0".
                apiUserName = "tvpapi_" + SubGroupID;
            }
            operator.setApiPassword(apiPass);
            operator.setApiUserName(apiUserName);
            operator.setId(ID);
            operator.setName(Name);
            operator.setSubGroupId(SubGroupID);
            operator.setType(Type);
            operator.setLoginUrl(LoginUrl);
            operator.setScopes(Scopes);

        }

        return operator;
    }

    private DisplayParameters newOperatorDisplayParametersInstance() {
        return new DisplayParameters();
    }

    /**
     * Creating the menu container here keeps getGroupsOperatorsMenus from hitting null on
     * instances made by this constructor or by fromJSONData.
     */
    public IPNOOperator() {
        this.mGroupsOperatorsMenus = new SeldevelKeyValueContainer();
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public int getSubGroupId() {
        return mSubGroupId;
    }

    public void setSubGroupId(int mSubGroupId) {
        this.mSubGroupId = mSubGroupId;
    }

    public int getType() {
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    public String getLoginUrl() {
        return mLoginUrl;
    }

    public void setLoginUrl(String mLoginUrl) {
        this.mLoginUrl = mLoginUrl;
    }

    public String getScopes() {
        return mScopes;
    }

    public void setScopes(String mScopes) {
        this.mScopes = mScopes;
    }

    public String getApiUserName() {
        return mApiUserName;
    }

    public void setApiUserName(String mApiUserName) {
        this.mApiUserName = mApiUserName;
    }

    public String getApiPassword() {
        return mApiPassword;
    }

    public void setApiPassword(String mApiPassword) {
        this.mApiPassword = mApiPassword;
    }

    public DisplayParameters getDisplayParameters() {
        return mDisplayParameters;
    }

    public void setDisplayParameters(DisplayParameters mDisplayParameters) {
        this.mDisplayParameters = mDisplayParameters;
    }

    public String getAboutUsLink() {
        return mAboutUsLink;
    }

    public void setAboutUsLink(String mAboutUsLink) {
        this.mAboutUsLink = mAboutUsLink;
    }

    public String getContactUsString() {
        return mContactUsString;
    }

    public void setContactUsString(String mContactUsString) {
        this.mContactUsString = mContactUsString;
    }

    public void setTermsAndConditionsLink(String termsAndConditionsLink) {
        mTermsAndConditionsLink = termsAndConditionsLink;
    }

    public String getTermsAndConditionsLink() {
        return mTermsAndConditionsLink;
    }

    public void setInformationLink(String informationLink) {

        mInformationLink = informationLink;
    }

    public String getInformationLink() {
        return mInformationLink;
    }

    /**
     * Delegates the lookup by key to the menu container. No fallback is applied here.
     */
    public String getGroupsOperatorsMenu(String menuKey) {
        return mGroupsOperatorsMenus.getValue(menuKey);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Write order must match the Parcel constructor exactly: seven strings, three ints, two
     * display strings, the menu container, then the two link strings.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.mAboutUsLink);
        out.writeString(this.mApiUserName);
        out.writeString(this.mApiPassword);
        out.writeString(this.mContactUsString);
        out.writeString(this.mLoginUrl);
        out.writeString(this.mName);
        out.writeString(this.mScopes);
        out.writeInt(this.mId);
        out.writeInt(this.mSubGroupId);
        out.writeInt(this.mType);
        // Operators parsed without UI data have no display parameters
        DisplayParameters parameters = this.mDisplayParameters != null ? this.mDisplayParameters : new DisplayParameters();
        out.writeString(parameters.colorCode);
        out.writeString(parameters.picUrl);
        // writeParcelable records the container's class name, which readParcelable later resolves
        // with the loader passed on the read side.
        out.writeParcelable(this.mGroupsOperatorsMenus, flags);
        out.writeString(this.mTermsAndConditionsLink);
        out.writeString(this.mInformationLink);
    }

    public static final Parcelable.Creator<IPNOOperator> CREATOR = new Parcelable.Creator<IPNOOperator>() {
        public IPNOOperator createFromParcel(Parcel in) {
            return new IPNOOperator(in);
        }

        public IPNOOperator[] newArray(int size) {
            return new IPNOOperator[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. A reordered or inserted read here shifts
     * every later value.
     */
    private IPNOOperator(Parcel in) {
        this.mAboutUsLink = in.readString();
        this.mApiUserName = in.readString();
        this.mApiPassword = in.readString();
        this.mContactUsString = in.readString();
        this.mLoginUrl = in.readString();
        this.mName = in.readString();
        this.mScopes = in.readString();
        this.mId = in.readInt();
        this.mSubGroupId = in.readInt();
        this.mType = in.readInt();
        // A new instance is always created here, so an operator that had null display parameters
        // comes back with a non-null object whose two strings are null.
        this.mDisplayParameters = new DisplayParameters();
        this.mDisplayParameters.colorCode = in.readString();
        this.mDisplayParameters.picUrl = in.readString();
        this.mGroupsOperatorsMenus = in.readParcelable(new SdkClassLoader());
        this.mTermsAndConditionsLink = in.readString();
        this.mInformationLink = in.readString();
    }
}
