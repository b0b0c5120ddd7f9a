/*
 * Holds a domain record that Gson fills from JSON through the serialized keys and that Android can
 * pass between components as a Parcelable. A parcel carries no keys, so writeToParcel and
 * readFromParcel must keep the same field order: three strings, eight ints, three lists, two ints,
 * two strings, two more lists, the operator id and the restriction code. CREATOR rebuilds an
 * instance through the private Parcel constructor, which calls readFromParcel.
 * getDomainRestriction turns the stored restriction code into an enum value on its first call and
 * caches it in a separate field.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.ArrayList;
import java.util.List;

public class SeldevelDomain implements Parcelable, IKeepableClass {

	/**
	 * Android uses this to rebuild single instances and arrays from a parcel; createFromParcel
	 * goes through the private Parcel constructor.
	 */
	public static Parcelable.Creator<SeldevelDomain> CREATOR = new Parcelable.Creator() {
		public SeldevelDomain[] newArray(int size) {
			return new SeldevelDomain[size];
		}

		public SeldevelDomain createFromParcel(Parcel source) {
			return new SeldevelDomain(source);
		}
	};

	@SerializedName("m_sName")
	private String mName;

	@SerializedName("m_sDescription")
	private String mDescription;

	@SerializedName("m_sCoGuid")
	private String mCoGuid;

	@SerializedName("m_nDomainID")
	private int mDomainID;

	@SerializedName("m_nGroupID")
	private int mGroupID;

	@SerializedName("m_nLimit")
	private int mLimit;

	@SerializedName("m_nDeviceLimit")
	private int mDeviceLimit;

	@SerializedName("m_nUserLimit")
	private int mUsersLimit;

	@SerializedName("m_nConcurrentLimit")
	private int mConcurrentLimit;

	@SerializedName("m_nStatus")
	private int mStatus;

	@SerializedName("m_nIsActive")
	private int mIsActiveInt;

	@SerializedName("m_UsersIDs")
	private List<String> mUserIDs;

	@SerializedName("m_deviceFamilies")
	private List<DeviceFamily> mDeviceFamilies;

	@SerializedName("m_masterGUIDs")
	private List<String> mMasterIDs;

	@SerializedName("m_DomainStatus")
	private int mDoaminStatus;

	@SerializedName("m_frequencyFlag")
	private int mFrequesncyFlag;

	@SerializedName("m_NextActionFreq")
	private String mNextActionFreq;

	@SerializedName("m_NextUserActionFreq")
	private String mNextUserActionFreq;

	@SerializedName("m_nSSOOperatorID")
	private int mOperatorID;

	@SerializedName("m_PendingUsersIDs")
	private List<String> mPendingUsersIDs;

	@SerializedName("m_DefaultUsersIDs")
	private List<String> mDefaultUsersIDs;

	/**
	 * Raw restriction code from JSON or the parcel, used as an index into
	 * DomainRestriction.values(), so 0 maps to Unrestricted and 3 to DeviceUserMasterRestricted.
	 */
	@SerializedName("m_DomainRestriction")
	private int mDomainRestritionInt;

	/**
	 * Cached enum for the code above, filled by getDomainRestriction or setDomainRestriction; it
	 * is not written to the parcel, so a copy rebuilt from a parcel derives it again from
	 * mDomainRestritionInt.
	 */
	private DomainRestriction mDomainRestriction;

	public SeldevelDomain() {

	}

	/**
	 * Runs the no-arg constructor first, then fills every field from the parcel in write order.
	 */
	private SeldevelDomain(Parcel in) {
		this();
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order of these writes is the parcel format; a field added here must be read at the same
	 * position in readFromParcel, or every later value is read into the wrong field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mName);
		dest.writeString(this.mDescription);
		dest.writeString(this.mCoGuid);
		dest.writeInt(this.mDomainID);
		dest.writeInt(this.mGroupID);
		dest.writeInt(this.mLimit);
		dest.writeInt(this.mDeviceLimit);
		dest.writeInt(this.mUsersLimit);
		dest.writeInt(this.mConcurrentLimit);
		dest.writeInt(this.mStatus);
		dest.writeInt(this.mIsActiveInt);

		// writeList stores each element through Parcel.writeValue, so list elements such as
		// DeviceFamily must be types that method can write.
		dest.writeList(this.mUserIDs);
		dest.writeList(this.mDeviceFamilies);
		dest.writeList(this.mMasterIDs);

		dest.writeInt(this.mDoaminStatus);
		dest.writeInt(this.mFrequesncyFlag);

		dest.writeString(this.mNextActionFreq);
		dest.writeString(this.mNextUserActionFreq);

		dest.writeList(getPendingUsersIDs());
		dest.writeList(getDefaultUsersIDs());
		dest.writeInt(this.mOperatorID);
		dest.writeInt(this.mDomainRestritionInt);
	}

	/**
	 * Reads in exactly the order writeToParcel writes; reading one value too few or too many
	 * shifts all values after it.
	 */
	private void readFromParcel(Parcel in) {
		this.mName = in.readString();
		this.mDescription = in.readString();
		this.mCoGuid = in.readString();
		this.mDomainID = in.readInt();
		this.mGroupID = in.readInt();
		this.mLimit = in.readInt();
		this.mDeviceLimit = in.readInt();
		this.mUsersLimit = in.readInt();
		this.mConcurrentLimit = in.readInt();
		this.mStatus = in.readInt();
		this.mIsActiveInt = in.readInt();

		// The parcel reads fill existing lists, so they must exist first
		this.mUserIDs = new ArrayList<>();
		this.mDeviceFamilies = new ArrayList<>();
		this.mMasterIDs = new ArrayList<>();
		this.mPendingUsersIDs = new ArrayList<>();
		this.mDefaultUsersIDs = new ArrayList<>();

		// This class's loader is passed so that elements written as Parcelables, such as
		// DeviceFamily, can be resolved while reading.
		in.readList(this.mUserIDs, this.getClass().getClassLoader());
		in.readList(this.mDeviceFamilies, this.getClass().getClassLoader());
		in.readList(this.mMasterIDs, this.getClass().getClassLoader());

		this.mDoaminStatus = in.readInt();
		this.mFrequesncyFlag = in.readInt();
		this.mNextActionFreq = in.readString();
		this.mNextUserActionFreq = in.readString();

		in.readList(this.mPendingUsersIDs, this.getClass().getClassLoader());
		in.readList(this.mDefaultUsersIDs, this.getClass().getClassLoader());
		this.mOperatorID = in.readInt();
		this.mDomainRestritionInt = in.readInt();

	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public String getCoGuid() {
		return mCoGuid;
	}

	public void setCoGuid(String mCoGuid) {
		this.mCoGuid = mCoGuid;
	}

	public int getDomainID() {
		return mDomainID;
	}

	public void setDomainID(int mDomainID) {
		this.mDomainID = mDomainID;
	}

	public int getGroupID() {
		return mGroupID;
	}

	public void setGroupID(int mGroupID) {
		this.mGroupID = mGroupID;
	}

	public int getLimit() {
		return mLimit;
	}

	public void setLimit(int mLimit) {
		this.mLimit = mLimit;
	}

	public int getDeviceLimit() {
		return mDeviceLimit;
	}

	public void setDeviceLimit(int mDeviceLimit) {
		this.mDeviceLimit = mDeviceLimit;
	}

	public int getUsersLimit() {
		return mUsersLimit;
	}

	public void setUsersLimit(int mUsersLimit) {
		this.mUsersLimit = mUsersLimit;
	}

	public int getConcurrentLimit() {
		return mConcurrentLimit;
	}

	public void setConcurrentLimit(int mConcurrentLimit) {
		this.mConcurrentLimit = mConcurrentLimit;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int mStatus) {
		this.mStatus = mStatus;
	}

	public int getIsActiveInt() {
		return mIsActiveInt;
	}

	public void setIsActiveInt(int mIsActiveInt) {
		this.mIsActiveInt = mIsActiveInt;
	}

	public List<String> getUserIDs() {
		return mUserIDs;
	}

	public void setUserIDs(List<String> mUserIDs) {
		this.mUserIDs = mUserIDs;
	}

	public List<DeviceFamily> getDeviceFamilies() {
		return mDeviceFamilies;
	}

	public void setDeviceFamilies(List<DeviceFamily> mDeviceFamilies) {
		this.mDeviceFamilies = mDeviceFamilies;
	}

	public List<String> getMasterIDs() {
		return mMasterIDs;
	}

	public void setMasterIDs(List<String> mMasterIDs) {
		this.mMasterIDs = mMasterIDs;
	}

	public List<String> getPendingUsersIDs() {
		return mPendingUsersIDs;
	}

	public void setPendingUsersIDs(List<String> mPendingUsersIDs) {
		this.mPendingUsersIDs = mPendingUsersIDs;
	}

	public List<String> getDefaultUsersIDs() {
		return mDefaultUsersIDs;
	}

	public void setDefaultUsersIDs(List<String> mDefaultUsersIDs) {
		this.mDefaultUsersIDs = mDefaultUsersIDs;
	}

	public int getDoaminStatus() {
		return mDoaminStatus;
	}

	public void setDoaminStatus(int mDoaminStatus) {
		this.mDoaminStatus = mDoaminStatus;
	}

	public int getFrequesncyFlag() {
		return mFrequesncyFlag;
	}

	public void setFrequesncyFlag(int mFrequesncyFlag) {
		this.mFrequesncyFlag = mFrequesncyFlag;
	}

	public String getNextActionFreq() {
		return mNextActionFreq;
	}

	public void setNextActionFreq(String mNextActionFreq) {
		this.mNextActionFreq = mNextActionFreq;
	}

	public int getOperatorID() {
		return mOperatorID;
	}

	public void setOperatorID(int mOperatorID) {
		this.mOperatorID = mOperatorID;
	}

	/**
	 * Derives the enum lazily and keeps it; for example a code of 2 yields DeviceMasterRestricted
	 * on the first call and later calls return the cached value. A code below 0 or above 3 makes
	 * the array lookup throw ArrayIndexOutOfBoundsException.
	 */
	public DomainRestriction getDomainRestriction() {
		if (this.mDomainRestriction == null) {
			this.mDomainRestriction = DomainRestriction.values()[this.mDomainRestritionInt];
		}

		return this.mDomainRestriction;
	}

	/**
	 * Changes only the cached enum; mDomainRestritionInt keeps its old code, and that code is what
	 * writeToParcel sends.
	 */
	public void setDomainRestriction(DomainRestriction value) {
		this.mDomainRestriction = value;
	}

	/**
	 * The declaration order matters: each constant's ordinal is the integer code that
	 * getDomainRestriction looks up.
	 */
	public enum DomainRestriction {
		Unrestricted,
		UserMasterRestricted,
		DeviceMasterRestricted,
		DeviceUserMasterRestricted
	}
}
