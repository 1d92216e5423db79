/*
 * Keeps every table in one SQLite file; the tables are created from the Tables definitions on
 * first open and rebuilt empty when the helper's version rises. Reads copy each cursor row into a
 * ContentValues, typed by the value's storage class, and always close the cursor. Writes go
 * straight to the writable database, and save updates matching rows before falling back to an
 * insert. beginTransaction is paired with endTransaction, which always commits.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The handlers' local SQLite store. Rows come back as ContentValues (integers as Long, so
 * getAsInteger and getAsBoolean read them). Where clauses are the callers' SQL.
 */
public class Database extends SQLiteOpenHelper {

    /** Table name and its column definitions. Integer columns default to 0. */
    private static final String[][] Tables = {
        { "Actions", "identifier TEXT, createdOn INTEGER DEFAULT 0, action INTEGER DEFAULT 0, targetIdentifier TEXT, data TEXT, userId INTEGER DEFAULT 0, projectId INTEGER DEFAULT 0" },
        { "Events", "identifier TEXT, clName TEXT, timestamp INTEGER DEFAULT 0, isInAgenda INTEGER DEFAULT 0, isSynced INTEGER DEFAULT 0" },
        { "LikesUser", "targetIdentifier TEXT, createdOn INTEGER DEFAULT 0, isLiked INTEGER DEFAULT 0, isSynced INTEGER DEFAULT 0" },
        { "LikesGlobal", "targetIdentifier TEXT, count INTEGER DEFAULT 0" },
        { "Shares", "targetIdentifier TEXT, count INTEGER DEFAULT 0" },
        { "GameResults", "userId INTEGER DEFAULT 0, gameId INTEGER DEFAULT 0, count INTEGER DEFAULT 0, badge INTEGER DEFAULT 0, points INTEGER DEFAULT 0" },
        { "Users", "identifier TEXT, userId INTEGER DEFAULT 0, isActive INTEGER DEFAULT 0, isVisible INTEGER DEFAULT 0, state INTEGER DEFAULT 0, isAuthenticated INTEGER DEFAULT 0, roleId INTEGER DEFAULT 0, isConfirmed INTEGER DEFAULT 0, loginName TEXT, title TEXT, photoHash TEXT, photoExtension TEXT, photoWidth INTEGER DEFAULT 0, photoHeight INTEGER DEFAULT 0, metadatas TEXT, answers TEXT" },
        { "Projects", "id INTEGER DEFAULT 0, identifier TEXT, name TEXT, isActive INTEGER DEFAULT 0, startsOn INTEGER DEFAULT 0, endsOn INTEGER DEFAULT 0, color1 TEXT, color2 TEXT, location TEXT, supportsGamification INTEGER DEFAULT 0, supportsQRCode INTEGER DEFAULT 0" },
        { "Metadatas", "id INTEGER DEFAULT 0, name TEXT" },
        { "Questions", "identifier TEXT, text TEXT, typeId INTEGER DEFAULT 0, condition TEXT, selectTypeId INTEGER DEFAULT 0, dateTypeId INTEGER DEFAULT 0, keyboardTypeId INTEGER DEFAULT 0, inputTypeId INTEGER DEFAULT 0" },
        { "QuestionsAnswers", "identifier TEXT, text TEXT, identifierQuestion TEXT" },
        { "Timeline", "delegate TEXT, identifier TEXT, containerClass TEXT, dateShow INTEGER DEFAULT 0" },
    };

    //region "Constructors / Destructor"
    public Database(Context context) {
        // Version 1; raising it runs onUpgrade, which drops and recreates every table, so all
        // stored rows are lost.
        super(context, "p865.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : Tables) {
            // The tables have no primary key or unique column, so duplicates are avoided only by
            // the where clauses callers pass to save.
            db.execSQL("CREATE TABLE " + table[0] + " (" + table[1] + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String[] table : Tables) {
            // IF EXISTS lets a table missing from the old schema pass without error.
            db.execSQL("DROP TABLE IF EXISTS " + table[0]);
        }
        onCreate(db);
    }
    //endregion "Constructors / Destructor"

    //region "Public"
    public ArrayList<ContentValues> select(String table) {
        return select(table, null, null);
    }

    public ArrayList<ContentValues> select(String table, String where) {
        return select(table, where, null);
    }

    /**
     * The argument order differs: here where comes before columns, while in the four-argument form
     * it comes after.
     */
    public ArrayList<ContentValues> select(String table, String where, String[] columns) {
        return select(table, columns, where, null);
    }

    /**
     * The rows matching where (all when null) with its "?" replaced by whereArgs, with the given
     * columns (all when null).
     */
    public ArrayList<ContentValues> select(String table, String[] columns, String where, String[] whereArgs) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        // Reads also use the writable database, which opens the file and, on first use, creates it
        // through onCreate.
        Cursor cursor = getWritableDatabase().query(table, columns, where, whereArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    // The type is read for each value, since SQLite lets each value have its own
                    // storage class.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row.put(name, cursor.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: row.put(name, cursor.getDouble(i)); break;
                        case Cursor.FIELD_TYPE_STRING: row.put(name, cursor.getString(i)); break;
                        case Cursor.FIELD_TYPE_BLOB: row.put(name, cursor.getBlob(i)); break;
                        // A NULL column becomes an explicit null entry, so containsKey is true
                        // while the value is null.
                        default: row.putNull(name); break;
                    }
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /** Inserts a row. */
    public void save(String table, ContentValues values) {
        // Columns missing from values take their DEFAULT, for example 0 for the integer columns.
        getWritableDatabase().insert(table, null, values);
    }

    /** Updates the rows matching where, or inserts the values when none does. */
    public void save(String table, ContentValues values, String where) {
        save(table, values, where, null);
    }

    public void save(String table, ContentValues values, String where, String[] whereArgs) {
        // update changes every matching row, and a null where matches all rows, so the insert then
        // happens only when the table is empty; for example, with where "targetIdentifier = 'x'"
        // and no such row, update returns 0 and the values become a new row.
        if (getWritableDatabase().update(table, values, where, whereArgs) == 0) {
            save(table, values);
        }
    }

    public void remove(String table) {
        remove(table, null);
    }

    public void remove(String table, String where) {
        // A null where deletes every row; unlike select, this form binds no arguments.
        getWritableDatabase().delete(table, where, null);
    }

    public int rowCount(String table) {
        return rowCount(table, null);
    }

    public int rowCount(String table, String where) {
        Cursor cursor = getWritableDatabase().query(table, new String[] { "COUNT(*)" }, where, null, null, null, null);
        try {
            // COUNT(*) returns a single row; the moveToFirst check falls back to 0 if none comes
            // back.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** Removes every row of every table. */
    public void reset() {
        SQLiteDatabase db = getWritableDatabase();
        for (String[] table : Tables) {
            // Deletes the rows but keeps the tables and the schema version.
            db.delete(table[0], null, null);
        }
    }

    public void beginTransaction() {
        // Android ties a transaction to the calling thread, so endTransaction belongs on the same
        // thread.
        getWritableDatabase().beginTransaction();
    }

    /** Commits what was done since beginTransaction. */
    public void endTransaction() {
        SQLiteDatabase db = getWritableDatabase();
        // Marked successful unconditionally, so each begin/end pair commits what ran between them.
        db.setTransactionSuccessful();
        db.endTransaction();
    }
    //endregion "Public"
}
