/*
 * Describes each column of the program table as an enum constant that carries its SQL type and its
 * auto-increment, nullable and primary-key flags, exposed through the Column interface.
 * ProgramDatabase builds its SQL from these constants' names, so the constant name is the column
 * name.
 */
package com.seldevel.sdk.logic.database;

public enum ProgramColumn implements Column {

    _ID("INTEGER", true, false, true),
    PROGRAM_NAME("varchar", false, true, false),
    PROGRAM_START("long", false, false, false),
    PROGRAM_END("long", false, false, false),
    PROGRAM_DESC("varchar", false, false, false),
    CHANNEL_ID("varchar", false, false, false),
    PROGRAM_ID("varchar", false, true, false);

    private String mDatatype;
    private boolean mAi;
    private boolean mNullable;
    private boolean mPrimaryKey;

    ProgramColumn(String datatype, boolean ai, boolean nullable, boolean primaryKey) {
        mDatatype = datatype;
        mAi = ai;
        mNullable = nullable;
        mPrimaryKey = primaryKey;
    }

    /**
     * @return the name
     */
    @Override
    public final String getName() {
        // An enum's toString() returns the constant name unless overridden, so PROGRAM_START
        // yields "PROGRAM_START"; renaming a constant changes the column name used in every query.
        return toString();
    }

    /**
     * @return the datatype
     */
    @Override
    public final String getDatatype() {
        return mDatatype;
    }

    /**
     * @return the ai
     */
    @Override
    public final boolean isAutoIncrement() {
        return mAi;
    }

    /**
     * @return the nullable
     */
    @Override
    public final boolean isNullable() {
        return mNullable;
    }

    @Override
    public final boolean isPrimaryKey() {
        return mPrimaryKey;
    }
}
