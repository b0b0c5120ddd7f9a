/*
 * Keeps EPG programs per channel in SQLite: one row per program in tbl_epgprograms and any number
 * of name/value rows in tbl_epgprograms_properties, linked by the program's row id; sync records
 * are read from tbl_epgsync. insertPrograms first deletes the channel's programs overlapping the
 * rest of the given day, then any stored rows sharing the incoming unique ids, and then writes
 * each program with its tags, meta tags and five internal extras in one transaction.
 * loadProperties reads that property table back into EPGProgram objects keyed by row id. Every
 * method works on the public database field, which no code in this class assigns, so it must be
 * open before any call.
 */
package com.seldevel.sdk.logic.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.epg.EpgManager;
import com.seldevel.sdk.utils.SeldevelKeyMultiValueContainer;
import com.seldevel.sdk.utils.Utils;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class ProgramDatabase implements Closeable {
    /**
     * Shared by every query and transaction here and closed by close(); no method in this class
     * opens or assigns it.
     */
    public SQLiteDatabase database;
    public EpgOpenHelper helper;
    private static ProgramDatabase instance;
    /**
     * Property names written with type INTERNAL; the constant name is stored as PROPERTY_NAME and
     * loadProperties matches on it, so renaming a constant leaves rows already stored under the
     * old name unread.
     */
    enum ExtraKey {
        LIKECOUNT,
        EPG_ID,
        IMAGE_URL,
        LARGE_IMAGE_URL,
        MEDIA_ID;
    }

    private ProgramDatabase() {
    }

    /**
     * Creates the single instance on first call; its database field stays null until something
     * outside this class assigns it.
     */
    public static ProgramDatabase getInstance() {
        if (instance == null) {
            instance = new ProgramDatabase();
        }
        return instance;
    }

    /**
     * Returns every tbl_epgsync row, ordered by UPDATE_TIME ascending; an empty table yields an
     * empty array.
     */
    public final ProgramSyncRecord[] getSyncRecords() {
        String[] projection = new String[]{
                EpgSyncColumn._ID.toString(),
                EpgSyncColumn.DAY_ID.toString(),
                EpgSyncColumn.UPDATE_TIME.toString(),
                EpgSyncColumn.CHANNEL_ID.toString()};
        String sortOrder =
                EpgSyncColumn.UPDATE_TIME.toString() + " ASC";

        Cursor c = database.query(
                "tbl_epgsync",
                projection,
                null,
                null,
                null,
                null,
                sortOrder);

        // Sized from getCount so every cursor row gets exactly one slot.
        ProgramSyncRecord[] übergebenesArray = new ProgramSyncRecord[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            ProgramSyncRecord epgSyncRecord = new ProgramSyncRecord();
            // Column indexes follow the projection order: 0 _ID, 1 DAY_ID, 2 UPDATE_TIME, 3
            // CHANNEL_ID; the channel id is read back as an int.
            epgSyncRecord.syncId = c.getInt(0);
            epgSyncRecord.dayId = c.getLong(1);
            epgSyncRecord.updateTime = c.getLong(2);
            epgSyncRecord.channelId = c.getInt(3);
            übergebenesArray[i] = epgSyncRecord;
            i++;
        }
        c.close();
        return übergebenesArray;
    }

    /**
     * Returns UPDATE_TIME of the row for this channel and day, or 0 when there is none; the day id
     * is bound as its decimal text, e.g. 20 becomes "20".
     */
    public final long getLastUpdateTime(long dayId, String channelId) {
        long lastUpdateTime = 0;
        String[] projection = new String[]{
                EpgSyncColumn.UPDATE_TIME.toString()
        };

        String selection =
                EpgSyncColumn.CHANNEL_ID.toString() + " = ? AND " + EpgSyncColumn.DAY_ID.toString() + " = ?";
        String[] selectionArgs = {channelId, String.valueOf(dayId)};
        Cursor c = database.query(
                "tbl_epgsync",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null);
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "getLastUpdateTime, recived result count of  "
                + c.getCount());
        // No sort order is given, so if several rows match, which one is read first is left to
        // SQLite.
        if (c.moveToFirst()) {
            lastUpdateTime = c.getLong(0);
        }
        c.close();
        return lastUpdateTime;
    }

    /**
     * Replaces the stored programs for one channel and day. The two delete steps run before
     * beginTransaction, so a failure inside the insert loop rolls back only the inserts; the
     * exception is logged and the method still returns normally.
     */
    public final void insertPrograms(long timeMillis, String channelId, List<EPGProgram> programs) {
        // A null list or channel id logs a fresh Exception to capture the stack and returns before
        // any database work.
        if (programs == null || channelId == null) {
            SeldevelSDK.getLogger();
            Logger.info(ProgramDatabase.class.getName(), String.format("channelId (%s) or programs (%s) are null, stack dumping and returning",
                    Utils.nullSafeToString(channelId), Utils.nullSafeToString(programs)), new Exception());
            return;
        }
        long time = System.currentTimeMillis();
        SeldevelSDK.getLogger();
        Logger.info(ProgramDatabase.class.getName(), ">> SeldevelDatabaseManager insertAllWithoutUpdate "
                + channelId + "| programs->size - " + programs.size());
        // deleteAllPrograms clears the time window first; cleanupPrograms then removes stored rows
        // of this channel with any incoming unique id, so re-inserting a program that lies outside
        // the window does not leave a duplicate.
        deleteAllPrograms(timeMillis, channelId);
        cleanupPrograms(channelId, programs);
        database.beginTransaction();
        try {
            // The binding indexes below follow this column order: 1 CHANNEL_ID, 2 PROGRAM_END, 3
            // PROGRAM_START, 4 PROGRAM_NAME, 5 PROGRAM_DESC, 6 PROGRAM_ID.
            String sql = String.format("INSERT INTO %s (%s,%s,%s,%s,%s,%s) VALUES (?,?,?,?,?,?)",
                    "tbl_epgprograms",
                    ProgramColumn.CHANNEL_ID.toString(),
                    ProgramColumn.PROGRAM_END.toString(),
                    ProgramColumn.PROGRAM_START.toString(),
                    ProgramColumn.PROGRAM_NAME.toString(),
                    ProgramColumn.PROGRAM_DESC.toString(),
                    ProgramColumn.PROGRAM_ID.toString());
            // Bindings: 1 type number, 2 the program's row id, 3 property name, 4 property value.
            String propsInsertSql = String.format("INSERT INTO %s (%s,%s,%s,%s) VALUES (?,?,?,?)",
                    "tbl_epgprograms_properties",
                    ProgramPropertyColumn.PROERTY_TYPE.toString(),
                    ProgramPropertyColumn.PROGRAM_ID.toString(),
                    ProgramPropertyColumn.PROPERTY_NAME.toString(),
                    ProgramPropertyColumn.PROPERTY_VALUE.toString());
            // Each statement is compiled once and reused for every program, so clearBindings runs
            // before each reuse to drop the previous program's values.
            SQLiteStatement compileStatementProps = database.compileStatement(propsInsertSql);
            SQLiteStatement compileStatementProgs = database.compileStatement(sql);

            for (EPGProgram program : programs) {

                compileStatementProgs.clearBindings();

                String desc = program.getProgramDescription();
                // bindString throws on null, so a missing description is stored as an empty
                // string.
                if (desc == null) {
                    desc = "";
                }

                compileStatementProgs.bindString(1, program.getEPGChannelIdStr());
                // Start and end are stored as epoch milliseconds from getTime(), which the range
                // checks in deleteAllPrograms compare against.
                compileStatementProgs.bindLong(2, program.getProgramEndTime().getTime());
                compileStatementProgs.bindLong(3, program.getProgramStartTime().getTime());
                compileStatementProgs.bindString(4, program.getProgramName());
                compileStatementProgs.bindString(5, desc);
                compileStatementProgs.bindString(6, program.getUniqueId());

                // executeInsert returns the new row id (the auto-increment _ID); it is narrowed to
                // int and used as PROGRAM_ID for every property row of this program.
                int lastInsertRowId = (int) compileStatementProgs.executeInsert();

                // Tags and meta tags are written as one row per key/value pair, under type TAG and
                // META respectively.
                insertProperties(ProgramProperties.PropertyType.TAG, lastInsertRowId, compileStatementProps, program.getTags());
                insertProperties(ProgramProperties.PropertyType.META, lastInsertRowId, compileStatementProps, program.getMetaTags());

                compileStatementProps.clearBindings();
                // The next five inserts store the INTERNAL extras as text: the like counter and
                // EPG identifier through String.valueOf, and the image URLs and media id with null
                // replaced by "".
                compileStatementProps.bindLong(1, ProgramProperties.PropertyType.INTERNAL.asInt());
                compileStatementProps.bindLong(2, lastInsertRowId);
                compileStatementProps.bindString(3, ExtraKey.LIKECOUNT.toString());
                compileStatementProps.bindString(4, String.valueOf(program.getLikeCounter()));
                compileStatementProps.executeInsert();

                compileStatementProps.clearBindings();
                compileStatementProps.bindLong(1, ProgramProperties.PropertyType.INTERNAL.asInt());
                compileStatementProps.bindLong(2, lastInsertRowId);
                compileStatementProps.bindString(3, ExtraKey.EPG_ID.toString());
                compileStatementProps.bindString(4, String.valueOf(program.getEPGProgramIdentifier()));
                compileStatementProps.executeInsert();

                compileStatementProps.clearBindings();
                compileStatementProps.bindLong(1, ProgramProperties.PropertyType.INTERNAL.asInt());
                compileStatementProps.bindLong(2, lastInsertRowId);
                compileStatementProps.bindString(3, ExtraKey.IMAGE_URL.toString());
                compileStatementProps.bindString(4, program.getProgramImageUrl() == null ? "" : program.getProgramImageUrl());
                compileStatementProps.executeInsert();

                compileStatementProps.clearBindings();
                compileStatementProps.bindLong(1, ProgramProperties.PropertyType.INTERNAL.asInt());
                compileStatementProps.bindLong(2, lastInsertRowId);
                compileStatementProps.bindString(3, ExtraKey.LARGE_IMAGE_URL.toString());
                compileStatementProps.bindString(4, program.getProgramLargeImageUrl() == null ? "" : program.getProgramLargeImageUrl());
                compileStatementProps.executeInsert();

                compileStatementProps.clearBindings();
                compileStatementProps.bindLong(1, ProgramProperties.PropertyType.INTERNAL.asInt());
                compileStatementProps.bindLong(2, lastInsertRowId);
                compileStatementProps.bindString(3, ExtraKey.MEDIA_ID.toString());
                compileStatementProps.bindString(4, program.getProgramMediaId() == null ? "" : program.getProgramMediaId());
                compileStatementProps.executeInsert();
            }
            // Reached only when every insert succeeded; otherwise endTransaction rolls back all
            // program and property inserts made by this call.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            SeldevelSDK.getLogger();
            Logger.info(ProgramDatabase.class.getName(), "insertAllWithoutUpdate | Failed data transaction", e);
        } finally {
            database.endTransaction();
        }
        SeldevelSDK.getLogger();
        Logger.info(ProgramDatabase.class.getName(), "<< SeldevelDatabaseManager insertAllWithoutUpdate "
                + channelId + "| programs->size - " + programs.size()
                + " took "
                + (System.currentTimeMillis() - time)
                + "ms");
    }

    /**
     * Deletes stored programs of this channel whose PROGRAM_ID is among the incoming unique ids,
     * plus their properties. For channel "7" and ids "a","b" the selection is "CHANNEL_ID = ? AND
     * PROGRAM_ID IN (?, ?)" with args ["7","a","b"]; an empty list gives "IN ()", which SQLite
     * accepts and which matches nothing.
     */
    private void cleanupPrograms(String channelId, List<EPGProgram> programs) {
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), ">> SeldevelDatabaseManager cleanup " + channelId);
        String[] projection = new String[]{
                ProgramColumn._ID.toString()
        };
        String selection = ProgramColumn.CHANNEL_ID.toString() + " = ? AND " +
                ProgramColumn.PROGRAM_ID.toString() + " IN (" + placeholders(programs.size()) + ")";
        // One slot more than programs: slot 0 holds the channel id, and the rest hold the unique
        // ids in list order, matching the placeholders.
        String[] selectionArgs = new String[programs.size() + 1];
        selectionArgs[0] = channelId;
        int argIndex = 1;
        for (EPGProgram program : programs) {
            // String.valueOf turns a null unique id into the text "null".
            selectionArgs[argIndex++] = String.valueOf(program.getUniqueId());
        }

        Cursor c = database.query(
                "tbl_epgprograms",                      // The table to query
                projection,                             // The columns to return
                selection,                              // The columns for the WHERE clause
                selectionArgs,                          // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                null                               // The sort order
        );
        List<Integer> ids = new ArrayList<>();

        while (c.moveToNext()) {
            ids.add(c.getInt(0));
        }
        c.close();

        // Both deletes use the same _ID list, because property rows store the program's _ID as
        // their PROGRAM_ID; the ids are joined in as numeric literals, not bound.
        if (ids.size() > 0) {
            database.delete("tbl_epgprograms",
                    "" + ProgramColumn._ID.toString() + " IN (" + joinIds(ids) + ")", null);
            database.delete("tbl_epgprograms_properties",
                    "" + ProgramPropertyColumn.PROGRAM_ID.toString() + " IN (" + joinIds(ids) + ")", null);
        }
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "<< SeldevelDatabaseManager cleanup " + channelId + " nuked "
                + ids.size() + " programs");
    }

    /**
     * Writes one property row per key/value pair, so a key with three values gives three rows; an
     * empty container writes nothing. The caller's transaction covers these inserts.
     */
    private static void insertProperties(ProgramProperties.PropertyType type, int lastInsertRowId, SQLiteStatement propertiesSqlStatment, SeldevelKeyMultiValueContainer epgProgramItemHashMap) {
        for (String key : epgProgramItemHashMap.multiValues.keySet()) {
            for (String value : epgProgramItemHashMap.getValues(key)) {
                propertiesSqlStatment.clearBindings();
                propertiesSqlStatment.bindLong(1, type.asInt());
                propertiesSqlStatment.bindLong(2, lastInsertRowId);
                propertiesSqlStatment.bindString(3, key);
                propertiesSqlStatment.bindString(4, value);
                propertiesSqlStatment.executeInsert();
            }
        }
    }

    /**
     * Deletes this channel's programs that overlap the day from timeMillis to the end of its day
     * (end after timeMillis, start before the day's end), together with their properties.
     */
    public final void deleteAllPrograms(long timeMillis, String channelId) {
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), ">> SeldevelDatabaseManager deleteAll " + channelId);

        // The window is open on both ends: PROGRAM_END > timeMillis and PROGRAM_START < day end,
        // so a program that ends exactly at timeMillis is kept.
        String selection = "" + ProgramColumn.PROGRAM_END.toString() + " > ? AND " +
                ProgramColumn.PROGRAM_START.toString() + " < ? AND " +
                ProgramColumn.CHANNEL_ID.toString() + " = ?";
        Calendar singleDay = Calendar.getInstance();
        singleDay.setTimeInMillis(timeMillis);
        // The day end comes from EpgManager.dayEndMillis for the calendar set to timeMillis, so
        // the window runs from timeMillis itself, not from the start of the day, to that end.
        String[] selectionArgs = {String.valueOf(timeMillis), String.valueOf(EpgManager.dayEndMillis(singleDay)), channelId};

        // the channel id is bound as an argument instead of being formatted into the query
        String sql = String.format("DELETE FROM %s WHERE %s IN (SELECT %s FROM %s WHERE %s = ? AND %s > %s AND %s < %s)",

                "tbl_epgprograms_properties",
                ProgramPropertyColumn.PROGRAM_ID.toString(),
                ProgramColumn._ID.toString(),
                "tbl_epgprograms",
                ProgramColumn.CHANNEL_ID.toString(),
                ProgramColumn.PROGRAM_END.toString(),
                String.valueOf(timeMillis),
                ProgramColumn.PROGRAM_START.toString(),
                String.valueOf(EpgManager.dayEndMillis(singleDay))
        );

        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "deletion query - " + sql);
        // Properties are removed first because their subquery finds the program rows; deleting the
        // programs first would leave the subquery nothing to match and the properties behind.
        database.execSQL(sql, new Object[]{channelId});

        database.delete("tbl_epgprograms", selection, selectionArgs);
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "<< SeldevelDatabaseManager deleteAll " + channelId);
    }

    /**
     * Creates the EPGProgram subclass set in ApiManager.epgProgramClass through its public
     * no-argument constructor; a null class, or any failure to construct it, yields a plain
     * EPGProgram, and the failure is logged.
     */
    public final EPGProgram newProgram() {
        final Class<? extends EPGProgram> klass = ApiManager.getInstance().epgProgramClass;

        if (klass == null) {
            return new EPGProgram();
        } else {
            try {
                final Constructor<? extends EPGProgram> constructor = klass.getConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Throwable e) {
                SeldevelSDK.getLogger();
                Logger.error(getClass().getName(),
                        "EPGProgram class failed initiating (" + klass.getName() + ")", e);
            }
        }
        return new EPGProgram();
    }

    /**
     * Fills the given programs, keyed by their row _ID, from the property table. A row (2,
     * "LIKECOUNT", "15", 42) sets programs.get(42)'s like counter to 15; rows with an unknown type
     * or name are skipped, and an empty map gives "IN ()", which reads nothing.
     */
    public final void loadProperties(Map<Integer, EPGProgram> programs) {
        String[] projection = new String[]
                {ProgramPropertyColumn.PROERTY_TYPE.toString(),
                        ProgramPropertyColumn.PROPERTY_NAME.toString(),
                        ProgramPropertyColumn.PROPERTY_VALUE.toString(),
                        ProgramPropertyColumn.PROGRAM_ID.toString()};

        // The keys are joined in as numeric literals, so no selection args are passed.
        String selection = ProgramPropertyColumn.PROGRAM_ID.toString() + " IN (" + joinIds(programs.keySet()) + ")";

        Cursor c = database.query(
                "tbl_epgprograms_properties",             // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the WHERE clause
                null,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null,                                     // The sort order
                null
        );

        while (c.moveToNext()) {
            int property = c.getInt(0);
            String name = c.getString(1);
            String value = c.getString(2);
            // The selection lists only the map's keys, so every returned row's id is one of those
            // keys.
            EPGProgram object = programs.get(c.getInt(3));
            if (property == ProgramProperties.PropertyType.TAG.asInt()) {
                object.getTags().addValue(name, value);
            } else if (property == ProgramProperties.PropertyType.META.asInt()) {
                object.getMetaTags().addValue(name, value);
            } else if (property == ProgramProperties.PropertyType.INTERNAL.asInt()) {
                if (name.equals(ExtraKey.LIKECOUNT.toString())) {
                    int likeCount = Utils.parseIntOrMinusOne(value);
                    // parseIntOrMinusOne gives -1 for unparseable text; any negative like count is
                    // skipped, while an EPG id must be above 0 to be set.
                    if (likeCount >= 0) {
                        object.setLikeCounter(likeCount);
                    }
                } else if (name.equals(ExtraKey.EPG_ID.toString())) {
                    int epgProgramIdentifier = Utils.parseIntOrMinusOne(value);
                    if (epgProgramIdentifier > 0) {
                        object.setEPGProgramIdentifier(epgProgramIdentifier);
                    }
                } else if (name.equals(ExtraKey.IMAGE_URL.toString())) {
                    object.setProgramImageUrl(value);
                } else if (name.equals(ExtraKey.LARGE_IMAGE_URL.toString())) {
                    object.setProgramLargeImageUrl(value);
                } else if (name.equals(ExtraKey.MEDIA_ID.toString())) {
                    object.setProgramMediaId(value);
                }
            }
        }
        c.close();
    }

    /**
     * Joins the ids with ", " and no trailing separator: [3, 8, 12] gives "3, 8, 12", and an empty
     * collection gives "".
     */
    private static String joinIds(Collection<Integer> set) {
        String result = "";
        int iteration = 1;
        for (Integer key : set) {
            result += String.valueOf(key) + (iteration == set.size() ? "" : ", ");
            iteration++;
        }
        return result;
    }

    /**
     * Builds the bound placeholders for an IN list: 3 gives "?, ?, ?" and 0 gives "".
     */
    private static String placeholders(int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++) {
            result.append(i == 0 ? "?" : ", ?");
        }
        return result.toString();
    }

    /**
     * A non-static inner class, so each instance also holds its ProgramDatabase; the fields are
     * filled by getSyncRecords.
     */
    public final class ProgramSyncRecord {
        public int channelId;
        public int syncId;
        public long dayId;
        public long updateTime;
    }

    /**
     * Deletes each given program by its unique id, and its properties by its internal SDK id,
     * inside one transaction. Any Throwable rolls everything back and returns false; an empty
     * array returns true.
     */
    public final boolean deleteReminders(EPGProgram[] reminders) {
        database.beginTransaction();
        try {
            for (EPGProgram epgProgram : reminders) {
                String selection = ProgramColumn.PROGRAM_ID.getName() + " = ?";
                String[] selectionArgs = {epgProgram.getUniqueId()};
                database.delete("tbl_epgprograms",
                        selection, selectionArgs);
                String selectionProps =
                        ProgramPropertyColumn.PROGRAM_ID.getName() + " = " + epgProgram.getInternalSdkId();
                database.delete("tbl_epgprograms_properties",
                        selectionProps, null);
            }
            database.setTransactionSuccessful();
        } catch (Throwable t) {
            SeldevelSDK.getLogger();
            Logger.info(ProgramDatabase.class.getName(), "Failed database transacation (deleteReminders)", t);
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }

    @Override
    public final void close() throws IOException {
        // Closes the shared connection; the singleton keeps this closed database, and nothing here
        // reopens it.
        database.close();
    }
}
