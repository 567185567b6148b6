/*
 * Empties the app directory that AppUtils returns. Each entry is removed from disk, and its row is
 * removed from the external MediaStore files table by absolute path. Then the table in
 * DatabaseHelper is cleared. The work returns success whether or not anything was deleted.
 */
package com.zalrefen.sing.worker;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.apache.commons.io.FileUtils;
import app.lantazo.util.AppUtils;
import com.zalrefen.sing.DatabaseHelper;

import java.io.File;

public class DeleteDirWorker extends Worker {
  public DeleteDirWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  private void deleteFromMediaStore(File file) {
    final String[] selectionArgs = new String[]{
      file.getAbsolutePath()
    };
    final ContentResolver contentResolver = getApplicationContext().getContentResolver();
    // Rows are matched on the DATA column, which holds the stored absolute path.
    final Uri filesUri = android.provider.MediaStore.Files.getContentUri("external");

    // Delete the entry from the media database.
    contentResolver.delete(filesUri, MediaStore.MediaColumns.DATA + "=?", selectionArgs);

    // If the file still exists, try the same delete once more
    if (file.exists()) {
      contentResolver.delete(filesUri, MediaStore.MediaColumns.DATA + "=?", selectionArgs);
    }
  }

  @Override
  public Result doWork() {
    File sessionDir = AppUtils.getAppDir(getApplicationContext());
    // list() returns null when the path is not a directory or cannot be read; in that case only
    // the table is cleared.
    String[] files = sessionDir.list();
    if (files != null) {
      for (String fileName : files) {
        File f = new File(sessionDir, fileName);
        // deleteQuietly removes directories with their contents and never throws, so one failed
        // delete does not stop the loop.
        FileUtils.deleteQuietly(f);
        deleteFromMediaStore(f);
      }
    }
    DatabaseHelper.getInstance(getApplicationContext()).clearTable();
    Data data = new Data.Builder().putInt("key_worker_status", -1).build();
    return Result.success(data);
  }
}
