/*
 * Stand-in for the phone's media store (the system's MediaProvider), registered by a test in place of
 * Robolectric's fake, which refuses a delete that matches no row where a phone answers 0. It keeps the
 * rows it is given in memory: insert gives each row its own content URI under the table's URI, delete
 * removes the rows of that table whose column (selection "column=?") holds the given value, and a
 * row opens as the file its _data column names.
 */
package com.peldeto.ixapp.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {

	private final Map<Uri, ContentValues> mRows = new LinkedHashMap<Uri, ContentValues>();
	private long mNextId;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri table, ContentValues values) {
		Uri row = ContentUris.withAppendedId(table, ++mNextId);
		mRows.put(row, new ContentValues(values));
		return row;
	}

	@Override
	public synchronized int delete(Uri table, String selection, String[] args) {
		String column = selection.substring(0, selection.indexOf('=')).trim();
		int deleted = 0;
		for (Uri row : new ArrayList<Uri>(mRows.keySet())) {
			if (row.toString().startsWith(table + "/") && args[0].equals(mRows.get(row).getAsString(column))) {
				mRows.remove(row);
				deleted++;
			}
		}
		return deleted;
	}

	/** The row's values, or null when there is no such row. */
	public synchronized ContentValues row(Uri row) {
		return mRows.get(row);
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ContentValues row = mRows.get(uri);
		if (row == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
