/*
 * Looks up an audio file's MediaStore row by its exact file path to find the album id, then either
 * returns that album's artwork content URI or writes a new JPEG for the album and registers it in
 * the album art table. Both methods run the same path query and build URIs from the same albumart
 * base URI. Saving replaces the album's earlier art: the old file and table row are deleted before
 * the new image is written and inserted. If the insert fails, the new file is deleted.
 */
package app.lantazo.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.zalrefen.sing.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Declared abstract and holds only static members, so callers use it without an instance.
 */
public abstract  class AlbumArt {

    public static String TAG = "vo_mediastore";

    private static String[] SONG_COLUMNS;

    /**
     * Projection for both path queries; of these columns, only ALBUM_ID and ALBUM are read.
     */
    private static String[] ALBUM_ART_COLUMNS;

    static {

        SONG_COLUMNS = new String[]{

                MediaStore.Audio.Media.TITLE,

                MediaStore.Audio.Media.ARTIST,

                MediaStore.Audio.Media.ALBUM,

                MediaStore.Audio.Media.DATA,

                MediaStore.Audio.Media.DURATION,

                MediaStore.Audio.Media.DATE_ADDED,

                MediaStore.Audio.Media.DISPLAY_NAME,

                MediaStore.Audio.Media._ID};



        ALBUM_ART_COLUMNS = new String[]{

                MediaStore.Audio.Media.TITLE,

                MediaStore.Audio.Media.ARTIST,

                MediaStore.Audio.Media.DATA,

                MediaStore.Audio.Media.DISPLAY_NAME,

                MediaStore.Audio.Media.ALBUM_ID,

                MediaStore.Audio.Media.ALBUM,

                MediaStore.Audio.Media._ID };

    }

    /**

     * Get URI for album art.

     *

     * @param context, used for accessing {@link ContentResolver}

     * @param path     , file path to load album art image

     * @return {@link Uri} of the album art

     */

    public static Uri getAlbumArtUri(Context context, String path) {

        // Base URI of the album art table; appending an album id addresses one album's artwork.
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        if (context == null || path == null) {

            return null;

        }

        ContentResolver cr = context.getContentResolver();



        // Matches rows whose DATA column equals the path exactly, with the path passed as a bound
        // argument. If several rows match, the first by title wins.
        Cursor cursor = cr.query(

                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ALBUM_ART_COLUMNS,

                MediaStore.Audio.Media.DATA + " = ? ",

                new String[]{path}, MediaStore.Audio.Media.TITLE + " ASC");



        // A null cursor and an empty result both give null, and only a cursor that exists is
        // closed.
        if (cursor == null) {

            Log.e(TAG, "Failed to retrieve");

            return null;

        } else if (cursor.getCount() == 0) {

            Log.e(TAG, "Nothing to retrieve");

            cursor.close();

            return null;

        }



        cursor.moveToFirst();

        long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));

        cursor.close();

        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);

        return albumArtUri;



    }

    /**

     * Saves album art in database and file.

     *

     * @param context

     * @param path    , file path to loads album art image

     * @param bitmap  , {@link Bitmap} of album art, if is null, R.drawable.disc will be used.

     * @see Bitmap

     */

    public static void saveAlbumArt(Context context, String path, Bitmap bitmap) {

        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        if (context == null || path == null) {

            Log.e(TAG, "Album art not set");

            return;

        }

        boolean bFoundAlbumArt = false;



        // A null bitmap is replaced by the decoded disc drawable, so some image is always written.
        if (bitmap == null) {

            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.disc);

        }

        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(

                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ALBUM_ART_COLUMNS,

                MediaStore.Audio.Media.DATA + " = ? ",

                new String[]{path}, MediaStore.Audio.Media.TITLE + " ASC");



        if (cursor == null) {

            Log.e(TAG, "Failed to retrieve");

            return;

        } else if (cursor.getCount() == 0) {

            Log.e(TAG, "No entry found ");

            cursor.close();

            return;

        }



        cursor.moveToFirst();

        // The id and album name are read before the cursor is closed.
        long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));

        String albumKey = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

        cursor.close();



        // The file is named after the album, so albums with the same name share one file. A
        // separator in the name becomes '_', so the file stays in the album art directory.
        String album_art_filename = AppUtils.getAlbumArtDir(context).getAbsolutePath() + File.separator + String.valueOf(albumKey).replace(File.separatorChar, '_') + "_albumart" +

                ".jpeg";

        // For album "Live/Remix" the file is <dir>/Live_Remix_albumart.jpeg. A null album name
        // turns into "null" through String.valueOf, so such albums share null_albumart.jpeg.
        File f = new File(album_art_filename);

        // Removes any earlier file and album art row for this album before the new ones are
        // written.
        if (f.exists()) {

            f.delete();

        }

        ContentResolver resolver = context.getContentResolver();

        resolver.delete(ContentUris.withAppendedId(sArtworkUri, albumId), null, null);

        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);

        if (albumArtUri != null) {

            try {

                OutputStream outStream = new FileOutputStream(album_art_filename);



                // A bitmap with no config is copied to RGB_565 before it is compressed.
                if (bitmap.getConfig() == null) {

                    bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);

                }



                if (bitmap == null)

                    return;



                // JPEG quality 95 on a 0–100 scale. The stream is closed only after compress
                // returns; an IOException skips the close and is logged below.
                boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outStream);

                outStream.close();



                if (compressed) {

                    // The new row links the album id to the file path, so the album's artwork URI
                    // resolves to this image.
                    ContentValues values = new ContentValues();

                    values.put("album_id", albumId);

                    values.put(MediaStore.Audio.Media.DATA, album_art_filename);

                    Uri uri = resolver.insert(sArtworkUri, values);



                    if (uri != null) {

                        bFoundAlbumArt = true;

                    }

                }



                // if file is created then this value will be true, but unable to update the mediadatabase, we delete the file.

                if (!bFoundAlbumArt) {

                    f = new File(album_art_filename);

                    f.delete();

                }

            } catch (FileNotFoundException e) {

                // Covers both failing to open the file and failing to write or close it; in either
                // case nothing is inserted.
                Log.e(TAG, "error creating file", e);

            } catch (IOException e) {

                Log.e(TAG, "error creating file", e);

            }



        }

    }

}
