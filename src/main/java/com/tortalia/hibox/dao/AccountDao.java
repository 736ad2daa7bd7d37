/*
 * Persists the single mail account as a serialized blob in the account table, and wipes all
 * locally cached tables on demand. Saving deletes any existing row before inserting, so the table
 * holds at most one row written by this class, and reading takes whichever row comes first. Each
 * write runs in a transaction, so an exception leaves the earlier contents in place.
 */
package com.tortalia.hibox.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tortalia.model.MailAccount;
import com.tortalia.util.StreamUtility;

public class AccountDao {

    private DatabaseManager dbManager = null;

    public AccountDao(Context context) {
        dbManager = DatabaseManager.getInstance(context);
    }

    /**
     * Returns null when the table is empty; otherwise the first row's blob is deserialized and
     * cast to MailAccount.
     */
    public MailAccount getMailAccount() {
        MailAccount account = null;
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("account", new String[]{
                "account"
        }, null, null, null, null, null);
        if (cursor.moveToNext()) {
            account = (MailAccount) StreamUtility.convertByteArrayToObject(cursor
                    .getBlob(cursor.getColumnIndex("account")));
        }
        cursor.close();
        return account;
    }

    /**
     * Returns 0 for a null account without opening the database, otherwise the insert's row id (-1
     * if the insert fails). The delete and the insert share one transaction, so the old account
     * survives if any step throws before setTransactionSuccessful.
     */
    public long saveMailAccount(MailAccount account) {
        long newId = 0;
        if (account != null) {
            SQLiteDatabase db = dbManager.getWritableDatabase();
            try {
                db.beginTransaction();
                db.delete("account", null, null);
                ContentValues values = new ContentValues();
                values.put("account",
                        StreamUtility.convertObjectToByteArray(account));
                newId = db.insert("account", null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return newId;
    }

    /**
     * Returns how many account rows were removed, 0 when the table was already empty.
     */
    public int deleteMailAccount() {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count = 0;
        try {
            db.beginTransaction();
            count = db.delete("account", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Empties twelve tables in one transaction, so either all are cleared or, on an exception,
     * none are.
     */
    public void clearData() {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("account", null, null);
            db.delete("local_folder", null, null);
            db.delete("local_envelope", null, null);
            db.delete("local_message", null, null);
            db.delete("pab_group", null, null);
            db.delete("pab_group_contact", null, null);
            db.delete("pab_contact_map", null, null);
            db.delete("pab_contact", null, null);
            db.delete("pab_contact_photo", null, null);
            db.delete("calendar_event", null, null);
            db.delete("calendar_event_notify", null, null);
            db.delete("draft", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Logs the row count of the given table under the tag "Check Clean" at warning level; the
     * column serves only to build the query.
     */
    private void checkClean(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.query(table, new String[]{column}, null,
                null, null, null, null);
        Log.w("Check Clean", table + "==>" + cursor.getCount());
        cursor.close();
    }
}
