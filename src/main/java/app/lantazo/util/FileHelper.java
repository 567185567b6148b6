package app.lantazo.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Folder and content-URI helpers for picked files.
 */
public class FileHelper {
    private FileHelper() {
    }

    public static FileHelper getHelper(Context context) {
        return new FileHelper();
    }

    /** Makes the folder when it is missing and returns it. */
    public File ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The file path behind a file or MediaStore URI, or null when the provider gives none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // a provider without a DATA column has no path to give
        }
        return null;
    }
}
