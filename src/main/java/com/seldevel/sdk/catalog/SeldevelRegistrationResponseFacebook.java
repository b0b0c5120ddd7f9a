/*
 * Builds a Facebook sign-in result from a JSON reply, or returns null when the reply cannot be
 * used. A result is produced only when there is both a recognised status string and an fbUser
 * object. From these it assembles a new SeldevelUser marked secure and Facebook-backed, taking
 * siteGuid, seldevelName and data (used as the password) from the top level and names, email and
 * id from fbUser. Setters are private, so instances are filled only by fromJSONData and are
 * read-only to callers.
 */
package com.seldevel.sdk.catalog;

import android.text.TextUtils;

import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.IKeepableClass;

import org.json.JSONObject;

public class SeldevelRegistrationResponseFacebook implements IKeepableClass {
	
	private SeldevelUser mUser;
	private APIConstants.FacebookResponseStatus mStatus;
	private String mFacebookId;
	private String mSiteGuid;
	
	public static SeldevelRegistrationResponseFacebook fromJSONData(String jsonData) {
		JSONObject json = null;
		try {
			json = new JSONObject(jsonData);
		} catch (Exception e) {
			SeldevelSDK.getLogger().error(SeldevelRegistrationResponseFacebook.class.getName(),
				"Failed parsing registration response", e);
		}
		// Text that could not be parsed was logged above and leaves json null, which falls through
		// to the null return.
		if (json != null) {
			APIConstants.FacebookResponseStatus status = null;
			String statusStr = json.optString("status");
			// The status must match an enum constant name exactly. An empty string or an unknown
			// name leaves status null, which makes the whole method return null.
			if (!TextUtils.isEmpty(statusStr)) {
				try {
					status = APIConstants.FacebookResponseStatus.valueOf(statusStr);
				} catch (Exception e) {}
			}
			JSONObject fbUser = json.optJSONObject("fbUser");
			if (fbUser != null && status != null) {
				// success
				SeldevelRegistrationResponseFacebook result = new SeldevelRegistrationResponseFacebook();
				String siteGuid = json.optString("siteGuid");
				String seldevelName = json.optString("seldevelName");
				String firstName = fbUser.optString("first_name");
				String lastName = fbUser.optString("last_name");
				String email = fbUser.optString("email");
				String fbId = fbUser.optString("id");
				String password = json.optString("data");
				
				SeldevelUser user = new SeldevelUser();
				user.setDomainId(0);
				user.setSecure(true);
				user.setFacebookUser(true);
				user.setPassword(password);
				// A missing, empty or non-numeric siteGuid leaves the numeric site guid unset. The
				// string form is still stored on the user and the result below.
				try {
					user.setSiteGuid(Integer.parseInt(siteGuid));
				} catch (Throwable t) {}
				user.setEmail(email);
				user.setFirstName(firstName);
				user.setLastName(lastName);
				user.setUsername(seldevelName);
				user.setSiteGuidStr(siteGuid);
				
				result.setUserObject(user);
				result.setStatus(status);
				result.setFacebookId(fbId);
				result.setSiteGuid(siteGuid);
				
				return result;
			}
		}
		return null;
	}
	
	private void setStatus(APIConstants.FacebookResponseStatus mStatus) {
		this.mStatus = mStatus;
	}
	
	public APIConstants.FacebookResponseStatus getStatus() {
		return mStatus;
	}
	
	private void setUserObject(SeldevelUser user) {
		mUser = user;
	}
	
	public SeldevelUser getUserObject() {
		return mUser;
	}

	private void setFacebookId(String mFacebookId) {
		this.mFacebookId = mFacebookId;
	}

	public String getFacebookId() {
		return mFacebookId;
	}

	private void setSiteGuid(String mSiteGuid) {
		this.mSiteGuid = mSiteGuid;
	}

	public String getSiteGuid() {
		return mSiteGuid;
	}
	
}
