/*
 * Converts the input file to MP3 with the native encoder. Within one job the encoder is set up,
 * run on the two paths and torn down, in that order. The work always returns success.
 */
package com.zalrefen.sing.worker;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalrefen.sing.LantazoNatives;

import app.lantazo.util.AppUtils;

public class MP3Encoder extends Worker {

  public MP3Encoder(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @Override
  public Result doWork() {
    // defaultBitrate is divided by 1000, so for example 128000 becomes 128.
    int bitrate = AppUtils.defaultBitrate / 1000;
    String inputPath = getInputData().getString("key_input_path");
    String outputPath = getInputData().getString("key_output_path");
    LantazoNatives.initMP3Encoder(2, 44100, bitrate, 1, 2);
    LantazoNatives.startMP3Encoding(inputPath, outputPath);
    LantazoNatives.destroyMP3Encoder();
    Data data = new Data.Builder().putInt("key_worker_status", -1).build();
    return Result.success(data);
  }
}
