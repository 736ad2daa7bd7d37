/*
 * Stores mail drafts in the draft table, one row per draft id, with the whole Draft object in a
 * blob and its id, mode and subject copied into columns. The list view reads only those columns
 * through getDraftHeaders, while getDraft decodes the full blob. saveDraft replaces any row with
 * the same id inside one transaction.
 */
package com.tortalia.hibox.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortalia.model.Draft;
import com.tortalia.model.DraftHeader;
import com.tortalia.util.StreamUtility;
import com.tortalia.util.ValidationUtility;

import java.util.ArrayList;
import java.util.List;

public class DraftDao {

    private DatabaseManager dbManager;

    public DraftDao(Context context) {
        dbManager = DatabaseManager.getInstance(context);
    }

    /**
     * Returns null when no row has this id; otherwise the first matching row's blob is turned back
     * into a Draft.
     */
    public Draft getDraft(long id) {
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("draft", new String[]{"draft"}, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        Draft draft = null;
        if (cursor.moveToNext()) {
            int column = cursor.getColumnIndex("draft");
            draft = (Draft) StreamUtility.convertByteArrayToObject(cursor.getBlob(column));
        }
        cursor.close();
        return draft;
    }

    public long getCount() {
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("draft", new String[]{"count(*)"}, null, null, null, null, null);
        long count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getLong(0);
        }
        cursor.close();
        return count;
    }

    public List<DraftHeader> getDraftHeaders() {
        List<DraftHeader> draftlist = new ArrayList<DraftHeader>();
        SQLiteDatabase db = dbManager.getReadableDatabase();
        // Rows come newest id first. Only the three header columns are read, so no blob is decoded
        // here.
        Cursor cursor = db.query("draft", new String[]{"id", "mode", "subject"}, null, null, null, null, "id desc");
        while (cursor.moveToNext()) {
            int column;
            column = cursor.getColumnIndex("id");
            long id = cursor.getLong(column);
            column = cursor.getColumnIndex("mode");
            int mode = cursor.getInt(column);
            column = cursor.getColumnIndex("subject");
            String subject = cursor.getString(column);
            draftlist.add(new DraftHeader(id, mode, subject));
        }
        cursor.close();
        return draftlist;
    }

    /**
     * Returns the number of rows removed, which is 0 or 1 because id is unique.
     */
    public int deleteDraft(long id) {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int delCnt = 0;
        try {
            db.beginTransaction();
            delCnt = db.delete("draft", "id=?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return delCnt;
    }

    public long saveDraft(Draft draft) {
        long insertCnt = 0;
        if (draft != null) {
            SQLiteDatabase db = dbManager.getWritableDatabase();
            try {
                db.beginTransaction();
                // Deleting first turns the insert into a replace; without it the unique(id)
                // constraint would make the insert fail for a draft that already exists.
                db.delete("draft", "id=?", new String[]{String.valueOf(draft.getId())});
                ContentValues cv = new ContentValues();
                cv.put("id", draft.getId());
                cv.put("mode", draft.getMode());
                String subject = draft.getSubject();
                // An empty subject falls back to the body. A 45-character body becomes its first
                // 30 characters plus "...", 33 characters in all. A body of 30 characters or fewer
                // is kept whole, and a null body gives an empty subject.
                if (ValidationUtility.isEmpty(subject)) {
                    subject = draft.getContent();
                    if (subject == null) {
                        subject = "";
                    } else if (subject.length() > 30) {
                        subject = subject.substring(0, 30) + "...";
                    }
                }
                cv.put("subject", subject);
                cv.put("draft", StreamUtility.convertObjectToByteArray(draft));
                // SQLiteDatabase.insert returns the new row id or -1, so the result is that id
                // rather than a count; 0 means draft was null.
                insertCnt += db.insert("draft", null, cv);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return insertCnt;
    }

}
