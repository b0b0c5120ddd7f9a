package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Channel known by an external id (CHANNEL_ID) and an internal id (EPG_CHANNEL_ID); the per-day
 * program map is not parceled.
 */
public class EPGChannel implements Parcelable, IKeepableClass {

    private int mInternalEpgId = 0;
    private int mExternalEpgId = 0;
    private String mPictureURL;
    private String mMediaID;
    private String mEPGChannelName;
    /*
      key - formatted date, value - programs of that day
     */
    @Deprecated private Map<String, ArrayList<EPGProgram>> mPrograms;

    public EPGChannel() {

    }

    private EPGChannel(Parcel parcel) {
        readFromParcel(parcel);
    }

    public static EPGChannel fromJSONData(String channelJSON) {
        EPGChannel channel = null;
        JSONObject channelObj = null;
        try {
            channelObj = new JSONObject(channelJSON);
        } catch (Exception e) {
            SeldevelSDK.getLogger().error("com.seldevel.sdk.catalog", "Failed parsing EPGChannel Data", e);
        }

        if (channelObj != null) {
            channel = new EPGChannel();
            // optInt returns 0 for a missing or non-numeric key, and equals treats 0 as no id.
            int channelId = channelObj.optInt("CHANNEL_ID");
            int epgChannelId = channelObj.optInt("EPG_CHANNEL_ID");
            String epgChannelName = channelObj.optString("NAME");
            String epgChannelPicUrl = channelObj.optString("PIC_URL");
            String epgChannelMediaId = channelObj.optString("MEDIA_ID");

            // optString yields "" for a missing key, so an absent media id is stored as "0".
            if (epgChannelMediaId != null && epgChannelMediaId.equals("")) {
                epgChannelMediaId = "0";
            }

            channel.setEPGChannelName(epgChannelName);
            // EPG_CHANNEL_ID feeds the internal id and CHANNEL_ID the external id, as the getter
            // docs state.
            channel.setInternalEPGId(epgChannelId);
            channel.setExternalEPGId(channelId);
            channel.setPicturlUrl(epgChannelPicUrl);
            channel.setMediaId(epgChannelMediaId);
            // Only channels built here get a map; setPrograms on one made by the public
            // constructor or from a parcel throws NullPointerException.
            channel.mPrograms = new HashMap<String, ArrayList<EPGProgram>>();

        }
        return channel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Must match the read order in readFromParcel; mPrograms is not written.
        parcel.writeInt(mExternalEpgId);
        parcel.writeInt(mInternalEpgId);
        parcel.writeString(mEPGChannelName);
        parcel.writeString(mPictureURL);
        parcel.writeString(mMediaID);
    }

    private void readFromParcel(Parcel in) {
        mExternalEpgId = in.readInt();
        mInternalEpgId = in.readInt();
        mEPGChannelName = in.readString();
        mPictureURL = in.readString();
        mMediaID = in.readString();
    }

    public static final Creator<EPGChannel> CREATOR = new Creator() {

        @Override public Object createFromParcel(Parcel parcel) {
            return new EPGChannel(parcel);
        }

        @Override public Object[] newArray(int size) {
            return new EPGChannel[size];
        }
    };

    /**
     * External channel ID, referencing to the JSON value "CHANNEL_ID"
     */
    public int getExternalEPGId() {
        return mExternalEpgId;
    }

    /**
     * Set the {@link EPGChannel external} channel ID
     */
    public void setExternalEPGId(int mEPGId) {
        this.mExternalEpgId = mEPGId;
    }

    /**
     * Internal channel ID, referencing to the JSON value "EPG_CHANNEL_ID"
     */
    public int getInternalEPGId() {
        return mInternalEpgId;
    }

    /**
     * Set the {@link EPGChannel internal} channel ID
     */
    public void setInternalEPGId(int internalEpgChannelID) {
        this.mInternalEpgId = internalEpgChannelID;
    }

    /**
     * @return the external channel ID
     * @deprecated Use {@link #getInternalEPGId()} or {@link #getExternalEPGId()}
     */
    @Deprecated
    public int getEPGId() {
        return getExternalEPGId();
    }

    /**
     * @deprecated Use {@link #setExternalEPGId(int)}
     */
    @Deprecated
    public void setEPGId(int mEPGId) {
        setExternalEPGId(mEPGId);
    }

    public String getPictureUrl() {
        return mPictureURL;
    }

    public void setPicturlUrl(String mPictureURL) {
        this.mPictureURL = mPictureURL;
    }

    public String getMediaId() {
        return this.mMediaID;
    }

    public void setMediaId(String mMediaID) {
        this.mMediaID = mMediaID;
    }

    public String getEPGChannelName() {
        return this.mEPGChannelName;
    }

    public void setEPGChannelName(String EPGChannelName) {
        this.mEPGChannelName = EPGChannelName;
    }

    /**
     * Returns the programs of the given list that fall within the given time frame.
     *
     * @param startDate start of the time frame
     * @param endDate   end of the time frame
     * @param programms programs to filter
     * @return ArrayList of the matching EPGProgram objects
     */
    @Deprecated
    private ArrayList<EPGProgram> getProgrammsByHours(Date startDate, Date endDate, ArrayList<EPGProgram> programms) {
        ArrayList<EPGProgram> matchingPrograms = new ArrayList<EPGProgram>();

        // Keeps input order; inclusion is decided entirely by EPGProgram.isInTimeFrame.
        for (int i = 0; i < programms.size(); i++) {
            if (programms.get(i).isInTimeFrame(startDate, endDate)) {
                matchingPrograms.add(programms.get(i));
            }
        }
        return matchingPrograms;
    }

    private String dateFormatter(Date startDate) {
        // Day key for mPrograms in the default time zone: every time within one calendar day maps
        // to the same key.
        return DateFormat.format("yyyy.MM.dd", startDate).toString();
    }

    /**
     * Returns the given date with its time set to 00:00:00.
     */
    private Date resetToDay(Date input) {
        // Only hour, minute and second are cleared; milliseconds are kept from the input.
        Calendar thisDay = new GregorianCalendar();
        thisDay.setTime(input);
        thisDay.set(Calendar.HOUR_OF_DAY, 00);
        thisDay.set(Calendar.MINUTE, 00);
        thisDay.set(Calendar.SECOND, 00);
        return thisDay.getTime();
    }

    /**
     * Returns the given date with its time set to 24:00:00, the end of that day.
     */
    private Date getEndOFTheDay(Date inputDate) {

        Calendar thisDay = new GregorianCalendar();
        thisDay.setTime(inputDate);
        // Hour 24 is accepted by the lenient calendar and rolls over to 00:00 of the next day.
        thisDay.set(Calendar.HOUR_OF_DAY, 24);
        thisDay.set(Calendar.MINUTE, 00);
        thisDay.set(Calendar.SECOND, 00);
        return thisDay.getTime();

    }

    /**
     * @param startDate  target date
     * @param ArrayDate1 Array of days Program
     */
    @Deprecated
    public void setPrograms(Date startDate, ArrayList<EPGProgram> ArrayDate1) {
        // Replaces any list already stored under that day's key.
        mPrograms.put(dateFormatter(startDate), ArrayDate1);
    }

    @Override public String toString() {
        return "EPGChannel [mInternalEpgId=" + mInternalEpgId
            + ", mExternalEpgId=" + mExternalEpgId
            + ", mEPGChannelName=" + mEPGChannelName + ", mPictureURL="
            + mPictureURL + ", mMediaID=" + mMediaID + "]";
    }

    @Override
    public boolean equals(Object o) {
        // External ids are compared when both are non-zero, else internal ids when both are
        // non-zero. E.g. external 5 and 5 are equal even if internal ids differ; external 0 on
        // either side falls through to the internal ids.
        if(o!=null && o instanceof EPGChannel){
            EPGChannel channel = (EPGChannel) o;

            if(channel.getExternalEPGId()!=0 && getExternalEPGId()!=0){
                return channel.getExternalEPGId() == this.getExternalEPGId();
            }

            if(channel.getInternalEPGId()!=0 && getInternalEPGId()!=0){
                return channel.getInternalEPGId() == this.getInternalEPGId();
            }
        }
        // With no usable id pair, equality is reference identity.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // equals can match on the external id or fall back to the internal id, so any channel with
        // a non-zero id may equal another through either id; only a shared value keeps hashCode
        // consistent with equals. Channels without ids compare by identity.
        if (getExternalEPGId() == 0 && getInternalEPGId() == 0) {
            return super.hashCode();
        }
        return 0;
    }
}
