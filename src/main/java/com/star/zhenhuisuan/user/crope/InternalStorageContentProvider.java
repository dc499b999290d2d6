/*
 * Serves a single fixed file in the app's private files directory through a content URI, so
 * another app given that URI can write a photo into it and this app can read it back. Whatever the
 * URI path, openFile and query both work on the same file. query reports its name and current
 * size, and getType answers image/jpeg for any URI. insert, update and delete change nothing.
 */
package com.star.zhenhuisuan.user.crope;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets the camera app write the photo into this app's private files directory when there is no
 * external storage: CONTENT_URI stands for the file "wsy_temp.jpg" in getFilesDir(), the same
 * file the photo screens then read back.
 */
public class InternalStorageContentProvider extends ContentProvider {

	/**
	 * Every path under this URI reaches the same file, because openFile and query ignore their uri
	 * argument.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.star.zhenhuisuan.user.crope/");

	private static final String TEMP_PHOTO_FILE_NAME = "wsy_temp.jpg";

	private File getTempFile() {
		return new File(getContext().getFilesDir(), TEMP_PHOTO_FILE_NAME);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = getTempFile();
		int fileMode;
		// Any mode containing "w" ("w", "rw", "wt", "rwt") opens the file read-write and creates
		// it, and "t" also truncates it. A null or read mode opens it read-only, which fails with
		// FileNotFoundException if no photo has been written yet.
		if (mode != null && mode.contains("w")) {
			fileMode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
			if (mode.contains("t"))
				fileMode |= ParcelFileDescriptor.MODE_TRUNCATE;
			try {
				// mkdirs and createNewFile just return false when the directory or file already
				// exists. Only an IOException fails here, and it is rethrown as
				// FileNotFoundException because that is the only checked exception openFile may
				// throw.
				file.getParentFile().mkdirs();
				file.createNewFile();
			} catch (IOException e) {
				throw new FileNotFoundException(e.getMessage());
			}
		} else {
			fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
		}
		return ParcelFileDescriptor.open(file, fileMode);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		File file = getTempFile();
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME,
				OpenableColumns.SIZE });
		// A missing file still gives one row, with size 0, so a caller always finds exactly one
		// row.
		cursor.addRow(new Object[] { TEMP_PHOTO_FILE_NAME, file.exists() ? file.length() : 0L });
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
