/*
 * Keeps one serialized CalendarEventNotify per event id in the calendar_event_notify table and
 * reads them back one at a time, as a list, or as a map keyed by id. Reads open their own readable
 * database. saveEventNotify writes through a database handle supplied by the caller, so
 * CalendarEventDao can commit notify and event writes in one transaction, while deleteEventNotify
 * runs its own transaction.
 */
package com.tortalia.hibox.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortalia.model.calendar.CalendarEventNotify;
import com.tortalia.util.StreamUtility;
import com.tortalia.util.ValidationUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarEventNotifyDao {

    private final static String TAG = "CalendarEventNotifyDao";

    private DatabaseManager dbManager = null;

    public CalendarEventNotifyDao(Context context) {
        dbManager = DatabaseManager.getInstance(context);
    }

    /**
     * Returns null for an empty id or when no row matches; if several rows share the id, only the
     * first is read.
     */
    public CalendarEventNotify getEventNotify(String id) {
        if (ValidationUtility.isEmpty(id)) {
            return null;
        }
        CalendarEventNotify eventNotify = null;
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("calendar_event_notify",
                new String[]{"calendar_event_notify"},
                "id=?",
                new String[]{id}, null, null, null);
        if (cursor.moveToNext()) {
            eventNotify = (CalendarEventNotify) StreamUtility.convertByteArrayToObject(cursor
                    .getBlob(cursor.getColumnIndex("calendar_event_notify")));

        }
        cursor.close();
        return eventNotify;
    }

    /**
     * Rows whose blob deserializes to null are skipped, so the list can be shorter than the table.
     */
    public List<CalendarEventNotify> getAllEventNotifys() {
        List<CalendarEventNotify> eventNotifys = new ArrayList<CalendarEventNotify>();
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("calendar_event_notify", new String[]{
                "calendar_event_notify"
        }, null, null, null, null, null);
        while (cursor.moveToNext()) {
            CalendarEventNotify eventNotify = (CalendarEventNotify) StreamUtility
                    .convertByteArrayToObject(cursor
                            .getBlob(cursor
                                    .getColumnIndex("calendar_event_notify")));
            if (eventNotify == null) {
                continue;
            }
            eventNotifys.add(eventNotify);
        }
        cursor.close();
        return eventNotifys;
    }

    /**
     * Keyed by the id inside each deserialized object; if two rows yield the same id, the row read
     * later replaces the earlier one.
     */
    public Map<String, CalendarEventNotify> getEventNotifyMap() {
        Map<String, CalendarEventNotify> eventNotifys = new HashMap<String, CalendarEventNotify>();
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("calendar_event_notify", new String[]{
                "calendar_event_notify"
        }, null, null, null, null, null);
        while (cursor.moveToNext()) {
            CalendarEventNotify eventNotify = (CalendarEventNotify) StreamUtility
                    .convertByteArrayToObject(cursor
                            .getBlob(cursor
                                    .getColumnIndex("calendar_event_notify")));
            if (eventNotify == null) {
                continue;
            }
            eventNotifys.put(eventNotify.getId(), eventNotify);
        }
        cursor.close();
        return eventNotifys;
    }

    /**
     * Opens no transaction and does not fetch a database itself, so db must be writable, and
     * atomicity comes only from the caller's transaction. Deleting the id's rows before inserting
     * keeps one row per id among rows written here. Returns -1 for a null notify or empty id,
     * otherwise the insert result.
     */
    public long saveEventNotify(SQLiteDatabase db, CalendarEventNotify eventNotify) {
        if (eventNotify == null || ValidationUtility.isEmpty(eventNotify.getId())) {
            return -1;
        }
        long newId = 0;
        db.delete("calendar_event_notify",
                "id=?",
                new String[]{
                        eventNotify.getId()
                });

        ContentValues values = new ContentValues();
        values.put("id",
                eventNotify.getId());
        values.put("calendar_event_notify",
                StreamUtility.convertObjectToByteArray(eventNotify));
        newId = db.insert("calendar_event_notify", null, values);
        return newId;
    }

    /**
     * Returns 0 for an empty id without opening the database, otherwise the number of rows
     * deleted.
     */
    public int deleteEventNotify(String id) {
        if (ValidationUtility.isEmpty(id)) {
            return 0;
        }
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count = 0;
        try {
            db.beginTransaction();
            count = db.delete("calendar_event_notify",
                    "id=?",
                    new String[]{
                            id
                    });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }
}
