/*
 * Adds, removes and looks up audio entries in the Android MediaStore through the application's
 * ContentResolver. insertAudio builds ContentValues for a file and inserts them into the external
 * audio collection. deleteAudio removes rows whose DATA column equals a file's absolute path.
 * getAlbumArtUri takes the album id from an album's first track and builds an album-art content
 * URI from it.
 */
package ui.viewmodel;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.lantazo.util.AppUtils;

import java.io.File;
import java.util.Calendar;

import org.apache.commons.io.FilenameUtils;

public class LibraryViewModel extends AndroidViewModel {
    public MutableLiveData statusLive;
    public MutableLiveData<String> songsLive;
    public MutableLiveData albumArtLive;

    public LibraryViewModel(Application application) {
        super(application);

        songsLive = new MutableLiveData<>();
        statusLive = new MutableLiveData();
        albumArtLive = new MutableLiveData();
    }

    /**
     * Columns requested by getAlbumArtUri; only ALBUM_ID is read from the result.
     */
    private String[] projection = { MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media._ID
    };


    public void insertAudio(String filename, String artist, String songTitle, String album) {
        String mimeType;

        // The suffix check is case-sensitive, so "take.WAV" or any other extension is labelled
        // audio/mpeg.
        if (filename.endsWith(".m4a")) {
            mimeType = "audio/mp4a-latm";
        } else if (filename.endsWith(".wav")) {
            mimeType = "audio/wav";
        } else {
            mimeType = "audio/mpeg";
        }

        final File audioFile = new File(filename);

        // The base name drops directory and extension, so "/x/take1.wav" gives "take1", which
        // becomes DISPLAY_NAME.
        String displayName = FilenameUtils.getBaseName(filename);
        final long fileLength = audioFile.length();

        final Long durationMS = AppUtils.getAudioDurationMs(audioFile);
        final int sdkVersion = Build.VERSION.SDK_INT;

        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, filename);
        values.put(MediaStore.Audio.Media.SIZE, fileLength);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.TITLE, songTitle);
        values.put(MediaStore.Audio.Media.ALBUM, album);

        final Calendar cal = Calendar.getInstance();

        // YEAR is stored as the two-digit remainder in text form with no leading zero; a year
        // ending in 05 gives "5".
        values.put(MediaStore.Audio.AudioColumns.YEAR, Integer.toString(cal.get(Calendar.YEAR) % 100));
        // MediaStore keeps the date added in seconds since the epoch; the library sorts by it.
        values.put(MediaStore.Audio.AudioColumns.DATE_ADDED, cal.getTimeInMillis() / 1000);

        // DURATION is written only on Android Q and later; older versions leave the column out.
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.AudioColumns.DURATION, durationMS);
        }

        final Uri audioCollection;

        values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

        // Q and later insert into the VOLUME_EXTERNAL collection; older versions use
        // EXTERNAL_CONTENT_URI.
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            audioCollection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            audioCollection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        if (displayName != null) {
            // The Uri returned by insert is discarded, so callers get no handle to the new row.
            getApplication().getContentResolver().insert(audioCollection, values);
            Log.e("Morgan", "Created MediaStore Entry");
        }
    }


    public void deleteAudio(File file) {
        final String absPath = file.getAbsolutePath();

        final String[] selectionArgs = new String[] {
                absPath
        };
        final ContentResolver contentResolver = getApplication().getContentResolver();
        final Uri filesUri = MediaStore.Files.getContentUri("external");
        // The Files table spans all media types, so a path match removes the row whatever its MIME
        // type. The path is passed as a selection argument for the ? placeholder rather than
        // placed in the SQL text.
        contentResolver.delete(filesUri, MediaStore.Audio.Media.DATA + "=?", selectionArgs);


        if (file.exists()) {
            contentResolver.delete(filesUri, MediaStore.Audio.Media.DATA + "=?", selectionArgs);
        }
    }

    public Uri getAlbumArtUri(String albumName) {
        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        // A null name returns before any query runs.
        if (albumName == null) {
            return null;
        }
        // Results are sorted by title ascending, so the row read below is the album's
        // alphabetically first track.
        final Cursor cursor = getApplication().getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "album = ? ",
                    new String[] { albumName }, MediaStore.Audio.Media.TITLE + " ASC");

        if (cursor == null) {
            Log.e("LibraryViewModel", "Failed to retrieve");
            return null;
        }

        // Null is returned for a null name, a failed query or an unknown album; the cursor is
        // closed on each path that opened one.
        if (cursor.getCount() == 0) {
            Log.e("LibraryViewModel", "Nothing to retrieve");
            cursor.close();
            return null;
        }

        cursor.moveToFirst();

        final long albumId = cursor.getLong(
                cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
        );
        cursor.close();

        // Appends the id as a path segment, so album id 42 gives the album-art base URI followed
        // by "/42".
        return ContentUris.withAppendedId(sArtworkUri, albumId);
    }
}
