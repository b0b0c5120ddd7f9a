/*
 * Holds one programme-guide entry that Gson fills from the JSON keys named in the @SerializedName
 * annotations, and exposes each value through a getter. The list getters replace an unset list
 * with a fresh empty one, so callers can loop without null checks. getStringValue takes a kind
 * key, routes it through getList to the genre, person or text list, and returns the text of the
 * first item whose kind matches. The nested Category, Person and Text classes all implement
 * IKindValue, so that one loop reads all three. The Image fields are read only through the opt
 * methods, which return null or "0" when the image or a size is absent.
 */
package com.seldevel.sdk.api.kdsp.responses;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EpgDataResponse implements IEpgData, Serializable {

    @SerializedName("_id")
    public String Id;
    @SerializedName("channelId")
    public String channelId;
    @SerializedName("channelInternalId")
    public String channelInternalId;
    @SerializedName("channelLanguage")
    public String channelLanguage;
    @SerializedName("channelName")
    public String channelName;
    @SerializedName("start_date_ger")
    public String startDateGer;
    @SerializedName("end_date_ger")
    public String endDateGer;
    @SerializedName("category_format_id")
    public String categoryFormatId;
    @SerializedName("category_format_text")
    public String categoryFormatText;
    @SerializedName("categoryIdsString")
    public String categoryIdsString;
    @SerializedName("text_short_text")
    public String textShortText;
    @SerializedName("text_text")
    public String textText;
    /**
     * A primitive long, so an absent update_timestamp key leaves it at 0 rather than null.
     */
    @SerializedName("update_timestamp")
    public long updateTimestamp;
    @SerializedName("update_status")
    public String updateStatus;
    @SerializedName("attribute_stereo")
    public String attributeStereo;
    @SerializedName("attribute_free")
    public String attributeFree;
    @SerializedName("_rev")
    public String Rev;
    @SerializedName("revision")
    public String revision;
    @SerializedName("start_date")
    public String startDate;
    @SerializedName("start_time")
    public String startTime;
    @SerializedName("start_date_time")
    public String startDateTime;
    @SerializedName("gmt_start_date")
    public String gmtStartDate;
    @SerializedName("gmt_start_time")
    public String gmtStartTime;
    @SerializedName("gmt_start_date_time")
    public String gmtStartDateTime;
    @SerializedName("end_date")
    public String endDate;
    @SerializedName("end_time")
    public String endTime;
    @SerializedName("end_date_time")
    public String endDateTime;
    @SerializedName("gmt_end_date")
    public String gmtEndDate;
    @SerializedName("gmt_end_time")
    public String gmtEndTime;
    @SerializedName("gmt_end_date_time")
    public String gmtEndDateTime;
    @SerializedName("orig_crid_progid")
    public String origCridProgid;
    @SerializedName("orig_crid")
    public String origCrid;
    /**
     * The four millisecond fields are primitives too and stay 0 when their keys are missing, so 0
     * means no value as well as the epoch.
     */
    @SerializedName("endDateTimeMillis")
    public long endDateTimeMillis;
    @SerializedName("startDateTimeMillis")
    public long startDateTimeMillis;
    @SerializedName("endDateTimeMillisGmt")
    public long endDateTimeMillisGmt;
    @SerializedName("startDateTimeMillisGmt")
    public long startDateTimeMillisGmt;
    @SerializedName("title")
    public String title;
    @SerializedName("production_year")
    public String productionYear;
    @SerializedName("series_id")
    public String seriesId;
    @SerializedName("series_count")
    public String seriesCount;
    @SerializedName("series_number")
    public String seriesNumber;
    @SerializedName("duration")
    public String duration;
    @SerializedName("country")
    public String country;
    /**
     * These lists, apart from person, hold values only when set on this instance, and never survive
     * Java serialization. Read them through the getters, which never return null.
     */
    public transient List<Attribute> attribute;
    public transient List<Category> category;
    /**
     * Unlike its transient neighbours, person is neither skipped by Java serialization nor
     * excluded by Gson's default transient rule, so it can be filled from a JSON key named
     * "person".
     */
    public List<Person> person;
    public transient List<Person> actors;
    @SerializedName("docType")
    public String docType;
    @SerializedName("lastUpdatedFromFile")
    public String lastUpdatedFromFile;

    /**
     * Null when the JSON has no image key; the optImage methods at the end of the class guard
     * against that.
     */
    @SerializedName("image")
    public Image image;
    public transient List<Text> text;
    public transient List<Category> categoryGenre;

    public String getId() {
        return Id;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelInternalId() {
        return channelInternalId;
    }

    public String getChannelLanguage() {
        return channelLanguage;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getStartDateGer() {
        return startDateGer;
    }

    public String getEndDateGer() {
        return endDateGer;
    }

    public String getCategoryFormatId() {
        return categoryFormatId;
    }

    public String getCategoryFormatText() {
        return categoryFormatText;
    }

    /**
     * When categoryGenre is unset, the empty list returned is new on each call, so adding to it
     * stores nothing on this object.
     */
    public List<Category> getCategoryGenre() {
        return categoryGenre == null ? new ArrayList<Category>() : categoryGenre;
    }

    public String getCategoryIdsString() {
        return categoryIdsString;
    }

    public String getTextShortText() {
        return textShortText;
    }

    public String getTextText() {
        return textText;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public String getUpdateStatus() {
        return updateStatus;
    }

    public String getAttributeStereo() {
        return attributeStereo;
    }

    public String getAttributeFree() {
        return attributeFree;
    }

    public String getRev() {
        return Rev;
    }

    public String getRevision() {
        return revision;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public String getGmtStartDate() {
        return gmtStartDate;
    }

    public String getGmtStartTime() {
        return gmtStartTime;
    }

    public String getGmtStartDateTime() {
        return gmtStartDateTime;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public String getGmtEndDate() {
        return gmtEndDate;
    }

    public String getGmtEndTime() {
        return gmtEndTime;
    }

    public String getGmtEndDateTime() {
        return gmtEndDateTime;
    }

    public String getOrigCridProgid() {
        return origCridProgid;
    }

    public String getOrigCrid() {
        return origCrid;
    }

    public long getEndDateTimeMillis() {
        return endDateTimeMillis;
    }

    public long getStartDateTimeMillis() {
        return startDateTimeMillis;
    }

    public long getEndDateTimeMillisGmt() {
        return endDateTimeMillisGmt;
    }

    public long getStartDateTimeMillisGmt() {
        return startDateTimeMillisGmt;
    }

    public String getTitle() {
        return title;
    }

    public String getProductionYear() {
        return productionYear;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getSeriesCount() {
        return seriesCount;
    }

    public String getSeriesNumber() {
        return seriesNumber;
    }

    public String getDuration() {
        return duration;
    }

    public String getCountry() {
        return country;
    }

    public List<Attribute> getAttribute() {
        return attribute == null ? new ArrayList<Attribute>() : attribute;
    }

    public List<Category> getCategory() {
        return category == null ? new ArrayList<Category>() : category;
    }

    /**
     * When person is set, the stored list itself is returned, so changes made through the result
     * change this object.
     */
    public List<Person> getPerson() {
        return person == null ? new ArrayList<Person>() : person;
    }

    public List<Person> getActors() {
        return actors == null ? new ArrayList<Person>() : actors;
    }

    public List<Text> getText() {
        return text == null ? new ArrayList<Text>() : text;
    }

    public Image getImage() {
        return image;
    }

    public String getDocType() {
        return docType;
    }

    public String getLastUpdatedFromFile() {
        return lastUpdatedFromFile;
    }

    /**
     * Joins the names of the first four actors, each followed by a line break; for six actors it
     * returns four lines ending in "\n", and for none it returns "".
     */
    public String getActorsString() {
        // Cap on the number of names; the loop breaks as soon as four have been added.
        int max = 4;
        String tempString = "";
        int counter = 0;
        for (IKindValue listItem : getActors()) {
            if (counter < max) {
                // Person.getText returns the name; string concatenation turns a null name into the
                // text "null".
                tempString += listItem.getText() + "\n";
                counter++;
            } else {
                break;
            }
        }
        return tempString;
    }

    /**
     * Uses the kind both to pick a list and to match items inside it: "director" searches the
     * person list and returns the name of the first person whose kind is "director". Returns ""
     * when nothing matches or the kind is not one of the three routed keys.
     */
    public String getStringValue(String kind) {
        for (IKindValue value : getList(kind)) {
            // TextUtils.equals compares by content and treats two nulls as equal, so items with a
            // null kind are compared without throwing.
            if (TextUtils.equals(value.getKind(), kind)) {
                return value.getText();
            }
        }
        return "";
    }

    /**
     * A switch on a String throws NullPointerException for a null kind, so callers of
     * getStringValue must pass a non-null key.
     */
    private List<? extends IKindValue> getList(String kind) {
        switch (kind) {
            case "tvtv":
                return getCategoryGenre();
            case "director":
                return getPerson();
            case "short":
                return getText();
        }
        // Any kind other than "tvtv", "director" or "short" falls through to an empty list, which
        // makes getStringValue return "".
        return new ArrayList<>();
    }

    /**
     * Each setter returns this, so calls chain, as in new
     * EpgDataResponse().setId(id).setText(texts).
     */
    public EpgDataResponse setText(List<Text> text) {
        this.text = text;
        return this;
    }

    public EpgDataResponse setId(String id) {
        this.Id = id;
        return this;
    }

    public EpgDataResponse setAttribute(List<Attribute> attribute) {
        this.attribute = attribute;
        return this;
    }

    public EpgDataResponse setCategory(List<Category> category) {
        this.category = category;
        return this;
    }

    public EpgDataResponse setPerson(List<Person> person) {
        this.person = person;
        return this;
    }

    public EpgDataResponse setActors(List<Person> actors) {
        this.actors = actors;
        return this;
    }

    public EpgDataResponse setCategoryGenre(List<Category> categoryGenre) {
        this.categoryGenre = categoryGenre;
        return this;
    }

    /**
     * Attribute, Category, Person, Image and Text are inner, non-static classes, so every instance
     * keeps a reference to an enclosing EpgDataResponse.
     */
    public class Attribute implements IKindValue {

        @SerializedName("text")
        private String text;
        @SerializedName("kind")
        private String kind;

        @Override
        public String getText() {
            return text;
        }

        @Override
        public String getKind() {
            return kind;
        }
    }


    public class Category implements IKindValue {

        @SerializedName("position")
        private String position;
        @SerializedName("id")
        private String id;
        @SerializedName("text")
        private String text;
        @SerializedName("kind")
        private String kind;

        public String getPosition() {
            return position;
        }

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        @Override
        public String getKind() {
            return kind;
        }
    }


    /**
     * getText returns the name, which lets getActorsString and getStringValue read people through
     * the same IKindValue calls as categories and texts.
     */
    public class Person implements IKindValue, Serializable {

        @SerializedName("name")
        private String name;
        @SerializedName("kind")
        private String kind;
        @SerializedName("position")
        private String position;

        public String getPosition() {
            return position;
        }

        public String getName() {
            return name;
        }

        @Override
        public String getKind() {
            return kind;
        }

        @Override
        public String getText() {
            return getName();
        }
    }

    /**
     * All its getters are private; the enclosing class can still call them, and exposes them only
     * through optImageSourceUrl, optImageName, optImageScrWidth and optImageSrcHeight.
     */
    public class Image implements Serializable {
        @SerializedName("image_src_height")
        private String image_src_height;
        @SerializedName("image_update")
        private String image_update;
        @SerializedName("image_src_width")
        private String image_src_width;
        @SerializedName("image_name")
        private String image_name;
        @SerializedName("image_source_url")
        private String image_source_url;
        @SerializedName("image_source_type")
        private String image_source_type;

        private String getImage_source_url() {
            return image_source_url;
        }

        private String getImage_src_height() {
            return image_src_height;
        }

        private String getImage_update() {
            return image_update;
        }

        private String getImage_source_type() {
            return image_source_type;
        }

        private String getImage_name() {
            return image_name;
        }

        private String getImage_src_width() {
            return image_src_width;
        }

        /**
         * A null or empty width becomes "0"; "720" is returned as it is.
         */
        private String optImage_src_width() {
            return TextUtils.isEmpty(image_src_width) ? "0" : image_src_width;
        }

        private String optImage_src_height() {
            return TextUtils.isEmpty(image_src_height) ? "0" : image_src_height;
        }
    }


    public class Text implements IKindValue {

        @SerializedName("kind")
        private String kind;
        @SerializedName("text")
        private String text;

        public String getText() {
            return text;
        }

        public String getKind() {
            return kind;
        }
    }

    /**
     * Package-private contract shared by Attribute, Category, Person and Text, which lets getList
     * return any of their lists under one element type.
     */
    interface IKindValue {
        String getText();

        String getKind();
    }

    /**
     * Null when there is no image; otherwise the stored URL, which itself may be null.
     */
    public String optImageSourceUrl() {
        return image == null ? null : image.getImage_source_url();
    }

    public String optImageName() {
        return image == null ? null : image.getImage_name();
    }

    /**
     * Returns "0" both when there is no image and when the width is empty, so callers cannot tell
     * the two cases apart from the result.
     */
    public String optImageScrWidth() {
        return image == null ? "0" : image.optImage_src_width();
    }

    public String optImageSrcHeight() {
        return image == null ? "0" : image.optImage_src_height();
    }
}
