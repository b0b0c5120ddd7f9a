/*
 * Represents a group rule that Gson fills from JSON and that can travel in a Parcel or through
 * Java serialization. The Parcel constructor reads fields in the same order writeToParcel writes
 * them. getBlockType turns the stored integer into a GroupRulesBlockType, falling back to Allowed,
 * and the static helpers scan rule lists by active flag and that block type.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.api.APIConstants.GroupRulesBlockType;
import com.seldevel.sdk.utils.IKeepableClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SeldevelGroupRuleObject implements Parcelable, IKeepableClass, Serializable {

  public static Parcelable.Creator<SeldevelGroupRuleObject> CREATOR = new Parcelable.Creator() {

    public SeldevelGroupRuleObject[] newArray(int size) {
      return new SeldevelGroupRuleObject[size];
    }

    public SeldevelGroupRuleObject createFromParcel(Parcel source) {
      return new SeldevelGroupRuleObject(source);
    }
  };

  @SerializedName(
      value = "RuleID"
  )
  private int mId;

  @SerializedName(
      value = "Name"
  )
  private String mName;

  @SerializedName(
      value = "TagTypeID"
  )
  private int mTagTypeId;

  @SerializedName(
      value = "DynamicDataKey"
  )
  private String mDynamicDataKey;

  @SerializedName(
      value = "TagValue"
  )
  private String mTagValue;

  @SerializedName(
      value = "AllTagValues"
  )
  private List<String> mAllTagValues;

  @SerializedName(
      value = "IsActive"
  )
  private boolean mActive;

  @SerializedName(
      value = "BlockType"
  )
  private int mBlockType;

  /**
   * Starts with an empty tag list; the Parcel constructor builds its list through
   * createStringArrayList instead.
   */
  public SeldevelGroupRuleObject() {
    this.mAllTagValues = new ArrayList();
  }

  protected SeldevelGroupRuleObject(Parcel in) {
    this.mId = in.readInt();
    this.mName = in.readString();
    this.mTagTypeId = in.readInt();
    this.mDynamicDataKey = in.readString();
    this.mTagValue = in.readString();
    this.mAllTagValues = in.createStringArrayList();
    // The boolean travels as an int: writeToParcel sends 1 for true and 0 for false.
    this.mActive = in.readInt() == 1;
    this.mBlockType = in.readInt();
  }

  public int getId() {
    return this.mId;
  }

  public String getName() {
    return this.mName;
  }

  public int getTagTypeId() {
    return this.mTagTypeId;
  }

  public String getDynamicDataKey() {
    return this.mDynamicDataKey;
  }

  public String getTagValue() {
    return this.mTagValue;
  }

  public List<String> getTags() {
    return this.mAllTagValues;
  }

  public boolean isActive() {
    return this.mActive;
  }

  public int getBlockTypeInt() {
    return this.mBlockType;
  }

  /**
   * Only codes from 1 up to values().length - 1 index the enum; 0, negative and too-large codes
   * all yield Allowed. For example, with three enum constants, code 2 picks the third constant and
   * code 5 gives Allowed.
   */
  public GroupRulesBlockType getBlockType() {
    GroupRulesBlockType type = GroupRulesBlockType.Allowed;
    if (this.mBlockType > 0 && this.mBlockType < GroupRulesBlockType.values().length) {
      type = GroupRulesBlockType.values()[this.mBlockType];
    }

    return type;
  }

  /**
   * Returns true at the first rule that is both active and of the given block type; a null or
   * empty list, or no such rule, gives false.
   */
  public static boolean isBlockedAndActive(GroupRulesBlockType type, List<SeldevelGroupRuleObject> rules) {
    if (rules == null) {
      return false;
    } else {
      Iterator iterator = rules.iterator();

      SeldevelGroupRuleObject rule;
      do {
        if (!iterator.hasNext()) {
          return false;
        }

        rule = (SeldevelGroupRuleObject) iterator.next();
      } while (!rule.isActive() || rule.getBlockType() != type);

      return true;
    }
  }

  /**
   * Returns true as soon as any rule is active, whatever its block type; a null or empty list
   * gives false.
   */
  public static boolean anyActiveBlock(List<SeldevelGroupRuleObject> rules) {
    if (rules != null) {
      Iterator iterator = rules.iterator();

      SeldevelGroupRuleObject rule;
      do {
        if (!iterator.hasNext()) {
          return false;
        }

        rule = (SeldevelGroupRuleObject) iterator.next();
      } while (!rule.isActive());

      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the first rule whose block type matches, active or not, or null when none does; unlike
   * the other helpers it does not check for a null list, so a null list throws
   * NullPointerException.
   */
  public static SeldevelGroupRuleObject get(List<SeldevelGroupRuleObject> rules, GroupRulesBlockType type) {
    Iterator iterator = rules.iterator();

    SeldevelGroupRuleObject rule;
    do {
      if (!iterator.hasNext()) {
        rule = null;
        break;
      }

      rule = (SeldevelGroupRuleObject) iterator.next();
    } while (rule.getBlockType() != type);

    return rule;
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.mId);
    dest.writeString(this.mName);
    dest.writeInt(this.mTagTypeId);
    dest.writeString(this.mDynamicDataKey);
    dest.writeString(this.mTagValue);
    dest.writeStringList(this.mAllTagValues);
    dest.writeInt(this.mActive ? 1 : 0);
    dest.writeInt(this.mBlockType);
  }

  /**
   * The action label shows isActive, and the block type is the mapped enum, not the raw code.
   */
  public String toString() {
    return super.toString() + " [" + this.getBlockType().toString() + " | id=" + this.getId() + " | name=" + this
        .getName() + " | action=" + this.isActive() + "]";
  }

  public void setName(String name) {
    this.mName = name;
  }
}
