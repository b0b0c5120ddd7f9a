/*
 * Models one catalog media item and carries it between the server, Android components and string
 * storage. It can be filled by Gson through the field annotations or by hand in FromJSONData, sent
 * between components as a Parcelable and stored as a Base64 string of Java serialization. The
 * key/value containers, file container and picture list are created in the constructor and filled
 * through the add methods. Most picture helpers start from getPictureUrl. The ratio helpers scan
 * mPicturesUrl and pick a picture by rounded aspect ratio and then by closeness of size.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SdkClassLoader;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.IKeepableClass;
import com.seldevel.sdk.utils.SeldevelKeyValueContainer;
import com.seldevel.sdk.utils.SeldevelMediaFileContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * An object representing a single media item.
 */
public class Media implements Parcelable, IKeepableClass, Serializable {
	/**
	 * The SerializedName keys are the server JSON names Gson uses; FromJSONData reads the same
	 * keys by hand.
	 */
	@SerializedName("MediaID")
	private String mId;
	@SerializedName("MediaName")
	private String mName;
	@SerializedName("MediaTypeID")
	private int mTypeId;
	@SerializedName("MediaTypeName")
	private String mTypeName;

	/**
	 * Has no SerializedName, so JSON never fills it; it is set only by setLocalPath, the parcel or
	 * Java serialization.
	 */
	private String mLocalPath;
	@SerializedName("Rating")
	private double mRating;

	/**
	 * FromJSONData never sets this, so it is filled only by Gson, the parcel or Java
	 * serialization, and it may stay null.
	 */
	@SerializedName("StartDate")
	private Date mStartDate;

	/**
	 * Has no setter; it is filled only by Gson, the parcel or Java serialization.
	 */
	@SerializedName("CatalogStartDate")
	private String mCatalogeStartDateString;

	@SerializedName("ViewCounter")
	private int mViewCount;

	@SerializedName("like_counter")
	private int mLikeCount;
	@SerializedName("Description")
	private String mDesc;

	@SerializedName("CreationDate")
	private String mCreationDateString;

	/**
	 * Starts as an empty string, so a new Media with no pictures returns "" rather than null from
	 * getPictureUrl.
	 */
	@SerializedName("PicURL")
	private String mPictureUrl = "";
	@SerializedName("MediaWebLink")
	private String mWebLink;
	@SerializedName("Duration")
	private String mDurationString;
	@SerializedName("SubURL")
	private String mSubUrl;
	@SerializedName("TotalItems")
	private int mTotalItems;

	@SerializedName("Metas")
	private SeldevelKeyValueContainer mMetaData;
	@SerializedName("Tags")
	private SeldevelKeyValueContainer mMediaTags;
	@SerializedName("Files")
	private SeldevelMediaFileContainer mFiles;
	@SerializedName("ExternalIDs")
	private SeldevelKeyValueContainer mExternalIds;
	/**
	 * Takes precedence over mPictureUrl in getPictureUrl, and every ratio helper searches only
	 * this list.
	 */
	@SerializedName("Pictures")
	private List<MediaPictureContainer> mPicturesUrl;

	/***
	 * Constructor
	 */
	public Media() {
		// Every container is created here so the getters and add methods never meet a null
		// container, and readFromParcel needs a non-null list for readList to fill.
		mMetaData = new SeldevelKeyValueContainer();
		mMediaTags = new SeldevelKeyValueContainer();
		mFiles = new SeldevelMediaFileContainer();
		mExternalIds = new SeldevelKeyValueContainer();
		mPicturesUrl = new ArrayList<MediaPictureContainer>();
	}

	/***
	 * Get a meta data by key
	 * 
	 * @param key
	 *          the key
	 * @return String value found
	 */
	public String getMeta(String key) {
		return mMetaData.getValue(key);
	}

	/***
	 * Get a tag by key
	 * 
	 * @param key
	 * @return
	 */
	public String getTag(String key) {
		return mMediaTags.getValue(key);
	}

	/***
	 * Get a file by key (quality)
	 * 
	 * @param key
	 *          quality
	 * @return media file object
	 */
	public MediaFile getMediaFile(String key) {
		// Looks up the file stored under this quality key; FromJSONData stores files under their
		// Format string.
		return mFiles.files.get(key);
	}

	/***
	 * Get a file by url
	 * 
	 * @param url
	 * @return media file object
	 */
	public MediaFile getMediaFileByUrl(String url) {
		// Returns the first file whose URL equals the argument, or null when none matches. Each
		// file's getUrl() is dereferenced, so every stored file needs a non-null URL.
		MediaFile res = null;
		Collection<MediaFile> files = mFiles.getFiles();
		for (MediaFile mediaFile : files) {
			if (mediaFile.getUrl().equals(url)) {
				res = mediaFile;
				break;
			}
		}
		return res;
	}

	/***
	 * Get all files as collection
	 * 
	 * @return collection of media files
	 */
	public Collection<MediaFile> getAllMediaFiles() {
		return mFiles.getFiles();
	}

	/***
	 * Get external ID by key
	 * 
	 * @param key
	 * @return
	 */
	public String getExternalId(String key) {
		return mExternalIds.getValue(key);
	}

	/***
	 * Add a tag
	 * 
	 * @param key
	 * @param value
	 */
	public void addTag(String key, String value) {
		mMediaTags.putValue(key, value);
	}

	/***
	 * Add meta data
	 * 
	 * @param key
	 * @param value
	 */
	public void addMeta(String key, String value) {
		mMetaData.putValue(key, value);
	}

	/***
	 * Add a media file
	 * 
	 * @param key
	 *          quality
	 * @param file
	 *          the file
	 */
	public void addMediaFile(String key, MediaFile file) {
		mFiles.putFile(key, file);
	}

	/***
	 * Add external ID
	 * 
	 * @param key
	 * @param value
	 */
	public void addExternalId(String key, String value) {
		mExternalIds.putValue(key, value);
	}

	/**
	 * Adds a media picture
	 * 
	 * @param container
	 *          container to add
	 */
	public void addMediaPictureContainer(MediaPictureContainer container) {
		mPicturesUrl.add(container);
	}

	/***
	 * Get the ID of the media
	 * 
	 * @return
	 */
	public String getId() {
		return mId;
	}

	/***
	 * Set the ID of the media
	 * 
	 * @param id
	 */
	public void setId(String id) {
		this.mId = id;
	}

	/***
	 * Get media name
	 * 
	 * @return name
	 */
	public String getName() {
		return mName;
	}

	/***
	 * Set media name
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * Get media's type ID
	 * 
	 * @return
	 */
	public int getTypeId() {
		return mTypeId;
	}

	/**
	 * Set the media's type ID
	 * 
	 * @param typeId
	 */
	public void setTypeId(int typeId) {
		this.mTypeId = typeId;
	}

	/**
	 * Get the type name of the media
	 * 
	 * @return
	 */
	public String getTypeName() {
		return mTypeName;
	}

	/**
	 * Set type name
	 * 
	 * @param typeName
	 */
	public void setTypeName(String typeName) {
		this.mTypeName = typeName;
	}

	/***
	 * Get the rating of the media
	 * 
	 * @return
	 */
	public double getRating() {
		return mRating;
	}

	/***
	 * Set the rating of the media
	 * 
	 * @param rating
	 */
	public void setRating(double rating) {
		this.mRating = rating;
	}

	/***
	 * Get the view count of media
	 * 
	 * @return
	 */
	public int getViewCount() {
		return mViewCount;
	}

	/**
	 * Set the view count
	 * 
	 * @param viewCount
	 */
	public void setViewCount(int viewCount) {
		this.mViewCount = viewCount;
	}

	/***
	 * Get like count of media
	 * 
	 * @return
	 */
	public int getLikeCount() {
		return mLikeCount;
	}

	/**
	 * Set like count
	 * 
	 * @param likeCount
	 */
	public void setLikeCount(int likeCount) {
		this.mLikeCount = likeCount;
	}

	/**
	 * Get media description
	 * 
	 * @return
	 */
	public String getDescription() {
		return mDesc;
	}

	/***
	 * Set media description
	 * 
	 * @param desc
	 */
	public void setDescription(String desc) {
		this.mDesc = desc;
	}

	/***
	 * Get creation date String as taken from the server
	 * 
	 * @return
	 */
	public String getCreationDateString() {
		return mCreationDateString;
	}

	/***
	 * Set creation date as taken from the server
	 * 
	 * @param creationDate
	 */
	public void setCreationDateString(String creationDate) {
		this.mCreationDateString = creationDate;
	}

	/***
	 * Get the default picture URL
	 * 
	 * @return
	 */
	public String getPictureUrl() {
		// The first entry of the picture list wins over the plain URL; after FromJSONData the list
		// is sorted, so this is the first picture in MediaPictureContainer's natural order.
		if (mPicturesUrl != null && mPicturesUrl.size() > 0) {
			return mPicturesUrl.get(0).getUrl();
		}
		return mPictureUrl;
	}

	/**
	 * Set the default picture URL
	 * 
	 * @param url
	 */
	public void setPictureUrl(String url) {
		this.mPictureUrl = url;
	}

	/**
	 * Get the web link
	 * 
	 * @return
	 */
	public String getWebLink() {
		return mWebLink;
	}

	/**
	 * Set the web link
	 * 
	 * @param webLink
	 */
	public void setWebLink(String webLink) {
		this.mWebLink = webLink;
	}

	/**
	 * Get the duration as String as came from the server
	 * 
	 * @return
	 */
	public String getDurationString() {
		return mDurationString;
	}

	/***
	 * Set the default duration string as came from the server
	 * 
	 * @param durationString
	 */
	public void setDurationString(String durationString) {
		this.mDurationString = durationString;
	}

	/***
	 * Get subtitle URL
	 * 
	 * @return
	 */
	public String getSubUrl() {
		return mSubUrl;
	}

	/***
	 * Set subtitle URL
	 * 
	 * @param subUrl
	 */
	public void setSubUrl(String subUrl) {
		this.mSubUrl = subUrl;
	}

	/***
	 * Get total items associated with media
	 * 
	 * @return
	 */
	public int getTotalItems() {
		return mTotalItems;
	}

	/***
	 * Set total items associated with media
	 * 
	 * @param totalItems
	 */
	public void setTotalItems(int totalItems) {
		this.mTotalItems = totalItems;
	}

	/**
	 * Get picture container object which contains the url, width and height of a picture
	 * 
	 * @return
	 */
	public List<MediaPictureContainer> getPicturesUrls() {
		return mPicturesUrl;
	}

	/**
	 * Takes the default picture URL and returns a URL for that is for a requested size. Note: use this method for easy cases
	 * when you know for sure that there is a pre of a width and height. otherwise you should use your own logic. The reason is
	 * because this only does a string manipulation and replace the '0X0' in the url with widthXheight
	 * 
	 * @param width
	 *          width
	 * @param height
	 *          height
	 * @return a URL for the req. size
	 */
	public String getPicBySize(int width, int height) {
		// Every "0X0" in the URL becomes the requested size, so ".../0X0/a.jpg" with 320, 240
		// becomes ".../320X240/a.jpg". A URL without "0X0" comes back unchanged, and a null
		// picture URL throws.
		return getPictureUrl().replaceAll("0X0", width + "X" + height);
	}

	/**
	 * Takes the default picture URL and returns a URL for that is for a requested size.
	 * 
	 * @param width
	 *          width
	 * @param height
	 *          height
	 * @return a URL for the req. size
	 */
	public String getPicBySizeRegex(int width, int height) {
		String defaultUrl = getPictureUrl();
		// Only the first digits-X-digits run is replaced, so "img_1280X720.jpg" with 300, 200
		// becomes "img_300X200.jpg". Unlike getPicBySize, this also rewrites a size that is not
		// "0X0".
		defaultUrl = defaultUrl.replaceFirst(
				"[0-9]+X[0-9]+",
				String.format("%dX%d", width, height));
		return defaultUrl;
	}

	/***
	 * Get full picture by string manipulation of the URL of the default picture
	 * 
	 * @return
	 */
	public String getPicFull() {
		// Same substitution as getPicBySize, with "full" in place of a size.
		return getPictureUrl().replaceAll("0X0", "full");
	}

	@Override
	public String toString() {
		return "Media [mId=" + mId + ", mName=" + mName + ", mTypeName=" + mTypeName + ", mPictureUrl=" + mPictureUrl
				+ ", mDurationString=" + mDurationString + "]";
	}

	/** PARCELABLE METHODS **/

	protected Media(Parcel in) {
		// this() must run first so the containers and the picture list exist before readFromParcel
		// overwrites or fills them.
		this();
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match readFromParcel exactly, because a Parcel holds no field
		// names; adding a field means adding it at the same position in both methods.
		dest.writeString(mId);
		dest.writeString(mName);
		dest.writeInt(mTypeId);
		dest.writeString(mTypeName);
		dest.writeDouble(mRating);
		dest.writeInt(mViewCount);
		dest.writeInt(mLikeCount);
		dest.writeString(mDesc);
		dest.writeString(mCreationDateString);
		dest.writeString(mPictureUrl);
		dest.writeString(mWebLink);
		dest.writeString(mDurationString);
		dest.writeString(mSubUrl);
		dest.writeInt(mTotalItems);
		dest.writeParcelable(mMetaData, flags);
		dest.writeParcelable(mMediaTags, flags);
		dest.writeParcelable(mFiles, flags);
		dest.writeParcelable(mExternalIds, flags);
		dest.writeList(mPicturesUrl);
		// A presence flag plus a long are always written, so a null date survives the round trip
		// and the layout stays the same size either way.
		dest.writeInt(mStartDate != null ? 1 : 0);
		dest.writeLong(mStartDate != null ? mStartDate.getTime() : 0L);
		dest.writeString(mCatalogeStartDateString);
		dest.writeString(mLocalPath);
	}

	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
		@Override
		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}

		@Override
		public Media[] newArray(int size) {
			return new Media[size];
		}
	};

	private void readFromParcel(Parcel in) {
		mId = in.readString();
		mName = in.readString();
		mTypeId = in.readInt();
		mTypeName = in.readString();
		mRating = in.readDouble();
		mViewCount = in.readInt();
		mLikeCount = in.readInt();
		mDesc = in.readString();
		mCreationDateString = in.readString();
		mPictureUrl = in.readString();
		mWebLink = in.readString();
		mDurationString = in.readString();
		mSubUrl = in.readString();
		mTotalItems = in.readInt();
		// The nested parcelables and list items are read with SdkClassLoader so their classes can
		// be found when the parcel is unpacked.
		ClassLoader catalogClassLoader = new SdkClassLoader();
		mMetaData = (SeldevelKeyValueContainer) in.readParcelable(catalogClassLoader);
		mMediaTags = (SeldevelKeyValueContainer) in.readParcelable(catalogClassLoader);
		mFiles = (SeldevelMediaFileContainer) in.readParcelable(catalogClassLoader);
		mExternalIds = (SeldevelKeyValueContainer) in.readParcelable(catalogClassLoader);
		// readList adds to the list built by this() instead of replacing it.
		in.readList(mPicturesUrl, catalogClassLoader);
		// Both values are always read to stay aligned with writeToParcel; the long is ignored when
		// the flag is 0.
		boolean hasStartDate = in.readInt() != 0;
		long startDate = in.readLong();
		mStartDate = hasStartDate ? new Date(startDate) : null;
		mCatalogeStartDateString = in.readString();
		mLocalPath = in.readString();
	}

	@Override
	public int hashCode() {
		// Matches equals, since equal objects share mId and mTypeId. For mId "a" and type 2 the
		// result is 97 * 31 + 2 = 3009.
		return (mId != null ? mId.hashCode() : 0) * 31 + mTypeId;
	}

	@Override
	public boolean equals(Object o) {
		/* fall back to the default equality if the object is not a Media or null */
		if (null == o || !(o instanceof Media)) {
			return super.equals(o);
		}
		Media m = (Media) o;

		// Two items are equal when both ids are non-null and equal and the type ids match;
		// otherwise Object identity decides, so two items with null ids are equal only if they are
		// the same instance.
		if (m.mId != null && m.mId.equals(this.mId) && m.mTypeId == this.mTypeId) {
			return true;
		}
		return super.equals(o);
	}

	public static Media FromJSONData(String data) {
		double rating;
		String id;
		String name;
		String description;
		int likeCount;
		String typeName;
		String webLink;
		int totalItems;
		int typeId;
		String pictureUrl;
		String subUrl;

		JSONObject mediaJson = null;
		// A parse failure is logged and leaves mediaJson null, so the method returns null instead
		// of throwing.
		try {
			mediaJson = new JSONObject(data);
		} catch (Exception e) {
			SeldevelSDK.getInstance();
			Logger.error(Media.class.getName(), "Failed parsing media object", e);
		}
		if (mediaJson != null) {
			Media media = new Media();
			// Missing keys fall back to defaults: rating 0, type ID -1, ints 0. Start date,
			// creation date, duration and view count are not read here.
			rating = mediaJson.optDouble("Rating", 0);
			id = mediaJson.optString("MediaID");
			name = mediaJson.optString("MediaName");
			description = mediaJson.optString("Description");
			subUrl = mediaJson.optString("SubURL");
			likeCount = mediaJson.optInt("like_counter");
			typeName = mediaJson.optString("MediaTypeName");
			webLink = mediaJson.optString("MediaWebLink");
			totalItems = mediaJson.optInt("TotalItems");
			typeId = mediaJson.optInt("MediaTypeID", -1);
			pictureUrl = mediaJson.optString("PicURL");
			media.setRating(rating);
			media.setId(id);
			media.setName(name);
			media.setDescription(description);
			media.setLikeCount(likeCount);
			media.setTypeName(typeName);
			media.setWebLink(webLink);
			media.setTypeId(typeId);
			media.setPictureUrl(pictureUrl);
			media.setTotalItems(totalItems);
			media.setSubUrl(subUrl);

			// Metas, Tags and ExternalIDs are arrays of objects with Key and Value; entries that
			// are not JSON objects are skipped.
			JSONArray metaArray = mediaJson.optJSONArray("Metas");
			if (metaArray != null) {
				JSONObject metaJson;
				for (int i = 0; i < metaArray.length(); i++) {
					metaJson = metaArray.optJSONObject(i);
					if (metaJson != null) {
						String metaKey = metaJson.optString("Key");
						String metaValue = metaJson.optString("Value");
						if (metaKey != null && metaValue != null) {
							media.addMeta(metaKey, metaValue);
						}
					}
				}
			}

			JSONArray tagsArray = mediaJson.optJSONArray("Tags");
			if (tagsArray != null) {
				JSONObject metaJson;
				for (int i = 0; i < tagsArray.length(); i++) {
					metaJson = tagsArray.optJSONObject(i);
					if (metaJson != null) {
						String metaKey = metaJson.optString("Key");
						String metaValue = metaJson.optString("Value");
						if (metaKey != null && metaValue != null) {
							media.addTag(metaKey, metaValue);
						}
					}
				}
			}
			// Each file object carries Format, URL and FileID, and it is stored under its Format,
			// which also becomes the file's type.
			JSONArray filesArray = mediaJson.optJSONArray("Files");
			if (filesArray != null) {
				JSONObject fileJason;
				for (int i = 0; i < filesArray.length(); i++) {
					fileJason = filesArray.optJSONObject(i);
					if (fileJason != null) {
						String fileKey = fileJason.optString("Format");
						String fileUrl = fileJason.optString("URL");
						String fileId = fileJason.optString("FileID");

						if (fileKey != null && fileUrl != null && fileId != null) {
							MediaFile file = new MediaFile(fileUrl, fileId);
							file.setType(fileKey);
							media.addMediaFile(fileKey, file);
						}
					}
				}
			}
			JSONArray idsArray = mediaJson.optJSONArray("ExternalIDs");
			if (idsArray != null) {
				JSONObject fileJason;
				for (int i = 0; i < idsArray.length(); i++) {
					fileJason = idsArray.optJSONObject(i);
					if (fileJason != null) {
						String fileKey = fileJason.optString("Key");
						String fileUrl = fileJason.optString("Value");
						if (fileKey != null && fileUrl != null) {
							media.addExternalId(fileKey, fileUrl);
						}
					}
				}
			}
			JSONArray picArray = mediaJson.optJSONArray("Pictures");
			if (picArray != null) {
				JSONObject fileJason;
				for (int i = 0; i < picArray.length(); i++) {
					fileJason = picArray.optJSONObject(i);
					if (fileJason != null) {
						String picUrl = fileJason.optString("URL");
						String picSize = fileJason.optString("PicSize");
						if (picUrl != null && picSize != null) {
							// PicSize must be "widthXheight" with an upper-case X and digits only;
							// "640X480" gives width 640 and height 480, while "640x480" or "640X"
							// is skipped.
							String[] sizeLetiral = picSize.split("X");
							if (sizeLetiral.length == 2) {
								String widthStr = sizeLetiral[0];
								String heightStr = sizeLetiral[1];
								if (!TextUtils.isEmpty(heightStr) && !TextUtils.isEmpty(widthStr)) {
									if (TextUtils.isDigitsOnly(widthStr) && TextUtils.isDigitsOnly(heightStr)) {
										MediaPictureContainer container = new MediaPictureContainer();
										container.setHeight(Integer.parseInt(heightStr));
										container.setWidth(Integer.parseInt(widthStr));
										container.setSizeStr(picSize);
										container.setUrl(picUrl);
										media.addMediaPictureContainer(container);
									}
								}
							}
						}
					}
				}
			}
			// Sorting fixes which picture getPictureUrl returns first and the order in which the
			// ratio helpers meet ties.
			Collections.sort(media.mPicturesUrl);
			return media;
		}
		return null;
	}

	/**
	 * Returns the picture object that best fits requested resolution in terms of aspect ratio.
	 * <ol>
	 * <li>If the requested ratio is below 1 a wide pic is returned, if above 1 a poster pic, if exactly 1 a square pic, when
	 * such a pic exists</li>
	 * <li>Otherwise the larger (by dimension) of the wide and poster pics is taken, then the square pic</li>
	 * <li>If none of these exist, the pic with the closest ratio that is not smaller than requested is returned</li>
	 * </ol>
	 * <p>
	 * 
	 * @param width
	 *          requested width
	 * @param height
	 *          requested height
	 * @return best fitting picture
	 */
	public MediaPictureContainer getPictureContainerWithBestRatio(int width, int height) {
		double reqRatio;
		MediaPictureContainer widePic;
		MediaPictureContainer posterPic;
		MediaPictureContainer squarePic;

		// Ratios are width over height rounded to one decimal, so 1280 x 720 gives 1.777, then
		// 17.777, rounded to 18, and finally 1.8. A height of 0 gives Infinity or NaN.
		reqRatio = (double) width / (double) height;
		reqRatio = Math.round(reqRatio * 10);
		reqRatio = reqRatio / 10;

		// Each call returns null when no picture falls into that ratio class, and the checks below
		// rely on that.
		widePic = getPictureContainerForSize(width, height, APIConstants.PictureAspectRatio.WIDE);
		posterPic = getPictureContainerForSize(width, height, APIConstants.PictureAspectRatio.POSTER);
		squarePic = getPictureContainerForSize(width, height, APIConstants.PictureAspectRatio.SQUARE);

		// A picture's class comes from getPictureContainerForSize: WIDE there collects pictures
		// whose rounded width/height is below 1. For example, 300 x 400 rounds to 0.8 and takes
		// this branch when such a picture exists.
		if ((reqRatio < 1) && widePic != null) {
			return widePic;
		}

		if ((reqRatio > 1) && posterPic != null) {
			return posterPic;
		}

		if ((reqRatio == 1) && squarePic != null) {
			return squarePic;
		}

		if (widePic != null) {
			if (posterPic == null) {
				return widePic;
			}

			// With both present, the one with the larger pixel area wins; on equal area the poster
			// picture is returned.
			if ((widePic.getWidth() * widePic.getHeight()) > (posterPic.getWidth() * posterPic.getHeight())) {
				return widePic;
			} else {
				return posterPic;
			}

		}

		if (posterPic != null) {
			return posterPic;
		}

		if (squarePic != null) {
			return squarePic;
		}

		// The last resort requires a picture at least as large as the request in both dimensions,
		// so it returns null when none is big enough.
		MediaPictureContainer closestRatio = getClosestRatio(width, height, reqRatio, true);
		return closestRatio;

	}

	/**
	 * Returns the picture object that best fits requested resolution only in terms of aspect ratio
	 * 
	 * @param width
	 *          requested width
	 * @param height
	 *          requested height
	 * @return best fitting picture
	 */
	public MediaPictureContainer getPictureContainerForSize(int width, int height) {
		// Passing null selects the branch that matches by exact ratio, then by a 0.1 step, then by
		// closest ratio.
		return getPictureContainerForSize(width, height, null);
	}

	/**
	 * Returns the picture object that best fits requested resolution in terms of aspect ratio and size
	 * 
	 * @param width
	 *          requested width
	 * @param height
	 *          requested height
	 * @return picture constraints
	 */
	public MediaPictureContainer getPictureContainerForSize(int width, int height,
			APIConstants.PictureAspectRatio aspectRatio) {

		List<MediaPictureContainer> sameRatePics = new ArrayList<MediaPictureContainer>();
		double reqRatio;

		reqRatio = (double) width / (double) height;
		reqRatio = Math.round(reqRatio * 10);
		reqRatio = reqRatio / 10;

		// best fitting will always be our first selection
		if (aspectRatio != null) {
			double picRatio;

			// With a class given, only that class is collected and there is no ratio fallback; an
			// empty class makes getClosetsResolution return null.
			for (MediaPictureContainer currentPic : mPicturesUrl) {
				// check same ratio
				picRatio = (double) currentPic.getWidth() / (double) currentPic.getHeight();
				picRatio = Math.round(picRatio * 10);
				picRatio = picRatio / 10;

				// find matching ratios
				if (picRatio < 1 && aspectRatio == APIConstants.PictureAspectRatio.WIDE) {
					sameRatePics.add(currentPic);
				} else if (picRatio > 1 && aspectRatio == APIConstants.PictureAspectRatio.POSTER) {
					sameRatePics.add(currentPic);
				} else if (picRatio == 1 && aspectRatio == APIConstants.PictureAspectRatio.SQUARE) {
					sameRatePics.add(currentPic);
				}
			}
		} else {
			double picRatio;

			for (MediaPictureContainer currentPic : mPicturesUrl) {
				// check same ratio
				picRatio = (double) currentPic.getWidth() / (double) currentPic.getHeight();
				picRatio = Math.round(picRatio * 10);
				picRatio = picRatio / 10;

				// find matching ratios
				if (picRatio == reqRatio) {
					sameRatePics.add(currentPic);
				}
			}
		}

		// if no exact then try more a less ratio in 0.1 diff between req and pic
		if (sameRatePics.size() <= 0 && aspectRatio == null) {
			double picRatio;

			for (MediaPictureContainer currentPic : mPicturesUrl) {
				// check same ratio
				picRatio = (double) currentPic.getWidth() / (double) currentPic.getHeight();
				picRatio = Math.round(picRatio * 10);
				picRatio = picRatio / 10;

				// find matching ratios
				if (picRatio + 0.10 == reqRatio || picRatio - 0.1 == reqRatio) {
					sameRatePics.add(currentPic);
				}
			}
		}

		// if still nothing then search for any picture with closest ratio
		if (sameRatePics.size() <= 0 && aspectRatio == null) {
			// First looks for the closest ratio among pictures big enough for the request; if none
			// is, it takes the closest ratio regardless of size.
			MediaPictureContainer closesetRatio = getClosestRatio(width, height, reqRatio, true);
			if (closesetRatio == null) {
				closesetRatio = getClosestRatio(width, height, reqRatio, false);
				return closesetRatio;
			}
			return closesetRatio;
		}

		// Among the collected pictures, the one nearest in size wins.
		MediaPictureContainer closetsResolution = getClosetsResolution(width, height, sameRatePics);
		return closetsResolution;
	}

	/**
	 * Returns the picture object with closest ratio to the requested resolution.
	 * 
	 * @param width
	 *          requested width
	 * @param height
	 *          requested height
	 * @param reqRatio
	 *          requested ratio
	 * @param fitSize
	 *          true if you want the closest by ratio but not to small in size. false if you want just closest ratio
	 * @return
	 */
	private MediaPictureContainer getClosestRatio(int width, int height, double reqRatio, boolean fitSize) {

		MediaPictureContainer bestResolution = null;
		double PicRatio;
		double diff;

		// find our parameter to compare
		double miniDiff = Integer.MAX_VALUE;

		// search for the closest
		for (MediaPictureContainer currentPic : mPicturesUrl) {
			// The picture ratio is not rounded here, while reqRatio arrives rounded. With strict
			// less-than, the earlier picture in list order keeps a tie.
			PicRatio = (double) currentPic.getWidth() / (double) currentPic.getHeight();
			diff = Math.abs(PicRatio - reqRatio);

			// store new best
			if (diff < miniDiff) {
				if (fitSize) {
					// With fitSize, a picture counts only if it is at least as tall and as wide as
					// requested. For a 640 x 360 request, 1280 x 720 (diff 0.02 from 1.8) beats
					// 800 x 600 (diff 0.47), while 320 x 180 is never taken.
					if (height <= currentPic.getHeight() && width <= currentPic.getWidth()) {
						bestResolution = currentPic;
						miniDiff = diff;
					}
				} else {
					bestResolution = currentPic;
					miniDiff = diff;
				}
			}
		}
		// Null when the list is empty, or when fitSize is set and no picture is large enough.
		return bestResolution;
	}

	/**
	 * Returns the picture object with closest resolution not to small not to big
	 * 
	 * @param width
	 *          requested width
	 * @param height
	 *          requested height
	 * @param sameRatePics
	 *          candidate pictures
	 * @return
	 */
	private MediaPictureContainer getClosetsResolution(int width, int height, List<MediaPictureContainer> sameRatePics) {

		MediaPictureContainer bestResolution = null;

		// find our parameter to compare
		int miniDiffHeight = Integer.MAX_VALUE;
		int miniDiffWidth = Integer.MAX_VALUE;

		int diffHeight;
		int diffWidth;

		// search for the closest
		for (MediaPictureContainer currentPic : sameRatePics) {
			diffHeight = Math.abs(currentPic.getHeight() - height);
			diffWidth = Math.abs(currentPic.getWidth() - width);

			// store new best
			if ((diffHeight < miniDiffHeight && diffWidth < miniDiffWidth)) {
				bestResolution = currentPic;
				miniDiffHeight = diffHeight;
				miniDiffWidth = diffWidth;
			}
		}

		return bestResolution;
	}

	/**
	 * Get String of the catalog's start date String as taken from the server
	 * 
	 * @return
	 */
	public String getCatalogStartDateString() {
		return mCatalogeStartDateString;
	}

	/**
	 * Get start date object
	 * 
	 * @return
	 */
	public Date getStartDate() {
		return mStartDate;
	}

	/**
	 * @return true if the MediaFile can be downloaded
	 */
	public boolean isDownloadable() {
		boolean ret = false;

		Collection<MediaFile> files = getAllMediaFiles();

		for (MediaFile mediaFile : files) {
			// Downloadable means some file's type is exactly "Mobile_Devices_Main_Download"; every
			// file must have a non-null type.
			if (mediaFile.getType().equals("Mobile_Devices_Main_Download")) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * @return returns the url of the mediafile that should be used for download.
	 */
	public String getDownloadFileUrl() {
		String ret = "";

		Collection<MediaFile> files = getAllMediaFiles();

		// Has no break, so when several files match, the last one in the container's iteration
		// order wins; "" is returned when none match.
		for (MediaFile mediaFile : files) {
			if (mediaFile.getType().equals("Mobile_Devices_Main_Download")) {
				ret = mediaFile.getUrl();
			}
		}

		return ret;
	}

	/**
	 * Returns a Java object from its string representation
	 * 
	 * @param s
	 * @return the Java Object deserialized
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static Media deserializeMedia(String s) throws IOException, ClassNotFoundException {
		byte[] data = Base64.decode(s, Base64.DEFAULT);
		// resolveClass runs for every class description in the stream, so a class name rejected by
		// isMediaContentClassName stops reading with InvalidClassException.
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isMediaContentClassName(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in serialized media");
				}
				return super.resolveClass(desc);
			}
		};
		// A stream whose top object is not a Media fails this cast with ClassCastException. Input
		// should come from serializeMedia, which uses the same Base64 flags.
		Media mediaRetrived = (Media) ois.readObject();
		ois.close();
		return mediaRetrived;
	}

	/**
	 * Tells whether a class may appear in the serialized form of a Media object
	 * 
	 * @param name
	 *          class name as found in the stream
	 * @return true if the class belongs to the SDK or to the core Java packages
	 */
	private static boolean isMediaContentClassName(String name) {
		String n = name;
		// Array descriptors start with one '[' per dimension. Stripping them leaves one letter for
		// primitive arrays, such as "[I" becoming "I", or an "L...;" form for object arrays.
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		if (n.length() == 1) {
			return true;
		}
		// "[Ljava.lang.String;" ends up as "java.lang.String" here, so object arrays are judged by
		// their element class.
		if (n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("java.lang.") || n.startsWith("java.util.") || n.startsWith("com.seldevel.sdk.");
	}

	/**
	 * Converts a Media object to a String
	 * 
	 * @param o
	 *          the Java Object to be serialized
	 * @return
	 * @throws IOException
	 */
	public static String serializeMedia(Media o) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Every object reachable from the fields, including the containers, the picture entries
		// and the Date, must be Serializable or writeObject throws NotSerializableException.
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(o);
		oos.close();
		// Base64.DEFAULT output may contain line breaks; deserializeMedia decodes with the same
		// flag.
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	public String getLocalPath() {
		return mLocalPath;
	}

	public void setLocalPath(String localPath) {
		mLocalPath = localPath;
	}

	/**
	 * Checks if media item is a DVR Channel by checking "Playable" meta
	 * 
	 * @return true if media item is a DVR Channel
	 */
	public boolean isDvrChannel() {
		// TextUtils.equals accepts nulls, so this is true only when the Playable meta is exactly
		// "0".
		return TextUtils.equals(getMeta("Playable"), "0");
	}

}
