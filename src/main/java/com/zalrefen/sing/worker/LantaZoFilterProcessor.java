package com.zalrefen.sing.worker;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalrefen.sing.LantazoNatives;

import app.lantazo.util.FilterSettings;
import com.zalrefen.sing.LantaZoSettings;

import java.io.File;

// background operations executed via work manager
public class LantaZoFilterProcessor extends Worker {
  public LantaZoFilterProcessor(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @Override
  public Result doWork() {
    // When not supplied, preview defaults to false and the filter id defaults to 2.
    boolean generatePreview = getInputData().getBoolean("key_generate_preview", false);
    int effectIndex = getInputData().getInt("key_filter_id", 2);
    String outputPath = getInputData().k("key_output_path");
    // The input is the current working file. Without one, the work stops before any native call.
    File inputFileDir = LantaZoSettings.getInputForFilter();
    if (inputFileDir == null) {
      return Result.a();
    }
    String inputFilePath = inputFileDir.getAbsolutePath();
    String tempPath = getApplicationContext().getCacheDir().getAbsolutePath();
    // An id with no case here calls no native filter, but the output path below still becomes the
    // current file.
    switch (effectIndex) {
      case 0:
        LantazoNatives.FilterStudio(inputFilePath, outputPath, tempPath, FilterSettings.studioMode, generatePreview);
        break;
      case 2:
        LantazoNatives.FilterEQ(inputFilePath, outputPath, FilterSettings.eqGain, generatePreview);
        break;
      case 4:
        Log.e("SAFilterProcessor", "Process LANTAZO_FILTER_REVERB");
        LantazoNatives.FilterReverb(inputFilePath, outputPath, FilterSettings.reverbRoomSize, FilterSettings.reverbDamping, FilterSettings.reverbWidth, FilterSettings.reverbWetLevel, FilterSettings.reverbDryLevel, generatePreview);
        break;
      case 3:
        LantazoNatives.FilterEcho(inputFilePath, outputPath, FilterSettings.echoDelay, FilterSettings.echoFeedback, FilterSettings.echoMix, generatePreview);
        break;
      case 7:
        LantazoNatives.FilterChorus(inputFilePath, outputPath, FilterSettings.chorusDepth, generatePreview);
        break;
      case 6:
        // Volume is divided by 10 before it is passed on, so 15 becomes 1.5f.
        LantazoNatives.FilterVolume(inputFilePath, outputPath, FilterSettings.volume / 10f, generatePreview);
        break;
      case 5:
        // Pitch shifting and time stretching always pass false for preview, whatever
        // key_generate_preview holds.
        LantazoNatives.FilterPitchShifting(inputFilePath, outputPath, FilterSettings.pitchShift, false);
        break;
      case 8:
        LantazoNatives.FilterTimeStretch(inputFilePath, outputPath, FilterSettings.timeStretch, false);
        break;
      case 9:
        LantazoNatives.FilterCompressor(inputFilePath, outputPath, FilterSettings.compThreshold, FilterSettings.compRatio, FilterSettings.compAttack, FilterSettings.compRelease, FilterSettings.compMakeupGain, FilterSettings.compKnee, generatePreview);
        break;
      case 10:
        LantazoNatives.FilterLimiter(inputFilePath, outputPath, FilterSettings.limiterCeiling, FilterSettings.limiterThreshold, FilterSettings.limiterRelease, generatePreview);
        break;
      // Ids 1 and 12 mix the sync and equalizer files instead of reading the current file.
      case 1:
      case 12:
        String syncFile = LantaZoSettings.getVocalTrack().getAbsolutePath();
        String equalizerFile = LantaZoSettings.getKaraokeTrack().getAbsolutePath();
        LantazoNatives.FilterMixer(syncFile, equalizerFile, outputPath, tempPath, LantaZoSettings.MASTER_SYNC_DEFAULT, LantaZoSettings.mSyncFactor, generatePreview);
        break;
      case 11:
        LantazoNatives.FilterClipper(inputFilePath, outputPath, FilterSettings.clipperThreshold, FilterSettings.clipperCeiling, generatePreview);
        break;
    }
    if (outputPath == null) {
      return Result.a();
    } else {
      // A preview only sets tempDir and leaves the current file as it was. A full run makes the
      // output the new current file, which the next filter then reads.
      if (generatePreview) {
        LantaZoSettings.mPreviewFile = new File(outputPath);
      } else {
        LantaZoSettings.setFilterOutput(new File(outputPath));
      }
    }
    // The output path is returned so that observers of the work can find the result.
    Data data = new Data.Builder().putInt("key_worker_status", -1).putString("key_output_path", outputPath).a();
    return Result.d(data);
  }
}
