/*
 * Defines the SQLite schema for the app's local store: accounts, cached mail folders, envelopes
 * and messages, address-book groups and contacts, calendar events and drafts. Most tables keep an
 * object as a blob next to a few plain columns used for lookup and uniqueness. The Android helper
 * base class calls onCreate for a new file and onUpgrade when the stored version is lower than the
 * one passed to the constructor.
 */
package com.tortalia.hibox.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Schema version used by the shorter constructors; raising it makes the base class run
     * onUpgrade on an existing file whose stored version is lower.
     */
    private static final int VERSION = 6;
    private static final String TAG = "DatabaseHelper";

    public DatabaseHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DatabaseHelper(Context context, String name) {
        // Chains through the three-argument constructor with VERSION, then passes a null cursor
        // factory so the platform default is used.
        this(context, name, VERSION);
    }

    public DatabaseHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Create database(" + db.getPath() + ")("
                + db.getPageSize() + "/" + db.getMaximumSize() + ")");
        // The unique clauses define the row keys: one envelope or message per folder and uid, one
        // draft per id, one calendar event per id and rid.
        db.execSQL("create table account(account blob)");
        db.execSQL("create table local_folder(localfolder blob)");
        db.execSQL("create table local_envelope(folder text, uid integer, envelope blob, unique(folder, uid))");
        db.execSQL("create table local_message(folder text, uid integer, message blob, unique(folder, uid))");

        db.execSQL("create table pab_group" + "(id text, name text, pab_group blob, unique(id))");
        db.execSQL("create table pab_group_contact" + "(gid text, cid text, unique(gid, cid))");
        db.execSQL("create table pab_contact_map"
                + "(id text, default_id text, unique(id))");
        db.execSQL("create table pab_contact"
                + "(id text, default_id text, display_name text, email text, keyword text, seq integer, status integer, pab_contact blob, unique(id))");
        db.execSQL("create table pab_contact_photo" + "(id text, photo blob, unique(id))");
        db.execSQL("create table calendar_event" + "(id text, rid text, sdate text, edate text, calendar_event blob, unique(id, rid))");
        db.execSQL("create table calendar_event_notify" + "(id text, calendar_event_notify blob, unique(id))");
        db.execSQL("create table draft" + "(id integer, mode integer, subject text, draft blob, unique(id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrade database(" + db.getPath() + ")(" + db.getPageSize() + "/" + db.getMaximumSize() + ")");

        // Only an old version of 5 or below is handled. The calendar tables and the local folder,
        // envelope and message tables are dropped and recreated empty, so their cached rows are
        // lost, while account, pab_* and draft rows stay. An upgrade from version 6 upward runs no
        // statements.
        if (oldVersion <= 5) {
            db.execSQL("drop table calendar_event");
            db.execSQL("drop table calendar_event_notify");
            db.execSQL("create table calendar_event(id text, rid text, sdate text, edate text, calendar_event blob, unique(id, rid))");
            db.execSQL("create table calendar_event_notify(id text, calendar_event_notify blob, unique(id))");

            db.execSQL("drop table local_folder");
            db.execSQL("create table local_folder(localfolder blob)");

            db.execSQL("drop table local_envelope");
            db.execSQL("create table local_envelope(folder text, uid integer, envelope blob, unique(folder, uid))");

            db.execSQL("drop table local_message");
            db.execSQL("create table local_message(folder text, uid integer, message blob, unique(folder, uid))");
        }
    }
}
