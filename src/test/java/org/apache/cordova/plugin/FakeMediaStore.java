/*
 * Acts as the "media" content provider for tests, backed by an in-memory SQLite images table.
 * saveImage writes a PNG to disk and inserts its row through the content resolver, so the insert
 * and its change notification run exactly as they would for any other caller. query narrows item
 * uris to their id, and openFile looks up the row's _data path through query and opens that file.
 * delete and update change nothing.
 */
package org.apache.cordova.plugin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's media store (authority "media") for tests: an images table in SQLite that takes the
 * app's own selections and sort clauses, serves each image's file, and notifies observers of the
 * new item's uri on insert, as MediaProvider does when the system saves a screenshot.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Created in onCreate and held only by this provider instance, so the rows last as long as the
     * provider does.
     */
    private SQLiteDatabase db;

    public static FakeMediaStore install() {
        // Returns the created instance so a test can call saveImage on the same provider that the
        // resolver reaches.
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that starts empty for every installed provider.
        db = SQLiteDatabase.create(null);
        // Column names follow MediaStore's image columns so the app's own selections and sort
        // orders run unchanged.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _display_name TEXT,"
                + " bucket_display_name TEXT, relative_path TEXT, _data TEXT, datetaken INTEGER, date_added INTEGER)");
        return true;
    }

    /** Saves the bitmap as a PNG named name and adds it to the store as taken now; returns its uri. */
    public Uri saveImage(File dir, String name, String bucket, Bitmap bitmap) throws IOException {
        // An existing file with the same name is overwritten.
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put("title", name);
        values.put("_display_name", name + ".png");
        values.put("bucket_display_name", bucket);
        values.put("relative_path", "Pictures/" + bucket + "/");
        values.put("_data", file.getAbsolutePath());
        // DATE_TAKEN is in milliseconds and date_added in seconds, matching the units MediaStore
        // uses for those columns.
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put("date_added", System.currentTimeMillis() / 1000);
        // EXTERNAL_CONTENT_URI has the "media" authority, so this call lands in insert() below.
        return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = selection;
        if (uri.getPathSegments().size() > 3) {
            where = "_id = " + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
        }
        return db.query("images", projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The id appended is whatever db.insert returns, which is -1 when no row was inserted.
        Uri item = ContentUris.withAppendedId(uri, db.insert("images", null, values));
        // Notifies with the item's own uri, so observers of the collection learn which image was
        // added.
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            // No matching row means there is no file to open.
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // parseMode turns the caller's mode string, such as "r", into the open flags.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is ever removed; the answer is always zero rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every image saved here is a PNG, so one type fits all uris.
        return "image/png";
    }
}
