/*
 * Builds a Facebook login configuration from a JSON string: API credentials, an app id, and a
 * comma-separated scope that is also split into a list. All parsing happens in the static factory,
 * which returns null when the JSON cannot be parsed or when apiUser, apiPass or appId is empty.
 * The setters are package-private, so other code reads the values through the getters.
 */
package com.seldevel.sdk.catalog;

import android.text.TextUtils;

import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FacebookConfiguration implements IKeepableClass {
    private String mApiUser;
    private String mApiPassword;
    private String mAppId;
    private String mScope;
    private List<String> mScopeList = new ArrayList<String>();

    public static FacebookConfiguration fromJSONData(String jsonStr) {

        FacebookConfiguration config = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (Exception e) {
            SeldevelSDK.getLogger().error(FacebookConfiguration.class.getCanonicalName(), "Failed parsing JSON Data", e);
        }

        // A malformed JSON string is only logged and leaves jsonObject null, so the factory
        // returns null instead of throwing.
        if (jsonObject != null) {
            String apiUser = jsonObject.optString("apiUser");
            String apiPassword = jsonObject.optString("apiPass");
            // optString gives an empty string for a missing key, so a configuration without scope
            // still succeeds, with an empty scope list.
            String scope = jsonObject.optString("scope");
            String appId = jsonObject.optString("appId");

            //Must have credentials and app id
            if (!TextUtils.isEmpty(apiUser) && !TextUtils.isEmpty(apiPassword) && !TextUtils.isEmpty(appId)) {

                config = new FacebookConfiguration();
                config.setApiPassword(apiPassword);
                config.setApiUser(apiUser);
                config.setScope(scope);
                config.setAppId(appId);

                if (!TextUtils.isEmpty(scope)) {
                    // Items are split on commas without trimming: "email, user_likes" adds "email"
                    // and " user_likes" with its leading space, and "a,,b" keeps an empty middle
                    // item.
                    String[] scopeArray = scope.split(",");
                    if (scopeArray != null && scopeArray.length > 0) {
                        for (String currScope : scopeArray) {
                            config.addToScopeList(currScope);
                        }
                    }
                }
            }
        }

        return config;
    }

    /**
     * Package-private, so instances come from fromJSONData or from code in the same package.
     */
    FacebookConfiguration() {
    }

    void setApiUser(String apiUser) {
        this.mApiUser = apiUser;
    }

    void setApiPassword(String apiPassword) {
        this.mApiPassword = apiPassword;
    }

    void setAppId(String appId) {
        this.mAppId = appId;
    }

    void setScope(String scope) {
        this.mScope = scope;
    }

    void addToScopeList(String scopeItem) {
        mScopeList.add(scopeItem);
    }

    public String getApiUser() {
        return mApiUser;
    }

    public String getApiPassword() {
        return mApiPassword;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getScope() {
        return mScope;
    }

    /**
     * Returns the field's own list, so changes a caller makes to it show up in this object.
     */
    public List<String> getScopeStringList() {
        return mScopeList;
    }
}
