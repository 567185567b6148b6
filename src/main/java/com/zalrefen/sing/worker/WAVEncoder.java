/*
 * Copies a file in 4096-byte blocks and fills the unread tail of the last block with zeros, so the
 * output length is the input length rounded up to a multiple of 4096. An I/O error, including a
 * missing path, fails the work.
 */
package com.zalrefen.sing.worker;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WAVEncoder extends Worker {
  public WAVEncoder(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }
  private void copyWithPadding(String inputPath, String outputPath) throws IOException {
    File file = new File(inputPath);
    File out = new File(outputPath);
    // Both streams are closed when the copy ends, also when a read or write throws.
    try (FileOutputStream fos = new FileOutputStream(out);
         FileInputStream inputStream = new FileInputStream(file)) {
      int chunkSize = 4096;
      byte[] buffer = new byte[chunkSize];
      // Example: a 10000-byte file gives reads of 4096, 4096 and 1808; the third block gets 2288
      // zero bytes, so 12288 bytes are written.
      int bytesToRead = (int) file.length();
      int sum = 0;
      while (sum < bytesToRead) {
        int read = inputStream.read(buffer, 0, chunkSize);
        if (read < 0) {
          break;
        }
        sum += read;
        if (read < chunkSize) {
          // pad the last chunk with silence
          for (int i = read; i < chunkSize; i++) {
            buffer[i] = 0;
          }
        }
        // The whole buffer is written each time, padding included.
        fos.write(buffer);
      }
    }

  }

  @Override
  public Result doWork() {
    String inputPath = getInputData().getString("key_input_path");
    String outputPath = getInputData().getString("key_output_path");
    try {
      copyWithPadding(inputPath, outputPath);
    } catch (IOException e) {
      e.printStackTrace();
      return Result.failure();
    }
    Data data = new Data.Builder().putInt("key_worker_status", -1).build();
    return Result.success(data);
  }
}
