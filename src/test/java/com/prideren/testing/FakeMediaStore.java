/*
 * Acts as the media store for the Robolectric tests, a content provider registered under the
 * MediaStore authority. It backs the "images" and "video" tables with an in-memory SQLite database
 * created in onCreate. add records a file that is already on disk, while insert gives a new row a
 * file path under the folder passed to install. openFile looks that path up by row id and opens
 * it, creating the file if needed. query answers either a whole collection or a single item.
 */
package com.prideren.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The device's media store for the tests and the start: pictures and videos, each row with its
 * file, kept in an in-memory database.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Created by create(null), so it lives in memory and is gone with the provider.
     */
    private SQLiteDatabase db;
    private File folder;

    /**
     * setupContentProvider registers the store and runs onCreate; the folder is set only
     * afterwards and must be set before insert or openFile runs.
     */
    public static FakeMediaStore install(File folder) {
        FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        store.folder = folder;
        folder.mkdirs();
        return store;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Table names match the second path segment of the media URIs; see table().
        for (String table : new String[]{"images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT, _size INTEGER,"
                    + " width INTEGER, height INTEGER, mime_type TEXT, date_added INTEGER, duration INTEGER, relative_path TEXT)");
        }
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /**
     * Adds a file already on disk, as the media scanner would.
     */
    public Uri add(Uri collection, File file, String mimeType, int width, int height, long durationMillis) {
        ContentValues values = new ContentValues();
        values.put("_display_name", file.getName());
        values.put("_data", file.getAbsolutePath());
        values.put("_size", file.length());
        values.put("width", width);
        values.put("height", height);
        values.put("mime_type", mimeType);
        // Seconds, not milliseconds.
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("duration", durationMillis);
        // Returns the collection URI with the new row id, e.g. …/images/media/7.
        return ContentUris.withAppendedId(collection, db.insert(table(collection), null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Four or more segments, such as [external, images, media, 7], name one item; the caller's
        // selection is replaced with _id = 7.
        if (uri.getPathSegments().size() > 3) {
            selection = "_id = ?";
            selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Relative path "Pictures/App/" and name "a.jpg" give "Pictures_App__a.jpg"; without a
        // relative_path the name starts with "null_".
        File file = new File(folder, String.valueOf(values.getAsString("relative_path")).replace('/', '_') + "_" + values.getAsString("_display_name"));
        row.put("_data", file.getAbsolutePath());
        row.put("date_added", System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = db.query(table(uri), new String[]{"_data"}, "_id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            // An unknown id fails here.
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = new File(cursor.getString(0));
            try {
                // The file may not exist yet after insert, so it is created before opening; an
                // existing file is kept as it is.
                file.createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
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
