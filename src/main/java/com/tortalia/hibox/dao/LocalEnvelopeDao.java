/*
 * Caches message envelopes per mail folder in local_envelope, keyed by folder name and uid, with
 * each LocalEnvelope stored as a blob. List readers decode the blobs and sort them by the
 * envelope's own ordering. Writers run each delete-and-insert batch in one transaction, so a
 * failure rolls back to the earlier rows. Batch writes first clear a uid range in the folder and
 * then insert the given envelopes; saveLocalEnvelopes uses getMaxUid to size that range in one
 * mode.
 */
package com.tortalia.hibox.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tortalia.model.LocalEnvelope;
import com.tortalia.util.StreamUtility;
import com.tortalia.util.ValidationUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.Flags;

public class LocalEnvelopeDao {

    private DatabaseManager dbManager;
    private static final String TAG = "LocalEnvelopeDao";

    public LocalEnvelopeDao(Context context) {
        dbManager = DatabaseManager.getInstance(context);
    }

    //flag만 변경하는 함수인데 getLocalEnvelope에서 객체를 읽어와서 수정한다음 객체를 통째로 저장하는 방식으로 처리?
    public void setLocalEnvelopeSeenFlag(String folder, long uid, boolean seen) {
        // Works by read-modify-write: the envelope is decoded, its SEEN flag is added or removed,
        // and the whole object is saved back through saveLocalEnvelope, which replaces the row. An
        // empty folder name or a missing row returns without writing.
        if (ValidationUtility.isEmpty(folder)) {
            return;
        }
        //read localEnvelope from db.
        LocalEnvelope envelope = getLocalEnvelope(folder, uid);
        if (envelope == null) {
            return;
        }
        Flags flagCur = envelope.getFlags();
        if (seen)
            flagCur.add(Flags.Flag.SEEN);
        else flagCur.remove(Flags.Flag.SEEN);

        //finally
        envelope.setFlags(flagCur);
        saveLocalEnvelope(envelope);
    }


    public LocalEnvelope getLocalEnvelope(String folder, long uid) {

        LocalEnvelope envelope = null;

        if (ValidationUtility.isEmpty(folder)) {
            return null;
        }

        SQLiteDatabase db = dbManager.getReadableDatabase();
        // Returns the first match or null; folder and uid are unique together, so at most one row
        // matches.
        Cursor cursor = db.query("local_envelope", new String[]{"envelope"}, "folder=? and uid=?", new String[]{folder, String.valueOf(uid)}, null, null, null);
        if (cursor.moveToNext()) {
            int idx = cursor.getColumnIndex("envelope");
            envelope = (LocalEnvelope) StreamUtility.convertByteArrayToObject(cursor.getBlob(idx));
        }
        cursor.close();
        return envelope;
    }

    public List<LocalEnvelope> getLocalEnvelopes(String folder, int pageSize) {
        if (ValidationUtility.isEmpty(folder)) {
            return null;
        }
        List<LocalEnvelope> envelopes = new ArrayList<LocalEnvelope>();
        SQLiteDatabase db = dbManager.getReadableDatabase();
        // The limit is applied in SQL to rows ordered by uid descending, so this picks the
        // pageSize highest uids. For pageSize 20 and uids 1..100 it keeps 81..100.
        // Collections.sort then reorders them by LocalEnvelope's own comparison.
        Cursor cursor = db.query("local_envelope", new String[]{"envelope"}, "folder=?", new String[]{folder}, null, null, "uid desc", pageSize + "");
        while (cursor.moveToNext()) {
            int column = cursor.getColumnIndex("envelope");
            LocalEnvelope envelope = (LocalEnvelope) StreamUtility.convertByteArrayToObject(cursor.getBlob(column));
            envelopes.add(envelope);
        }
        cursor.close();
        Collections.sort(envelopes);
        return envelopes;
    }

    public List<LocalEnvelope> getLocalEnvelopes(String folder) {
        if (ValidationUtility.isEmpty(folder)) {
            return null;
        }
        List<LocalEnvelope> envelopes = new ArrayList<LocalEnvelope>();
        SQLiteDatabase db = dbManager.getReadableDatabase();
        // Same as the paged version without a limit: every row of the folder is decoded.
        Cursor cursor = db.query("local_envelope", new String[]{"envelope"}, "folder=?", new String[]{folder}, null, null, "uid desc");
        while (cursor.moveToNext()) {
            int column = cursor.getColumnIndex("envelope");
            LocalEnvelope envelope = (LocalEnvelope) StreamUtility.convertByteArrayToObject(cursor.getBlob(column));
            envelopes.add(envelope);
        }
        cursor.close();
        Collections.sort(envelopes);
        return envelopes;
    }

    public int removeLocalEnvelope(String folder, long uid) {
        if (ValidationUtility.isEmpty(folder)) {
            return 0;
        }
        int delCnt = 0;
        SQLiteDatabase db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();
            // Returns 0 or 1, since folder and uid are unique together.
            delCnt = db.delete("local_envelope", "folder=? and uid=?", new String[]{folder, String.valueOf(uid)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return delCnt;
    }

    public int removeRemainLocalEnvelopes(String folder, long uidStart) {
        if (ValidationUtility.isEmpty(folder)) {
            return 0;
        }
        int delCnt = 0;
        SQLiteDatabase db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();
            // Removes envelopes strictly below uidStart: with uidStart 500, uid 499 goes and 500
            // stays.
            delCnt = db.delete("local_envelope", "folder=? and uid<?", new String[]{folder, String.valueOf(uidStart)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return delCnt;

    }

    public long replaceLocalEnvelopes(String folder, List<LocalEnvelope> envelopes, long uidStart, long uidEnd) {
        Log.d(TAG, "replaceLocalEnvelopes=" + folder + ":" + uidStart + "~" + uidEnd);

        if (ValidationUtility.isEmpty(folder)) {
            return 0;
        }
        long insertCnt = 0;
        Log.d(TAG, "before replace:" + getCount(folder));
        SQLiteDatabase db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();

            String sqlwhere = "";
            String[] sqlargs = null;
            // Two cases choose the delete range. With uidStart 120 and uidEnd 100, the inclusive
            // range 100..120 is cleared. Otherwise, with say uidStart 100 and uidEnd 120, every
            // uid from 120 upward is cleared and nothing below it.
            if (uidStart > uidEnd) {
                sqlwhere = "folder=? and uid>=? and uid<=?";
                sqlargs = new String[]{folder, String.valueOf(uidEnd), String.valueOf(uidStart)};
            } else {
                sqlwhere = "folder=? and uid>=?";
                sqlargs = new String[]{folder, String.valueOf(uidEnd)};
            }

            db.delete("local_envelope", sqlwhere, sqlargs);
            ContentValues cv = new ContentValues();

            // Each row takes its folder from the envelope itself, not from the folder argument.
            // The returned value adds up the row ids from insert, with -1 for any failed row,
            // rather than counting rows.
            for (LocalEnvelope envelope : envelopes) {
                cv.clear();
                Log.d(TAG, "insert=" + envelope.getFolderFullName() + ":" + envelope.getUid());
                cv.put("folder", envelope.getFolderFullName());
                cv.put("uid", envelope.getUid());
                cv.put("envelope", StreamUtility.convertObjectToByteArray(envelope));
                insertCnt += db.insert("local_envelope", null, cv);
            }
            Log.d(TAG, "after replace:" + getCount(folder));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return insertCnt;
    }

    /**
     * Used only for the before and after logging; returns null for an empty folder name.
     */
    private Long getCount(String folder) {
        if (ValidationUtility.isEmpty(folder)) {
            return null;
        }
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("local_envelope", new String[]{"count(*)"}, "folder=?", new String[]{folder}, null, null, null);
        Long count = null;
        if (cursor.moveToNext()) {
            count = cursor.getLong(0);
        }
        cursor.close();
        return count;
    }

    public int removeLocalEnvelopes(String folder) {
        if (ValidationUtility.isEmpty(folder)) {
            return 0;
        }
        int delCnt = 0;
        SQLiteDatabase db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();
            // Clears every cached envelope of the folder and returns how many rows went.
            delCnt = db.delete("local_envelope", "folder=?", new String[]{folder});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return delCnt;
    }

    public Long getMaxUid(String folder) {
        if (ValidationUtility.isEmpty(folder)) {
            return null;
        }
        SQLiteDatabase db = dbManager.getReadableDatabase();
        // Returns null only for an empty folder name; otherwise the single aggregate row is read.
        Cursor cursor = db.query("local_envelope", new String[]{"max(uid)"}, "folder=?", new String[]{folder}, null, null, null);
        Long maxuid = null;
        if (cursor.moveToNext()) {
            maxuid = cursor.getLong(0);
        }
        cursor.close();
        return maxuid;
    }

    public long saveLocalEnvelope(LocalEnvelope envelope) {
        long insertCnt = 0;
        if (envelope != null) {
            SQLiteDatabase db = dbManager.getWritableDatabase();

            try {
                db.beginTransaction();
                // Delete then insert acts as a replace for one folder and uid pair, so the unique
                // constraint is not violated.
                db.delete("local_envelope", "folder=? and uid=?", new String[]{"" + envelope.getFolderFullName(), String.valueOf(envelope.getUid())});
                ContentValues cv = new ContentValues();
                cv.put("folder", envelope.getFolderFullName());
                cv.put("uid", envelope.getUid());
                cv.put("envelope", StreamUtility.convertObjectToByteArray(envelope));
                insertCnt += db.insert("local_envelope", null, cv);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return insertCnt;
    }

    public long saveLocalEnvelopes(String fullfoldername, List<LocalEnvelope> envelopes, int mode) {
        if (ValidationUtility.isEmpty(fullfoldername)) {
            return 0;
        }
        long insertCnt = 0;
        if (envelopes != null && envelopes.size() > 0) {
            // The list is taken as ordered from highest uid to lowest: the last element gives the
            // lower bound and the first gives the upper.
            long uidstart = envelopes.get(envelopes.size() - 1).getUid();
            long uidend;
            // Mode 2 widens the upper bound to the highest uid already cached, so cached rows
            // above the new batch are cleared too. getMaxUid runs before the transaction starts.
            if (mode == 2) {
                uidend = getMaxUid(fullfoldername);
            } else {
                uidend = envelopes.get(0).getUid();
            }
            SQLiteDatabase db = dbManager.getWritableDatabase();
            try {
                db.beginTransaction();

                String sqlwhere = "";
                String[] sqlargs = null;
                // Mode 1 clears the whole folder. Other modes clear a closed range: for uids 150,
                // 140, 130 and mode 0 it is 130..150, and with mode 2 and a cached maximum of 200
                // it is 130..200.
                if (mode == 1) {
                    sqlwhere = "folder=?";
                    sqlargs = new String[]{fullfoldername};
                } else {
                    sqlwhere = "folder=? and uid between ? and ?";
                    sqlargs = new String[]{fullfoldername, String.valueOf(uidstart), String.valueOf(uidend)};
                }

                db.delete("local_envelope", sqlwhere, sqlargs);

                ContentValues cv = new ContentValues();
                for (LocalEnvelope envelope : envelopes) {
                    cv.clear();
                    cv.put("folder", envelope.getFolderFullName());
                    cv.put("uid", envelope.getUid());
                    cv.put("envelope", StreamUtility.convertObjectToByteArray(envelope));
                    insertCnt += db.insert("local_envelope", null, cv);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return insertCnt;
    }
}
