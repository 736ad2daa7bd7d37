/*
 * Caches the personal address book in SQLite: each contact is stored as a serialized blob in
 * pab_contact, next to searchable display_name, email, keyword and seq columns, with group links
 * in pab_group_contact and photos in pab_contact_photo. A full sync is a three-call sequence.
 * beforeSync marks every row as not yet seen and saves default_id values into pab_contact_map.
 * syncContacts then rewrites each incoming contact, and afterSync drops rows that were never
 * rewritten, marks the rest synced and restores the saved default_id values. The static seq
 * counter links these calls and numbers contacts in arrival order, which paging and search use for
 * ordering.
 */
package com.tortalia.hibox.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tortalia.hibox.parcelable.MailDisplay;
import com.tortalia.model.pab.Address;
import com.tortalia.model.pab.Contact;
import com.tortalia.model.pab.Email;
import com.tortalia.model.pab.PagePabContact;
import com.tortalia.model.pab.Phone;
import com.tortalia.util.StreamUtility;
import com.tortalia.util.ValidationUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides PAB contact information such as all contacts,
 * save contact photo, contact photo, PAB information, and
 * etc
 */
public class PabContactDao {

    private static final String TAG = "PabContactDao";

    /**
     * STATUS_BEFORE_SYNC Indicates the initial stage
     */
    public static final int STATUS_BEFORE_SYNC = 0;

    /**
     * STATUS_SYNCING Indicates is syncing
     */
    public static final int STATUS_SYNCING = 1;

    /**
     * STATUS_SYNCED Indicates finish syncing
     */
    public static final int STATUS_SYNCED = 2;

    private DatabaseManager dbManager;

    /**
     * Static, so every instance shares it; beforeSync resets it to -1 and syncContacts
     * pre-increments it, so across one sync the contacts get seq 0, 1, 2 and so on, even when they
     * arrive in several syncContacts batches.
     */
    private static int seq;

    /**
     * Assign dbManager with dbManager instance
     * @param context is the application's context
     */
    public PabContactDao(Context context) {
        // Every instance gets its database from the DatabaseManager singleton, the same manager
        // LocalMessageDao uses.
        this.dbManager = DatabaseManager.getInstance(context);
    }

    /**
     * Performs before sync function
     */
    public int beforeSync() {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        // Reset before the transaction so the first contact written by the following syncContacts
        // call gets seq 0.
        seq = -1;
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // Every existing row is flagged as not yet seen; rows that syncContacts does not
            // rewrite keep this status and are deleted by afterSync.
            values.put("status", STATUS_BEFORE_SYNC);
            values.put("seq", seq);
            // The returned total adds the rows marked here to the stale mapping rows removed, so
            // 40 contacts and 3 leftover map rows give 43.
            int count = db.update("pab_contact", values, null, null)
                    + db.delete("pab_contact_map", null, null);
            // syncContacts deletes and reinserts each row without default_id, so the
            // id-to-default_id pairs are saved here and copied back by afterSync; the map is
            // emptied just before, so no pair from an earlier run is carried into this sync.
            db.execSQL("insert into pab_contact_map select id, default_id from pab_contact where default_id is not null");
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }

    }


    /**
     * Writes one batch of server contacts between beforeSync and afterSync. Each contact's row and
     * group links are deleted and rebuilt, so a cached contact is replaced rather than duplicated.
     * The result sums what db.insert returns for each contact row, the new row id or -1 on
     * failure, so it is not a row count, and group link inserts are not added. A null or empty
     * list writes nothing and returns 0.
     */
    public long syncContacts(List<Contact> contacts) {
        Log.d(TAG, "syncContacts");
        long count = 0;
        if (contacts != null && contacts.size() > 0) {
            SQLiteDatabase db = dbManager.getWritableDatabase();
            try {
                db.beginTransaction();
                ContentValues values = new ContentValues();
                for (Contact contact : contacts) {
                    // Group links are cleared first so memberships from a previous sync are
                    // dropped before the ones from getGroupIds are inserted.
                    db.delete("pab_group_contact", "cid=?",
                            new String[] { contact.getId()});
                    db.delete("pab_contact", "id=?",
                            new String[] { contact.getId()});
                    if (contact.getGroupIds() != null) {
                        for (String groupId : contact.getGroupIds()) {
                            values.clear();
                            values.put("gid", groupId);
                            values.put("cid", contact.getId());
                            db.insert("pab_group_contact", null, values);
                        }
                    }
                    values.clear();
                    values.put("id", contact.getId());
                    String displayName = contact.getDisplayName();
                    String email = contact.getFirstEmailAddress();
                    // Empty or missing names and emails are stored as empty strings rather than
                    // null.
                    values.put("display_name", ValidationUtility.isEmpty(displayName) ? "" : displayName);
                    values.put("email", ValidationUtility.isEmpty(email) ? "" : email);
                    values.put("keyword", getKeyword(contact));
                    // Pre-increment of the shared counter: after beforeSync left it at -1, the
                    // first contact here gets 0.
                    values.put("seq", ++seq);
                    // Marks the row as seen in this sync so afterSync keeps it.
                    values.put("status", STATUS_SYNCING);
                    values.put("pab_contact", StreamUtility.convertObjectToByteArray(contact));
                    count += db.insert("pab_contact", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Build the search keyword from the contact's names, addresses,
     * emails and phone numbers
     *
     * @param contact is the contact to build the keyword for
     * @return String a format string builder with keywords
     */
    private String getKeyword(Contact contact) {
        // Parts are appended with no separator, so surname Lee, given name Ann and display name
        // Ann Lee give LeeAnnAnn Lee followed by any address, email and phone text;
        // searchPagePabContact matches against this string with a like pattern.
        StringBuilder sb = new StringBuilder();
        if (contact.getSn() != null && !"".equals(contact.getSn()))
            sb.append(contact.getSn());
        if (contact.getGivenName() != null && !"".equals(contact.getGivenName()))
            sb.append(contact.getGivenName());
        if (contact.getDisplayName() != null && !"".equals(contact.getDisplayName()))
            sb.append(contact.getDisplayName());
        if (contact.getAddresses() != null && contact.getAddresses().size() > 0) {
            for (Address address : contact.getAddresses()) {
                sb.append(address.getCountry());
                sb.append(address.getAddress());
            }
        }
        if (contact.getEmails() != null && contact.getEmails().size() > 0) {
            for(Email email : contact.getEmails()) {
                sb.append(email.getAddress());
            }
        }
        if (contact.getPhones() != null && contact.getPhones().size() > 0) {
            for (Phone phone : contact.getPhones()) {
                sb.append(phone.getPhoneNumber());
            }
        }
        return sb.toString();
    }

    /**
     * User had successfully sync the contact
     * @return int value of the update count
     */
    public int afterSync() {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();
            // Rows still at STATUS_BEFORE_SYNC were not rewritten by any syncContacts call since
            // beforeSync, so they are contacts absent from the server list; removing them first
            // means the following update touches only the kept rows.
            int count = db.delete("pab_contact", "status=?", new String[] { String.valueOf(STATUS_BEFORE_SYNC)});
            ContentValues values = new ContentValues();
            values.put("status", STATUS_SYNCED);
            // The count becomes deleted rows plus updated rows, so 2 removed and 38 kept give 40.
            count += db.update("pab_contact", values, null, null);
            // Copies each saved default_id back onto the row with the same id; the where clause
            // limits this to ids present in the map, so other rows keep their value, and ids whose
            // row was just deleted match nothing.
            db.execSQL("update pab_contact set default_id = (select b.default_id from pab_contact_map b where b.id = pab_contact.id) where id in (select b.id from pab_contact_map b)");
            // Clearing the map ends the sync, so afterSync restores only what the preceding
            // beforeSync saved.
            db.delete("pab_contact_map", null, null);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Get group display name and email from the database
     * @param id is id string that specify from contact
     * @return MailDisplay that contain group object
     */
    public MailDisplay getGroupEmail(String id) {
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("pab_contact", new String[] {
                "display_name", "email" }, "id=?", new String[] { id }, null, null, null);
        MailDisplay mailDisplay = null;
        // Only the first matching row is read, and a row whose email fails
        // ValidationUtility.isEmail yields null just like a missing row, so callers get either a
        // usable address or null.
        if (cursor.moveToNext()) {
            String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            if (ValidationUtility.isEmail(email)) {
                mailDisplay = new MailDisplay(displayName, email);
            }
        }
        cursor.close();
        return mailDisplay;
    }
    /**
     * Looks up a contact by id and rebuilds it from the serialized pab_contact blob; returns null
     * for an empty id or when no row matches.
     */
    public Contact getContact(String id) {
        if (ValidationUtility.isEmpty(id))
            return null;
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("pab_contact", new String[] { "pab_contact" },
                "id=?", new String[] { id }, null, null, null);
        Contact contact = null;
        if (cursor.moveToNext()) {
            int column = cursor.getColumnIndex("pab_contact");
            contact = (Contact) StreamUtility.convertByteArrayToObject(cursor.getBlob(column));
        }
        cursor.close();
        return contact;
    }

    /**
     * Get contactPhoto from the database
     * @param id is a unique identifier for the contact
     * @return contactPhoto of specified contact
     */
    public byte[] getContactPhoto(String id) {
        if (ValidationUtility.isEmpty(id))
            return null;
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("pab_contact_photo", new String[] { "photo" },
                "id=?", new String[] { id }, null, null, null);
        byte[] contactPhoto = null;
        if (cursor.moveToNext()) {
            int column = cursor.getColumnIndex("photo");
            contactPhoto = cursor.getBlob(column);
        }
        cursor.close();
        return contactPhoto;
    }

    /**
     * Saving a contact photo into the database
     * @param id is a unique identifier for the contact photo
     * @param contactPhoto is a byte value that to be save into the database
     * @return long value of the insert operation
     */
    public long saveContactPhoto(String id, byte[] contactPhoto) {
        // A missing photo or empty id returns -1, the same value db.insert returns for a failed
        // insert.
        if (contactPhoto == null || ValidationUtility.isEmpty(id))
            return -1;
        SQLiteDatabase db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();
            // Deleting first in the same transaction makes this a replace, so each id keeps a
            // single photo row written by this method.
            db.delete("pab_contact_photo", "id=?", new String[] { id});
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("photo", contactPhoto);
            long insertId = db.insert("pab_contact_photo", null, values);
            db.setTransactionSuccessful();
            return insertId;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Delete ContactPhoto from the database.
     * @param id is a unique identifier for specified contact photo
     * @return int of the number of rows affected if a whereClause is passed in, 0 otherwise
     */
    public int deleteContactPhoto(String id) {
        // An empty id returns -1, which callers can tell apart from 0, meaning no photo was stored
        // for that id.
        if (ValidationUtility.isEmpty(id))
            return -1;
        SQLiteDatabase db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();
            int count = db.delete("pab_contact_photo", "id=?", new String[] { id });
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Cleaning unwanted contact photo from the database
     */
    public void cleanContactPhotos() {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();
            // Removes photos whose id has no row in pab_contact, such as those left after
            // afterSync or deleteContact removed the contact.
            String sql = "delete from pab_contact_photo where id not in (select id from pab_contact)";
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Paging contacts from the database.
     *
     * @param page the page number that will be obtain from the database
     * @param pageSize is a pre-set size of the page
     * @return PagePabContact that are obtained from the database
     */
    public PagePabContact getPagePabContact(int page, int pageSize) {
        PagePabContact pagePabContact = new PagePabContact();
        // The total comes from a separate query run before the page query.
        pagePabContact.setCount(this.getCount());
        List<Contact> contacts = new ArrayList<Contact>();
        SQLiteDatabase db = dbManager.getReadableDatabase();
        // The limit string is offset then row count with a 1-based page: page 3 with pageSize 20
        // gives 40,20, returning rows 41 to 60 in seq order.
        Cursor cursor = db.query("pab_contact", new String[] { "pab_contact" }, null, null, null, null, "seq", (page - 1) * pageSize + "," + pageSize);
        while (cursor.moveToNext()) {
            int column = cursor.getColumnIndex("pab_contact");
            contacts.add((Contact) StreamUtility.convertByteArrayToObject(cursor.getBlob(column)));
        }
        cursor.close();
        pagePabContact.setContacts(contacts);
        pagePabContact.setPage(page);
        pagePabContact.setPageSize(pageSize);
        // Ceiling division: 45 contacts with pageSize 20 give 2 full pages plus 1 partial, so 3;
        // pageSize must be positive, as 0 makes the division throw.
        pagePabContact.setPageCount((pagePabContact.getCount() / pageSize) + ((pagePabContact.getCount() % pageSize) == 0 ? 0 : 1));
        return pagePabContact;
    }

    /**
     * Same paging as getPagePabContact but limited to rows whose keyword contains key anywhere;
     * the count and the page use the same like pattern, so pageCount reflects only the filtered
     * rows.
     */
    public PagePabContact searchPagePabContact(String key, int page, int pageSize) {
        PagePabContact pagePabContact = new PagePabContact();
        pagePabContact.setCount(this.getSearchCount(key));
        List<Contact> contacts = new ArrayList<Contact>();
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("pab_contact", new String[] { "pab_contact" }, "keyword like ?", new String[] { "%" + key + "%" }, null, null, "seq", (page - 1) * pageSize + "," + pageSize);
        while (cursor.moveToNext()) {
            int column = cursor.getColumnIndex("pab_contact");
            contacts.add((Contact) StreamUtility.convertByteArrayToObject(cursor.getBlob(column)));
        }
        cursor.close();
        pagePabContact.setContacts(contacts);
        pagePabContact.setPage(page);
        pagePabContact.setPageSize(pageSize);
        pagePabContact.setPageCount((pagePabContact.getCount() / pageSize) + ((pagePabContact.getCount() % pageSize) == 0 ? 0 : 1));
        return pagePabContact;
    }

    /**
     * Total number of cached contacts, or 0 when the cursor yields no row; used as the unfiltered
     * page total.
     */
    private int getCount() {
        SQLiteDatabase db = dbManager.getReadableDatabase();
        int count = 0;
        Cursor cursor = db.query("pab_contact", new String[] { "count(*)" }, null, null, null, null, null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    private int getSearchCount(String key) {
        SQLiteDatabase db = dbManager.getReadableDatabase();
        int count = 0;
        Cursor cursor = db.query("pab_contact", new String[] { "count(*)" }, "keyword like ?", new String[] { "%" + key + "%" }, null, null, null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Check if contact is already exists in the
     * database or not.
     * @param contact is the contact instance.
     * @return true if contact exists in the
     * database otherwise false.
     */
    public boolean isExist(Contact contact) {
        if (contact == null || contact.getId() == null)
            return false;
        SQLiteDatabase db = dbManager.getReadableDatabase();
        int count = 0;
        // Only the id is matched; the stored contents are not compared.
        Cursor cursor = db.query("pab_contact", new String[] { "count(*)" }, "id=?", new String[] { contact.getId() }, null, null, null);
        if (cursor.moveToNext())
            count = cursor.getInt(0);
        cursor.close();
        return (count > 0) ? true : false;
    }

    /**
     * Get all PAB contacts from the database.
     * @return list of contacts.
     */
    @Deprecated
    public List<Contact> getContacts() {
        List<Contact> contacts = new ArrayList<Contact>();
        SQLiteDatabase db = dbManager.getReadableDatabase();
        // No order is given, so rows come back in whatever order SQLite produces them.
        Cursor cursor = db.query("pab_contact", new String[] { "pab_contact" }, null, null, null, null, null);
        int column = 0;
        while (cursor.moveToNext()) {
            column = cursor.getColumnIndex("pab_contact");
            contacts.add((Contact) StreamUtility.convertByteArrayToObject(cursor.getBlob(column)));
        }

        cursor.close();
        return contacts;
    }

    /**
     * Save contacts on the database.
     * @param contacts is a list of contacts which
     * will be store into the database.
     * @return sum of the insert results.
     */
    @Deprecated
    public long saveContacts(List<Contact> contacts) {
        long count = 0;
        if (contacts != null && contacts.size() > 0) {
            SQLiteDatabase db = dbManager.getWritableDatabase();
            try {
                db.beginTransaction();
                String table = "pab_contact";
                String whereClause = null;
                String[] whereArgs = null;
                // A null where clause and args delete every row in pab_contact before the inserts.
                db.delete(table, whereClause, whereArgs);
                ContentValues values = new ContentValues();
                for (Contact contact : contacts) {
                    values.clear();
                    values.put("id", contact.getId());
                    // Only id and the blob are written, so display_name, email, keyword, seq,
                    // status and default_id are not set by this method.
                    values.put("pab_contact", StreamUtility.convertObjectToByteArray(contact));
                    count += db.insert(table, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Save a contact the database.
     * @param contact is the contact instance
     * that will be inserted.
     * @return id of row inserted, -1 if error or failed.
     */
    public long saveContact(Contact contact) {
        if (contact == null || ValidationUtility.isEmpty(contact.getId()))
            return -1;

        // The existing row is read before the write transaction to carry over its default_id and,
        // when the name is unchanged, its seq.
        SQLiteDatabase db = dbManager.getReadableDatabase();
        Cursor cursor = db.query("pab_contact",
                new String[] { "default_id", "seq", "pab_contact" }, "id=?",
                new String[] { contact.getId() }, null, null, null);
        // Defaults used when no row exists yet: an empty default_id and seq -1.
        String defaultId = "";
        int seq = -1;
        if (cursor.moveToNext()) {
            defaultId = cursor.getString(cursor.getColumnIndex("default_id"));
            Contact oldContact = (Contact) StreamUtility.convertByteArrayToObject(cursor.getBlob(cursor.getColumnIndex("pab_contact")));
            // Prefixing with an empty string turns a null name into the text null, so two missing
            // surnames compare equal; seq is kept only when both surname and given name match,
            // otherwise the contact is stored with seq -1.
            if ((""+oldContact.getSn()).equals(""+contact.getSn())
                    && ("" + oldContact.getGivenName()).equals("" + contact.getGivenName())) {
                seq = cursor.getInt(cursor.getColumnIndex("seq"));
            }
        }
        cursor.close();

        db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("pab_contact", "id=?", new String[] { contact.getId() });
            db.delete("pab_group_contact", "cid=?",
                    new String[] { contact.getId() });
            ContentValues values = new ContentValues();
            List<String> groupIds = contact.getGroupIds();
            if (groupIds != null && groupIds.size() > 0) {
                for (String groupId : groupIds) {
                    values.clear();
                    values.put("gid", groupId);
                    values.put("cid", contact.getId());
                    db.insert("pab_group_contact", null, values);
                }
            }
            values.clear();
            values.put("id", contact.getId());
            values.put("default_id", defaultId);
            String displayName = contact.getDisplayName();
            String email = contact.getFirstEmailAddress();
            values.put("display_name", ValidationUtility.isEmpty(displayName) ? "" : displayName);
            values.put("email", ValidationUtility.isEmpty(email) ? "" : email);
            values.put("keyword", getKeyword(contact));
            // Because paging and search order by seq, a contact saved with -1 sorts ahead of
            // contacts numbered by a sync.
            values.put("seq", seq);
            // Written with the same status syncContacts uses.
            values.put("status", STATUS_SYNCING);
            values.put("pab_contact", StreamUtility.convertObjectToByteArray(contact));
            long insertId = db.insert("pab_contact", null, values);
            db.setTransactionSuccessful();
            return insertId;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Delete a contact from the database.
     * @param contact is the contact instance
     * that will be deleted from the database.
     * @return number of rows affected if a
     * whereClause is passed in, 0 otherwise.
     */
    public int deleteContact(Contact contact) {
        // An empty id returns -1 rather than 0; the returned count covers only pab_contact rows,
        // not the group links removed with them, and the contact's photo remains until
        // cleanContactPhotos runs.
        if (contact == null || ValidationUtility.isEmpty(contact.getId()))
            return -1;
        SQLiteDatabase db = dbManager.getWritableDatabase();
        try {
            db.beginTransaction();
            int count = db.delete("pab_contact", "id=?", new String[] { contact.getId() });
            db.delete("pab_group_contact", "cid=?", new String[] { contact.getId() });
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

}
