/*
 * Keeps the whole mail-folder tree as one LocalFolder object in the local_folder table.
 * saveRootLocalFolder replaces the stored row and getRootLocalFolder decodes it back.
 * getInboxLocalFolder reads that tree and looks for the inbox among the root's children.
 */
package com.tortalia.hibox.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortalia.model.LocalFolder;
import com.tortalia.util.StreamUtility;

import java.util.List;

public class LocalFolderDao {
    private DatabaseManager dbManager;

    /**
     * Constructor
     *
     * @param context
     */
    public LocalFolderDao(Context context) {
        dbManager = DatabaseManager.getInstance(context);
    }

    /**
     * This method returns root local folder object. Local folder includes the information of folders.
     *
     * @return The root local folder object.
     */
    public LocalFolder getRootLocalFolder() {
        SQLiteDatabase db = dbManager.getReadableDatabase();
        // The query has no filter or order: the first row is decoded, and null is returned when
        // the table is empty.
        Cursor cursor = db.query("local_folder", new String[]{"localfolder"}, null, null, null, null, null);
        LocalFolder localfolder = null;
        if (cursor.moveToNext()) {
            int column = cursor.getColumnIndex("localfolder");
            localfolder = (LocalFolder) StreamUtility.convertByteArrayToObject(cursor.getBlob(column));
        }
        cursor.close();
        return localfolder;
    }

    public LocalFolder getInboxLocalFolder() {

        LocalFolder rootFolder = getRootLocalFolder();
        if (rootFolder == null) {
            return null;
        }
        List<LocalFolder> folders = rootFolder.getChilds();
        if (folders == null || folders.size() <= 0) {
            return null;
        }

        //find inbox folder
        for (LocalFolder lfolder : folders) {
            // Only the root's direct children are searched, with an exact, case-sensitive match on
            // INBOX. The first match wins, and an INBOX deeper in the tree is not found.
            if (lfolder.getName().equals("INBOX")) {
                return lfolder;
            }
        }
        return null;

    }

    public long saveRootLocalFolder(LocalFolder localfolder) {
        long insertCnt = 0;
        if (localfolder != null) {
            SQLiteDatabase db = dbManager.getWritableDatabase();
            try {
                db.beginTransaction();
                // Clearing every row first leaves a single row after the insert, so
                // getRootLocalFolder reads the tree saved last.
                db.delete("local_folder", null, null); // delete LocalFolder object.
                ContentValues cv = new ContentValues();
                cv.put("localfolder", StreamUtility.convertObjectToByteArray(localfolder));
                // Returns the new row id, -1 if the insert failed, or 0 for a null folder.
                insertCnt += db.insert("local_folder", null, cv);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return insertCnt;

    }
}
