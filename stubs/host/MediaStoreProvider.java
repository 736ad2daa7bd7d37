/*
 * Answers queries by listing the Pictures or Music folder directly, one row per file.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's media store (authority "media"): content://media/external/images/media
 * and content://media/external/audio/media list the files of the external storage's Pictures and
 * Music folders, with the columns the media store gives for them.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final String[] COLUMNS = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE,
			MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
			MediaStore.Audio.AudioColumns.ALBUM };

	/** The folder whose files are the images. */
	public static File images() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	/** The folder whose files are the audio files. */
	public static File audio() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Selection, its arguments and sortOrder are ignored, unlike the real media store, which
		// filters and orders by them; rows come sorted by path.
		List<String> path = uri.getPathSegments();
		File folder = null;
		if (path.size() == 3 && path.get(0).equals("external") && path.get(2).equals("media"))
			folder = path.get(1).equals("images") ? images() : path.get(1).equals("audio") ? audio() : null;
		if (folder == null)
			throw new IllegalArgumentException("Unknown URL " + uri);
		MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
		File[] files = folder.listFiles();
		if (files == null)
			return cursor;
		Arrays.sort(files);
		int id = 0;
		for (File file : files) {
			if (!file.isFile())
				continue;
			// _ID counts files within this query, not a stored row id as in the real media store.
			id++;
			Object[] row = new Object[cursor.getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = value(cursor.getColumnName(i), file, id);
			cursor.addRow(row);
		}
		return cursor;
	}

	/** A column of one file: the title is the name without extension, the album its folder's name. */
	private static Object value(String column, File file, int id) {
		String name = file.getName();
		if (column.equals(MediaStore.MediaColumns._ID))
			return id;
		if (column.equals(MediaStore.MediaColumns.TITLE))
			return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
		if (column.equals(MediaStore.MediaColumns.DISPLAY_NAME))
			return name;
		if (column.equals(MediaStore.MediaColumns.DATA))
			return file.getAbsolutePath();
		if (column.equals(MediaStore.MediaColumns.SIZE))
			return file.length();
		if (column.equals(MediaStore.Audio.AudioColumns.ALBUM))
			return file.getParentFile().getName();
		throw new IllegalArgumentException("no such column: " + column);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the media store stand-in only answers queries");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the media store stand-in only answers queries");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the media store stand-in only answers queries");
	}
}
