// Stand-in for the config-update app's content provider (authorities
// com.oplus.romupdate.provider.db and com.nearme.romupdate.provider.db, path update_list); the device
// provides the real one. It keeps the rows it is given (columns filtername, version, xml, binary) in
// an in-memory SQLite table and answers queries on them. A run registers it with
// Robolectric.setupContentProvider(RomUpdateProvider.class, authority) and inserts the rows.
package com.oplus.romupdate;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class RomUpdateProvider extends ContentProvider {
    private static final String TABLE = "update_list";
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY, filtername TEXT, version INTEGER, xml TEXT, binary BLOB)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(TABLE, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
