/*
 * Holds one comment that Gson fills from the JSON keys Author, Header, Content, AddedDate and
 * UserPicURL, and carries it between Android components as a Parcelable. The creation date travels
 * through the parcel as epoch milliseconds. compareTo sorts newer comments first.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.Date;

public class SeldevelComment implements IKeepableClass, Parcelable, Comparable<SeldevelComment> {

	@SerializedName("Author")
	private String mAuthor;
	@SerializedName("Header")
	private String mHeader;
	@SerializedName("Content")
	private String mContent;
	@SerializedName("AddedDate")
	private Date mCreationDate;
	@SerializedName("UserPicURL")
	private String mUserPicUrl;

	public String getAuthor() {
		return mAuthor;
	}

	public String getHeader() {
		return mHeader;
	}

	public String getContent() {
		return mContent;
	}

	public Date getCreationDate() {
		return mCreationDate;
	}

	public String getUserPicUrl() {
		return mUserPicUrl;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them. The date is rebuilt from epoch
	 * milliseconds, or left null when Long.MIN_VALUE was written for a missing date.
	 */
	protected SeldevelComment(final Parcel parcel) {
		mAuthor = parcel.readString();
		mHeader = parcel.readString();
		mContent = parcel.readString();
		final long creationTime = parcel.readLong();
		mCreationDate = creationTime == Long.MIN_VALUE ? null : new Date(creationTime);
		mUserPicUrl = parcel.readString();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(mAuthor);
		dest.writeString(mHeader);
		dest.writeString(mContent);
		dest.writeLong(mCreationDate != null ? mCreationDate.getTime() : Long.MIN_VALUE);
		dest.writeString(mUserPicUrl);

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android looks up this static field by name to rebuild instances, and each one is built by
	 * the protected parcel constructor.
	 */
	public static final Creator<SeldevelComment> CREATOR = new Creator<SeldevelComment>() {
		@Override
		public SeldevelComment[] newArray(final int size) {
			return new SeldevelComment[size];
		}

		@Override
		public SeldevelComment createFromParcel(final Parcel source) {
			return new SeldevelComment(source);
		}
	};

	/**
	 * Returns 1 when the other comment is later, so an ascending sort puts the newest first: mine
	 * 1000 and theirs 2000 gives 1, which places this comment after the other. If either date is
	 * null the two are treated as equal.
	 */
	@Override
	public int compareTo(final SeldevelComment another) {
		if (getCreationDate() == null || another.getCreationDate() == null) {
			return 0;
		}

		final long mine = getCreationDate().getTime();
		final long theirs = another.getCreationDate().getTime();
		return theirs > mine ? 1 : (theirs < mine ? -1 : 0);
	}
}
