/*
 * Turns a registration or login reply, given as JSON text, into a status value plus an optional
 * user object. fromJSONData maps the numeric status field onto the enum by position. It then
 * parses the same text a second time as a SeldevelUser and calls postParse on it before attaching
 * it. Callers read both through the getters.
 */
package com.seldevel.sdk.catalog;

import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.IKeepableClass;

import org.json.JSONObject;

public class SeldevelRegistrationResponse implements IKeepableClass {

	/**
	 * Order matters here: fromJSONData picks a constant by its ordinal, so inserting or reordering
	 * constants changes which status a given server number maps to.
	 */
	public enum RegistrationResponseStatus {
		OK,
		UserExists,
		UserDoesNotExist,
		WrongPasswordOrUserName,
		InsideLockTime,
		NotImplementedYet,
		UserNotActivated,
		UserAllreadyLoggedIn,
		UserDoubleLogIn,
		SessionLoggedOut,
		DeviceNotRegistered,
		ErrorOnSendingMail,
		UserEmailAlreadyExists,
		ErrorOnUpdatingUserType,
		UserTypeNotExist,
		UserNotMasterApproved,
		ErrorOnInitUser,
		ErrorOnSaveUser,
		UserNotIndDomain,
		TokenNotFound,
		UserAlreadyMasterApproved,
		UserWithNoDomain;

	}

	private RegistrationResponseStatus mRegistrationResponse;
	private SeldevelUser mUserObject;

	public static SeldevelRegistrationResponse fromJSONData(String jsonData) {
		SeldevelRegistrationResponse responseObject = null;
		try {
			JSONObject rData = new JSONObject(jsonData);
			responseObject = new SeldevelRegistrationResponse();
			int responseStatus = rData.optInt("m_RespStatus", -1);
			// A missing field gives -1, and any number outside 0 to values().length - 1 leaves the
			// status null. For example, 0 gives OK, 21 gives UserWithNoDomain, and 22 or more
			// gives null.
			if (responseStatus >= 0 && responseStatus < RegistrationResponseStatus.values().length) {
				responseObject.setRegistrationResponse(RegistrationResponseStatus.values()[responseStatus]);
			}
			// The whole reply text, not a nested object, is handed to the user parser, so user
			// fields are read from the same top-level JSON.
			SeldevelUser userObject = SeldevelUser.fromJSONData(jsonData);
			if (userObject != null) {
				userObject.postParse(jsonData);
				responseObject.setUserObject(userObject);
			}
		} catch (Exception e) {
			SeldevelSDK.getLogger().error("com.seldevel.sdk.catalog.SeldevelRegistrationResponse",
					"Failed parsing registration response", e);
		}
		return responseObject;
	}

	public SeldevelUser getUserObject() {
		return mUserObject;
	}

	public void setUserObject(SeldevelUser seldevel_user) {
		this.mUserObject = seldevel_user;
	}

	public RegistrationResponseStatus getRegistrationResponse() {
		return mRegistrationResponse;
	}

	public void setRegistrationResponse(RegistrationResponseStatus registrationResponse) {
		this.mRegistrationResponse = registrationResponse;
	}

}
