/*
 * Serves the legacy contacts URIs from an in-memory SQLite database that starts empty on each
 * onCreate, wrapping every cursor so OPEN lists those not yet closed.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the device's legacy contacts provider (authority "contacts"): people with their
 * photo, phones and contact methods (emails kind 1, postal addresses kind 2), kept in an
 * in-memory database.
 */
public class DeviceContactsProvider extends ContentProvider {
	private static final int PEOPLE = 1, PERSON = 2, PERSON_PHONES = 3, PERSON_METHODS = 4, PERSON_PHOTO = 5,
			PHONES = 6, METHODS = 7, EMAILS = 8;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI("contacts", "people", PEOPLE);
		URIS.addURI("contacts", "people/#", PERSON);
		URIS.addURI("contacts", "people/#/phones", PERSON_PHONES);
		URIS.addURI("contacts", "people/#/contact_methods", PERSON_METHODS);
		URIS.addURI("contacts", "people/#/photo", PERSON_PHOTO);
		URIS.addURI("contacts", "phones", PHONES);
		URIS.addURI("contacts", "contact_methods", METHODS);
		URIS.addURI("contacts", "contact_methods/email", EMAILS);
	}

	/** The cursors handed out and not closed yet. */
	public static final Set<Cursor> OPEN = Collections.synchronizedSet(new HashSet<Cursor>());

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table people (_id integer primary key autoincrement, name text, phonetic_name text,"
				+ " starred integer default 0, photo blob)");
		db.execSQL("create table phones (_id integer primary key autoincrement, person integer, type integer,"
				+ " number text)");
		db.execSQL("create table contact_methods (_id integer primary key autoincrement, person integer,"
				+ " kind integer, type integer, data text)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = new CursorWrapper(find(uri, projection, selection, selectionArgs, sortOrder)) {
			@Override
			public void close() {
				OPEN.remove(this);
				super.close();
			}
		};
		OPEN.add(cursor);
		return cursor;
	}

	private Cursor find(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (URIS.match(uri)) {
		case PEOPLE:
			return db.query("people", projection, selection, selectionArgs, null, null, sortOrder);
		case PERSON:
			return db.query("people", projection, "_id=?", new String[] { id(uri) }, null, null, null);
		case PERSON_PHOTO:
			return db.rawQuery("select photo as data from people where _id=? and photo is not null",
					new String[] { id(uri) });
		case PHONES:
			return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
		case METHODS:
			return db.query("contact_methods", projection, selection, selectionArgs, null, null, sortOrder);
		case EMAILS:
			return db.query("contact_methods", projection, "kind=1" + (selection == null ? "" : " and (" + selection + ")"),
					selectionArgs, null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		String table;
		switch (URIS.match(uri)) {
		case PEOPLE:
			table = "people";
			break;
		case PERSON_PHONES:
			table = "phones";
			values.put("person", id(uri));
			break;
		case PERSON_METHODS:
			table = "contact_methods";
			values.put("person", id(uri));
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		switch (URIS.match(uri)) {
		case PERSON:
			return db.update("people", values, "_id=?", new String[] { id(uri) });
		case PERSON_PHOTO:
			ContentValues photo = new ContentValues();
			photo.put("photo", values.getAsByteArray("data"));
			return db.update("people", photo, "_id=?", new String[] { id(uri) });
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes always throw in this stub, whereas the platform's contacts provider removes the
		// matching rows.
		throw new UnsupportedOperationException("the contacts stand-in does not delete");
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type in this stub; the platform's provider returns a type for its URIs.
		return null;
	}

	/** The person id in people/{id}/... */
	private static String id(Uri uri) {
		return uri.getPathSegments().get(1);
	}
}
