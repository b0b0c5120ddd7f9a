/*
 * Represents one feed entry from Gson, with a creation date and a nested list of replies of the
 * same type. writeToParcel writes the scalar fields, then the date as epoch milliseconds, then the
 * replies list. Parcel writes each reply through its own writeToParcel, so the whole reply tree is
 * parceled recursively. getComments creates the list on demand, so neither the parcel constructor
 * nor writeToParcel deals with a null list. compareTo sorts entries newest first.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class SocialFeedItem implements Parcelable, IKeepableClass,
		Comparable<SocialFeedItem> {

	public String getLink() {
		return mLink;
	}

	public void setLink(final String link) {
		this.mLink = link;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(final String title) {
		this.mTitle = title;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(final String body) {
		this.mBody = body;
	}

	public String getCreatorName() {
		return mCreatorName;
	}

	public void setCreatorName(final String creatorName) {
		this.mCreatorName = creatorName;
	}

	@Deprecated
	public String getCreateDateStr() {
		return mCreateDateStr;
	}

	public Date getCreatorDate() {
		return mCreateDate;
	}

	@Deprecated
	public void setCreatorDate(final String creatorDate) {
		// Starts from the current time, so input that matches neither pattern, such as "not a
		// date", falls back to now once the exception has been printed.
		Date createDate = new Date();
		try {
			// DateUtils tries each pattern in mDateFormats in turn and returns the first one that
			// parses.
			createDate = DateUtils.parseDate(creatorDate, mDateFormats);
		} catch (DateParseException e) {
			e.printStackTrace();
		}
		this.mCreateDate = createDate;
	}

	public void setCreatorDate(final Date creatorDate) {
		this.mCreateDate = creatorDate;
	}

	public String getCreatorImageUrl() {
		return mCreatorImageUrl;
	}

	public void setCreatorImageUrl(final String creatorImageUrl) {
		this.mCreatorImageUrl = creatorImageUrl;
	}

	public int getPopularityCounter() {
		return mPopularityCounter;
	}

	public void setPopularityCounter(final int popularityCounter) {
		this.mPopularityCounter = popularityCounter;
	}

	@SerializedName("FeedItemLink")
	private String mLink;

	@SerializedName("Title")
	private String mTitle;

	@SerializedName("Body")
	private String mBody;

	@SerializedName("CreatorName")
	private String mCreatorName;

	@SerializedName("CreateDate")
	private Date mCreateDate;

	@SerializedName("Comments")
	private List<SocialFeedItem> mComments;

	@SerializedName("CreatorImageUrl")
	private String mCreatorImageUrl;

	@SerializedName("PopularityCounter")
	private int mPopularityCounter;

	private String mCreateDateStr;

	/**
	 * These are the two patterns that setCreatorDate(String) tries, first month/day/year with
	 * AM/PM and then ISO-like with a zone offset.
	 */
	private String[] mDateFormats = { "MM/dd/yyyy hh:mm:ss aa",
			"yyyy-MM-dd'T'hh:mm:ssZZZZZ" };

	public SocialFeedItem() {

	}

	private SocialFeedItem(final Parcel parcel) {
		mLink = parcel.readString();
		mTitle = parcel.readString();
		mBody = parcel.readString();
		mCreatorName = parcel.readString();
		mCreatorImageUrl = parcel.readString();
		mPopularityCounter = parcel.readInt();
		// Long.MIN_VALUE marks a date that was null when written.
		final long createTime = parcel.readLong();
		mCreateDate = createTime == Long.MIN_VALUE ? null : new Date(createTime);
		// readList appends to the list from getComments, creating it first if it is null. The
		// class loader lets Parcel find SocialFeedItem's CREATOR for each nested reply.
		parcel.readList(getComments(), SocialFeedItem.class.getClassLoader());
	}

	/**
	 * Creates the list on first use, so after setComments(null) the next call returns a new empty
	 * list.
	 */
	public List<SocialFeedItem> getComments() {
		if (mComments == null) {
			mComments = new ArrayList<SocialFeedItem>();
		}
		return mComments;
	}

	public void setComments(final List<SocialFeedItem> comments) {
		this.mComments = comments;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(mLink);
		dest.writeString(mTitle);
		dest.writeString(mBody);
		dest.writeString(mCreatorName);
		dest.writeString(mCreatorImageUrl);
		dest.writeInt(mPopularityCounter);
		// mCreateDate is sent as epoch milliseconds and read back with new Date(long); Long.MIN_VALUE
		// stands for a missing date and reads back as null.
		dest.writeLong(mCreateDate != null ? mCreateDate.getTime() : Long.MIN_VALUE);
		// Writes an empty list rather than null when there are no replies, which keeps readList in
		// the constructor working on every round trip.
		dest.writeList(getComments());
	}

	public static final Parcelable.Creator<SocialFeedItem> CREATOR = new Creator<SocialFeedItem>() {
		@Override
		public SocialFeedItem[] newArray(final int size) {
			return new SocialFeedItem[size];
		}

		@Override
		public SocialFeedItem createFromParcel(final Parcel source) {
			return new SocialFeedItem(source);
		}
	};

	/**
	 * Compares other to this, so later dates sort first. If this entry is at 1000 and the other at
	 * 2000, the result is positive and this entry sorts after the other. Both entries need a
	 * non-null creation date.
	 */
	@Override
	public int compareTo(final SocialFeedItem other) {

		return other.getCreatorDate().compareTo(getCreatorDate());
	}

}
