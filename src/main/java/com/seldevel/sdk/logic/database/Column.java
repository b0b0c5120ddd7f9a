package com.seldevel.sdk.logic.database;

/**
 * Describes one table column: its SQL name, declared type and constraint flags.
 */
public interface Column {

    /**
     * @return the name
     */
    public String getName();

    /**
     * @return the datatype
     */
    public String getDatatype();

    /**
     * @return the ai
     */
    public boolean isAutoIncrement();

    /**
     * @return the nullable
     */
    public boolean isNullable();

    public boolean isPrimaryKey();

}
