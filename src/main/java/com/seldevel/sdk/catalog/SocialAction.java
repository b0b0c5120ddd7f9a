package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.api.APIConstants.AssetTypeEnum;
import com.seldevel.sdk.api.APIConstants.SocialPlatformsEnum;
import com.seldevel.sdk.api.APIConstants.SocialUserActionEnum;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.Date;

/**
 * 
 *         This class describes a social action, its type, who performed it,
 *         when, etc.
 * 
 */
public class SocialAction implements Parcelable, IKeepableClass {
	/**
	 * These enum fields are derived lazily from the int fields below by their getters. Once set,
	 * they are not recomputed from the ints.
	 */
	private SocialUserActionEnum	mSocialUserAction;
	private SocialPlatformsEnum		mSocialPlatform;
	private AssetTypeEnum			mAssetType;

	@SerializedName("nMediaID")
	private int						mMediaId;
	@SerializedName("nProgramID")
	private int						mProgramID;

	@SerializedName("m_sSiteGuid")
	private String					mPerformingSiteGuid;
	@SerializedName("m_dActionDate")
	private Date					mDate;

	/**
	 * The defaults point at UNKNOWN, so a key missing from the JSON resolves to UNKNOWN. The
	 * action int is matched through fromIntValue. Platform and asset type ints are used as
	 * ordinals, so those enums' constant order must follow the server codes.
	 */
	@SerializedName("m_eSocialAction")
	private int						mSocialActionInt	= SocialUserActionEnum.UNKNOWN.getIntValue();
	@SerializedName("m_eSocialPlatform")
	private int						mSocialPlatformInt	= SocialPlatformsEnum.UNKNOWN.ordinal();
	@SerializedName("assetType")
	private int						mAssetTypeInt		= AssetTypeEnum.UNKNOWN.ordinal();
	@SerializedName("nRateValue")
	private int						mRateValue;

	/**
	 * C'tor with empty parameters list which doesn't instantiate any new parameters
	 */
	public SocialAction() {
	}

	/**
	 * Create a SocialAction instance using a parcel.
	 * @param in The parcelable to initialize the SocialAction from.
	 */
	public SocialAction(Parcel in) {
		// The order must match writeToParcel: action, media id, site guid, platform, date flag and
		// millis, program id, asset type, rate.
		mSocialUserAction = (SocialUserActionEnum) in.readSerializable();
		mMediaId = in.readInt();
		mPerformingSiteGuid = in.readString();
		mSocialPlatform = (SocialPlatformsEnum) in.readSerializable();
		// The date travels as epoch milliseconds, after a flag telling whether it is set.
		mDate = in.readInt() != 0 ? new Date(in.readLong()) : null;
		mProgramID = in.readInt();
		mAssetType = (AssetTypeEnum) in.readSerializable();
		mRateValue = in.readInt();
	}

	/**
	 * @return the socialAction
	 */
	public SocialUserActionEnum getType() {
		// Any failure of fromIntValue turns into UNKNOWN rather than an exception.
		try {
			if (mSocialUserAction == null) {
				mSocialUserAction = SocialUserActionEnum.fromIntValue(mSocialActionInt);
			}
		} catch (Exception e) {
			mSocialUserAction = SocialUserActionEnum.UNKNOWN;
		}

		return mSocialUserAction;
	}

	/**
	 * @param type the socialAction to set
	 */
	public void setType(SocialUserActionEnum type) {
		this.mSocialUserAction = type;
	}


	/**
	 * @return ID of the media
	 */
	public int getMediaId() {
		return mMediaId;
	}

	/**
	 * Sets the media ID
	 *
	 * @param mediaId
	 */
	public void setMediaId(int mediaId) {
		this.mMediaId = mediaId;
	}

	/**
	 * @return the ID of the program
	 */
	public int getProgramID() {
		return mProgramID;
	}

	/**
	 * @param programID the program ID to set
	 */
	public void setProgramID(int programID) {
		mProgramID = programID;
	}

	/**
	 * @return the mPerformingSiteGuid
	 */
	public String getPerformingSiteGuid() {
		return mPerformingSiteGuid;
	}

	/**
	 * @param performingSiteGuid the mPerformingSiteGuid to set
	 */
	public void setPerformingSiteGuid(String performingSiteGuid) {
		this.mPerformingSiteGuid = performingSiteGuid;
	}


	/**
	 * @return the date
	 */
	public Date getDate() {
		return mDate;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		this.mDate = date;
	}

	/**
	 * @return the mSocialPlatform
	 */
	public SocialPlatformsEnum getSocialPlatform() {
		try {
			if (mSocialPlatform == null) {
				// An out-of-range value, such as 99, throws on the array index and is caught as
				// UNKNOWN.
				mSocialPlatform = SocialPlatformsEnum.values()[mSocialPlatformInt];
			}
		} catch (Exception e) {
			mSocialPlatform = SocialPlatformsEnum.UNKNOWN;
		}

		return mSocialPlatform;
	}

	/**
	 * @param socialPlatform the socialPlatform to set
	 */
	public void setSocialPlatform(SocialPlatformsEnum socialPlatform) {
		this.mSocialPlatform = socialPlatform;
	}

	/**
	 * @return The asset type.
	 */
	public AssetTypeEnum getAssetType() {
		try {
			if (mAssetType == null) {
				mAssetType = AssetTypeEnum.values()[mAssetTypeInt];
			}
		} catch (Exception e) {
			mAssetType = AssetTypeEnum.UNKNOWN;
		}

		return mAssetType;
	}

	/**
	 * @param assetType The asset type to set.
	 */
	public void setAssetType(AssetTypeEnum assetType) {
		mAssetType = assetType;
	}

	public int getRateValue() {
		return mRateValue;
	}

	public void setRateValue(int mRateValue) {
		this.mRateValue = mRateValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The action and platform go through their getters, so they are resolved from their ints
		// before writing, because the int fields are not parceled.
		dest.writeSerializable(getType());
		dest.writeInt(mMediaId);
		dest.writeString(mPerformingSiteGuid);
		dest.writeSerializable(getSocialPlatform());
		// A flag tells whether mDate is set; the millis follow only when it is.
		dest.writeInt(mDate != null ? 1 : 0);
		if (mDate != null) {
			dest.writeLong(mDate.getTime());
		}
		dest.writeInt(getProgramID());
		// Goes through the getter, so the asset type is resolved from its int before writing.
		dest.writeSerializable(getAssetType());
		dest.writeInt(getRateValue());
	}

	public static final Creator<SocialAction>	CREATOR	= new Creator<SocialAction>() {
															public SocialAction createFromParcel(Parcel in) {
																return new SocialAction(in);
															}

															public SocialAction[] newArray(int size) {
																return new SocialAction[size];
															}
														};

	@Override
	public String toString() {
		// The getters used here resolve and cache the enum fields as a side effect.
		return "SocialAction [mAssetType=" + getAssetType().name() + ", mMediaId=" + mMediaId + ", mProgramID=" + getProgramID()
				+ ", mPerformingSiteGuid=" + mPerformingSiteGuid + ", mSocialAction" + getType().name() + ", mSocialPlatform="
				+ getSocialPlatform().name() + ",mRateValue=" + getRateValue() + ", mDate=" + mDate + "]";
	}
}
