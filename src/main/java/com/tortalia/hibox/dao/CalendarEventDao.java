/*
 * Stores calendar events in the calendar_event table, one row per id and rid pair, holding the
 * serialized event plus its id, its rid as text, and the first eight characters of its start and
 * end strings as sdate and edate. Notify time and type are kept through CalendarEventNotifyDao,
 * keyed by id alone, and every read copies them onto the deserialized events, so all rows sharing
 * an id carry the same notify settings. The save methods pass their open database to
 * saveEventNotify, so event and notify rows are committed in one transaction.
 */
package com.tortalia.hibox.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortalia.constant.CalendarConstant;
import com.tortalia.model.calendar.CalendarEvent;
import com.tortalia.model.calendar.CalendarEventNotify;
import com.tortalia.util.StreamUtility;
import com.tortalia.util.ValidationUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarEventDao {

    private final static String TAG = "CalendarEventDao";

    private DatabaseManager dbManager = null;

    /**
     * Reads use it directly; writes go through saveEventNotify with this class's database handle
     * so that they join the caller's transaction.
     */
    private CalendarEventNotifyDao calendarEventNotifyDao;

    public CalendarEventDao(Context context) {
        dbManager = DatabaseManager.getInstance(context);
        calendarEventNotifyDao = new CalendarEventNotifyDao(context);
    }

    /**
     * Returns null for an empty id. Appending an empty string to rid makes a null rid search for
     * the text "null", which is what saveEvent stores for an event without a rid; only the first
     * matching row is used.
     */
    public CalendarEvent getEvent(String id, String rid) {
        if (ValidationUtility.isEmpty(id)) {
            return null;
        }
        CalendarEvent event = null;
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("calendar_event",
                new String[]{"calendar_event"},
                "id=? and rid=?",
                new String[]{id, rid + ""}, null, null, null);
        if (cursor.moveToNext()) {
            event = (CalendarEvent) StreamUtility.convertByteArrayToObject(cursor.getBlob(cursor
                    .getColumnIndex("calendar_event")));
            // The notify row is looked up by id only, so every occurrence of the event shares it.
            CalendarEventNotify calendarEventNotify = calendarEventNotifyDao.getEventNotify(id);
            if (calendarEventNotify != null) {
                event.setNotifyTime(calendarEventNotify.getNotifyTime());
                event.setNotifyType(calendarEventNotify.getNotifyType());
            }
        }
        cursor.close();
        return event;
    }

    /**
     * Loads the whole notify table into a map once instead of querying per event row; events
     * without a notify row keep the notify values serialized with them.
     */
    public List<CalendarEvent> getAllEvents() {
        Map<String, CalendarEventNotify> eventNotifyMap = calendarEventNotifyDao.getEventNotifyMap();
        List<CalendarEvent> events = new ArrayList<CalendarEvent>();
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("calendar_event", new String[]{
                "calendar_event"
        }, null, null, null, null, null);
        while (cursor.moveToNext()) {
            CalendarEvent event = (CalendarEvent) StreamUtility.convertByteArrayToObject(cursor
                    .getBlob(cursor.getColumnIndex("calendar_event")));
            if (eventNotifyMap.containsKey(event.getId())) {
                CalendarEventNotify calendarEventNotify = eventNotifyMap.get(event.getId());
                if (calendarEventNotify != null) {
                    event.setNotifyTime(calendarEventNotify.getNotifyTime());
                    event.setNotifyType(calendarEventNotify.getNotifyType());
                }
            }
            events.add(event);
        }
        cursor.close();
        return events;
    }

    /**
     * Picks rows whose sdate lies between the formatted bounds, inclusive at both ends. Only the
     * start key is tested, so an event is chosen by where it starts, not where it ends. The match
     * depends on EVENT_DATE_KEY_FORMAT producing keys that compare in the same way as the stored
     * eight-character sdate values.
     */
    public List<CalendarEvent> getEvents(Date startDate, Date endDate) {
        Map<String, CalendarEventNotify> eventNotifyMap = calendarEventNotifyDao.getEventNotifyMap();
        List<CalendarEvent> events = new ArrayList<CalendarEvent>();
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("calendar_event",
                new String[]{"calendar_event"},
                "sdate between ? and ?",
                new String[]{CalendarConstant.EVENT_DATE_KEY_FORMAT.format(startDate),
                        CalendarConstant.EVENT_DATE_KEY_FORMAT.format(endDate)}, null, null,
                null);
        while (cursor.moveToNext()) {
            CalendarEvent event = (CalendarEvent) StreamUtility.convertByteArrayToObject(cursor
                    .getBlob(cursor.getColumnIndex("calendar_event")));
            if (eventNotifyMap.containsKey(event.getId())) {
                CalendarEventNotify calendarEventNotify = eventNotifyMap.get(event.getId());
                if (calendarEventNotify != null) {
                    event.setNotifyTime(calendarEventNotify.getNotifyTime());
                    event.setNotifyType(calendarEventNotify.getNotifyType());
                }
            }
            events.add(event);
        }
        cursor.close();
        return events;
    }

    /**
     * Returns every stored occurrence of one id, applying the single notify row fetched before the
     * loop to each; an unknown id gives an empty list.
     */
    public List<CalendarEvent> getEventsById(String id) {
        CalendarEventNotify calendarEventNotify = calendarEventNotifyDao.getEventNotify(id);
        List<CalendarEvent> events = new ArrayList<CalendarEvent>();
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("calendar_event",
                new String[]{"calendar_event"},
                "id = ?",
                new String[]{id}, null, null,
                null);
        while (cursor.moveToNext()) {
            CalendarEvent event = (CalendarEvent) StreamUtility.convertByteArrayToObject(cursor
                    .getBlob(cursor.getColumnIndex("calendar_event")));
            if (calendarEventNotify != null) {
                event.setNotifyTime(calendarEventNotify.getNotifyTime());
                event.setNotifyType(calendarEventNotify.getNotifyType());
            }
            events.add(event);
        }
        cursor.close();
        return events;
    }

    /**
     * Replaces all rows of one event. It takes the id of the first element as the id of the whole
     * list, deletes that id's rows, inserts every element, and saves notify settings from the
     * first element only. The result is the sum of the insert results, for example row ids 7 and 8
     * give 15; a null or empty list returns 0 without opening the database.
     */
    public long saveStoredEvents(List<CalendarEvent> eventList) {
        long newId = 0;
        if (eventList != null && eventList.size() > 0) {
            SQLiteDatabase db = dbManager.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("calendar_event",
                        "id=?",
                        new String[]{eventList.get(0).getId()});

                ContentValues values = new ContentValues();
                for (CalendarEvent calendarEvent : eventList) {
                    values.clear();
                    values.put("id",
                            calendarEvent.getId());
                    values.put("rid",
                            calendarEvent.getRid() + "");
                    // substring(0, 8) throws for a start or end string shorter than eight
                    // characters; the exception skips setTransactionSuccessful, so endTransaction
                    // rolls back the earlier delete too.
                    values.put("sdate",
                            calendarEvent.getDtStart().substring(0, 8));
                    values.put("edate", calendarEvent
                            .getDtEnd().substring(0, 8));
                    values.put("calendar_event",
                            StreamUtility.convertObjectToByteArray(calendarEvent));

                    newId += db.insert("calendar_event", null, values);
                }

                CalendarEventNotify calendarEventNotify = new CalendarEventNotify(eventList.get(0)
                        .getId(), eventList.get(0).getNotifyTime(), eventList.get(0)
                        .getNotifyType());
                calendarEventNotifyDao.saveEventNotify(db, calendarEventNotify);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return newId;
    }

    /**
     * Replaces the whole calendar_event table with the list and rewrites each event's notify row;
     * notify rows whose ids are not in the list are left in place here.
     */
    public long saveEvents(List<CalendarEvent> eventList) {
        long newId = 0;
        if (eventList != null && eventList.size() > 0) {
            SQLiteDatabase db = dbManager.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("calendar_event", null, null);

                ContentValues values = new ContentValues();
                for (CalendarEvent calendarEvent : eventList) {
                    values.clear();
                    values.put("id",
                            calendarEvent.getId());
                    values.put("rid",
                            calendarEvent.getRid() + "");
                    values.put("sdate",
                            calendarEvent.getDtStart().substring(0, 8));
                    values.put("edate", calendarEvent
                            .getDtEnd().substring(0, 8));
                    values.put("calendar_event",
                            StreamUtility.convertObjectToByteArray(calendarEvent));

                    newId += db.insert("calendar_event", null, values);

                    CalendarEventNotify calendarEventNotify = new CalendarEventNotify(calendarEvent
                            .getId(), calendarEvent.getNotifyTime(),
                            calendarEvent.getNotifyType());
                    calendarEventNotifyDao.saveEventNotify(db, calendarEventNotify);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return newId;
    }

    /**
     * Works like saveEvents but deletes nothing first, so the new rows are added alongside those
     * already stored.
     */
    public long addEvents(List<CalendarEvent> eventList) {
        long newId = 0;
        if (eventList != null && eventList.size() > 0) {
            SQLiteDatabase db = dbManager.getWritableDatabase();
            db.beginTransaction();
            try {

                ContentValues values = new ContentValues();
                for (CalendarEvent calendarEvent : eventList) {
                    values.clear();
                    values.put("id",
                            calendarEvent.getId());
                    values.put("rid",
                            calendarEvent.getRid() + "");
                    values.put("sdate",
                            calendarEvent.getDtStart().substring(0, 8));
                    values.put("edate", calendarEvent
                            .getDtEnd().substring(0, 8));
                    values.put("calendar_event",
                            StreamUtility.convertObjectToByteArray(calendarEvent));

                    newId += db.insert("calendar_event", null, values);

                    CalendarEventNotify calendarEventNotify = new CalendarEventNotify(calendarEvent
                            .getId(), calendarEvent.getNotifyTime(),
                            calendarEvent.getNotifyType());
                    calendarEventNotifyDao.saveEventNotify(db, calendarEventNotify);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return newId;
    }

    /**
     * Returns -1 for a null event or an empty id. With a null rid every row of the id is removed
     * before the insert; otherwise only the row matching both id and rid is replaced. The stored
     * rid is rid + "", so a null rid is saved as "null".
     */
    public long saveEvent(CalendarEvent event) {
        if (event == null || ValidationUtility.isEmpty(event.getId())) {
            return -1;
        }
        long newId = 0;
        SQLiteDatabase db = dbManager.getWritableDatabase();
        db.beginTransaction();
        try {

            if (event.getRid() == null) {
                db.delete("calendar_event",
                        "id=?",
                        new String[]{
                                event.getId()
                        });
            } else {
                db.delete("calendar_event",
                        "id=? and rid=?",
                        new String[]{
                                event.getId(), event.getRid()
                        });
            }

            ContentValues values = new ContentValues();
            values.put("id",
                    event.getId());
            values.put("rid",
                    event.getRid() + "");
            values.put("sdate",
                    event.getDtStart().substring(0, 8));
            values.put("edate", event
                    .getDtEnd().substring(0, 8));
            values.put("calendar_event",
                    StreamUtility.convertObjectToByteArray(event));

            CalendarEventNotify calendarEventNotify = new CalendarEventNotify(event
                    .getId(), event.getNotifyTime(),
                    event.getNotifyType());
            // The notify row is written before the event row, both in the same transaction, so
            // neither is kept if a later step throws.
            calendarEventNotifyDao.saveEventNotify(db, calendarEventNotify);

            newId = db.insert("calendar_event", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return newId;
    }

    /**
     * Returns -1 for a null event or empty id. For CALENDAR_RECURRENCE_ALL every row of the id and
     * its notify row are removed and the two counts are added together; any other mod removes only
     * the row matching id and rid and leaves the notify row in place.
     */
    public long deleteEvent(CalendarEvent event) {
        if (event == null || ValidationUtility.isEmpty(event.getId())) {
            return -1;
        }
        if (event.getMod().equals(CalendarConstant.CALENDAR_RECURRENCE_ALL)) {
            long count = 0;
            count += this.deleteEvent(event.getId());
            count += calendarEventNotifyDao.deleteEventNotify(event.getId());
            return count;
        } else {
            return this.deleteEvent(event.getId(), event.getRid());
        }
    }

    /**
     * Removes all occurrences and the notify row in one transaction and returns the combined
     * count, for example three event rows plus one notify row give 4; an empty id returns 0
     * without opening the database.
     */
    public int deleteEvent(String id) {
        if (ValidationUtility.isEmpty(id)) {
            return 0;
        }
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count = 0;
        try {
            db.beginTransaction();
            count = db.delete("calendar_event",
                    "id=?",
                    new String[]{
                            id
                    });
            count += db.delete("calendar_event_notify",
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

    /**
     * Appending an empty string to rid lets a null rid match the "null" text stored for events
     * without a rid.
     */
    public int deleteEvent(String id, String rid) {
        if (ValidationUtility.isEmpty(id)) {
            return 0;
        }
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count = 0;
        try {
            db.beginTransaction();
            count = db.delete("calendar_event",
                    "id=? and rid=?",
                    new String[]{
                            id, rid + ""
                    });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Clears only calendar_event; rows in calendar_event_notify remain.
     */
    @Deprecated
    public int deleteAllEvents() {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count = 0;
        try {
            db.beginTransaction();
            count = db.delete("calendar_event", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }
}
