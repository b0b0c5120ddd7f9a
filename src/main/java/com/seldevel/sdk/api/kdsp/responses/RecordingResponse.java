/*
 * Gson-mapped model of a recordings reply: the top-level "value" object holds a container whose
 * "RecordingEntity" array lists entities, and each entity may carry a folder, a recording
 * definition, a folder of recordings and a single recording. Callers reach entities through
 * getRecordingEntities, then query each one with getStatusById, getChannelId and the has checks.
 * Those queries read the nested objects through opt methods, so absent JSON parts behave like
 * empty defaults instead of failing. Status codes arrive as raw integers and become the Status
 * enum only when read, with unknown codes mapped to Empty. Entities also hold a Media and a
 * newest-time value that callers attach after parsing; neither field carries a SerializedName.
 */
package com.seldevel.sdk.api.kdsp.responses;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.api.kdsp.utils.RecordingEntityUtils;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.ArrayList;
import java.util.List;

public class RecordingResponse implements IKeepableClass {

	/**
	 * Filled from the "value" key; stays null when the reply lacks it, which getRecordingEntities
	 * passes on as a null list.
	 */
	@SerializedName("value")
	private RecordingEntityContainer mRecordingEntityContainer;

	@Override
	public String toString() {
		return "RecordingResponse{" + "mRecordingEntityContainer=" + mRecordingEntityContainer + '}';
	}

	public RecordingEntityContainer getRecordingEntityContainer() {
		return mRecordingEntityContainer;
	}

	/**
	 * Shortcut past the container: returns null, not an empty list, when "value" was absent, so
	 * callers must check for null before iterating. Otherwise the container's own list is
	 * returned, which may itself be null if "RecordingEntity" was missing.
	 */
	public ArrayList<RecordingEntityContainer.RecordingEntity> getRecordingEntities() {

		if (mRecordingEntityContainer != null) {
			return mRecordingEntityContainer.getRecordingEntities();
		}

		return null;
	}

	/**
	 * Holds the entity array plus the server-sent itemCount; the count is stored as received and
	 * is never checked against the array length.
	 */
	public static class RecordingEntityContainer {
		@SerializedName("RecordingEntity")
		private ArrayList<RecordingEntity> mRecordingEntities;

		@SerializedName("itemCount")
		private int mItemCount;

		public ArrayList<RecordingEntity> getRecordingEntities() {
			return mRecordingEntities;
		}

		public int getItemCount() {
			return mItemCount;
		}

		@Override
		public String toString() {
			return "RecordingResponse{" + "mRecordingEntities=" + mRecordingEntities + ", mItemCount=" + mItemCount + '}';
		}

		/**
		 * One row of the listing. Which nested parts are set depends on the reply; the opt
		 * accessors and the queries below treat a missing part as an empty default rather than
		 * failing.
		 */
		public static class RecordingEntity implements IKeepableClass {

			@SerializedName("RecordingFolder")
			private RecordingFolder mRecordingFolder;
			@SerializedName("RecordingDefinition")
			private RecordingDefinition mRecordingDefinition;
			@SerializedName("RecordingsInFolder")
			private RecordingsInFolder mRecordingsInFolder;
			@SerializedName("Recording")
			private Recording mRecording;
			@SerializedName("isActive")
			private boolean mIsActive;
			/**
			 * Not bound to a named JSON key; callers attach the catalog Media after parsing
			 * through setMedia.
			 */
			private Media mMedia;
			/**
			 * Also filled by callers through setNewestTime rather than from a named key; the code
			 * here only stores and returns it.
			 */
			private long mNewestTime;

			public long getNewestTime() {
				return mNewestTime;
			}

			public void setNewestTime(long newestTime) {
				mNewestTime = newestTime;
			}

			public boolean isActive() {
				return mIsActive;
			}

			@Override
			public String toString() {
				return "RecordingEntity{" + "mRecordingFolder=" + mRecordingFolder + ", mRecordingDefinition=" + mRecordingDefinition
					+ ", mRecordingsInFolder=" + mRecordingsInFolder + ", mRecording=" + mRecording + ", mIsActive=" + mIsActive + '}';
			}

			public RecordingFolder getRecordingFolder() {
				return mRecordingFolder;
			}

			public void setRecordingFolder(RecordingFolder recordingFolder) {
				mRecordingFolder = recordingFolder;
			}

			public RecordingDefinition getRecordingDefinition() {
				return mRecordingDefinition;
			}

			public void setRecordingDefinition(RecordingDefinition recordingDefinition) {
				mRecordingDefinition = recordingDefinition;
			}

			public RecordingsInFolder getRecordingsInFolder() {
				return mRecordingsInFolder;
			}

			/**
			 * Returns a fresh empty RecordingsInFolder when none was parsed. That instance is not
			 * stored, so setters called on it do not change this entity.
			 */
			public RecordingsInFolder optRecordingsInFolder() {
				return mRecordingsInFolder == null ? new RecordingsInFolder() : mRecordingsInFolder;
			}

			public void setRecordingsInFolder(RecordingsInFolder recordingsInFolder) {
				mRecordingsInFolder = recordingsInFolder;
			}

			public void setActive(boolean active) {
				mIsActive = active;
			}

			public Recording getRecording() {
				return mRecording;
			}

			/**
			 * Same pattern as optRecordingsInFolder. A fresh Recording has null strings, zero
			 * numbers and raw status 0, which getRecordingStatus reports as Booked.
			 */
			public Recording optRecording() {
				return mRecording == null ? new Recording() : mRecording;
			}

			public void setRecording(Recording recording) {
				mRecording = recording;
			}

			/**
			 * Finds the status of the recording whose event id equals id. A single-recording
			 * entity, as judged by RecordingEntityUtils, checks only mRecording; any other entity
			 * scans its folder's list. TextUtils.equals treats two nulls as equal, so a null id
			 * matches a recording with no event id. Example: folder recordings with event ids "a"
			 * (code 2) and "b" (code 4) and id "b" give Failed; id "c" gives Empty.
			 */
			public Recording.Status getStatusById(String id) {

				if (RecordingEntityUtils.isSingleRecording(this)) {
					// mRecording is read directly here, not through optRecording, so it must be
					// non-null whenever this branch is taken. A mismatch falls through to Empty
					// without looking at the folder.
					if (TextUtils.equals(mRecording.getEventId(), id)) {
						return mRecording.getRecordingStatus();
					}
				} else {
					// Both opt calls turn a missing folder or list into empty defaults, so an
					// entity without folder data ends the loop with no match.
					for (Recording recording : optRecordingsInFolder().optRecordings()) {
						if (TextUtils.equals(recording.getEventId(), id)) {
							return recording.getRecordingStatus();
						}
					}
				}

				// Returned both when nothing matched and when a matched recording's raw code is -1
				// or unlisted, so callers cannot tell these cases apart by the result.
				return Recording.Status.Empty;
			}

			public void setMedia(Media media) {
				mMedia = media;
			}

			public Media getMedia() {
				return mMedia;
			}

			/**
			 * Uses the server-sent itemCount, not the size of the recordings list, so a folder
			 * reporting 0 gives false even if recordings were parsed; a missing folder gives
			 * false.
			 */
			public boolean hasRecordingsInFolder() {
				return optRecordingsInFolder().getItemCount() > 0;
			}

			/**
			 * Same rule with scheduledCount: true only when the reported count is above zero.
			 */
			public boolean hasScheduledRecordingsInFolder() {
				return optRecordingsInFolder().getScheduledCount() > 0;
			}

			/**
			 * Prefers the definition's string channel id, returned as is even when null. Without a
			 * definition the recording's numeric channelId is turned into text; if there is no
			 * recording either, optRecording's default 0 yields "0". Example: no definition and
			 * channelId 42 give "42".
			 */
			public String getChannelId() {
				if (getRecordingDefinition() != null) {
					return getRecordingDefinition().getChannelId();
				} else {
					return String.valueOf(optRecording().getChannelId());
				}
			}
		}

		/**
		 * Folder metadata from "RecordingFolder"; lastModTime is numeric here while creationTime
		 * is kept as an unparsed string.
		 */
		public static class RecordingFolder implements IKeepableClass {

			@SerializedName("position")
			private int position;
			@SerializedName("channelURL")
			private String mChannelURL;
			@SerializedName("externalId")
			private String mExternalId;
			@SerializedName("id")
			private String mId;
			@SerializedName("Name")
			private String mName;
			@SerializedName("recordingSeriesId")
			private String mRecordingSeriesId;
			@SerializedName("lastModTime")
			private long mLastModTime;
			@SerializedName("creationTime")
			private String mCreationTime;

			@Override
			public String toString() {
				return "RecordingFolder{" + "mName='" + mName + '\'' + ", mId='" + mId + '\'' + ", mCreationTime='" + mCreationTime + '\'' + ", mLastModTime=" + mLastModTime
					+ ", position=" + position + ", mExternalId='" + mExternalId + '\'' + ", mRecordingSeriesId='" + mRecordingSeriesId + '\'' + ", mChannelURL='" + mChannelURL
					+ '\'' + '}';
			}

			public String getName() {
				return mName;
			}

			public void setName(String name) {
				mName = name;
			}

			public String getId() {
				return mId;
			}

			public void setId(String id) {
				mId = id;
			}

			public String getCreationTime() {
				return mCreationTime;
			}

			public void setCreationTime(String creationTime) {
				mCreationTime = creationTime;
			}

			public long getLastModTime() {
				return mLastModTime;
			}

			public void setLastModTime(long lastModTime) {
				mLastModTime = lastModTime;
			}

			public int getPosition() {
				return position;
			}

			public void setPosition(int position) {
				this.position = position;
			}

			public String getExternalId() {
				return mExternalId;
			}

			public void setExternalId(String externalId) {
				mExternalId = externalId;
			}

			public String getRecordingSeriesId() {
				return mRecordingSeriesId;
			}

			public void setRecordingSeriesId(String recordingSeriesId) {
				mRecordingSeriesId = recordingSeriesId;
			}

			public String getChannelURL() {
				return mChannelURL;
			}

			public void setChannelURL(String channelURL) {
				mChannelURL = channelURL;
			}
		}

		/**
		 * Rule behind a recording, from "RecordingDefinition". Its ChannelId is a string, unlike
		 * Recording's numeric channelId, which is why RecordingEntity.getChannelId converts the
		 * latter to text. Timestamps are kept as unparsed strings.
		 */
		public static class RecordingDefinition implements IKeepableClass {

			@SerializedName("ChannelURL")
			private String mChannelURL;
			@SerializedName("ChannelId")
			private String mChannelId;
			@SerializedName("Status")
			private boolean mStatus;
			@SerializedName("Limit")
			private int mLimit;
			@SerializedName("SeriesId")
			private String mSeriesId;
			@SerializedName("RepeatScheme")
			private String mRepeatScheme;
			@SerializedName("id")
			private String mId;
			@SerializedName("type")
			private String mType;
			@SerializedName("creationTime")
			private String mCreationTime;
			@SerializedName("lastModTime")
			private String mLastModeTime;
			@SerializedName("expirationDate")
			private String mExpirationDate;
			@SerializedName("folder")
			private String mFolder;

			@Override
			public String toString() {
				return "RecordingDefinition{" + "mChannelURL='" + mChannelURL + '\'' + ", mChannelId='" + mChannelId + '\'' + ", mStatus=" + mStatus + ", mLimit=" + mLimit
					+ ", mSeriesId='" + mSeriesId + '\'' + ", mRepeatScheme='" + mRepeatScheme + '\'' + ", mId='" + mId + '\'' + ", mType='" + mType + '\'' + ", mCreationTime='"
					+ mCreationTime + '\'' + ", mLastModeTime='" + mLastModeTime + '\'' + ", mExpirationDate='" + mExpirationDate + '\'' + ", mFolder='" + mFolder + '\'' + '}';
			}

			public String getChannelURL() {
				return mChannelURL;
			}

			public void setChannelURL(String channelURL) {
				mChannelURL = channelURL;
			}

			public String getChannelId() {
				return mChannelId;
			}

			public void setChannelId(String channelId) {
				mChannelId = channelId;
			}

			public boolean isStatus() {
				return mStatus;
			}

			public void setStatus(boolean status) {
				mStatus = status;
			}

			public int getLimit() {
				return mLimit;
			}

			public void setLimit(int limit) {
				mLimit = limit;
			}

			public String getSeriesId() {
				return mSeriesId;
			}

			public void setSeriesId(String seriesId) {
				mSeriesId = seriesId;
			}

			public String getRepeatScheme() {
				return mRepeatScheme;
			}

			public void setRepeatScheme(String repeatScheme) {
				mRepeatScheme = repeatScheme;
			}

			public String getId() {
				return mId;
			}

			public void setId(String id) {
				mId = id;
			}

			public String getType() {
				return mType;
			}

			public void setType(String type) {
				mType = type;
			}

			public String getCreationTime() {
				return mCreationTime;
			}

			public void setCreationTime(String creationTime) {
				mCreationTime = creationTime;
			}

			public String getLastModeTime() {
				return mLastModeTime;
			}

			public void setLastModeTime(String lastModeTime) {
				mLastModeTime = lastModeTime;
			}

			public String getExpirationDate() {
				return mExpirationDate;
			}

			public void setExpirationDate(String expirationDate) {
				mExpirationDate = expirationDate;
			}

			public String getFolder() {
				return mFolder;
			}

			public void setFolder(String folder) {
				mFolder = folder;
			}

			/**
			 * Pairs each constant with its type string; nothing here maps a string back to a
			 * constant, so a lookup by text has to compare against type.
			 */
			public enum FolderType {
				Series("SERIES"), Default("");

				public String type;

				private FolderType(String folderType) {
					type = folderType;
				}
			}
		}

		/**
		 * Folder contents from "RecordingsInFolder": the recordings list plus server-reported
		 * counters. The counters are taken as received and never derived from the list, and the
		 * entity's has checks read them directly.
		 */
		public static class RecordingsInFolder implements IKeepableClass {

			@SerializedName("Recording")
			private ArrayList<Recording> mRecordings;
			@SerializedName("itemCount")
			private int mItemCount;
			@SerializedName("executedCount")
			private int mExecutedCount;
			@SerializedName("scheduledCount")
			private int mScheduledCount;
			@SerializedName("usedDiskSpace")
			private long mUsedDiskSpace;
			@SerializedName("provisionedDiskSpace")
			private int mProvisionedDiskSpace;
			@SerializedName("folder")
			private String mFolder;

			@Override
			public String toString() {
				return "RecordingsInFolder{" + "mRecordings=" + mRecordings + ", mItemCount=" + mItemCount + ", mExecutedCount=" + mExecutedCount + ", mScheduledCount="
					+ mScheduledCount + ", mUsedDiskSpace=" + mUsedDiskSpace + ", mProvisionedDiskSpace=" + mProvisionedDiskSpace + ", mFolder='" + mFolder + '\'' + '}';
			}

			public ArrayList<Recording> getRecordings() {
				return mRecordings;
			}

			/**
			 * Returns a new empty list when none was parsed, so loops such as getStatusById's need
			 * no null check. That empty list is not stored, so adding to it does not change this
			 * folder; a parsed list is returned directly.
			 */
			public List<Recording> optRecordings() {
				return mRecordings == null ? new ArrayList<Recording>(0) : mRecordings;
			}

			public void setRecordings(ArrayList<Recording> recordings) {
				mRecordings = recordings;
			}

			public int getItemCount() {
				return mItemCount;
			}

			public void setItemCount(int itemCount) {
				mItemCount = itemCount;
			}

			public int getExecutedCount() {
				return mExecutedCount;
			}

			public void setExecutedCount(int executedCount) {
				mExecutedCount = executedCount;
			}

			public int getScheduledCount() {
				return mScheduledCount;
			}

			public void setScheduledCount(int scheduledCount) {
				mScheduledCount = scheduledCount;
			}

			public long getUsedDiskSpace() {
				return mUsedDiskSpace;
			}

			public void setUsedDiskSpace(long usedDiskSpace) {
				mUsedDiskSpace = usedDiskSpace;
			}

			public int getProvisionedDiskSpace() {
				return mProvisionedDiskSpace;
			}

			public void setProvisionedDiskSpace(int provisionedDiskSpace) {
				mProvisionedDiskSpace = provisionedDiskSpace;
			}

			public String getFolder() {
				return mFolder;
			}

			public void setFolder(String folder) {
				mFolder = folder;
			}
		}

		/**
		 * One booked or recorded event from the "Recording" key. Setters return this so values can
		 * be chained, for example new Recording().setEventId(id).setRecordingStatus(2). Dates,
		 * durations, sizes and channel ids are numbers, while event id, id, folder, ordinal and
		 * type are strings.
		 */
		public static class Recording implements IKeepableClass {

			@SerializedName("ActualDate")
			private long mActualDate;
			@SerializedName("ActualDuration")
			private long mActualDuration;
			@SerializedName("ChannelURL")
			private String mChannelUrl;
			@SerializedName("EventID")
			private String mEventId;
			@SerializedName("FileSize")
			private long mFileSize;
			@SerializedName("LockStatus")
			private boolean mLockStatus;
			@SerializedName("PlannedDate")
			private long mPlannedDate;
			@SerializedName("PlannedDuration")
			private long mPlannedDuration;
			@SerializedName("ProgramInfo")
			private ProgramInfo mProgramInfo;
			/**
			 * Kept as the raw integer from JSON; getRecordingStatus maps it to Status on each
			 * read, and setRecordingStatus also takes the raw code.
			 */
			@SerializedName("RecordingStatus")
			private int mRecordingStatus;
			@SerializedName("Title")
			private String mTitle;
			@SerializedName("UserGivenName")
			private boolean mUserGivenName;
			@SerializedName("alternativeId")
			private long mAlternativeId;
			@SerializedName("channelId")
			private long mChannelId;
			@SerializedName("creationTime")
			private long mCreationTime;
			@SerializedName("expirationDate")
			private long mExpirationDate;
			@SerializedName("folder")
			private String folder;
			@SerializedName("id")
			private String mId;
			@SerializedName("lastModTime")
			private long mLastModTime;
			@SerializedName("ordinal")
			private String mOrdinal;
			@SerializedName("position")
			private int position;
			@SerializedName("type")
			private String mType;
			/**
			 * Failure details are plain strings with no link to the status code inside this class.
			 */
			@SerializedName("FailCode")
			private String mFailCode;
			@SerializedName("FailMessage")
			private String mFailMessage;

			@SerializedName("Group")
			private String mGroup;

			public long getActualDate() {
				return mActualDate;
			}

			public long getActualDuration() {
				return mActualDuration;
			}

			public String getChannelUrl() {
				return mChannelUrl;
			}

			public String getEventId() {
				return mEventId;
			}

			public long getFileSize() {
				return mFileSize;
			}

			/**
			 * Returns the same field as isLockStatus; either accessor gives the same value.
			 */
			public boolean getLockStatus() {
				return mLockStatus;
			}

			public long getPlannedDate() {
				return mPlannedDate;
			}

			public long getPlannedDuration() {
				return mPlannedDuration;
			}

			public ProgramInfo getProgramInfo() {
				return mProgramInfo;
			}

			/**
			 * Returns a new ProgramInfo tied to this Recording when none was parsed, without
			 * storing it; its fields are then null, zero or false.
			 */
			public ProgramInfo optProgramInfo() {
				return mProgramInfo == null ? new ProgramInfo() : mProgramInfo;
			}

			/**
			 * Example: raw 3 gives PartlyRecorded, raw 9 gives Empty, and an absent key leaves 0,
			 * which gives Booked.
			 */
			public Status getRecordingStatus() {
				return Status.getStatus(mRecordingStatus);
			}

			public String getTitle() {
				return mTitle;
			}

			public boolean getUserGivenName() {
				return mUserGivenName;
			}

			public long getAlternativeId() {
				return mAlternativeId;
			}

			public long getChannelId() {
				return mChannelId;
			}

			public long getCreationTime() {
				return mCreationTime;
			}

			public long getExpirationDate() {
				return mExpirationDate;
			}

			public String getFolder() {
				return folder;
			}

			public String getId() {
				return mId;
			}

			public long getLastModTime() {
				return mLastModTime;
			}

			public String getOrdinal() {
				return mOrdinal;
			}

			public int getPosition() {
				return position;
			}

			public String getType() {
				return mType;
			}

			public boolean isLockStatus() {
				return mLockStatus;
			}

			public boolean isUserGivenName() {
				return mUserGivenName;
			}

			public String getGroup() {
				return mGroup;
			}

			public void setGroup(String group) {
				mGroup = group;
			}

			@Override
			public String toString() {
				return "Recording{" + "mActualDate=" + mActualDate + ", mActualDuration=" + mActualDuration + ", mChannelUrl='" + mChannelUrl + '\'' + ", mEventId='" + mEventId
					+ '\'' + ", mFileSize=" + mFileSize + ", mLockStatus=" + mLockStatus + ", mPlannedDate=" + mPlannedDate + ", mPlannedDuration=" + mPlannedDuration
					+ ", mProgramInfo=" + mProgramInfo + ", mRecordingStatus=" + mRecordingStatus + ", mTitle='" + mTitle + '\'' + ", mUserGivenName=" + mUserGivenName
					+ ", mAlternativeId=" + mAlternativeId + ", mChannelId=" + mChannelId + ", mCreationTime=" + mCreationTime + ", mExpirationDate=" + mExpirationDate
					+ ", folder='" + folder + '\'' + ", mId='" + mId + '\'' + ", mLastModTime=" + mLastModTime + ", mOrdinal='" + mOrdinal + '\'' + ", position=" + position
					+ ", mType='" + mType + '\'' + ", mGroup='" + mGroup + '\'' + '}';
			}

			/**
			 * Each setter changes this object and returns it, so chained calls act on one instance
			 * rather than copies.
			 */
			public Recording setActualDate(long actualDate) {
				mActualDate = actualDate;
				return this;
			}

			public Recording setActualDuration(long actualDuration) {
				mActualDuration = actualDuration;
				return this;
			}

			public Recording setChannelUrl(String channelUrl) {
				mChannelUrl = channelUrl;
				return this;
			}

			public Recording setEventId(String eventId) {
				mEventId = eventId;
				return this;
			}

			public Recording setFileSize(long fileSize) {
				mFileSize = fileSize;
				return this;
			}

			public Recording setLockStatus(boolean lockStatus) {
				mLockStatus = lockStatus;
				return this;
			}

			public Recording setPlannedDate(long plannedDate) {
				mPlannedDate = plannedDate;
				return this;
			}

			public Recording setPlannedDuration(long plannedDuration) {
				mPlannedDuration = plannedDuration;
				return this;
			}

			public Recording setProgramInfo(ProgramInfo programInfo) {
				mProgramInfo = programInfo;
				return this;
			}

			public Recording setRecordingStatus(int recordingStatus) {
				mRecordingStatus = recordingStatus;
				return this;
			}

			public Recording setTitle(String title) {
				mTitle = title;
				return this;
			}

			public Recording setUserGivenName(boolean userGivenName) {
				mUserGivenName = userGivenName;
				return this;
			}

			public Recording setAlternativeId(long alternativeId) {
				mAlternativeId = alternativeId;
				return this;
			}

			public Recording setChannelId(long channelId) {
				mChannelId = channelId;
				return this;
			}

			public Recording setCreationTime(long creationTime) {
				mCreationTime = creationTime;
				return this;
			}

			public Recording setExpirationDate(long expirationDate) {
				mExpirationDate = expirationDate;
				return this;
			}

			public Recording setFolder(String folder) {
				this.folder = folder;
				return this;
			}

			public Recording setId(String id) {
				mId = id;
				return this;
			}

			public Recording setLastModTime(long lastModTime) {
				mLastModTime = lastModTime;
				return this;
			}

			public Recording setOrdinal(String ordinal) {
				mOrdinal = ordinal;
				return this;
			}

			public Recording setPosition(int position) {
				this.position = position;
				return this;
			}

			public Recording setType(String type) {
				mType = type;
				return this;
			}

			public String getFailCode() {
				return mFailCode;
			}

			public Recording setFailCode(String failCode) {
				mFailCode = failCode;
				return this;
			}

			public String getFailMessage() {
				return mFailMessage;
			}

			public Recording setFailMessage(String failMessage) {
				mFailMessage = failMessage;
				return this;
			}

			/**
			 * Programme details from "ProgramInfo". It is an inner class, so each instance is tied
			 * to an enclosing Recording, as optProgramInfo shows.
			 */
			public class ProgramInfo implements IKeepableClass {

				@SerializedName("Channel")
				private String mChannel;
				@SerializedName("ChannelId")
				private long mChannelId;
				@SerializedName("Episode")
				private int mEpisode;
				@SerializedName("GroupId")
				private long mGroupId;
				@SerializedName("GroupTitle")
				private String mGroupTitle;
				@SerializedName("Hd")
				private boolean mHd;
				@SerializedName("Season")
				private int mSeason;
				@SerializedName("Subtitle")
				private String mSubTitle;
				@SerializedName("Picture")
				private String mPicture;

				public String getChannel() {
					return mChannel;
				}

				public long getChannelId() {
					return mChannelId;
				}

				public int getEpisode() {
					return mEpisode;
				}

				public long getGroupId() {
					return mGroupId;
				}

				public String getGroupTitle() {
					return mGroupTitle;
				}

				/**
				 * Returns the same field as isHd.
				 */
				public boolean getHd() {
					return mHd;
				}

				public int getSeason() {
					return mSeason;
				}

				public String getSubTitle() {
					return mSubTitle;
				}

				public boolean isHd() {
					return mHd;
				}

				public String getPicture() {
					return mPicture;
				}

				@Override
				public String toString() {
					return "ProgramInfo{" + "mChannel='" + mChannel + '\'' + ", mChannelId=" + mChannelId + ", mEpisode=" + mEpisode + ", mGroupId=" + mGroupId + ", mGroupTitle='"
						+ mGroupTitle + '\'' + ", mHd=" + mHd + ", mSeason=" + mSeason + ", mSubTitle='" + mSubTitle + '\'' + '}';
				}
			}

			/**
			 * Maps the server's numeric recording state to names; Empty (-1) is also the result
			 * for unknown codes and for getStatusById's no-match case.
			 */
			public enum Status {
				Booked(0), Recording(1), Recorded(2), PartlyRecorded(3), Failed(4), Viewed(5), Empty(-1);

				public int code;

				private Status(int status) {
					this.code = status;
				}

				/**
				 * Linear scan over all seven constants, returning the first whose code matches;
				 * the codes are distinct, so at most one can match. Any unlisted code, such as 6,
				 * returns Empty.
				 */
				public static Status getStatus(int code) {
					for (Status status : Status.values()) {
						if (status.code == code) {
							return status;
						}
					}
					return Empty;
				}
			}
		}
	}
}
