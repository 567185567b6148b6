/*
 * Encodes a WAV file's PCM data to AAC-LC in an MPEG-4 file as a WorkManager job. The input is
 * read after a fixed 44-byte header and treated as 16-bit stereo at 44.1 kHz. It goes to the
 * encoder in 64 KiB chunks, and after each chunk the encoder's ready output is drained into the
 * muxer. A second loop then queues end-of-stream and drains the rest. The bitrate comes from the
 * shared preferences, 128000 by default; missing paths or I/O errors end in failure.
 */
package com.zalrefen.sing.worker;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.lantazo.util.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AACEncoder extends Worker {
  public AACEncoder(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @Override
  public Result doWork() {
    String inputPath = getInputData().getString("key_input_path");
    String outputPath = getInputData().getString("key_output_path");
    // The stored value goes straight into KEY_BIT_RATE, so it is in bits per second.
    int audioQuality = getApplicationContext().getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE).getInt("key_audio_quality", 128000);
    if (inputPath == null || outputPath == null) {
      return Result.failure();
    }
    FileInputStream in;
    MediaCodec codec;
    File file = new File(inputPath);
    try {
      in = new FileInputStream(file);
      //we are skipping 44 bytes for WAV header
      in.skip(44L);
      MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      // Rate and channel count are fixed here. The input must already match them, because nothing
      // in this worker converts it.
      MediaFormat outputFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
      outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioQuality);
      // This matches the 65536-byte chunks read below, so a full chunk fits in one input buffer.
      outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);
      codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
      codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      codec.start();
      ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
      ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
      MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
      boolean doneReading = false;
      int bytesReadFromDataChunk = 0;
      long presentationTimeUs = 0;
      int muxIndex = 0;
      // This is the number of bytes after the header; the loop stops once this many are consumed
      // or the stream ends.
      int dataChunkSize = (int) file.length() - 44;
      while (!doneReading && bytesReadFromDataChunk < dataChunkSize) {
        byte[] chunk = new byte[65536];
        int bytesRead = in.read(chunk, 0, 65536);
        if (bytesRead < 0) {
          doneReading = true;
          break;
        } else {
          bytesReadFromDataChunk += bytesRead;
        }
        int inBuffIndex = codec.dequeueInputBuffer(5000L);
        if (inBuffIndex >= 0) {
          ByteBuffer inputBuffer = codecInputBuffers[inBuffIndex];
          ((Buffer) inputBuffer).clear();
          inputBuffer.put(chunk, 0, bytesRead);
          // Each chunk is queued with the time of its first frame, and then the time moves past
          // the chunk. Example: after 88200 bytes, 88200 / 4 = 22050 frames, and 22050 * 1000000 /
          // 44100 = 500000 us.
          codec.queueInputBuffer(inBuffIndex, 0, bytesRead, presentationTimeUs, 0);
          // 4 bytes per stereo 16-bit frame at 44.1 kHz
          presentationTimeUs = (bytesReadFromDataChunk / 4) * 1000000L / 44100;
        } else {
          // No input buffer is free yet: the chunk is read again on the next pass, after the
          // output below has been drained.
          in.getChannel().position(in.getChannel().position() - bytesRead);
          // The count is rolled back together with the stream position, so the loop condition
          // still matches what has been handed to the encoder.
          bytesReadFromDataChunk -= bytesRead;
        }
        int encoderState = 0;
        // Drains every output buffer that becomes ready within a 5 ms wait, and stops only when
        // the encoder reports INFO_TRY_AGAIN_LATER.
        while (encoderState != MediaCodec.INFO_TRY_AGAIN_LATER) {
          encoderState = codec.dequeueOutputBuffer(outBuffInfo, 5000L);
          if (encoderState >= 0) {
            ByteBuffer outBuff = codecOutputBuffers[encoderState];
            ((Buffer) outBuff).position(outBuffInfo.offset);
            ((Buffer) outBuff).limit(outBuffInfo.offset + outBuffInfo.size);
            if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 || (outBuffInfo.size == 0)) {
              muxer.writeSampleData(muxIndex, outBuff, outBuffInfo);
            }
            codec.releaseOutputBuffer(encoderState, false);
          } else if (encoderState == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The encoder reports its output format before the first encoded sample. The track is
            // added and the muxer started here because writeSampleData needs a started muxer.
            MediaFormat format = codec.getOutputFormat();
            muxIndex = muxer.addTrack(format);
            muxer.start();
          }
        }
      }
      // The input has ended: end-of-stream is queued once an input buffer is free, and the output
      // is drained up to the encoder's end-of-stream buffer, so its last frames reach the file.
      boolean endQueued = false;
      while ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
        // Once end-of-stream is queued, no more input buffers are taken, and the loop only polls
        // for output.
        int inBuffIndex = endQueued ? -1 : codec.dequeueInputBuffer(5000L);
        if (inBuffIndex >= 0) {
          codec.queueInputBuffer(inBuffIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
          endQueued = true;
        }
        int encoderState = codec.dequeueOutputBuffer(outBuffInfo, 5000L);
        if (encoderState >= 0) {
          ByteBuffer outBuff = codecOutputBuffers[encoderState];
          ((Buffer) outBuff).position(outBuffInfo.offset);
          ((Buffer) outBuff).limit(outBuffInfo.offset + outBuffInfo.size);
          // Codec-config and empty buffers are not written; the muxer track already carries the
          // format from INFO_OUTPUT_FORMAT_CHANGED.
          if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && outBuffInfo.size > 0) {
            muxer.writeSampleData(muxIndex, outBuff, outBuffInfo);
          }
          codec.releaseOutputBuffer(encoderState, false);
        } else if (encoderState == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          muxIndex = muxer.addTrack(codec.getOutputFormat());
          muxer.start();
        }
      }
      in.close();
      codec.release();
      // muxer.stop finishes the MP4 file; it runs only after the encoder has delivered its
      // end-of-stream buffer.
      muxer.stop();
      muxer.release();
    } catch (FileNotFoundException e) {
      Log.e("AACEncoder", "File not found!", e);
      return Result.failure();
    } catch (IOException e) {
      Log.e("AACEncoder", "IO exception!", e);
      return Result.failure();
    } catch (NullPointerException e) {
      Log.e("AACEncoder", "NullPointerException exception!", e);
      return Result.failure();
    }
    Data data = new Data.Builder().putInt("key_worker_status", -1)
      .build();
    return Result.success(data);
  }
}
