/*
 * Holds one social activity document from Gson: its top-level fields plus three nested parts that
 * describe the object, the actor and the action. writeToParcel flattens the top-level fields and
 * then each nested part's fields into one Parcel, and readFromParcel reads that exact sequence
 * back, so the two methods must stay aligned field for field. In the parcel, booleans are
 * inverted, with 0 meaning true and 1 meaning false. Enums travel as ordinals, with -1 for null.
 * Before writing, the writer replaces any null nested part with an empty one.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.utils.IKeepableClass;

public class SocialActivityDoc implements Parcelable, IKeepableClass {

	public String getId() {
		return mId;
	}

	/**
	 * Widens the int field to long, so the value is limited to int range even though the getter
	 * returns long.
	 */
	public long getOwnerSiteGuid() {
		return mOwnerSiteGuid;
	}

	public APIConstants.SocialPlatformsEnum getSocialPlatform() {
		return mSocialPlatform;
	}

	public String getDocType() {
		return mDocType;
	}

	public long getCreateDate() {
		return mCreateDate;
	}

	public long getLastUpdated() {
		return mLastUpdated;
	}

	public boolean isActive() {
		return mIsActive;
	}

	public boolean isPermitSharing() {
		return mPermitSharing;
	}

	public ActivityObject getActivityObject() {
		return mActivityObject;
	}

	public ActivitySubject getActivitySubject() {
		return mActivitySubject;
	}

	public ActivityVerb getActivityVerb() {
		return mActivityVerb;
	}

	@SerializedName("id")
	private String mId;

	/**
	 * Stored as an int and parceled with writeInt, even though getOwnerSiteGuid returns long.
	 */
	@SerializedName("DocOwnerSiteGuid")
	private int mOwnerSiteGuid;

	@SerializedName("SocialPlatform")
	private APIConstants.SocialPlatformsEnum mSocialPlatform;

	@SerializedName("DocType")
	private String mDocType;

	/**
	 * CreateDate and LastUpdate are kept as raw longs and parceled unchanged, with no Date
	 * conversion.
	 */
	@SerializedName("CreateDate")
	private long mCreateDate;

	@SerializedName("LastUpdate")
	private long mLastUpdated;

	@SerializedName("IsActive")
	private boolean mIsActive;

	@SerializedName("PermitSharing")
	private boolean mPermitSharing;

	@SerializedName("ActivityObject")
	private ActivityObject mActivityObject;

	@SerializedName("ActivitySubject")
	private ActivitySubject mActivitySubject;

	@SerializedName("ActivityVerb")
	private ActivityVerb mActivityVerb;

	public SocialActivityDoc() {

	}

	/**
	 * Delegates the reading so that the field order lives in a single method that mirrors
	 * writeToParcel.
	 */
	protected SocialActivityDoc(final Parcel source) {
		this.readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(mId);
		dest.writeInt(mOwnerSiteGuid);
		// Enums are written as their ordinal and rebuilt with values()[n], so both sides need the
		// same constant order. A value out of range throws ArrayIndexOutOfBoundsException on read.
		// A null mSocialPlatform is written as -1, as the nested parts' enums are.
		dest.writeInt(mSocialPlatform == null ? -1 : mSocialPlatform.ordinal());
		dest.writeString(mDocType);
		dest.writeLong(mCreateDate);
		dest.writeLong(mLastUpdated);
		// Writes 0 for true and 1 for false. readFromParcel maps only 0 back to true, so any other
		// value reads as false.
		dest.writeInt(mIsActive ? 0 : 1);
		dest.writeInt(mPermitSharing ? 0 : 1);
		// Fills in a missing part on this object itself, so writing changes the sender. An empty
		// part is written as 0 for its ints, null for its strings and -1 for its enum.
		if (mActivityObject == null) {
			mActivityObject = new ActivityObject();
		}
		dest.writeInt(mActivityObject.assetId);
		dest.writeString(mActivityObject.objectId);
		dest.writeInt(mActivityObject.assetType == null ? -1 : mActivityObject.assetType.ordinal());
		dest.writeString(mActivityObject.assetName);
		dest.writeString(mActivityObject.picUrl);
		if (mActivitySubject == null) {
			mActivitySubject = new ActivitySubject();
		}
		dest.writeString(mActivitySubject.actorSiteGuid);
		dest.writeString(mActivitySubject.actorPicUrl);
		dest.writeString(mActivitySubject.actorUsername);
		dest.writeInt(mActivitySubject.groupId);
		dest.writeString(mActivitySubject.deviceUdid);
		if (mActivityVerb == null) {
			mActivityVerb = new ActivityVerb();
		}
		dest.writeString(mActivityVerb.actionId);
		dest.writeInt(mActivityVerb.actionType == null ? -1 : mActivityVerb.actionType.ordinal());
		dest.writeString(mActivityVerb.actionName);
		dest.writeInt(mActivityVerb.rateValue);
		// Parcel.writeStringArray writes a length of -1 for a null array, and createStringArray
		// turns that back into null.
		dest.writeStringArray(mActivityVerb.actionProperties);
	}

	private void readFromParcel(final Parcel source) {
		mId = source.readString();
		mOwnerSiteGuid = source.readInt();
		final int socialPlatform = source.readInt();
		// A negative value stands for null. Any other value indexes values(), so the sender and
		// the reader need the same constant order.
		mSocialPlatform = socialPlatform < 0 ? null : APIConstants.SocialPlatformsEnum.values()[socialPlatform];
		mDocType = source.readString();
		mCreateDate = source.readLong();
		mLastUpdated = source.readLong();
		mIsActive = source.readInt() == 0 ? true : false;
		mPermitSharing = source.readInt() == 0 ? true : false;
		// The reader always builds a new part, so a doc rebuilt from a parcel never has a null
		// ActivityObject, ActivitySubject or ActivityVerb.
		mActivityObject = new ActivityObject();
		mActivityObject.assetId = source.readInt();
		mActivityObject.objectId = source.readString();
		final int assetType = source.readInt();
		mActivityObject.assetType = assetType < 0 ? null : APIConstants.AssetTypeEnum.values()[assetType];
		mActivityObject.assetName = source.readString();
		mActivityObject.picUrl = source.readString();
		mActivitySubject = new ActivitySubject();
		mActivitySubject.actorSiteGuid = source.readString();
		mActivitySubject.actorPicUrl = source.readString();
		mActivitySubject.actorUsername = source.readString();
		mActivitySubject.groupId = source.readInt();
		mActivitySubject.deviceUdid = source.readString();
		mActivityVerb = new ActivityVerb();
		mActivityVerb.actionId = source.readString();
		final int actionType = source.readInt();
		mActivityVerb.actionType = actionType < 0 ? null : APIConstants.SocialUserActionEnum.values()[actionType];
		mActivityVerb.actionName = source.readString();
		mActivityVerb.rateValue = source.readInt();
		mActivityVerb.actionProperties = source.createStringArray();
	}

	public static final Parcelable.Creator<SocialActivityDoc> CREATOR = new Creator<SocialActivityDoc>() {
		@Override
		public SocialActivityDoc[] newArray(final int size) {
			return new SocialActivityDoc[size];
		}

		@Override
		public SocialActivityDoc createFromParcel(final Parcel source) {
			return new SocialActivityDoc(source);
		}
	};

	/**
	 * Its fields are package-private with no accessors, and the shown code reaches them only
	 * through Gson and the parcel methods of the outer class.
	 */
	public final class ActivityObject {

		@SerializedName("AssetID")
		int assetId;

		@SerializedName("ObjectID")
		String objectId;

		@SerializedName("AssetType")
		APIConstants.AssetTypeEnum assetType;

		@SerializedName("AssetName")
		String assetName;

		@SerializedName("PicUrl")
		String picUrl;

	}

	/**
	 * The action part, whose actionType enum is parceled as an ordinal, with -1 for null, and
	 * whose properties array is parceled as a string array.
	 */
	public final class ActivityVerb {

		@SerializedName("SocialActionID")
		String actionId;

		@SerializedName("ActionType")
		APIConstants.SocialUserActionEnum actionType;

		@SerializedName("ActionName")
		String actionName;

		@SerializedName("RateValue")
		int rateValue;

		@SerializedName("ActionProperties")
		String[] actionProperties;

	}

	/**
	 * The actor part, made of four strings and an int group id, parceled in the order its fields
	 * are declared.
	 */
	public final class ActivitySubject {

		@SerializedName("ActorSiteGuid")
		String actorSiteGuid;

		@SerializedName("ActorPicUrl")
		String actorPicUrl;

		@SerializedName("ActorSeldevelUsername")
		String actorUsername;

		@SerializedName("GroupID")
		int groupId;

		@SerializedName("DeviceUdid")
		String deviceUdid;

	}

}
