package com.zalrefen.sing.worker;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalrefen.sing.LantazoNatives;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Converts the input to WAV with the native decoder. If that returns -1, MediaCodec decodes into a
 * temporary WAV in the cache, which then goes through the native decoder.
 */
public class WAVDecoder extends Worker {
  public WAVDecoder(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  /**
   * Decodes the first audio track into a 16-bit PCM WAV. Returns -1 when the file has no tracks or
   * no audio track, or when reading or writing fails.
   */
  private int decodeToWav(String inputPath, String outputPath) {
    try {
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      MediaExtractor mediaExtractor = new MediaExtractor();
      mediaExtractor.setDataSource(inputPath);
      MediaFormat format = null;
      int trackIndex;
      int trackCount = mediaExtractor.getTrackCount();
      // Stops at the first track whose MIME type starts with "audio/". If there is none,
      // trackIndex ends equal to trackCount.
      for (trackIndex = 0; trackIndex < trackCount; trackIndex++) {
        format = mediaExtractor.getTrackFormat(trackIndex);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
          mediaExtractor.selectTrack(trackIndex);
          break;
        }
      }
      // format stays null only when the file has no tracks at all.
      if (format == null) {
        Log.e("WAVDecoder", "Can not detect format");
        return -1;
      }
      if (trackIndex == trackCount) {
        Log.e("WAVDecoder", "No audio track found in " + inputPath);
        return -1;
      }
      int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      format.getLong(MediaFormat.KEY_DURATION);
      MediaCodec decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      decoder.configure(format, null, null, 0);
      decoder.start();
      ByteBuffer[] inputBuffers = decoder.getInputBuffers();
      ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
      boolean firstSampleData = true;
      int dataLength = 0;
      RandomAccessFile wavFile = new RandomAccessFile(outputPath, "rw");
      // The header is written first with zero sizes. Both sizes are patched after decoding, once
      // the data length is known.
      writeWavHeader(wavFile, (short) channelCount, sampleRate);
      // Once end-of-stream is queued no more input is given, and the loop drains the output up to
      // the decoder's end-of-stream buffer.
      boolean endQueued = false;
      while (true) {
        int inputBufIndex = endQueued ? -1 : decoder.dequeueInputBuffer(10000);
        if (inputBufIndex >= 0) {
          ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
          int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
          if (firstSampleData
            && format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_AUDIO_AAC)
            && sampleSize == 2) { // skip a 2-byte first sample of an AAC stream
            mediaExtractor.advance();
          } else {
            if (sampleSize < 0) {
              decoder.queueInputBuffer(inputBufIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              endQueued = true;
            } else {
              long presentationTimeUs = mediaExtractor.getSampleTime();
              decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
              mediaExtractor.advance();
            }
          }
          // Cleared after the first input buffer is dequeued, so only the very first sample can
          // ever be skipped.
          firstSampleData = false;
        }
        int outputBufferIndex = decoder.dequeueOutputBuffer(info, 10000);
        int outSize = info.size;
        byte[] outData = new byte[outSize];
        if (outputBufferIndex >= 0) {
          if (outSize > 0) {
            ByteBuffer outBuf = outputBuffers[outputBufferIndex];
            outBuf.get(outData);
            ((Buffer) outBuf).clear();
            dataLength += outSize;
            wavFile.write(outData, 0, outSize);
          }
          decoder.releaseOutputBuffer(outputBufferIndex, false);
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            break;  // out of while
          }
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
          // The cached array must be refreshed after INFO_OUTPUT_BUFFERS_CHANGED, or later indices
          // would point into the old buffers.
          outputBuffers = decoder.getOutputBuffers();
        }
      }
      // The RIFF chunk size is the file size minus 8, which is the 36 header bytes after this
      // field plus the data. Example: 100000 data bytes give 100036.
      wavFile.seek(4); // Write size to RIFF header
      wavFile.writeInt(Integer.reverseBytes(36 + dataLength));

      // Offset 40 is the data sub-chunk size field in the 44-byte header.
      wavFile.seek(40); // Write size to Subchunk2Size field
      wavFile.writeInt(Integer.reverseBytes(dataLength));
      wavFile.close();
      mediaExtractor.release();
      decoder.stop();
      decoder.release();
    } catch (IOException e) {
      e.printStackTrace();
      return -1;
    }
    return 0;
  }

  /**
   * Writes the proper 44-byte RIFF/WAVE header to/for the given stream
   * Two size fields are left empty/null since we do not yet know the final stream size
   *
   * @param stream        The stream to write the header to
   * @param channelCount  The number of channels
   * @param sampleRate    The sample rate in hertz
   */
  private void writeWavHeader(RandomAccessFile stream, short channelCount, int sampleRate) {
    // Convert the multi-byte integers to raw bytes in little endian format as required by the spec
    int byteRate = sampleRate * channelCount * 16 / 8;
    // Bytes per frame at 16 bits. Example: stereo gives 4, and at 44100 Hz byteRate is 176400.
    short blockAlign = (short) (channelCount * 16 / 8);
    // writeInt and writeShort write big-endian, so each number is byte-reversed to land
    // little-endian. writeBytes writes one byte per char.
    try {
      stream.setLength(0); // Truncate any existing file
      // ChunkID (RIFF)
      stream.writeBytes("RIFF");
      // ChunkSize (will be written later)
      stream.writeInt(0);
      // Format (WAVE)
      stream.writeBytes("WAVE");
      // FMT Sub-Chunk
      // Sub-Chunk ID "fmt "
      stream.writeBytes("fmt ");
      // Sub-Chunk Size (16 for PCM)
      stream.writeInt(Integer.reverseBytes(16));
      // Audio Format (1 for PCM)
      stream.writeShort(Short.reverseBytes((short) 1));
      // Number of channels
      stream.writeShort(Short.reverseBytes(channelCount));
      // Sample Rate
      stream.writeInt(Integer.reverseBytes(sampleRate));
      // Byte Rate
      stream.writeInt(Integer.reverseBytes(byteRate));
      // Block Align
      stream.writeShort(Short.reverseBytes(blockAlign));
      // Bits Per Sample
      stream.writeShort(Short.reverseBytes((short) 16));
      // Data Sub-Chunk
      // Sub-Chunk ID "data"
      stream.writeBytes("data");
      // Sub-Chunk Size
      stream.writeInt(0);
    } catch (Exception ignored) {
    }
  }

  @Override
  public Result doWork() {
    String inputPath = getInputData().getString("key_input_path");
    String outputPath = getInputData().getString("key_output_path");
    // A result of -1 triggers the fallback, and any other value is taken as success.
    int state = LantazoNatives.SuperPoweredWavDecoder(inputPath, outputPath);
    if (state == -1) {
      // The name is fixed, so each run reuses the same temp file. writeWavHeader truncates it
      // first.
      String cachePath = getApplicationContext().getCacheDir() + File.separator + "decoder_temp.wav";
      File tempWav = new File(cachePath);
      String tempPath = tempWav.getAbsolutePath();
      // If the fallback also returns -1 the work stops; otherwise the native decoder runs again on
      // the temp WAV, and the work stops if that returns -1 too.
      state = decodeToWav(inputPath, tempPath);
      if (state == -1) {
        return Result.failure();
      }
      if (LantazoNatives.SuperPoweredWavDecoder(tempPath, outputPath) == -1) {
        return Result.failure();
      }
    }
    Data data = new Data.Builder().putInt("key_worker_status", -1).build();
    return Result.success(data);
  }
}
