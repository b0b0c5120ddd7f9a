package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.logic.SdkClassLoader;
import com.seldevel.sdk.utils.IKeepableClass;

import java.io.Serializable;

/**
 * Parcelable, Serializable and Gson-mapped record of one playable file. The Gson keys follow the
 * server's capitalized names.
 */
public class MediaFile implements Parcelable, IKeepableClass, Serializable {

	public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
		public MediaFile createFromParcel(Parcel in) {
			return new MediaFile(in);
		}

		public MediaFile[] newArray(int size) {
			return new MediaFile[size];
		}
	};

	@SerializedName("FileID")
	private String	mId;
	@SerializedName("URL")
	private String	mUrl;
	@SerializedName("Format")
	private String	mType;

	@SerializedName("Language")
	private String	mLanguage;
	@SerializedName("IsDefaultLang")
	private boolean	mIsDefaultLanguage;
	@SerializedName("CoGuid")
	private String	mCoGuid;
	
	@SerializedName("Duration")
	private int		mDuration;
	/**
	 * This is used to point to the actual file path.
	 */
	private String	mLocalFilePath;
	private String	mDRMCustomData;
	private String	mDRMCUstomLicenseLink;

	public MediaFile() {
	}

	/**
	 * Sets only the url and id. The duration stays 0 and the other strings stay null.
	 */
	public MediaFile(String url, String fileId) {
		this();
		setUrl(url);
		setId(fileId);
	}

	private MediaFile(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel field for field.
		dest.writeString(getId());
		dest.writeString(getUrl());
		dest.writeString(getDRMCustomData());
		dest.writeString(getDRMCUstomLicenseLink());
		dest.writeString(getLocalFilePath());
		dest.writeInt(getDuration());
		dest.writeString(mLanguage);
		// the default-language flag is written inverted: 0 means true
		dest.writeInt(!mIsDefaultLanguage ? 1 : 0);
		dest.writeString(mCoGuid);
		dest.writeString(mType);
	}

	private void readFromParcel(Parcel in) {
		setId(in.readString());
		setUrl(in.readString());
		setDRMCustomData(in.readString());
		setDRMCUstomLicenseLink(in.readString());
		setLocalFilePath(in.readString());
		new SdkClassLoader();
		// setDuration is private, so the duration is set only from Gson or from this parcel.
		setDuration(in.readInt());
		mLanguage = in.readString();
		// This reverses the inverted encoding in writeToParcel: a written 0 reads back as true.
		// Change both sides together.
		mIsDefaultLanguage = in.readInt() == 0;
		mCoGuid =  in.readString();
		setType(in.readString());
	}

	/**
	 * Get the language associated with this media file.
	 * @return Language
	 */
	public String getLanguage() {
		return mLanguage;
	}

	/**
	 * Sets the language associated with this media file.
	 */
	public void setLanguage(String language) {
		this.mLanguage = language;
	}

	/**
	 * @return If the language is default language of the media.
	 */
	public boolean isIsDefaultLanguage() {
		return mIsDefaultLanguage;
	}

	/**
	 * Sets boolean that indicates whether this is default language of the media or not.
	 */
	public void setIsDefaultLanguage(boolean isDefaultLanguage) {
		this.mIsDefaultLanguage = isDefaultLanguage;
	}

	/**
	 * @return Gets the co-guid of this media file.
	 */
	public String getCoGuid() {
		return mCoGuid;
	}

	/**
	 * Set the co-guid for this media file.
	 * @param coGuid
	 */
	public void setCoGuid(String coGuid) {
		this.mCoGuid = coGuid;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getDRMCustomData() {
		return mDRMCustomData;
	}

	public void setDRMCustomData(String DRMCustomData) {
		this.mDRMCustomData = DRMCustomData;
	}

	public String getDRMCUstomLicenseLink() {
		return mDRMCUstomLicenseLink;
	}

	public void setDRMCUstomLicenseLink(String DRMCUstomLicenseLink) {
		this.mDRMCUstomLicenseLink = DRMCUstomLicenseLink;
	}

	public String getLocalFilePath() {
		return mLocalFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.mLocalFilePath = localFilePath;
	}

	/**
	 * @param type
	 *            the file type/tag to set
	 */
	public void setType(String type) {
		this.mType = type;
	}

	/**
	 * @return the file type/tag
	 */
	public String getType() {
		return mType;
	}

	/**
	 * @return the duration
	 */
	public int getDuration() {
		return mDuration;
	}

	/**
	 * @param duration
	 *            the duration to set
	 */
	private void setDuration(int duration) {
		this.mDuration = duration;
	}

	@Override
	public String toString() {
		// Only the url is shown, so two files with the same url print the same.
		return "<MediaFile url=" + mUrl + ">";
	}

}
