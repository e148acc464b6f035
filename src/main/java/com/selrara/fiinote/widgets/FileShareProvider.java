/*
 * Serves files through content Uris whose path is the file's absolute path. Each Uri's path is
 * turned straight back into a File, for opening, for its MIME type and for its name and size.
 * Insert, delete and update always throw.
 */
package com.selrara.fiinote.widgets;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lends the files the app shares (ViewUtils.getUri) to other apps, to read or, as a camera's
 * output, to write. It is not exported: an app opens only the Uris it was granted.
 */
public final class FileShareProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		// There is nothing to set up; true reports a successful start.
		return true;
	}

	static File fileOf(Uri uri) {
		return new File(uri.getPath());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode string is parsed as given, so "w" or "rw" opens the file for writing as well as
		// reading.
		return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return ViewUtils.getMimeType(uri.getPath());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File f = fileOf(uri);
		// A null projection returns the two openable columns, name and size.
		if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		MatrixCursor c = new MatrixCursor(projection, 1);
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			// Columns other than these two stay null in the single row. For example,
			// {DISPLAY_NAME, "x"} gives [name, null].
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
			else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
		}
		c.addRow(row);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}
