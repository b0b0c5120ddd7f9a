/*
 * Wraps a feed response, made of three source-keyed item lists and an error string, that Gson
 * fills and that is parceled as the three lists followed by the error. The no-arg constructor
 * always creates a Feed with empty lists, and the parcel constructor chains to it so that readList
 * has lists to append into.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.ArrayList;
import java.util.List;

public class SocialFeedResponse implements Parcelable, IKeepableClass {

	public final class Feed {
		@SerializedName("InApp")
		List<SocialFeedItem> inAppItems = new ArrayList<SocialFeedItem>();

		@SerializedName("Facebook")
		List<FacebookFeedItem> facebookItems = new ArrayList<FacebookFeedItem>();

		@SerializedName("Twitter")
		List<TwitterFeedItem> twitterItems = new ArrayList<TwitterFeedItem>();
	}

	/**
	 * Returns the Feed held here rather than a copy, so callers that change its lists change this
	 * response.
	 */
	public Feed getList() {
		return mFeed;
	}

	public void setFeed(final Feed mFeed) {
		this.mFeed = mFeed;
	}

	public String getError() {
		return mError;
	}

	public void setError(final String mError) {
		this.mError = mError;
	}

	@SerializedName("Feed")
	private Feed mFeed;

	@SerializedName("Error")
	private String mError;

	public SocialFeedResponse() {
		mFeed = new Feed();
	}

	private SocialFeedResponse(final Parcel source) {
		this();
		// The lists are read in the same order writeToParcel writes them, and all three use the
		// SocialFeedItem class loader.
		source.readList(mFeed.inAppItems, SocialFeedItem.class.getClassLoader());
		source.readList(mFeed.facebookItems,
				SocialFeedItem.class.getClassLoader());
		source.readList(mFeed.twitterItems,
				SocialFeedItem.class.getClassLoader());
		mError = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {

		// mFeed must be non-null here. setFeed(null) leaves nothing to take the lists from.
		dest.writeList(mFeed.inAppItems);
		dest.writeList(mFeed.facebookItems);
		dest.writeList(mFeed.twitterItems);
		dest.writeString(mError);
	}

	public static final Parcelable.Creator<SocialFeedResponse> CREATOR = new Creator<SocialFeedResponse>() {
		@Override
		public SocialFeedResponse[] newArray(final int size) {
			return new SocialFeedResponse[size];
		}

		@Override
		public SocialFeedResponse createFromParcel(final Parcel source) {
			return new SocialFeedResponse(source);
		}
	};
}
