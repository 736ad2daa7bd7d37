/*
 * Reads and writes address book groups in SQLite. Each group is stored whole as a serialized blob
 * in pab_group, and its membership is stored as gid/cid rows in pab_group_contact. Contact queries
 * pick the pab_contact rows whose id is among a group's cid values, ordered by seq. Writes delete
 * the old rows and insert new ones inside one transaction, so a failure rolls both tables back
 * together. Paged reads first run a count query with the same filter, then a LIMIT query for the
 * requested page, and derive the page total from the count.
 */
package com.tortalia.hibox.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortalia.hibox.parcelable.MailDisplay;
import com.tortalia.model.pab.Contact;
import com.tortalia.model.pab.Group;
import com.tortalia.model.pab.PagePabContact;
import com.tortalia.util.StreamUtility;
import com.tortalia.util.ValidationUtility;

import java.util.ArrayList;
import java.util.List;

public class PabGroupDao {
	
	private DatabaseManager dbManager;
	private final static String TAG = "PabGroupDao";
	
	public PabGroupDao(Context context) {
		this.dbManager = DatabaseManager.getInstance(context);
	}
	
	public List<Group> getGroups() {
		List<Group> groups = new ArrayList<Group>();
		SQLiteDatabase db = dbManager.getReadableDatabase();
		// Only the blob column is read, and each row is deserialized back into a Group; the query
		// sets no order, so the list order is not defined.
		Cursor c = db.query("pab_group",
				new String[] { "pab_group" },
				null, null, null, null, null);
		while (c.moveToNext()) {
			byte[] blob = c.getBlob(c.getColumnIndex("pab_group"));
			groups.add((Group) StreamUtility
					.convertByteArrayToObject(blob));
		}
		c.close();
		
		return groups;
	}
	
	public ArrayList<MailDisplay> getGroupEmails(String groupid) {
		ArrayList<MailDisplay> emails = new ArrayList<MailDisplay>();
		// When ValidationUtility.isEmpty rejects the id, an empty list is returned without any
		// query.
		if (ValidationUtility.isEmpty(groupid)) {
			return emails;
		}
		
		SQLiteDatabase db = dbManager.getReadableDatabase();
		// The SQL drops rows with an empty email, and the isEmail check below drops malformed
		// addresses, so the result holds only addresses that pass that check, in seq order, each
		// paired with its display name.
		Cursor c = db.query("pab_contact",
				new String[] { "display_name", "email" },
				"id in (select cid from pab_group_contact where gid=?) and email !=''",
				new String[] { groupid }, null, null, "seq");
		while (c.moveToNext()) {
			final String name = c.getString(c.getColumnIndex("display_name"));
			final String email = c.getString(c.getColumnIndex("email"));
			if (ValidationUtility.isEmail(email)) {
				emails.add(new MailDisplay(name, email));
			}
		}
		c.close();
		
		return emails;
	}
	
	/**
	 * Replaces every stored group and returns the number of groups saved. A null or empty list
	 * returns 0 and leaves both tables untouched.
	 */
	public long saveGroups(List<Group> groups) {
		long size = 0;
		if (groups!=null && groups.size()>0) {
			SQLiteDatabase db = dbManager.getWritableDatabase();
	
			try {
				db.beginTransaction();
				db.delete("pab_group", null, null);
				db.delete("pab_group_contact", null, null);
				db.delete("pab_group_contact", null, null);
				// One ContentValues is reused for every insert, so each insert is preceded by
				// clear(); otherwise the gid and cid keys would be carried into the pab_group row.
				ContentValues values = new ContentValues();
				for (Group group:groups) {
					if (group.getContactIds()!=null && group.getContactIds().size()>0) {
						for (String cid:group.getContactIds()) {
							values.clear();
							values.put("gid", group.getId());
							values.put("cid", cid);
							db.insert("pab_group_contact", null, values);
						}
					}
					values.clear();
					values.put("id", group.getId());
					values.put("name", group.getName());
					values.put("pab_group", StreamUtility
							.convertObjectToByteArray(group));
					long result = db.insert("pab_group", null, values);
					// insert returns -1 on failure, so only successful group rows are counted;
					// membership rows are never counted.
					size += result == -1 ? 0 : 1;
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
	
		}
		return size;
	}
	
	public long saveGroup(Group group) {
		// Stays -1 when the group or its id is missing; otherwise it takes the row id from the
		// pab_group insert, which is itself -1 if that insert fails.
		Long r = -1l;
		if (group != null && !ValidationUtility.isEmpty(group.getId())) {
			SQLiteDatabase db = dbManager.getWritableDatabase();
			try {
				// Deleting by id before inserting replaces an existing group and its membership
				// rows; because both run in one transaction, an exception leaves the previous rows
				// intact.
				db.beginTransaction();
				// 先刪除條件相同的資料
				db.delete("pab_group", "id=?",
						new String[] { group.getId() });
				db.delete("pab_group_contact", "gid=?", new String[] { group.getId() });
				ContentValues values = new ContentValues();
				if (group.getContactIds()!=null && group.getContactIds().size()>0) {
					for (String cid:group.getContactIds()) {
						values.clear();
						values.put("gid", group.getId());
						values.put("cid", cid);
						db.insert("pab_group_contact", null, values);
					}
				}
				// 然後在insert
				values.clear();
				values.put("id", group.getId());
				values.put("name", group.getName());
				values.put("pab_group", StreamUtility
						.convertObjectToByteArray(group));
				r = db.insert("pab_group", null, values);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		return r;
	}
	
	/**
	 * Returns the number of pab_group rows removed, which is 0 if the id was not stored, or -1
	 * when the group or its id is missing. Only membership rows go with it; pab_contact is
	 * untouched. The return from inside try still runs endTransaction after the commit is marked.
	 */
	public int deleteGroup(Group group) {
		if (group != null && !ValidationUtility.isEmpty(group.getId())) {
			SQLiteDatabase db = dbManager.getWritableDatabase();
			try {
				db.beginTransaction();
				// 先刪除條件相同的資料
				int result = db.delete("pab_group", "id=?",
						new String[] { group.getId() });
				db.delete("pab_group_contact", "gid=?", new String[] { group.getId() });
				db.setTransactionSuccessful();
				return result;
			} finally {
				db.endTransaction();
			}
		}
		return -1;
	}
	
	public PagePabContact getGroupPagePabContact(String gid, int page, int pageSize) {
		PagePabContact pageContact = new PagePabContact();

		pageContact.setCount(getCount(gid));
		
		List<Contact> contacts = new ArrayList<Contact>();
		SQLiteDatabase db = dbManager.getReadableDatabase();
		// SQLite LIMIT "offset,count" with a 1-based page: page 3 with pageSize 20 gives "40,20",
		// which skips 40 rows and returns up to 20.
		String limit = (page-1) * pageSize + "," + pageSize;
		Cursor c = db.query("pab_contact",
				new String[] { "pab_contact" },
				"id in (select cid from pab_group_contact where gid=?)",
				new String[] { String.valueOf(gid) }, null, null, "seq", limit);
		while (c.moveToNext()) {
			byte[] blob = c.getBlob(c.getColumnIndex("pab_contact"));
			contacts.add((Contact) StreamUtility
					.convertByteArrayToObject(blob));
		}
		c.close();
		pageContact.setContacts(contacts);
		pageContact.setPage(page);
		pageContact.setPageSize(pageSize);
		// Ceiling division: 45 contacts at pageSize 20 gives 2 + 1 = 3 pages, and 40 gives exactly
		// 2. pageSize must be nonzero, or this throws ArithmeticException.
		int pageCount = pageContact.getCount() / pageSize
				+ ((pageContact.getCount() % pageSize == 0) ? 0 : 1);
		pageContact.setPageCount(pageCount);
		
		return pageContact;
	}

	public PagePabContact searchGroupPagePabContact(String groupid, String q, int page, int pageSize) {
		PagePabContact pageContact = new PagePabContact();

		pageContact.setCount(getSearchCount(groupid, q));
		
		List<Contact> contacts = new ArrayList<Contact>();
		SQLiteDatabase db = dbManager.getReadableDatabase();
		String limit = (page-1) * pageSize + "," + pageSize;
		// Same group filter as the unfiltered page query, plus a substring match of q on keyword;
		// any % or _ inside q acts as a LIKE wildcard.
		Cursor c = db.query("pab_contact",
				new String[] { "pab_contact" },
				"id in (select cid from pab_group_contact where gid=?) and keyword like ?",
				new String[] { String.valueOf(groupid), "%" + q + "%" }, null, null, "seq", limit);
		while (c.moveToNext()) {
			byte[] blob = c.getBlob(c.getColumnIndex("pab_contact"));
			contacts.add((Contact) StreamUtility
					.convertByteArrayToObject(blob));
		}
		c.close();
		pageContact.setContacts(contacts);
		pageContact.setPage(page);
		pageContact.setPageSize(pageSize);
		int pageCount = pageContact.getCount() / pageSize
				+ ((pageContact.getCount() % pageSize == 0) ? 0 : 1);
		pageContact.setPageCount(pageCount);
		
		return pageContact;
	}
	
	private int getCount(String groupid) {
		int count=0;
		SQLiteDatabase db = dbManager.getReadableDatabase();
		Cursor c = db.query("pab_contact",
				new String[] { "count(*)" },
				"id in (select cid from pab_group_contact where gid=?)",
				new String[] { String.valueOf(groupid) }, null, null, null);
		// count(*) yields exactly one row, so the loop reads it once; count stays 0 only if the
		// cursor is empty.
		while (c.moveToNext()) {
			count = c.getInt(0);
		}
		c.close();
		return count;
	}
	
	private int getSearchCount(String groupid, String q) {
		int count=0;
		SQLiteDatabase db = dbManager.getReadableDatabase();
		Cursor c = db.query("pab_contact",
				new String[] { "count(*)" },
				"id in (select cid from pab_group_contact where gid=?) and keyword like ?",
				new String[] { String.valueOf(groupid), "%" + q + "%" }, null, null, null);
		while (c.moveToNext()) {
			count = c.getInt(0);
		}
		c.close();
		return count;
	}
	
	
}
