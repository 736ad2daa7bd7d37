package com.tortalia.hibox.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tortalia.model.LocalMessage;
import com.tortalia.util.StreamUtility;
import com.tortalia.util.ValidationUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Local message data object. Cache email messages on local
 * database.
 */
public class LocalMessageDao {

    private static final String TAG = "LocalMessageDao";

    private DatabaseManager dbManager;

    /**
     * Assign the dbManager with the database manager instance.
     */
    public LocalMessageDao(Context context) {
        this.dbManager = DatabaseManager.getInstance(context);
    }

    /**
     * Check if the local message is exists on database.
     * @param folder is the name of the folder.
     * @param uid is the id of the message.
     */
    public boolean checkExist(String folder, long uid) {
        // An empty folder name returns false without touching the database.
        if (ValidationUtility.isEmpty(folder))
            return false;

        SQLiteDatabase db = dbManager.getReadableDatabase();
        // count(*) always yields exactly one row, so any value above zero means at least one row
        // exists for this folder and uid pair.
        Cursor cursor = db.query("local_message", new String[] { "count(*)" }, "folder=? and uid=?", new String[] { folder, String.valueOf(uid) }, null, null, null);
        boolean exist = false;
        if (cursor.moveToNext()) {
            if (cursor.getLong(0) > 0) {
                exist = true;
            }
        }
        cursor.close();
        return exist;
    }

    /**
     * Delete cached messages that no longer have a matching local envelope.
     */
    public void deleteNotExists() {
        // A message row is kept only while local_envelope has a row with the same folder and uid.
        // This is one statement run without an explicit transaction.
        String sql = "delete from local_message where not exists (select * from local_envelope b where b.folder=local_message.folder and b.uid=local_message.uid)";
        SQLiteDatabase db = dbManager.getWritableDatabase();
        db.execSQL(sql);
    }

    /**
     * Retrieve LocalMessage from cached email.
     * @param folder is the name of folder.
     * @param uid of message
     */
    public LocalMessage getLocalMessage(String folder, long uid) {
        if (ValidationUtility.isEmpty(folder))
            return null;

        SQLiteDatabase db = dbManager.getReadableDatabase();
        // If several rows share the folder and uid, only the first one returned is read.
        Cursor cursor = db.query("local_message", new String[] { "message" }, "folder=? and uid=?", new String[] { folder, String.valueOf(uid) }, null, null, null);
        LocalMessage localMessage = null;
        if (cursor.moveToNext()) {
            Log.d(TAG, "getLocalMessage=>find");
            int column = cursor.getColumnIndex("message");
            // The blob is a LocalMessage serialized by StreamUtility.convertObjectToByteArray in
            // the save methods below, so this cast depends on those writers.
            localMessage = (LocalMessage) StreamUtility.convertByteArrayToObject(cursor.getBlob(column));
        }
        cursor.close();
        return localMessage;
    }

    /**
     * Limiting number of messages from database.
     * @param folder is the name of the folder.
     * @param size is maximum number of the messages
     */
    public List<LocalMessage> getLocalMessages(String folder, int size) {
        // An empty folder name returns null, not an empty list, so callers must handle both.
        if (ValidationUtility.isEmpty(folder))
            return null;

        List<LocalMessage> localMessages = new ArrayList<LocalMessage>();
        SQLiteDatabase db = dbManager.getReadableDatabase();
        // Ordering by uid descending before the limit keeps the newest messages. For example, a
        // size of 20 returns the 20 highest uids of the folder.
        Cursor cursor = db.query("local_message", new String[] { "message" }, "folder=?", new String[] { folder }, null, null, "uid desc", size + "");
        int column = 0;
        while (cursor.moveToNext()) {
            column = cursor.getColumnIndex("message");
            localMessages.add((LocalMessage) StreamUtility.convertByteArrayToObject(cursor.getBlob(column)));
        }
        cursor.close();
        return localMessages;
    }

    /**
     * Retrieve all messages from database.
     * @param folder is the name of the folder.
     */
    public List<LocalMessage> getLocalMessages(String folder) {
        if (ValidationUtility.isEmpty(folder))
            return null;

        List<LocalMessage> localMessages = new ArrayList<LocalMessage>();
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("local_message", new String[] { "message" }, "folder=?", new String[] { folder }, null, null, "uid desc");
        while (cursor.moveToNext()) {
            int column = cursor.getColumnIndex("message");
            localMessages.add((LocalMessage) StreamUtility.convertByteArrayToObject(cursor.getBlob(column)));
        }
        cursor.close();
        return localMessages;
    }

    /**
     * Remove the message from database.
     * @param folder is the name of the folder.
     * @param uid is the id of the message.
     */
    public int removeLocalMessage(String folder, long uid) {
        if (ValidationUtility.isEmpty(folder))
            return 0;

        SQLiteDatabase db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();
            // The transaction wraps a single delete. It returns the number of rows removed, or 0
            // when nothing matched.
            int count = db.delete("local_message", "folder=? and uid=?", new String[] {
                    folder, String.valueOf(uid) });
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Remove all messages from database.
     * @param folder is the name of the folder.
     */
    public int removeLocalMessages(String folder) {
        if (ValidationUtility.isEmpty(folder))
            return 0;

        SQLiteDatabase db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();
            int count = db.delete("local_message", "folder=?", new String[] { folder });
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Remove the local messages of the folder whose id is below the given id.
     * @param folder is the name of the folder.
     * @param uid is the id of the message.
     */
    private int removeRemainLocalMessages(String folder, long uid) {
        if (ValidationUtility.isEmpty(folder))
            return 0;
        SQLiteDatabase db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();
            // The comparison is strict, so the row with this uid survives. For example, uid 100
            // removes rows 1 to 99 of the folder.
            int count = db.delete("local_message", "folder=? and uid<?", new String[] {
                    folder, String.valueOf(uid) });
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replace local messages.
     * @param folder is the name of the folder
     * @param maxUid is the max id of the message.
     * @param minUid is the min id of the message.
     */
    private long replaceLocalMessages(String folder, List<LocalMessage> messages, long maxUid, long minUid) {
        if (ValidationUtility.isEmpty(folder))
            return 0;
        long count = 0;
        SQLiteDatabase db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();
            // When maxUid is greater than minUid, only the closed range from minUid to maxUid is
            // cleared. Otherwise every uid from minUid upward is cleared. For example, maxUid 0
            // with minUid 50 clears uid 50 and above.
            if (maxUid > minUid) {
                db.delete("local_message", "folder=? and uid>=? and uid<=?", new String[] {
                        folder, String.valueOf(minUid), String.valueOf(maxUid) });
            } else {
                db.delete("local_message", "folder=? and uid>=?", new String[] { folder, String.valueOf(minUid) });
            }
            ContentValues values = new ContentValues();
            for (LocalMessage message : messages) {
                values.clear();
                // The folder column comes from each message, not from the folder argument.
                values.put("folder", message.getFolderFullName());
                values.put("uid", message.getUid());
                values.put("message", StreamUtility.convertObjectToByteArray(message));
                // insert returns the new row id or -1, so count is a sum of row ids rather than a
                // number of rows.
                count += db.insert("local_message", null, values);
            }
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Retrieve the highest message id of the folder.
     * @param folder is the name of the folder
     */
    public Long getMaxUid(String folder) {
        if (ValidationUtility.isEmpty(folder))
            return null;

        SQLiteDatabase db = dbManager.getReadableDatabase();
        // The max(uid) aggregate returns one row even when the folder has no messages.
        Cursor cursor = db.query("local_message", new String[] { "max(uid)" }, "folder=?", new String[] { folder }, null, null, null);
        Long uid = null;
        if (cursor.moveToNext()) {
            uid = cursor.getLong(0);
        }
        cursor.close();
        return uid;
    }

    /**
     * Saving the local message on database
     * @param message is the content of the email that need to be save
     */
    public long saveLocalMessage(LocalMessage message) {
        long count = 0;
        if (message != null) {
            SQLiteDatabase db = dbManager.getWritableDatabase();
            try {
                db.beginTransaction();
                Log.d(TAG, "saveLocalMessage:" + message.getFolderFullName() + "==" + message.getUid());
                // Deleting and then inserting in one transaction keeps exactly one row per folder
                // and uid pair.
                db.delete("local_message", "folder=? and uid=?", new String[] {
                        message.getFolderFullName(), String.valueOf(message.getUid()) });
                ContentValues values = new ContentValues();
                values.put("folder", message.getFolderFullName());
                values.put("uid", message.getUid());
                values.put("message", StreamUtility.convertObjectToByteArray(message));
                count += db.insert("local_message", null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Save all local messages on database.
     * @param folder is the name of the folder.
     * @param messages is the content of the message.
     */
    public long saveLocalMessages(String folder, List<LocalMessage> messages, int mode) {
        if (ValidationUtility.isEmpty(folder))
            return 0;
        long count = 0;
        if (messages != null && messages.size() > 0) {
            // The list is taken as newest first, so the last element holds the lowest uid. Mode 1
            // clears the whole folder. Mode 2 clears from the lowest new uid up to the highest uid
            // already stored. Any other mode clears only the span of the list. For example, uids
            // 90 down to 81 clear the rows between 81 and 90, and between includes both ends.
            long firstUid = messages.get(messages.size() - 1).getUid();
            long lastUid = (mode == 2) ? this.getMaxUid(folder) : messages.get(0).getUid();
            SQLiteDatabase db = dbManager.getWritableDatabase();
            try {
                db.beginTransaction();
                String table = "local_message";
                String whereClause = null;
                String[] whereArgs = null;
                if (mode == 1) {
                    whereClause = "folder=?";
                    whereArgs = new String[] { folder };
                } else {
                    whereClause = "folder=? and uid between ? and ?";
                    whereArgs = new String[] { folder, String.valueOf(firstUid),
                            String.valueOf(lastUid) };
                }
                db.delete(table, whereClause, whereArgs);

                ContentValues values = new ContentValues();
                for (LocalMessage message : messages) {
                    values.clear();
                    values.put("folder", message.getFolderFullName());
                    values.put("uid", message.getUid());
                    values.put("message", StreamUtility.convertObjectToByteArray(message));
                    if (db.insert("local_message", null, values) != -1)
                        count++;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return count;
    }
}
