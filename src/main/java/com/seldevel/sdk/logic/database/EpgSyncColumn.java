/*
 * Describes the columns of tbl_epgsync for EpgOpenHelper: each constant carries its SQL type and
 * flags, and its enum name is the column name.
 */
package com.seldevel.sdk.logic.database;

/**
 * represents the database table tbl_epgsync
 */
public enum EpgSyncColumn
    implements Column {
  /*
   * The Rowid alias.
   */
  _ID("INTEGER", true, true, true),

  /*
   * Holds the channel id
   */
  CHANNEL_ID("INTEGER", false, false, false),
  /*
   * holds the day id
   */
  DAY_ID("long", false, false, false),
  /*
   * holds the update time
   */
  UPDATE_TIME("long", false, false, false);

  private final boolean mPrimaryKey;

  private String mDatatype;
  private boolean mAi;
  private boolean mNullable;

  /**
   * Arguments come as type, autoincrement, nullable, primary key, so _ID is an autoincrementing
   * primary key and the other columns are NOT NULL.
   */
  private EpgSyncColumn(String datatype, boolean ai, boolean nullable,
      boolean primaryKey) {
    this.mDatatype = datatype;
    this.mAi = ai;
    this.mNullable = nullable;
    this.mPrimaryKey = primaryKey;
  }

  public final String getDatatype() {
    return this.mDatatype;
  }

  public final boolean isAutoIncrement() {
    return this.mAi;
  }

  public final boolean isNullable() {
    return this.mNullable;
  }

  /**
   * The enum does not override toString, so this is the constant's name exactly as spelled.
   */
  public final String getName() {
    return toString();
  }

  @Override
  public final boolean isPrimaryKey() {
    return mPrimaryKey;
  }

}
