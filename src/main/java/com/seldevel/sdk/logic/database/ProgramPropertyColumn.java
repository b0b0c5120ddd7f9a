/*
 * Lists the columns of tbl_epgprograms_properties, name and value rows tied to a PROGRAM_ID;
 * EpgOpenHelper builds the table from them and indexes PROGRAM_ID.
 */
package com.seldevel.sdk.logic.database;

public enum ProgramPropertyColumn
    implements Column {
  /**
   * Flags follow the constructor order type, autoincrement, nullable, primary key; constant names,
   * spelled as they stand, become the column names.
   */
  _ID("INTEGER", true, true, true), PROGRAM_ID("INTEGER", false, false,
      false), PROERTY_TYPE("INTEGER", false, false, false), PROPERTY_NAME(
      "varchar", false, false, false), PROPERTY_VALUE("varchar", false, false,
      false);

  private final boolean mPrimaryKey;

  private String mDatatype;
  private boolean mAi;
  private boolean mNullable;

  private ProgramPropertyColumn(String datatype, boolean ai, boolean nullable,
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

  public final String getName() {
    return toString();
  }

  @Override
  public final boolean isPrimaryKey() {
    return mPrimaryKey;
  }
}
