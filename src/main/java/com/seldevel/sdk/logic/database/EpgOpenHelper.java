/*
 * Creates and opens the SQLite database for EPG programs, their properties and sync records.
 * onCreate builds each table from the constants of a Column enum, so a table's columns follow its
 * enum in declaration order. onOpen adds indexes each time the database opens, and onUpgrade
 * leaves an existing database unchanged.
 */
package com.seldevel.sdk.logic.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public final class EpgOpenHelper
    extends SQLiteOpenHelper {

  /**
   * SQLiteOpenHelper calls onUpgrade only when a stored database has a lower version than this.
   */
  private static final int DATABASE_VERSION = 1;

  public EpgOpenHelper(Context context, String dbName) {
    super(context, dbName, null, DATABASE_VERSION);

  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    db.execSQL(buildCreateTableSql("tbl_epgprograms",
        ProgramColumn.values()));
    db.execSQL(buildCreateTableSql("tbl_epgprograms_properties",
        ProgramPropertyColumn.values()));
    db.execSQL(buildCreateTableSql("tbl_epgsync",
        EpgSyncColumn.values()));
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // do nothing here
  }

  @Override
  public final void onOpen(SQLiteDatabase db) {
    super.onOpen(db);
    // IF NOT EXISTS turns these statements into no-ops after the first open, so running them on
    // every open is harmless.
    final String programsidx = "CREATE INDEX IF NOT EXISTS programs_time ON "
        + "tbl_epgprograms" + " ( "
        + ProgramColumn.PROGRAM_START.toString() + ", "
        + ProgramColumn.PROGRAM_END.toString() + " )";
    final String propsidx = "CREATE INDEX IF NOT EXISTS programs_props ON "
        + "tbl_epgprograms_properties" + " ( "
        + ProgramPropertyColumn.PROGRAM_ID + " )";
    db.execSQL(programsidx);
    db.execSQL(propsidx);
  }

  /**
   * Each column becomes its quoted name, its type, optional PRIMARY KEY and AUTOINCREMENT, then
   * NULL or NOT NULL, with a comma after all but the last column. Unset flags leave blank gaps
   * that SQLite ignores, so PROGRAM_ID gives "PROGRAM_ID" INTEGER, gaps, NOT NULL and a comma.
   */
  private static String buildCreateTableSql(String tableName, Column[] columns) {
    String sqlTableColumns = "";
    for (int i = 0; i < columns.length; i++) {
      sqlTableColumns = sqlTableColumns.concat(String.format(Locale.ENGLISH,
          "\"%s\" %s %s %s %s %s", columns[i].getName(),
          columns[i].getDatatype(), columns[i].isPrimaryKey() ? "PRIMARY KEY"
              : "", columns[i].isAutoIncrement() ? "AUTOINCREMENT" : "", columns[i]
              .isNullable() ? "NULL" : "NOT NULL", (i == columns.length - 1 ? ""
              : ", ")));

    }

    return String.format(Locale.ENGLISH, "CREATE TABLE %s (%s)", tableName,
        sqlTableColumns);
  }
}
