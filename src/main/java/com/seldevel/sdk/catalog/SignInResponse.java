/*
 * Holds the result of a sign-in call as Gson maps it: domain and site identifiers, the user
 * record, and a status code turned into UserSignInStatus. accessToken and refreshToken have no
 * SerializedName, so Gson matches them by their own field names under its default naming, and
 * setters let callers fill them in.
 */
package com.seldevel.sdk.catalog;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

public class SignInResponse implements IKeepableClass {
	@SerializedName("DomainID")
	private String	mDomainID;
	@SerializedName("LoginStatus")
	private UserSignInStatus	mSignInStatus;
	@SerializedName("SiteGuid")
	private String	mSiteGuid;
	@SerializedName("UserData")
	private SeldevelUser	mUser;
	private String accessToken;
	private String refreshToken;

	public String getDomainID() {
		return mDomainID;
	}

	public UserSignInStatus getSignInStatus() {
		return mSignInStatus;
	}

	public String getSiteGuid() {
		return mSiteGuid;
	}

	public SeldevelUser getUser() {
		return mUser;
	}

	public void setDomainID(String mDomainID) {
		this.mDomainID = mDomainID;
	}

	public void setSignInStatus(UserSignInStatus mStatus) {
		this.mSignInStatus = mStatus;
	}

	public void setSiteGuid(String mSiteGuid) {
		this.mSiteGuid = mSiteGuid;
	}

	public void setUser(SeldevelUser mUserData) {
		this.mUser = mUserData;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public String getRefreshToken() {
		return this.refreshToken;
	}


	/**
	 * Gson maps the numeric status in the JSON to a constant through each SerializedName value, so
	 * those values decide the mapping, not the declaration order. For example, a status of 3
	 * becomes WrongPasswordOrUserName. A code with no matching constant, such as 25, leaves the
	 * status null.
	 */
	public enum UserSignInStatus implements IKeepableClass {
		@SerializedName("0")
		OK,
		@SerializedName("1")
		UserExists,
		@SerializedName("2")
		UserDoesNotExist,
		@SerializedName("3")
		WrongPasswordOrUserName,
		@SerializedName("4")
		InsideLockTime,
		@SerializedName("5")
		NotImplementedYet,
		@SerializedName("6")
		UserNotActivated,
		@SerializedName("7")
		UserAllreadyLoggedIn,
		@SerializedName("8")
		UserDoubleLogIn,
		@SerializedName("9")
		SessionLoggedOut,
		@SerializedName("10")
		DeviceNotRegistered,
		@SerializedName("11")
		ErrorOnSendingMail,
		@SerializedName("12")
		UserEmailAlreadyExists,
		@SerializedName("13")
		ErrorOnUpdatingUserType,
		@SerializedName("14")
		UserTypeNotExist,
		@SerializedName("15")
		UserNotMasterApproved,
		@SerializedName("16")
		ErrorOnInitUser,
		@SerializedName("17")
		ErrorOnSaveUser,
		@SerializedName("18")
		UserRemovedFromDomain,
		@SerializedName("19")
		TokenNotFound,
		@SerializedName("20")
		UserAlreadyMasterApproved,
		@SerializedName("21")
		UserWithNoDomain,
		@SerializedName("22")
		InternalError,
		@SerializedName("23")
		LoginServerDown,
		@SerializedName("24")
		UserSuspended
	}// enum UserSignInStatus
}// class SignInResponse
