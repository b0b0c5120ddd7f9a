package com.seldevel.sdk.api.kdsp.responses;

import android.text.TextUtils;

import com.google.a.a.b;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One programme entry of EPG data, with keys bound to fields by the annotations. Fields marked
 * transient are skipped by Java serialization and come back null after a round trip. Their getters
 * then yield empty lists.
 */
public class EpgDataResponse implements IEpgData, Serializable {

    @b(a = "_id")
    public String Id;
    @b(a = "channelId")
    public String channelId;
    @b(a = "channelInternalId")
    public String channelInternalId;
    @b(a = "channelLanguage")
    public String channelLanguage;
    @b(a = "channelName")
    public String channelName;
    @b(a = "start_date_ger")
    public String startDateGer;
    @b(a = "end_date_ger")
    public String endDateGer;
    @b(a = "category_format_id")
    public String categoryFormatId;
    @b(a = "category_format_text")
    public String categoryFormatText;
    @b(a = "categoryIdsString")
    public String categoryIdsString;
    @b(a = "text_short_text")
    public String textShortText;
    @b(a = "text_text")
    public String textText;
    @b(a = "update_timestamp")
    public long updateTimestamp;
    @b(a = "update_status")
    public String updateStatus;
    @b(a = "attribute_stereo")
    public String attributeStereo;
    @b(a = "attribute_free")
    public String attributeFree;
    @b(a = "_rev")
    public String Rev;
    @b(a = "revision")
    public String revision;
    @b(a = "start_date")
    public String startDate;
    @b(a = "start_time")
    public String startTime;
    @b(a = "start_date_time")
    public String startDateTime;
    @b(a = "gmt_start_date")
    public String gmtStartDate;
    @b(a = "gmt_start_time")
    public String gmtStartTime;
    @b(a = "gmt_start_date_time")
    public String gmtStartDateTime;
    @b(a = "end_date")
    public String endDate;
    @b(a = "end_time")
    public String endTime;
    @b(a = "end_date_time")
    public String endDateTime;
    @b(a = "gmt_end_date")
    public String gmtEndDate;
    @b(a = "gmt_end_time")
    public String gmtEndTime;
    @b(a = "gmt_end_date_time")
    public String gmtEndDateTime;
    @b(a = "orig_crid_progid")
    public String origCridProgid;
    @b(a = "orig_crid")
    public String origCrid;
    @b(a = "endDateTimeMillis")
    public long endDateTimeMillis;
    @b(a = "startDateTimeMillis")
    public long startDateTimeMillis;
    @b(a = "endDateTimeMillisGmt")
    public long endDateTimeMillisGmt;
    @b(a = "startDateTimeMillisGmt")
    public long startDateTimeMillisGmt;
    @b(a = "title")
    public String title;
    @b(a = "production_year")
    public String productionYear;
    @b(a = "series_id")
    public String seriesId;
    @b(a = "series_count")
    public String seriesCount;
    @b(a = "series_number")
    public String seriesNumber;
    @b(a = "duration")
    public String duration;
    @b(a = "country")
    public String country;
    /**
     * These lists hold values only when set on this instance, and never survive Java
     * serialization. Read them through the getters, which never return null.
     */
    public transient List<Attribute> attribute;
    public transient List<Category> category;
    public List<Person> person;
    public transient List<Person> actors;
    @b(a = "docType")
    public String docType;
    @b(a = "lastUpdatedFromFile")
    public String lastUpdatedFromFile;

    @b(a = "image")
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
     * Returns a new empty list when unset. Adding to that list stores nothing on this object, so
     * use setCategoryGenre to attach data.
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

    /**
     * Same null rule as getCategoryGenre. A fresh list is built on every call while the field is
     * null.
     */
    public List<Attribute> getAttribute() {
        return attribute == null ? new ArrayList<Attribute>() : attribute;
    }

    public List<Category> getCategory() {
        return category == null ? new ArrayList<Category>() : category;
    }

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
     * Joins the texts of at most the first four actors, each followed by a newline. Six actors
     * give four lines ending in "\n", and no actors give "". A null name is appended as the text
     * "null".
     */
    public String getActorsString() {
        int max = 4;
        String tempString = "";
        int counter = 0;
        for (IKindValue listItem : getActors()) {
            if (counter < max) {
                tempString += listItem.getText() + "\n";
                counter++;
            } else {
                break;
            }
        }
        return tempString;
    }

    /**
     * Returns the text of the first item, in the list chosen for kind, whose own kind equals the
     * argument. That text may be null. Returns "" when nothing matches or kind is not a handled
     * value.
     */
    public String getStringValue(String kind) {
        for (IKindValue value : getList(kind)) {
            // TextUtils.equals accepts null on either side, so items without a kind are skipped
            // instead of throwing.
            if (TextUtils.equals(value.getKind(), kind)) {
                return value.getText();
            }
        }
        return "";
    }

    /**
     * Maps a kind to the list that holds it: "tvtv" to genre categories, "director" to persons,
     * "short" to texts. Any other value gives an empty list. A null kind throws
     * NullPointerException from the string switch.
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
        return new ArrayList<>();
    }

    /**
     * Setters return this so calls can be chained. The list is stored as given, not copied, so
     * later changes by the caller show here.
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
     * The classes below are non-static inner classes, so each instance is tied to an enclosing
     * EpgDataResponse.
     */
    public class Attribute implements IKindValue {

        @b(a = "text")
        private String text;
        @b(a = "kind")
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

        @b(a = "position")
        private String position;
        @b(a = "id")
        private String id;
        @b(a = "text")
        private String text;
        @b(a = "kind")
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
     * A person reports its name as its text. That name is what getActorsString and the "director"
     * lookup return.
     */
    public class Person implements IKindValue {

        @b(a = "name")
        private String name;
        @b(a = "kind")
        private String kind;
        @b(a = "position")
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
     * All getters here are private. Outside code reads image data only through the opt methods of
     * the outer class.
     */
    public class Image {
        @b(a = "image_src_height")
        private String image_src_height;
        @b(a = "image_update")
        private String image_update;
        @b(a = "image_src_width")
        private String image_src_width;
        @b(a = "image_name")
        private String image_name;
        @b(a = "image_source_url")
        private String image_source_url;
        @b(a = "image_source_type")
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
         * Null and empty both become "0". Any other value, numeric or not, is passed through
         * unchanged.
         */
        private String optImage_src_width() {
            return TextUtils.isEmpty(image_src_width) ? "0" : image_src_width;
        }

        private String optImage_src_height() {
            return TextUtils.isEmpty(image_src_height) ? "0" : image_src_height;
        }
    }


    public class Text implements IKindValue {

        @b(a = "kind")
        private String kind;
        @b(a = "text")
        private String text;

        public String getText() {
            return text;
        }

        public String getKind() {
            return kind;
        }
    }

    interface IKindValue {
        String getText();

        String getKind();
    }

    /**
     * Returns null when there is no image. Unlike the size methods below, no default applies.
     */
    public String optImageSourceUrl() {
        return image == null ? null : image.getImage_source_url();
    }

    public String optImageName() {
        return image == null ? null : image.getImage_name();
    }

    /**
     * With no image the width is "0", the same as an image whose width is empty.
     */
    public String optImageScrWidth() {
        return image == null ? "0" : image.optImage_src_width();
    }

    public String optImageSrcHeight() {
        return image == null ? "0" : image.optImage_src_height();
    }
}
