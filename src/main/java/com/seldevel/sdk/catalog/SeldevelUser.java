/*
 * Models a signed-in user and covers three ways to fill or move one. fromJSONData builds a user by
 * hand from a sign-in response. The SerializedName keys let annotation-driven parsing fill the
 * same fields, and postParse then completes the derived state. The Parcelable methods copy a user
 * between Android components. Identity and session values sit on the object itself, profile fields
 * sit in the inner BasicData, and free-form key/value pairs sit in ExtraData; most accessors just
 * delegate to those holders. writeToParcel and the Parcel constructor share one fixed field order,
 * so a field added to one must be added to the other at the same position.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.logic.SdkClassLoader;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.IKeepableClass;
import com.seldevel.sdk.utils.SeldevelUserKeyValueContainer;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeldevelUser implements android.os.Parcelable, IKeepableClass {
	/**
	 * The SerializedName values let parsing map the JSON strings "0" and "1" onto OK and
	 * SUSPENSEDED.
	 */
	public enum SuspendState {
		@SerializedName("0")
		OK, @SerializedName("1")
		SUSPENSEDED
	};

	/**
	 * Required Parcelable factory; createFromParcel hands the parcel to the protected constructor,
	 * which must read fields in the order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<SeldevelUser> CREATOR = new Parcelable.Creator<SeldevelUser>() {
		public SeldevelUser[] newArray(int size) {
			return new SeldevelUser[size];
		}

		public SeldevelUser createFromParcel(Parcel in) {
			return new SeldevelUser(in);
		}
	};

	/**
	 * Set by setUserDataInJson and postParse but never written to the parcel, so a copy rebuilt
	 * from a parcel has it null.
	 */
	private JSONObject mUserDataInJson;

	/**
	 * Integer form of mSiteGuidStr. fromJSONData sets it only when the string is all digits and
	 * fits in an int; otherwise it stays 0.
	 */
	@Deprecated
	private int mSiteGuid = 0;
	@SerializedName("m_sSiteGUID")
	private String mSiteGuidStr;
	/**
	 * String form of m_eUserState for annotation-driven parsing. fromJSONData instead converts the
	 * numeric state into mUserState, which has no key of its own.
	 */
	@SerializedName("m_eUserState")
	private String mUserStateSrt;
	private SeldevelUserStatusEnum mUserState;
	@SerializedName("m_nSSOOperatorID")
	private int mOperatorID;
	@SerializedName("m_domianID")
	private int mDomainID;
	@SerializedName("m_isDomainMaster")
	private boolean mDomainMaster;
	private String mInstanceId;
	private SignInResponse.UserSignInStatus mRequestStatus;
	private String mPassword;
	private boolean mSecure = false;
	/**
	 * Derived in postParse: true exactly when a Facebook id is present.
	 */
	private boolean mFacebookUser;

	/**
	 * Set by neither fromJSONData nor the Parcel constructor, so it stays null on users built
	 * those ways.
	 */
	@SerializedName("m_eSuspendState")
	SuspendState suspendMode;

	public SuspendState getSuspendMode() {
		return suspendMode;
	}

	/**
	 * Creates both holders so the delegating accessors work at once; BasicData in turn creates the
	 * UserCountry that setCountry writes into.
	 */
	public SeldevelUser() {
		mExtraData = new ExtraData();
		mBasicData = new BasicData();
	}

	@SerializedName("m_oDynamicData")
	private ExtraData mExtraData;

	@SerializedName("m_oBasicData")
	private BasicData mBasicData;

	/**
	 * create data object from json string, must be of the form
	 * {"m_user":{"m_sSiteGUID": ... ,...}, ...} including the m_user
	 * 
	 * @param jsonData
	 *            - the json representing the signed in user
	 * @return user object with data (might be null if error parsing)
	 */
	public static SeldevelUser fromJSONData(String jsonData) {
		// Stays null, and null is returned, when the text is not valid JSON or has no m_user
		// object. A user built here is still discarded by assertParsedObject if it has no site
		// GUID.
		SeldevelUser user = null;
		JSONObject jsonRoot = null;
		try {
			// Any exception is logged and swallowed here, so callers see only the null result.
			jsonRoot = new JSONObject(jsonData);
		} catch (Exception e) {
			SeldevelSDK.getLogger().error(
					SeldevelUser.class.getName(),
					"Failed parsing user object", e);
		}
		if (jsonRoot != null) {
			JSONObject jsonUser = jsonRoot.optJSONObject("m_user");
			if (jsonUser != null) {
				user = new SeldevelUser();

				// safeJSONString gives null for a missing or JSON-null key and turns other values
				// into text, so a numeric GUID 123 becomes "123".
				String siteGuidStr = safeJSONString(jsonUser, "m_sSiteGUID");
				// -1 marks a missing state. With the ordinals of SeldevelUserStatusEnum, 2 maps to
				// SingleSignIn. Values past the last constant leave the state null.
				int userState = jsonUser.optInt("m_eUserState", -1);
				boolean isDomainMaster = jsonUser.optBoolean("m_isDomainMaster",
						false);
				user.setSiteGuidStr(siteGuidStr);
				// Example: "12345" also sets the deprecated int to 12345. "99999999999" passes
				// isDigitsOnly but overflows int, so parseInt throws, the error is logged, and the
				// int stays 0 while the string is kept.
				if (!TextUtils.isEmpty(siteGuidStr)) {
					if (TextUtils.isDigitsOnly(siteGuidStr)) {
						try {
							user.setSiteGuid(Integer.parseInt(siteGuidStr));
						} catch (NumberFormatException e) {
							SeldevelSDK.getLogger().error(
									SeldevelUser.class.getName(),
									"Failed parsing user object", e);
						}
					}
				}
				if (userState != -1
						&& userState < SeldevelUserStatusEnum.values().length) {
					user.setUserState(SeldevelUserStatusEnum.values()[userState]);
				}
				user.setDomainMaster(isDomainMaster);

				JSONObject jsonBasicData = jsonUser.optJSONObject("m_oBasicData");

				// These defaults are applied even when m_oBasicData is absent. Such a user has
				// null profile strings, no user type and a null country name, which getCountry
				// reports as "unknown".
				String country = null;
				String externalToken = null;
				String facebookToken = null;
				String coGuid = null;
				String facebookId = null;
				String username = null;
				String facebookImageLink = null;
				String lastName = null;
				String city = null;
				String phoneNumber = null;
				UserType userType = null;
				String afilliateCode = null;
				String firstName = null;
				boolean isFacebookImagePermitted = false;
				String zipCode = null;
				String email = null;
				String address = null;
				String state = null;

				if (jsonBasicData != null) {
				country = safeJSONString(jsonBasicData, "m_Country");
					externalToken = safeJSONString(jsonBasicData,
						"m_ExternalToken");
					facebookToken = safeJSONString(jsonBasicData,
						"m_sFacebookToken");
					coGuid = safeJSONString(jsonBasicData, "m_CoGuid");
					facebookId = safeJSONString(jsonBasicData, "m_sFacebookID");
					username = safeJSONString(jsonBasicData, "m_sUserName");
					facebookImageLink = safeJSONString(jsonBasicData,
						"m_sFacebookImage");
					lastName = safeJSONString(jsonBasicData, "m_sLastName");
					city = safeJSONString(jsonBasicData, "m_sCity");
					phoneNumber = safeJSONString(jsonBasicData, "m_sPhone");
					// A user type is built only when m_UserType is an object; its ID and
					// Description may still be null.
					JSONObject jsonUserType = jsonBasicData.optJSONObject("m_UserType");
					if (jsonUserType != null) {
						userType = user.getUserType(
							safeJSONString(jsonUserType, "ID"),
							jsonUserType.optBoolean("IsDefault", false),
							safeJSONString(jsonUserType, "Description"));
					}
					afilliateCode = safeJSONString(jsonBasicData,
						"m_sAffiliateCode");
					firstName = safeJSONString(jsonBasicData, "m_sFirstName");
					isFacebookImagePermitted = jsonBasicData.optBoolean(
						"m_bIsFacebookImagePermitted", false);
					zipCode = safeJSONString(jsonBasicData, "m_sZip");
					email = safeJSONString(jsonBasicData, "m_sEmail");
					address = safeJSONString(jsonBasicData, "m_sAddress");
					state = safeJSONString(jsonBasicData, "m_State");
				}
				// setCountry writes only the name into the UserCountry created with BasicData,
				// leaving its code and object id unset.
				user.setCountry(country);
				user.setExternalToken(externalToken);
				user.setFacebookToken(facebookToken);
				user.setCoGuid(coGuid);
				user.setFacebookId(facebookId);
				user.setUsername(username);
				user.setFacebookImageLink(facebookImageLink);
				user.setLastName(lastName);
				user.setCity(city);
				user.setPhone(phoneNumber);
				user.setUserType(userType);
				user.setAffiliateCode(afilliateCode);
				user.setFirstName(firstName);
				user.setFacebookImagePermitted(isFacebookImagePermitted);
				user.setZipCode(zipCode);
				user.setEmail(email);
				user.setAddress(address);
				user.setState(state);

				JSONObject jsonDynamicData = jsonUser.optJSONObject("m_oDynamicData");
				if (jsonDynamicData != null) {
					// load user dynamic data
					JSONArray userDataArray = jsonDynamicData.optJSONArray("m_sUserData");
					if (userDataArray != null) {
						for (int i = 0; i < userDataArray.length(); i++) {
							JSONObject jsonUserDataEntry = userDataArray.optJSONObject(i);
							if (jsonUserDataEntry != null) {
								String key = safeJSONString(jsonUserDataEntry,
									"m_sDataType");
								String value = safeJSONString(jsonUserDataEntry,
									"m_sValue");
								if (key != null && value != null) {
									user.addUserDynamicData(key, value);
								}
							}
						}
					}
				}
				// optInt also accepts numeric strings, and a missing operator or domain id becomes
				// 0.
				int operatorID = jsonUser.optInt("m_nSSOOperatorID", 0);
				int domainID = jsonUser.optInt("m_domianID");
				// The instance id and response status are read from the root object, beside m_user
				// rather than inside it.
				String userInstanceID = safeJSONString(jsonRoot,
					"m_userInstanceID");
				int responseStatus = jsonRoot.optInt("m_RespStatus", -1);
				user.setOperatorID(operatorID);
				user.setDomainId(domainID);
				user.setInstanceId(userInstanceID);
				// Example: m_RespStatus 0 selects the first UserSignInStatus constant. A missing
				// value (-1), or one past the last constant, leaves the status null.
				if (responseStatus != -1
						&& responseStatus < SignInResponse.UserSignInStatus.values().length) {
					user.setRequestStatus(SignInResponse.UserSignInStatus.values()[responseStatus]);
				}
			}
		}
		return assertParsedObject(user);
	}

	/**
	 * Rejects a parsed user whose site GUID string is null or empty, which makes the GUID the one
	 * field fromJSONData requires.
	 */
	private static SeldevelUser assertParsedObject(SeldevelUser user) {
		if (user != null && TextUtils.isEmpty(user.getSiteGuidStr())) {
			user = null;
		}
		return user;
	}

	/**
	 * isNull is checked first because optString alone turns a missing key into "" and a JSON null
	 * into the text "null"; here both become null.
	 */
	private static String safeJSONString(JSONObject jsonObject, String key) {
		if (jsonObject.isNull(key)) {
			return null;
		}
		return jsonObject.optString(key);
	}

	public String getUsername() {
		return mBasicData.mUsername;
	}

	public void setUsername(String username) {
		mBasicData.mUsername = username;
	}

	public String getEmail() {
		return mBasicData.mEmail;
	}

	public void setEmail(String email) {
		mBasicData.mEmail = email;
	}

	public String getFirstName() {
		return mBasicData.mFirstName;
	}

	public void setFirstName(String firstName) {
		mBasicData.mFirstName = firstName;
	}

	public String getLastName() {
		return mBasicData.mLastName;
	}

	public void setLastName(String lastName) {
		mBasicData.mLastName = lastName;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String userPassword) {
		mPassword = userPassword;
	}

	@Deprecated
	public int getSiteGuid() {
		return mSiteGuid;
	}

	@Deprecated
	public void setSiteGuid(int siteGuid) {
		mSiteGuid = siteGuid;
	}

	public int getDomainId() {
		return mDomainID;
	}

	public void setDomainId(int domain) {
		mDomainID = domain;
	}

	public void setSecure(boolean secure) {
		mSecure = secure;
	}

	public boolean isSecure() {
		return mSecure;
	}

	public void setFacebookUser(boolean facebookUser) {
		mFacebookUser = facebookUser;
	}

	public boolean isFacebookUser() {
		return mFacebookUser;
	}

	public SeldevelUserStatusEnum getUserState() {
		return mUserState;
	}

	public void setUserState(SeldevelUserStatusEnum userState) {
		mUserState = userState;
	}

	public boolean isDomainMaster() {
		return mDomainMaster;
	}

	public void setDomainMaster(boolean domainMaster) {
		mDomainMaster = domainMaster;
	}

	@Deprecated
	public String getCountry() {
		// Returns "unknown" rather than null when no country name is set, through
		// UserCountry.toString.
		return mBasicData.mCountry.toString();
	}

	public UserCountry getCountryObject() {
		return mBasicData.mCountry;
	}

	@Deprecated
	public void setCountry(String country) {
		// Only the name changes; the code and object id of the existing UserCountry stay as they
		// were.
		mBasicData.mCountry.mCountryName = country;
	}

	public String getExternalToken() {
		return mBasicData.mExternalToken;
	}

	public void setExternalToken(String externalToken) {
		mBasicData.mExternalToken = externalToken;
	}

	public String getFacebookToken() {
		return mBasicData.mFacebookToken;
	}

	public void setFacebookToken(String facebookToken) {
		mBasicData.mFacebookToken = facebookToken;
	}

	public String getCoGuid() {
		return mBasicData.mCoGuid;
	}

	public void setCoGuid(String coGuid) {
		mBasicData.mCoGuid = coGuid;
	}

	public String getCity() {
		return mBasicData.mCity;
	}

	public void setCity(String city) {
		mBasicData.mCity = city;
	}

	public String getPhone() {
		return mBasicData.mPhone;
	}

	public void setPhone(String phone) {
		mBasicData.mPhone = phone;
	}

	public String getAddress() {
		return mBasicData.mAddress;
	}

	public void setAddress(String address) {
		mBasicData.mAddress = address;
	}

	public String getState() {
		return mBasicData.mState;
	}

	public void setState(String state) {
		mBasicData.mState = state;
	}

	public void addUserDynamicData(String key, String value) {
		mExtraData.mUserDynamicData.putValue(key, value);
	}

	public String getUserDynamicData(String field) {
		return mExtraData.mUserDynamicData.getValue(field);
	}

	public int getOperatorID() {
		return mOperatorID;
	}

	public void setOperatorID(int operatorID) {
		this.mOperatorID = operatorID;
	}

	public String getFacebookImageLink() {
		return mBasicData.mFacebookImageLink;
	}

	public void setFacebookImageLink(String facebookImageLink) {
		mBasicData.mFacebookImageLink = facebookImageLink;
	}

	public String getZipCode() {
		return mBasicData.mZipCode;
	}

	public void setZipCode(String zipCode) {
		mBasicData.mZipCode = zipCode;
	}

	public boolean isFacebookImagePermitted() {
		return mBasicData.mFacebookImagePermitted;
	}

	public void setFacebookImagePermitted(boolean facebookImagePermitted) {
		mBasicData.mFacebookImagePermitted = facebookImagePermitted;
	}

	public String getSiteGuidStr() {
		return mSiteGuidStr;
	}

	public void setSiteGuidStr(String siteGuidStr) {
		mSiteGuidStr = siteGuidStr;
	}

	public String getFacebookId() {
		return mBasicData.mFacebookId;
	}

	public void setFacebookId(String facebookId) {
		mBasicData.mFacebookId = facebookId;
	}

	public UserType getUserType() {
		return mBasicData.mUserType;
	}

	/**
	 * Private, so outside code can read the user type but cannot replace it.
	 */
	private void setUserType(UserType userType) {
		mBasicData.mUserType = userType;
	}

	/**
	 * This is an instance method because UserType is a non-static inner class and needs an
	 * enclosing SeldevelUser to be created.
	 */
	private UserType getUserType(String id, boolean isDefault, String description) {
		UserType ret = new UserType();
		ret.setIsDefault(isDefault);
		ret.setDescription(description);
		ret.setID(id);
		return ret;
	}

	public String getAffiliateCode() {
		return mBasicData.mAffiliateCode;
	}

	public void setAffiliateCode(String affiliateCode) {
		mBasicData.mAffiliateCode = affiliateCode;
	}

	public String getInstanceId() {
		return mInstanceId;
	}

	public void setInstanceId(String instanceId) {
		mInstanceId = instanceId;
	}

	public SignInResponse.UserSignInStatus getRequestStatus() {
		return mRequestStatus;
	}

	public void setRequestStatus(SignInResponse.UserSignInStatus requestStatus) {
		mRequestStatus = requestStatus;
	}

	/**
	 * Returns the container's own values map rather than a copy, so changes to it change the
	 * user's dynamic data.
	 */
	public Map<String, String> getUserDynamicData() {
		return mExtraData.mUserDynamicData.values;
	}

	/**
	 * return the user basic data parsed from json, you can get information
	 * regarding the user which is currently signed in,
	 * 
	 * @return the basic data of the user in json format
	 */
	public JSONObject getUserDataInJson() {
		return mUserDataInJson;
	}

	/**
	 * set user basic data from a json string
	 * 
	 * @param userDataInJson
	 *            - string representing the user basic data
	 */
	public void setUserDataInJson(String userDataInJson) {
		// On malformed JSON the stack trace is printed and the previously stored object is kept.
		try {
			mUserDataInJson = new JSONObject(userDataInJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Parcelable methods
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Every value is read back in exactly this order by the Parcel constructor; inserting or
		// reordering here without the same change there shifts every later read.
		out.writeInt(mSiteGuid);
		out.writeString(mSiteGuidStr);
		// writeValue tags the value with its type, so a null state comes back as null and a set
		// constant is restored by readValue.
		out.writeValue(mUserState);
		// Booleans travel as one byte, 1 or 0, and are read back as byte != 0.
		out.writeByte((byte) (isDomainMaster() ? 1 : 0));
		// A missing country is written as two empty strings and id 0, so the copy always has a
		// UserCountry, with an empty code and name.
		if (getCountryObject() != null) {
			out.writeString(getCountryObject().getCountryCode());
			out.writeString(getCountryObject().getCountryName());
			out.writeInt(getCountryObject().getObjectId());
		} else {
			out.writeString("");
			out.writeString("");
			out.writeInt(0);
		}
		out.writeString(mBasicData.mExternalToken);
		out.writeString(mBasicData.mFacebookToken);
		out.writeString(mBasicData.mCoGuid);
		out.writeString(mBasicData.mFacebookId);
		out.writeString(mBasicData.mUsername);
		out.writeString(mBasicData.mFacebookImageLink);
		out.writeString(mBasicData.mLastName);
		out.writeString(mBasicData.mCity);
		out.writeString(mBasicData.mPhone);
		// Same placeholder pattern: after a round trip the user type is never null, and a missing
		// one comes back with an empty ID and description and a false default.
		if (mBasicData.mUserType != null) {
			out.writeString(mBasicData.mUserType.getID());
			out.writeString(mBasicData.mUserType.getDescription());
			out.writeByte((byte) (mBasicData.mUserType.getIsDefault() ? 1 : 0));
		} else {
			out.writeString("");
			out.writeString("");
			out.writeByte((byte) 0);
		}
		out.writeString(mBasicData.mAffiliateCode);
		out.writeString(mBasicData.mFirstName);
		out.writeByte((byte) (mBasicData.mFacebookImagePermitted ? 1 : 0));
		out.writeString(mBasicData.mZipCode);
		out.writeString(mBasicData.mEmail);
		out.writeString(mBasicData.mAddress);
		out.writeString(mBasicData.mState);
		out.writeInt(mOperatorID);
		out.writeInt(mDomainID);
		out.writeString(mInstanceId);
		out.writeValue(mRequestStatus);
		out.writeString(mPassword);
		out.writeByte((byte) (mSecure ? 1 : 0));
		out.writeByte((byte) (mFacebookUser ? 1 : 0));
		out.writeParcelable(mExtraData.mUserDynamicData, flags);
	}

	protected SeldevelUser(Parcel in) {
		mSiteGuid = in.readInt();
		mSiteGuidStr = in.readString();
		mUserState = (SeldevelUserStatusEnum) in.readValue(null);
		setDomainMaster((in.readByte() != 0));
		// The holders are created here because this constructor does not call the no-argument one.
		mBasicData = new BasicData();
		mBasicData.mCountry = new UserCountry();
		mBasicData.mCountry.mCountryCode = in.readString();
		mBasicData.mCountry.mCountryName = in.readString();
		mBasicData.mCountry.mObjectId = in.readInt();
		mBasicData.mExternalToken = in.readString();
		mBasicData.mFacebookToken = in.readString();
		mBasicData.mCoGuid = in.readString();
		mBasicData.mFacebookId = in.readString();
		mBasicData.mUsername = in.readString();
		mBasicData.mFacebookImageLink = in.readString();
		mBasicData.mLastName = in.readString();
		mBasicData.mCity = in.readString();
		mBasicData.mPhone = in.readString();
		UserType userType = new UserType();
		userType.setID(in.readString());
		userType.setDescription(in.readString());
		userType.setIsDefault((in.readByte() != 0));
		mBasicData.mUserType = userType;
		mBasicData.mAffiliateCode = in.readString();
		mBasicData.mFirstName = in.readString();
		mBasicData.mFacebookImagePermitted = (in.readByte() != 0);
		mBasicData.mZipCode = in.readString();
		mBasicData.mEmail = in.readString();
		mBasicData.mAddress = in.readString();
		mBasicData.mState = in.readString();
		mOperatorID = in.readInt();
		mDomainID = in.readInt();
		mInstanceId = in.readString();
		mRequestStatus = (SignInResponse.UserSignInStatus) in.readValue(null);
		mPassword = in.readString();
		mSecure = (in.readByte() != 0);
		mFacebookUser = (in.readByte() != 0);
		mExtraData = new ExtraData();
		// readParcelable needs a class loader that can find SeldevelUserKeyValueContainer, so
		// SdkClassLoader is passed instead of null.
		mExtraData.mUserDynamicData = (SeldevelUserKeyValueContainer) in
				.readParcelable(new SdkClassLoader());
	}

	/**
	 * User-type holder with package-private fields and getters only; the fixed serialVersionUID
	 * lets Java serialization keep treating it as the same class while its fields stay unchanged.
	 */
	public class SeldevelUserUserType implements IKeepableClass, Serializable {
		private static final long serialVersionUID = 8798300877345075642L;

		String mID;

		boolean mDefault;

		String mDescription;

		public String getID() {
			return mID;
		}

		public boolean isDefault() {
			return mDefault;
		}

		public String getDescription() {
			return mDescription;
		}
	}

	/**
	 * fromJSONData maps numeric m_eUserState values onto these constants by ordinal, so reordering
	 * or inserting constants changes which state a given number yields.
	 */
	public enum SeldevelUserStatusEnum implements IKeepableClass {
		Unknown,
		Activated,
		SingleSignIn,
		DoubleSignIn,
		LoggedOut,
	}

	/**
	 * Derives the Facebook flag, stores json through setUserDataInJson, and recreates ExtraData or
	 * its container if either is null, so the dynamic-data accessors find a holder afterwards.
	 */
	public void postParse(String json) {
		// Example: a Facebook id that is null or "" gives false; any other text gives true.
		mFacebookUser = TextUtils.isEmpty(getFacebookId()) ? false : true;
		this.setUserDataInJson(json);
		if (mExtraData == null) {
			mExtraData = new ExtraData();
		}
		if (mExtraData.mUserDynamicData == null) {
			mExtraData.mUserDynamicData = new SeldevelUserKeyValueContainer();
		}
	}

	/* basic data holder */
	class BasicData implements IKeepableClass {
		@SerializedName("m_sCity")
		private String mCity;

		@SerializedName("m_UserType")
		private UserType mUserType;

		/**
		 * Created eagerly so setCountry and getCountryObject have an object before any parsing.
		 */
		@SerializedName("m_Country")
		private UserCountry mCountry = new UserCountry();

		@SerializedName("m_ExternalToken")
		private String mExternalToken;

		@SerializedName("m_sFacebookToken")
		private String mFacebookToken;

		@SerializedName("m_sFacebookID")
		private String mFacebookId;

		@SerializedName("m_CoGuid")
		private String mCoGuid;

		@SerializedName("m_sUserName")
		private String mUsername;

		@SerializedName("m_bIsFacebookImagePermitted")
		private boolean mFacebookImagePermitted;

		@SerializedName("m_sFacebookImage")
		private String mFacebookImageLink;

		@SerializedName("m_sLastName")
		private String mLastName;

		@SerializedName("m_sPhone")
		private String mPhone;

		@SerializedName("m_sAffiliateCode")
		private String mAffiliateCode;

		@SerializedName("m_sFirstName")
		private String mFirstName;

		@SerializedName("m_sZip")
		private String mZipCode;

		@SerializedName("m_sEmail")
		private String mEmail;

		@SerializedName("m_sAddress")
		private String mAddress;

		@SerializedName("m_State")
		private String mState;

		public BasicData() {
		}
	}

	public class UserCountry implements IKeepableClass {
		@SerializedName("m_sCountryName")
		private String mCountryName;

		@SerializedName("m_sCountryCode")
		private String mCountryCode;

		@SerializedName("m_nObjecrtID")
		private int mObjectId;

		public int getObjectId() {
			return mObjectId;
		}

		/**
		 * getCountryCode and getCountryName replace a null field with "" as a side effect, so
		 * after either call the stored value is "" rather than null.
		 */
		public String getCountryCode() {
			if (mCountryCode == null)
				mCountryCode = "";
			return mCountryCode;
		}

		public String getCountryName() {
			if (mCountryName == null)
				mCountryName = "";
			return mCountryName;
		}

		@Override
		public String toString() {
			// Checks the field itself: a name never set gives "unknown", but once getCountryName
			// has run it gives "".
			return mCountryName == null ? "unknown" : mCountryName;
		}
	}

	public class UserType implements IKeepableClass {
		/**
		 * Boxed Boolean, so a missing IsDefault can stay null.
		 */
		@SerializedName("IsDefault")
		private Boolean mIsDefault;

		@SerializedName("ID")
		private String mID;

		@SerializedName("Description")
		private String mDescription;

		public String getID() {
			return mID;
		}

		public void setID(String id) {
			this.mID = id;
		}

		public String getDescription() {
			return mDescription;
		}

		public void setDescription(String description) {
			this.mDescription = description;
		}

		public Boolean getIsDefault() {
			return mIsDefault;
		}

		public void setIsDefault(Boolean isDefault) {
			this.mIsDefault = isDefault;
		}
	}

	/* dynamic data holder */
	class ExtraData implements IKeepableClass {
		/**
		 * Initialized here so a freshly built ExtraData already holds an empty container.
		 */
		@SerializedName("m_sUserData")
		private SeldevelUserKeyValueContainer mUserDynamicData = new SeldevelUserKeyValueContainer();

		public ExtraData() {
		}
	}
}
