package com.seldevel.sdk.catalog;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.logic.SdkClassLoader;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.IKeepableClass;
import com.seldevel.sdk.utils.SeldevelKeyMultiValueContainer;
import com.seldevel.sdk.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Class for EPGProgram object.
 * Contains data about TV program.
 */
public class EPGProgram implements Parcelable, IKeepableClass {

    /**
     * Key names for season and episode values, in title case and in lower case.
     */
    public static final String SEASON_NUM = "Season num";
    public static final String EPISODE_NUM = "Episode num";
    public static final String SEASON_NUM_LOWERCASE = "season num";
    public static final String EPISODE_NUM_LOWERCASE = "episode num";
    public static final String SEASON_ID = "season_id";
    /**
     * Stays -1 until setInternalSdkId is called. The value is carried through the parcel.
     */
    protected int mInternalSdkId = -1;
    /**
     * The static date format defaulting to "MM/dd/yyyy hh:mm:ss aa"
     */
    private static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy hh:mm:ss aa";
    /**
     * The static field that defaults to null in order to bypass the default date format
     */
    private static String mEPGDateFormat = null;

    @SerializedName("EPG_TAGS")
    protected SeldevelKeyMultiValueContainer mTags;

    @SerializedName("EPG_Meta")
    protected SeldevelKeyMultiValueContainer mMetaTags;

    @SerializedName("EPG_PICTURES")
    protected List<EPGPictureContainer> mPicturesUrl;

    /**
     * Media identifier of the program.
     */
    @SerializedName("media_id")
    protected String mProgramMediaId;

    /**
     * Name of the program.
     */
    @SerializedName("NAME")
    protected String mProgramName;

    /**
     * Description of the program.
     */
    @SerializedName("DESCRIPTION")
    protected String mProgramDesc;

    /**
     * URL to image for the program.
     */
    @SerializedName("PIC_URL")
    protected String mProgramImageUrl;

    /**
     * Has no JSON annotation, so only setProgramLargeImageUrl fills it. While it is empty,
     * getProgramLargeImageUrl derives a URL from the picture list.
     */
    protected String mProgramLargeImageUrl;

    /**
     * Start Date of the program.
     */
    @SerializedName("START_DATE")
    protected Date mProgramStartDate;

    /**
     * End Date of the program.
     */
    @SerializedName("END_DATE")
    protected Date mProgramEndDate;

    /**
     * Identifier of the channel this program belongs to.
     */
    @SerializedName("EPG_CHANNEL_ID")
    protected int mProgramEPGChannelId;
    /**
     * Cached string form of the channel id. Once it is non-empty, a later setEPGChannelId does not
     * refresh it.
     */
    protected String mProgramEPGChannelIdStr;

    /**
     * See getEPGProgramIdentifier for more information
     */
    @SerializedName("EPG_ID")
    protected int mProgramIdentifier;

    /**
     * String identifier used by equals and returned by getUniqueId.
     */
    @SerializedName("EPG_IDENTIFIER")
    private String mProgramIdentifierStr;

    /**
     * Counts the amount of likes for this EPG program
     */
    @SerializedName("LIKE_COUNTER")
    protected int mLikeCounter;

    /**
     * Kept in memory only; writeToParcel does not carry it.
     */
    private RecordingResponse.RecordingEntityContainer.Recording mLinkedRecording;

    /**
     * Overrides the EPG date format used when parsing from Json data.
     *
     * @param format The requested date format of the EPG program, or null to use the default format
     *               "MM/dd/yyyy hh:mm:ss aa".
     */
    public static void bypassEPGDateFormat(String format) {
        // The field is static, so this applies to every later fromJSONData call in the process.
        // Dates that were already parsed are not affected.
        mEPGDateFormat = format;
    }

    /**
     * This method defines the Date format used when parsing EPG Program date values.
     *
     * @return If SeldeVel's default EPG Date format has been bypassed, then It returns the custom date format. Else
     * "MM/dd/yyyy hh:mm:ss aa" is being used.
     */
    public static String getEPGDateFormat() {
        // null means no override. An empty string is passed through as the pattern.
        return (mEPGDateFormat == null) ? DEFAULT_DATE_FORMAT : mEPGDateFormat;
    }

    public static int SECOND = 1000;
    /**
     * 60,000 ms. canBeScheduled uses MINUTE * 20 = 1,200,000 ms.
     */
    public static int MINUTE = SECOND * 60;

    /**
     * Constructor, see getters/setters for information about each field.
     */
    public EPGProgram() {
        // The containers start empty, so getTags and getMeta can be called before any parsing.
        mTags = new SeldevelKeyMultiValueContainer();
        mMetaTags = new SeldevelKeyMultiValueContainer();
        mPicturesUrl = new ArrayList<EPGPictureContainer>();
    }

    /**
     * Constructor, see getters/setters for information about each field.
     */
    public EPGProgram(Parcel in) {
        this();
        // Fields are read in exactly the order writeToParcel writes them, so adding or moving a
        // field means changing both. The loader is used to rebuild the picture list items.
        SdkClassLoader classLoader = new SdkClassLoader();
        this.mProgramMediaId = in.readString();
        this.mProgramName = in.readString();
        this.mProgramDesc = in.readString();
        this.mProgramImageUrl = in.readString();
        this.mProgramStartDate = new Date(in.readLong());
        this.mProgramEndDate = new Date(in.readLong());
        this.mProgramEPGChannelId = in.readInt();
        this.mProgramIdentifier = in.readInt();
        this.mProgramIdentifierStr = in.readString();
        this.mPicturesUrl = new ArrayList<EPGPictureContainer>();
        in.readList(this.mPicturesUrl, classLoader);
        this.mLikeCounter = in.readInt();
        this.mInternalSdkId = in.readInt();
    }

    /**
     * Static factory constructor that parses a EPGProgram object from a JSON string.
     *
     * @param jsonStr The JSON string to parse from.
     * @return An {@link EPGProgram} object that represents the data from the JSON, or null if it could not be parsed.
     */
    @SuppressLint("SimpleDateFormat")
    public static EPGProgram fromJSONData(String jsonStr) {
        EPGProgram retVal = null;
        JSONObject jsonObject = null;
        try {
            // A malformed string is logged and the method returns null rather than throwing.
            jsonObject = new JSONObject(jsonStr);
        } catch (Exception e) {
            SeldevelSDK.getLogger().error(EPGProgram.class.getCanonicalName(), "Failed parsing EPG Program from JSON Data", e);
        }

        if (jsonObject != null) {
            retVal = new EPGProgram();
            // optString yields an empty string, not null, for a missing key.
            retVal.mProgramMediaId = jsonObject.optString("media_id");
            retVal.mProgramName = jsonObject.optString("NAME");
            retVal.mProgramDesc = jsonObject.optString("DESCRIPTION");
            String startTime = jsonObject.optString("START_DATE");
            String endTime = jsonObject.optString("END_DATE");
            String chnlProgramIdentifier = jsonObject.optString("EPG_IDENTIFIER", "");
            // A missing or non-numeric EPG_ID or EPG_CHANNEL_ID becomes -1.
            int chnlProgramId = jsonObject.optInt("EPG_ID", -1);
            int chnlId = jsonObject.optInt("EPG_CHANNEL_ID", -1);

            SimpleDateFormat format;

            Date startDate = null, endDate = null;

            // Built from the current static pattern with the English locale, so AM/PM markers must
            // be in English form.
            format = new SimpleDateFormat(getEPGDateFormat(), Locale.ENGLISH);
            try {
                // A missing START_DATE arrives as an empty string, which fails to parse and is
                // only logged.
                startDate = format.parse(startTime);
            } catch (Exception e) {
                SeldevelSDK.getLogger().error(EPGProgram.class.getCanonicalName(), "Failed parsing EPG Program start date from JSON Data, expected format " + getEPGDateFormat(), e);
            }
            try {
                endDate = format.parse(endTime);
            } catch (Exception e) {
                SeldevelSDK.getLogger().error(EPGProgram.class.getCanonicalName(), "Failed parsing EPG Program end date from JSON Data, expected format " + getEPGDateFormat(), e);
            }

            // An unparseable date falls back to the moment of parsing. Such a program starts and
            // ends at about that instant, so isNow reports false and it is soon treated as past.
            retVal.mProgramStartDate = (startDate == null) ? new Date() : startDate;
            retVal.mProgramEndDate = (endDate == null) ? new Date() : endDate;
            // The JSON path never fills an image URL; any image comes from setProgramImageUrl.
            retVal.mProgramImageUrl = "";
            retVal.mProgramEPGChannelId = chnlId;
            retVal.mProgramIdentifierStr = chnlProgramIdentifier;
            retVal.mProgramIdentifier = chnlProgramId;
        }

        return retVal;
    }

    /**
     * Get the program's name
     *
     * @return The program name.
     */
    public String getProgramName() {
        return mProgramName;
    }

    public void setProgramName(String value) {
        mProgramName = value;
    }

    /**
     * Get the program's media identifier
     *
     * @return The program media identifier.
     */
    public String getProgramMediaId() {
        return mProgramMediaId;
    }

    public void setProgramMediaId(String value) {
        mProgramMediaId = value;
    }

    /**
     * Get the EPG Program Description
     *
     * @return The Description.
     */
    public String getProgramDescription() {
        return mProgramDesc;
    }

    public void setProgramDescription(String value) {
        mProgramDesc = value;
    }

    /**
     * Get the URL of The program's image
     *
     * @return The image url.
     */
    public String getProgramImageUrl() {
        return mProgramImageUrl;
    }

    public String getProgramLargeImageUrl() {
        // A null or empty explicit URL falls back to the widest picture sharing the first
        // picture's ratio.
        if (TextUtils.isEmpty(mProgramLargeImageUrl)) {
            return getLargeImageFromCollection();
        } else {
            return mProgramLargeImageUrl;
        }
    }

    public void setProgramLargeImageUrl(String value) {
        this.mProgramLargeImageUrl = value;
    }

    /**
     * Set the URL of the program's image.
     */
    public void setProgramImageUrl(String value) {
        mProgramImageUrl = value;
    }

    /**
     * Get the program start time
     *
     * @return The program start time.
     */
    public Date getProgramStartTime() {
        return mProgramStartDate;
    }

    /**
     * Get the program end time
     *
     * @return The program end time.
     */
    public Date getProgramEndTime() {
        return mProgramEndDate;
    }

    /**
     * Set The program's start time.
     */
    public void setProgramStartTime(Date value) {
        mProgramStartDate = value;
    }

    /**
     * Set the program's end time.
     */
    public void setProgramEndTime(Date value) {
        mProgramEndDate = value;
    }

    /**
     * @return The identifier of the channel this program is linked to.
     */
    public int getEPGChannelId() {
        return mProgramEPGChannelId;
    }

    /**
     * @return The identifier of the channel this program is linked to, as string.
     */
    public String getEPGChannelIdStr() {
        if (TextUtils.isEmpty(mProgramEPGChannelIdStr)) {
            // Filled lazily from the int on the first call and kept afterwards. For example, a
            // channel id of -1 from fromJSONData becomes "-1".
            mProgramEPGChannelIdStr = String.valueOf(mProgramEPGChannelId);
        }
        return mProgramEPGChannelIdStr;
    }

    /**
     * @param chnlId The identifier of the channel this program belongs to.
     */
    public void setEPGChannelId(int chnlId) {
        mProgramEPGChannelId = chnlId;
    }

    /**
     * Sets the program identifier.
     *
     * @param programIdentifier program identifier to be set
     */
    public void setEPGProgramIdentifier(int programIdentifier) {
        this.mProgramIdentifier = programIdentifier;
    }

    /**
     * @return Id of the program Id that is one of the programs of the channel.
     */
    public int getEPGProgramIdentifier() {
        return mProgramIdentifier;
    }

    public String getEPGProgramIdentifierStr() {
        return mProgramIdentifierStr;
    }

    /**
     * Determines if the program is ongoing currently
     *
     * @return true if the program is running now, false otherwise.
     */
    public boolean isNow() {
        long now = System.currentTimeMillis();
        // Both bounds are exclusive. At the exact start or end millisecond, isNow, isPastProgram
        // and isFutureProgram all return false.
        boolean isNow = mProgramEndDate.getTime() > now && mProgramStartDate.getTime() < now;
        return isNow;
    }

    /**
     * Determines if the program has already passed.
     *
     * @return true if the current program has passed.
     */
    public boolean isPastProgram() {
        long now = System.currentTimeMillis();
        return (mProgramEndDate.getTime() < now);
    }

    /**
     * @return true if the program's air date is in the future.
     */
    public boolean isFutureProgram() {
        long now = System.currentTimeMillis();
        return (mProgramStartDate.getTime() > now);
    }

    /**
     * @return Whether or not you may schedule a recording task for this program.
     */
    public boolean canBeScheduled() {
        long now = System.currentTimeMillis();
        // True only more than 20 minutes before the start. For a 20:00 start, the last schedulable
        // moment is just before 19:40.
        return (now < mProgramStartDate.getTime() - MINUTE * 20);
    }

    /**
     * Checks if the EPG program runs between the From and To dates, with full or a partial overlap.
     *
     * @param from The requested date from which to check
     * @param to   The requested date to which to check
     * @return true if the EPG program runs during the requested date range, false otherwise
     */
    public boolean isInTimeFrame(Date from, Date to) {
        // Both dates must be non-null.
        return isInTimeFrame(from.getTime(), to.getTime());
    }

    /**
     * Checks if the EPG program runs between the From and To dates (given as millis values), with full or a partial overlap.
     *
     * @param from The requested date from which to check (in millis)
     * @param to   The requested date to which to check (in millis)
     * @return true if the EPG program runs during the requested date range, false otherwise
     */
    public boolean isInTimeFrame(long from, long to) {
        // Overlap test with exclusive bounds. A program ending exactly at from, or starting
        // exactly at to, is not counted.
        return mProgramEndDate.getTime() > from && mProgramStartDate.getTime() < to;
    }

    /**
     * @return The amount of likes this EPG program has earned.
     */
    public int getLikeCounter() {
        return mLikeCounter;
    }

    /**
     * Sets the EPG program's like counter
     */
    public void setLikeCounter(int likeCounter) {
        this.mLikeCounter = likeCounter;
    }

    /**
     * @return true in case this program is scheduled to run today (for 24 hours,
     * from 00:00 to 23:59:59, in the user's local time)
     */
    public boolean isToday() {
        long todayStart = getTodayStart();
        long todayEnd = getTodayEnd(todayStart);
        // Same overlap rule as isInTimeFrame, applied from local midnight to todayEnd.
        return mProgramEndDate.getTime() > todayStart && mProgramStartDate.getTime() < todayEnd;
    }

    /**
     * @return The time in millis that represents the current day, at 00:00:00, in the user's local time
     */
    private long getTodayStart() {
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY rather than HOUR, so the 24-hour field is cleared regardless of AM/PM.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * @param todayStart The time that represents the current day, at 00:00:00, in the user's local time (@see getTodayStart())
     * @return The time in millis that represents the start of the next day, in the user's local time
     */
    private long getTodayEnd(long todayStart) {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one fixed day after todayStart.
        return todayStart + 24 * 60 * 60 * 1000;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the EPGProgram(Parcel) constructor exactly, and both dates must
        // be non-null here. The large image URL, tags, meta tags, channel id string and linked
        // recording are not written.
        dest.writeString(this.mProgramMediaId);
        dest.writeString(this.mProgramName);
        dest.writeString(this.mProgramDesc);
        dest.writeString(this.mProgramImageUrl);
        dest.writeLong(this.mProgramStartDate.getTime());
        dest.writeLong(this.mProgramEndDate.getTime());
        dest.writeInt(this.mProgramEPGChannelId);
        dest.writeInt(this.mProgramIdentifier);
        dest.writeString(this.mProgramIdentifierStr);
        dest.writeList(this.mPicturesUrl);
        dest.writeInt(this.mLikeCounter);
        dest.writeInt(this.mInternalSdkId);
    }

    /**
     * Parcelable looks this field up by the name CREATOR.
     */
    public static Creator<EPGProgram> CREATOR = new Creator<EPGProgram>() {
        public EPGProgram createFromParcel(Parcel in) {
            return new EPGProgram(in);
        }

        public EPGProgram[] newArray(int size) {
            return new EPGProgram[size];
        }
    };

    @Override
    public String toString() {
        return "EPGProgram [mProgramEPGChannelId=" + mProgramEPGChannelId + ", mProgramIdentifier=" + mProgramIdentifier
                + ", mProgramStartDate=" + mProgramStartDate + ", mProgramEndDate=" + mProgramEndDate + "]";
    }

    public String getProgramEPGChannelIdStr() {
        return mProgramEPGChannelIdStr;
    }

    public void setProgramEPGChannelIdStr(String programEPGChannelIdStr) {
        this.mProgramEPGChannelIdStr = programEPGChannelIdStr;
    }

    public String getProgramIdentifierStr() {
        return mProgramIdentifierStr;
    }

    public void setProgramIdentifierStr(String programIdentifierStr) {
        this.mProgramIdentifierStr = programIdentifierStr;
    }

    /**
     * Gets the list of values that corresponds to a given tag name
     *
     * @param tagType The tag name to search for
     * @return The values that correspond to the given tag name
     */
    public List<String> getTags(String tagType) {
        return mTags.getValues(tagType);
    }

    /**
     * Get the meta data for the specified meta name.
     *
     * @param metaType Name of the meta element
     * @return Meta values.
     */
    public List<String> getMeta(String metaType) {
        return mMetaTags.getValues(metaType);
    }

    /**
     * @return The entire tags container
     */
    public SeldevelKeyMultiValueContainer getTags() {
        return mTags;
    }

    /**
     * @return The entire meta tags container
     */
    public SeldevelKeyMultiValueContainer getMetaTags() {
        return mMetaTags;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof EPGProgram) {
            EPGProgram other = (EPGProgram) o;
            // Equal only when both sides have a channel id string and an identifier string set and
            // both pairs match. Otherwise this falls back to Object identity.
            if (other.mProgramEPGChannelIdStr != null && this.mProgramEPGChannelIdStr != null
                    && other.mProgramIdentifierStr != null && this.mProgramIdentifierStr != null) {
                if (other.mProgramEPGChannelIdStr.equals(this.mProgramEPGChannelIdStr) && other.mProgramIdentifierStr.equals(this
                        .mProgramIdentifierStr)) {
                    return true;
                }
            }
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        if (mProgramEPGChannelIdStr != null && mProgramIdentifierStr != null) {
            return 31 * mProgramEPGChannelIdStr.hashCode() + mProgramIdentifierStr.hashCode();
        }
        return super.hashCode();
    }

    /**
     * Override this method to perform anything required for the model after fields are parsed
     */
    public void postParse() {
        // Derives the int channel id from its string form. If the string is empty,
        // getEPGChannelIdStr first fills it from the current int.
        int channelId = Utils.parseIntOrMinusOne(getEPGChannelIdStr());
        setEPGChannelId(channelId);
    }

    public int getInternalSdkId() {
        return mInternalSdkId;
    }

    public void setInternalSdkId(int internalSdkId) {
        this.mInternalSdkId = internalSdkId;
    }

    /**
     * Returns a unique identifier for the EPG Program.
     *
     * @return The program identifier string of the EPG Program.
     */
    public String getUniqueId() {
        // Can be empty: fromJSONData stores "" when EPG_IDENTIFIER is missing.
        return getProgramIdentifierStr();
    }

    public void setLinkedRecording(RecordingResponse.RecordingEntityContainer.Recording linkedRecording) {
        this.mLinkedRecording = linkedRecording;
    }

    public RecordingResponse.RecordingEntityContainer.Recording getLinkedRecording() {
        return mLinkedRecording;
    }

    private String getLargeImageFromCollection() {
        // Returns "" rather than null when there are no pictures.
        if (mPicturesUrl == null || mPicturesUrl.isEmpty()) {
            return "";
        }

        // The first picture fixes the ratio, and only pictures with that ratio compete. A strictly
        // wider one replaces the pick, so ties keep the earlier entry. Example: [16:9 w300, 4:3
        // w800, 16:9 w600] yields the 600-wide 16:9 URL.
        String targetRatio = mPicturesUrl.get(0).getRatio();
        int targetWidth = mPicturesUrl.get(0).getPicWidth();
        String targetUrl = mPicturesUrl.get(0).getUrl();
        for (EPGPictureContainer currPicGrpInfo : mPicturesUrl) {
            if (currPicGrpInfo.getRatio().equals(targetRatio) && currPicGrpInfo.getPicWidth() > targetWidth) {
                targetWidth = currPicGrpInfo.getPicWidth();
                targetUrl = currPicGrpInfo.getUrl();
            }
        }
        return targetUrl;
    }
}
