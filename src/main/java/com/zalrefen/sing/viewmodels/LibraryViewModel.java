/*
 * Works with the device MediaStore for the library screen: it finds album art by album name,
 * removes rows that point at a file path, and inserts new audio rows for saved recordings. The
 * public LiveData fields carry audio info, video info and sort order strings to observers; this
 * class only declares them. Each method gets the content resolver from the application, so none
 * depends on an activity.
 */
package com.zalrefen.sing.viewmodels;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.zalrefen.sing.LantazoConstants;
import com.zalrefen.sing.LantazoUtils;

import java.io.File;
import java.util.Calendar;

import org.apache.commons.io.FilenameUtils;

public class LibraryViewModel extends AndroidViewModel {
    public MutableLiveData<String> mUpdateAudioInfo = new MutableLiveData<>();
    public MutableLiveData<String> mUpdateVideoInfo = new MutableLiveData<>();
    public MutableLiveData<String> mSortOrder = new MutableLiveData<>();
    public static final String TAG = "LibraryViewModel";
    public File mLantaZoFile;
    /**
     * Columns requested by getAlbumArtByAlbumName; only ALBUM_ID is read from the result.
     */
    private String[] AudioDataProjection= new String[]{ MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME
            ,MediaStore.Audio.Media.ALBUM_ID,MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media._ID};

    public LibraryViewModel(Application application) {
        super(application);
    }
    /**
     * Returns null for a null name, a failed query or no matching track. Otherwise it takes the
     * album id of the first track sorted by title and appends it as the last path segment of the
     * album-art content URI, so an album id of 42 gives that URI ending in /42. The cursor is
     * closed on each return path where it is non-null.
     */
    public Uri getAlbumArtByAlbumName(String albumName) {
        final Uri uri = Uri.parse("content://media/external/audio/albumart");
        if (albumName == null) {
            return null;
        }
        ContentResolver contentResolver = getApplication().getContentResolver();


        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioDataProjection,
                MediaStore.Audio.Media.ALBUM + " = ? ", new String[]{albumName},
                MediaStore.Audio.Media.TITLE + " ASC");

        if (cursor == null) {
            Log.e(TAG, "Failed to retrieve");
            return null;
        } else if (cursor.getCount() == 0) {
            Log.e(TAG, "Nothing to retrieve");
            cursor.close();
            return null;
        } else {
            // set the cursor to the beginning
            cursor.moveToFirst();

            // get the album id
            long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
            cursor.close();

            // build album art uri
            return ContentUris.withAppendedId(uri, albumId);
        }
    }

    /**
     * Deletes every Files row whose DATA column equals the absolute path, and repeats the same
     * delete once more when the file is still present on disk afterwards.
     */
    public void deleteMediaEntry(File path) {

            Uri queryUri = MediaStore.Files.getContentUri("external");
            ContentResolver contentResolver = getApplication().getContentResolver();

            // matching MediaStore entry with file path
            contentResolver.delete(queryUri,
                    MediaStore.Files.FileColumns.DATA
                            + "=?", new String[] {path.getAbsolutePath()});

            // If the file still exists, try once more
            if (path.exists()) {

                contentResolver.delete(queryUri,
                        MediaStore.Files.FileColumns.DATA
                                + "=?", new String[] {path.getAbsolutePath()});
            }
    }

    public SharedPreferences getSharedPreferences() {
        return getApplication().getSharedPreferences(LantazoConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Chooses the MIME type from the extension, treating anything other than .m4a or .wav as MPEG,
     * and inserts a music row with the path, size in bytes, artist, title and album.
     */
    public void createMediaStoreEntry(String file, String artist, String title, String album) {

        String mime="";
        if (file.endsWith(".m4a")) {
            mime = "audio/mp4a-latm";
        }
        else if (file.endsWith(".wav")) {
            mime = "audio/wav";
        }
        else {
            mime = "audio/mpeg";
        }
        File f = new File(file);
        FilenameUtils.getBaseName(file);
        long size = f.length();
        LantazoUtils.getFileDuration(f);

        // add to mediastore
        ContentValues values= new ContentValues();
        values.put(MediaStore.MediaColumns.DATA,file);
        values.put(MediaStore.MediaColumns.SIZE,size);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.ARTIST, artist);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.ALBUM, album);
        Calendar c = Calendar.getInstance();

        // Keeps only the last two digits of the year without padding, so a year ending in 07 is
        // stored as "7".
        values.put(MediaStore.Audio.Media.YEAR, Integer.toString(c.get(Calendar.YEAR) % 100));
        // MediaStore keeps the date added in seconds since the epoch; the library sorts by it.
        values.put(MediaStore.Audio.Media.DATE_ADDED, c.getTimeInMillis() / 1000);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);


        // The collection URI is chosen from the file path, so the row is inserted into the
        // collection that matches where the file lives.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file);
        ContentResolver contentResolver = getApplication().getContentResolver();
        contentResolver.insert(uri,values);
    }
}
