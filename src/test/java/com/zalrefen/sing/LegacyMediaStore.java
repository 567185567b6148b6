package com.zalrefen.sing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the platform's media provider as the app was written for it (before scoped
 * storage): rows are named by their file path (_data), updates and deletes take a where clause
 * on any collection, each album gets an album_id unless one is given, and audio/albumart rows name an image file
 * that openFile serves; every change is announced to observers. (Robolectric's FakeMediaProvider
 * refuses _data and album art, and announces nothing.)
 */
public class LegacyMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    /**
     * The device's media storage for a test: the public Music folder in external storage, as on a
     * device, and this provider as MediaStore; Glide starts without an earlier test's caches.
     */
    public static void install() {
        Glide.tearDown();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Whether MediaStore has a row for the file. */
    static boolean inMediaStore(File file) {
        try (Cursor c = AppStart.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{file.getAbsolutePath()}, null)) {
            return c.getCount() > 0;
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _size INTEGER,"
                + " mime_type TEXT, title TEXT, artist TEXT, album TEXT, album_id INTEGER, year TEXT, duration INTEGER,"
                + " _display_name TEXT, date_added TEXT, is_music INTEGER)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, video_id INTEGER, kind INTEGER)");
        return true;
    }

    private static boolean art(Uri uri) {
        return uri.getPath().contains("/albumart");
    }

    private static String table(Uri uri) {
        return art(uri) ? "album_art" : uri.getPath().contains("/thumbnails") ? "thumbnails" : "files";
    }

    private static String where(Uri uri, String selection) {
        String id = uri.getLastPathSegment();
        if (!TextUtils.isDigitsOnly(id)) return selection;
        return (art(uri) ? "album_id=" : "_id=") + id + (selection == null ? "" : " AND (" + selection + ")");
    }

    private void albumId(ContentValues values) {
        if (!values.containsKey("album") || values.containsKey("album_id")) return;
        db.execSQL("INSERT OR IGNORE INTO albums (album) VALUES (?)", new Object[]{values.getAsString("album")});
        try (Cursor c = db.rawQuery("SELECT _id FROM albums WHERE album = ?", new String[]{values.getAsString("album")})) {
            c.moveToFirst();
            values.put("album_id", c.getLong(0));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        Cursor cursor = db.query(table(uri), projection, where(uri, selection), args, null, null, sort);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private <T> T changed(Uri uri, T result) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (art(uri)) {
            db.replace("album_art", null, values);
            return changed(uri, ContentUris.withAppendedId(uri, values.getAsLong("album_id")));
        }
        albumId(values);
        return changed(uri, ContentUris.withAppendedId(uri, db.insert("files", null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        albumId(values);
        return changed(uri, db.update(table(uri), values, where(uri, selection), args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return changed(uri, db.delete(table(uri), where(uri, selection), args));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
