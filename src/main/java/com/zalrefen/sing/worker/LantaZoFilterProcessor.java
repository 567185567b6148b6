/*
 * Runs one native audio filter as a WorkManager job. key_filter_id picks the filter, the equalizer
 * when the id is absent, and its parameters come from the static fields of FilterSettings. Most
 * filters read the current file from LantaZoSettings, while the mixer reads the vocal and karaoke
 * tracks. Afterwards the output path becomes either the preview file or the new current file, and
 * it is returned in the output data.
 */
package com.zalrefen.sing.worker;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalrefen.sing.LantazoNatives;

import com.zalrefen.sing.FilterSettings;
import com.zalrefen.sing.LantaZoSettings;

import java.io.File;

// background operations executed via work manager
public class LantaZoFilterProcessor extends Worker {
  public LantaZoFilterProcessor(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @Override
  public Result doWork() {
    boolean generatePreview = getInputData().getBoolean("key_generate_preview", false);
    int effectIndex = getInputData().getInt("key_filter_id", 2);
    String outputPath = getInputData().getString("key_output_path");
    File inputFile = LantaZoSettings.getInputForFilter();
    // This check runs for every filter id, the mixer included, though the mixer does not read this
    // file.
    if (inputFile == null) {
      return Result.failure();
    }
    String inputFilePath = inputFile.getAbsolutePath();
    // The cache directory is passed as a temp location to the studio filter and the mixer.
    String tempPath = getApplicationContext().getCacheDir().getAbsolutePath();
    // An id with no case runs no filter, yet the work still goes on to record the output path as
    // the preview or the current file.
    switch (effectIndex) {
      case 0:
        LantazoNatives.FilterStudio(inputFilePath, outputPath, tempPath, FilterSettings.mStudioFilter, generatePreview);
        break;
      case 2:
        LantazoNatives.FilterEQ(inputFilePath, outputPath, FilterSettings.mEqualizerBands, generatePreview);
        break;
      case 4:
        Log.e("SAFilterProcessor", "Process LANTAZO_FILTER_REVERB");
        LantazoNatives.FilterReverb(inputFilePath, outputPath, FilterSettings.mReverbRoomSize, FilterSettings.mReverbDamping, FilterSettings.mReverbWet, FilterSettings.mReverbDry, FilterSettings.mReverbWidth, generatePreview);
        break;
      case 3:
        LantazoNatives.FilterEcho(inputFilePath, outputPath, FilterSettings.mEchoBeats, FilterSettings.mEchoDecay, FilterSettings.mEchoBPM, generatePreview);
        break;
      case 7:
        LantazoNatives.FilterChorus(inputFilePath, outputPath, FilterSettings.mChorusFactor, generatePreview);
        break;
      case 6:
        // mGain is scaled down by 10, so a stored 15 is passed as 1.5.
        LantazoNatives.FilterVolume(inputFilePath, outputPath, FilterSettings.mGain / 10f, generatePreview);
        break;
      case 5:
        // Pitch shifting and time stretch pass false as the last argument, whatever
        // key_generate_preview holds.
        LantazoNatives.FilterPitchShifting(inputFilePath, outputPath, FilterSettings.mPitchFactor, false);
        break;
      case 8:
        LantazoNatives.FilterTimeStretch(inputFilePath, outputPath, FilterSettings.mSpeedFactor, false);
        break;
      case 9:
        // The panel sets the compressor's wet (0.1 to 1) and input gain (-24 to 24 dB).
        LantazoNatives.FilterCompressor(inputFilePath, outputPath, FilterSettings.mCompThreshold, FilterSettings.mCompWet, FilterSettings.mCompAttack, FilterSettings.mCompRelease, FilterSettings.mCompOutputGain, FilterSettings.mCompInputGain, generatePreview);
        break;
      case 10:
        LantazoNatives.FilterLimiter(inputFilePath, outputPath, FilterSettings.mLimiterCeiling, FilterSettings.mLimiterThreshold, FilterSettings.mLimiterRelease, generatePreview);
        break;
      // Ids 1 and 12 mix the vocal and karaoke tracks instead of reading the current file.
      case 1:
      case 12:
        String vocalFile = LantaZoSettings.getVocalTrack().getAbsolutePath();
        String karaokeFile = LantaZoSettings.getKaraokeTrack().getAbsolutePath();
        LantazoNatives.FilterMixer(vocalFile, karaokeFile, outputPath, tempPath, LantaZoSettings.mMasterSyncSamples, LantaZoSettings.mSyncFactor, generatePreview);
        break;
      case 11:
        LantazoNatives.FilterClipper(inputFilePath, outputPath, FilterSettings.mClipperMax, FilterSettings.mClipperThreshold, generatePreview);
        break;
    }
    // With no output path the work fails, and neither LantaZoSettings field changes.
    if (outputPath == null) {
      return Result.failure();
    } else {
      // A preview only sets mPreviewFile and leaves the current file as it was. A full run makes the
      // output the new current file, which the next filter then reads.
      if (generatePreview) {
        LantaZoSettings.mPreviewFile = new File(outputPath);
      } else {
        LantaZoSettings.setFilterOutput(new File(outputPath));
      }
    }
    // The output path is returned next to the status, so the caller can find the result.
    Data data = new Data.Builder().putInt("key_worker_status", -1).putString("key_output_path", outputPath).build();
    return Result.success(data);
  }
}
