/*
 * Builds read-only notifications from JSON strings; the constructor is private, so fromJSONData is
 * the only way to get an instance. It reads each field with the opt* getters, so missing keys fall
 * back to defaults, parses the publish date, and collects tag lists and media parameters from
 * TagNotificationParams. It then checks the result with assertNotification and returns null when
 * the JSON cannot be parsed or the request or message id is missing.
 */
package com.seldevel.sdk.catalog;

import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.IKeepableClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeldevelNotification implements IKeepableClass {
    public static final int STATUS_OK = 1;

    public static final int VIEW_STATUS_ALL = 0;
    public static final int VIEW_STATUS_UNREAD = 1;
    public static final int VIEW_STATUS_READ = 2;

    public static final int TYPE_ONE = 1;

    /**
     * -1 marks an id that was absent from the JSON; assertNotification rejects a notification that
     * keeps either sentinel.
     */
    private long mMessageId = -1;
    private long mRequestId = -1;
    private String mNotificationUniqueId;
    private int mNotificationId;
    private int mUserId;
    private int mStatus;
    private int mType;
    private String mMessageText;
    private String mTitle;
    private Date mPublishDate;
    private String mAppName;
    private int mDeviceId;
    private String mUDID;
    private int mViewStatus;
    private int mGroupId;

    /**
     * Maps each tag key from TagDict to its integer values; filled only through addRelevantTag
     * during parsing.
     */
    private Map<String, List<Integer>> mRelevantTags;

    private int mTagParamMediaId;
    private String mTagParamMediaPicUrl;
    private String mTagParamTemplateEmail;

    private SeldevelNotification() {
        mRelevantTags = new HashMap<String, List<Integer>>();
    }

    /**
     * Returns null either when the string is not a JSON object, which is logged, or when the
     * parsed result fails assertNotification; a bad publish date is logged but still returns an
     * object, with a null date.
     */
    public static SeldevelNotification fromJSONData(String jsonData) {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(jsonData);
        } catch (Exception e) {
            // The returned logger is not used; Logger.error is called statically.
            SeldevelSDK.getLogger();
            Logger.error("com.seldevel.sdk.catalog.SeldevelNotification", "Failed parsing SeldevelNotification from JSON Data", e);
        }

        SeldevelNotification resultObject = null;

        if (jObject != null) {
            resultObject = new SeldevelNotification();

            String notificationIdString = jObject.optString("ID");
            int smsId = jObject.optInt("NotificationID");
            // The -1 fallbacks make a missing request or message id detectable by
            // assertNotification; the ints are widened to long when stored.
            int requestId = jObject.optInt("NotificationRequestID", -1);
            int messageId = jObject.optInt("NotificationMessageID", -1);
            int userId = jObject.optInt("UserID");
            int status = jObject.optInt("Status");
            int type = jObject.optInt("Type");
            String messageText = jObject.optString("MessageText");
            String title = jObject.optString("Title");
            String publishDate = jObject.optString("PublishDate");
            String appName = jObject.optString("AppName");
            int deviceId = jObject.optInt("DeviceID");
            String udid = jObject.optString("UdID");
            int viewStatus = jObject.optInt("ViewStatus");
            int groupId = jObject.optInt("nGroupID");

            resultObject.mNotificationId = smsId;
            resultObject.mNotificationUniqueId = notificationIdString;
            resultObject.mRequestId = requestId;
            resultObject.mMessageId = messageId;
            resultObject.mStatus = status;
            resultObject.mUserId = userId;
            resultObject.mType = type;
            resultObject.mMessageText = messageText;
            resultObject.mTitle = title;
            resultObject.mAppName = appName;
            resultObject.mDeviceId = deviceId;
            resultObject.mUDID = udid;
            resultObject.mViewStatus = viewStatus;
            resultObject.mGroupId = groupId;

            // Only the yyyy-MM-dd prefix is read, since parse stops after the pattern and ignores
            // trailing text such as a time part; an empty or missing value throws, is logged, and
            // leaves the date null.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            try {
                resultObject.mPublishDate = format.parse(publishDate);
            } catch (Exception e) {
                SeldevelSDK.getLogger();
                Logger.error("com.seldevel.sdk.catalog.SeldevelNotification", "Failed parsing Publish Date from Notification JSON Data", e);
            }

            JSONObject jTagParams = jObject.optJSONObject("TagNotificationParams");
            if (jTagParams != null) {
                JSONArray jTagDict = jTagParams.optJSONArray("TagDict");
                if (jTagDict != null) {
                    for (int i = 0; i < jTagDict.length(); i++) {
                        JSONObject jTagObject = jTagDict.optJSONObject(i);
                        if (jTagObject != null) {
                            String key = jTagObject.optString("Key");
                            JSONArray jValues = jTagObject.optJSONArray("Values");
                            // optString returns an empty string, not null, for a missing Key, so
                            // such an entry is stored under the empty key.
                            if (key != null) {
                                // A key that appears twice keeps only its last values, because put
                                // replaces the earlier list.
                                resultObject.addRelevantTag(key, SeldevelNotification.listFromJsonArray(jValues));
                            }
                        }
                    }
                }

                // Missing media parameters default to 0 and to empty strings.
                int mediaID = jTagParams.optInt("mediaID");
                String mediaPicUrl = jTagParams.optString("mediaPicURL");
                String templateEmail = jTagParams.optString("templateEmail");
                resultObject.mTagParamMediaId = mediaID;
                resultObject.mTagParamMediaPicUrl = mediaPicUrl;
                resultObject.mTagParamTemplateEmail = templateEmail;
            }
        }

        if (resultObject != null && !SeldevelNotification.assertNotification(resultObject)) {
            resultObject = null;
        }

        return resultObject;
    }

    private static boolean assertNotification(SeldevelNotification n) {
        boolean result = true;

        // Both ids must be present; either one still at -1 fails the check.
        if (n.mMessageId == -1 || n.mRequestId == -1) {
            result = false;
        }

        return result;
    }

    private void addRelevantTag(String key, List<Integer> values) {
        this.mRelevantTags.put(key, values);
    }

    /**
     * optInt returns the -1 fallback for entries that are not numbers, so those are dropped along
     * with any real -1 value; for example [3, "x", -1, 7] becomes [3, 7], and a null array gives
     * an empty list.
     */
    private static List<Integer> listFromJsonArray(JSONArray jArray) {
        List<Integer> list = new ArrayList<Integer>();

        if (jArray != null) {
            for (int i = 0; i < jArray.length(); i++) {
                int val = jArray.optInt(i, -1);
                if (val != -1) {
                    list.add(val);
                }
            }
        }

        return list;
    }

    public long getMessageId() {
        return mMessageId;
    }

    public long getRequestId() {
        return mRequestId;
    }

    public String getUniqueId() {
        return mNotificationUniqueId;
    }

    public int getId() {
        return mNotificationId;
    }

    public int getUserId() {
        return mUserId;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getType() {
        return mType;
    }

    public String getMessage() {
        return mMessageText;
    }

    public String getTitle() {
        return mTitle;
    }

    public Date getPublishDate() {
        return mPublishDate;
    }

    public String getApplicationName() {
        return mAppName;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceUDID() {
        return mUDID;
    }

    public int getViewStatus() {
        return mViewStatus;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public int getMediaId() {
        return mTagParamMediaId;
    }

    public String getMediaPicUrl() {
        return mTagParamMediaPicUrl;
    }

    public String getTemplateEmail() {
        return mTagParamTemplateEmail;
    }

    /**
     * Returns null for a key that was not in TagDict.
     */
    public List<Integer> getRelevantTagValues(String tagKey) {
        return this.mRelevantTags.get(tagKey);
    }

    /**
     * The returned set is backed by the internal map, so removing a key from it also removes that
     * key's values.
     */
    public Set<String> getRelevantTags() {
        return this.mRelevantTags.keySet();
    }

}
