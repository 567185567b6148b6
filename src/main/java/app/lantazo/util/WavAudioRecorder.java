package app.lantazo.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;

/**
 * Records PCM from an AudioRecord into a WAV file. prepare writes a 44-byte header with zero
 * sizes, a worker thread appends raw samples, and pause or stop patch the sizes in place.
 */
public class WavAudioRecorder {

    private static String TAG = "WavAudioRecorder";

    public enum RecorderState {REC_INITIALIZED, REC_PREPARED, REC_READY, REC_RECORDING, REC_PAUSED, REC_ERROR, REC_STOPPED, REC_RELEASED }

    private final AtomicBoolean isRecording = new AtomicBoolean(false);

    private static final int[] SAMPLE_RATES = { 44100 };
    private static final short[] ENCODINGS = { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT };
    private static final short[] CHANNEL_CONFIGS = { AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO };

    private AudioRecord recorder = null;
    private File outputFile = null;
    /**
     * The header is built from bitsPerSample and channels, not from audioFormat and channelConfig,
     * so these must change together. 16-bit stereo matches ENCODINGS[0] and CHANNEL_CONFIGS[0].
     */
    private short bitsPerSample = 16;
    private short channels = 2;
    private int sampleRate = SAMPLE_RATES[0];
    private int channelConfig = CHANNEL_CONFIGS[0];
    private int audioFormat = ENCODINGS[0];
    /**
     * Three times the platform minimum. The same size is used for the AudioRecord and for each
     * chunk read and written.
     */
    private int bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat) * 3;

    private RandomAccessFile randomAccessFile;

    /**
     * Static, so all instances share one worker thread reference.
     */
    private static Thread recordingThread;

    private float maxAmplitude;
    private byte[] buffer;
    private int bytesWritten;
    private RecorderState state = RecorderState.REC_INITIALIZED;

    private WavAudioRecorder() {}

    /**
     * Tries at most SAMPLE_RATES.length instances. With one rate this returns the first instance,
     * still in REC_INITIALIZED.
     */
    public static WavAudioRecorder create() {
        int count = 0;
        WavAudioRecorder recorder;
        do {
            recorder = new WavAudioRecorder();
            count++;
        } while ( (count < SAMPLE_RATES.length) & (recorder.getState() != RecorderState.REC_PREPARED) );
        return recorder;
    }

    /**
     * Runs on the worker thread until isRecording is cleared. Each pass writes the bytes read and
     * adds their count to bytesWritten.
     */
    private void writeAudioData() {
        recorder.startRecording();
        if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Log.e(TAG, "Seem recorder is busy");
        }

        try {
            while (isRecording.get()) {
                int read = recorder.read(buffer, 0, buffer.length);
                if (read > 0) {
                    randomAccessFile.write(buffer, 0, read);
                    bytesWritten += read;
                }

                short[] audioData = new short[buffer.length / 2];

                ByteBuffer
                    .wrap(buffer)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer()
                    .get(audioData);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error occurred. Recording is aborted");
            e.printStackTrace();
        }
    }

    public void pause() {

        // Cleared first so the worker loop ends before the sizes are patched.
        isRecording.set(false);
        if( state == RecorderState.REC_RECORDING) {
            recorder.stop();
            if(null != recordingThread){
                recordingThread.interrupt();
                joinRecordingThread();
                recordingThread = null;
            }
            try {
                // Patching the sizes here leaves a playable file while paused. It also moves the
                // file pointer to offset 44, which resume undoes.
                randomAccessFile.seek(4);
                // WAV fields are little-endian while RandomAccessFile writes big-endian, hence
                // reverseBytes. The RIFF size is the file length minus 8: with 1000 data bytes the
                // file is 1044 bytes and this field is 1036.
                randomAccessFile.writeInt(Integer.reverseBytes(36 + bytesWritten));
                randomAccessFile.seek(40);
                randomAccessFile.writeInt(Integer.reverseBytes(bytesWritten));
            } catch (IOException e) {
                Log.e(TAG, "I/O exception occured while closing mEditorOutput file");
                state = RecorderState.REC_ERROR;
            }
            state = RecorderState.REC_PAUSED;
        }else {
            Log.e(TAG, "stop() called on illegal state");
            state = RecorderState.REC_ERROR;
        }

    }

    /**
     * Returns 0 when prepared, -3 when the AudioRecord failed to initialize, and -1 with no output
     * file or on any error.
     */
    public int prepare(int audioSource) {

        recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);

        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            return -3;
        }


        if (outputFile == null) {
            release();
            state = RecorderState.REC_ERROR;
            return -1;
        }

        try {
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            randomAccessFile = new RandomAccessFile(outputFile, "rw");

            // Rewrite the stream from beginning
            randomAccessFile.setLength(0);

            // The field order fixes the offsets the size patches rely on: RIFF size at 4, data
            // size at 40, samples from 44.
            randomAccessFile.writeBytes("RIFF");
            randomAccessFile.writeInt(0); // This will be changed at the end of the writing
            randomAccessFile.writeBytes("WAVE");
            randomAccessFile.writeBytes("fmt ");
            randomAccessFile.writeInt(Integer.reverseBytes(16)); // Sub-chunk size. It is always 16 for PCM
            randomAccessFile.writeShort(Short.reverseBytes((short) 1)); // Audio format 1 is linear PCM, written little-endian
            randomAccessFile.writeShort(Short.reverseBytes(channels)); // Number of channels
            randomAccessFile.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
            // 44100 × 2 × 16 / 8 = 176400 bytes per second. Block align below is 2 × 16 / 8 = 4.
            randomAccessFile.writeInt(Integer.reverseBytes(sampleRate*channels*bitsPerSample/8)); // Byte rate
            randomAccessFile.writeShort(Short.reverseBytes((short) (channels * bitsPerSample / 8))); // Block align
            randomAccessFile.writeShort(Short.reverseBytes(bitsPerSample)); // Bits per sample
            randomAccessFile.writeBytes("data"); // Sub-chunk 2 ID
            randomAccessFile.writeInt(0); // Sub-chunk 2 size. This will be changed at the end of the recording

            buffer = new byte[bufferSize];

            bytesWritten = 0;

        } else {
          Log.e(TAG, "prepare() method called on illegal state");
          release();
          state = RecorderState.REC_ERROR;
          return -1;
        }
        } catch(Exception e) {
            Log.e(TAG, "Unknown error occurred in prepare() %s");
            state = RecorderState.REC_ERROR;
            return -1;
        }

        state = RecorderState.REC_PREPARED;
        return 0;
    }

     /**

     * Releases the resources associated with this class

     */

    public void release() {
        // The file and AudioRecord are closed in every state but REC_RECORDING, where the worker
        // still uses them; that state is just marked released.
        if (state != RecorderState.REC_RECORDING) {
            try {
                if (randomAccessFile != null) randomAccessFile.close();
            } catch (IOException ioe) {
                Log.e(TAG, "I/O exception occured while closing Recorder file");
            }

            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }

        state = RecorderState.REC_RELEASED;
     }

     /**

     * Resets the recorder to the INITIAL state

     */

    public void reset() {
        try {
            // An error state survives reset.
            if (state != RecorderState.REC_ERROR) {
                state = RecorderState.REC_INITIALIZED;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            state = RecorderState.REC_ERROR;
        }

    }

    /**
     * Resumes the recording
     */

    public void resume() {

        if(state == RecorderState.REC_PAUSED) {
            state = RecorderState.REC_PREPARED;
            try {
                // Returns to the end so new samples append after the existing data instead of
                // overwriting the header that pause patched.
                randomAccessFile.seek(randomAccessFile.length());
            } catch (IOException e) {
                e.printStackTrace();
            }
            start();
        }else{
            Log.e(TAG, "Resume() called on illegal state");
            state = RecorderState.REC_ERROR;
        }
     }

     /**

     * Sets output file path, call directly after construction/reset

     *

     * @param f output file

     */

    public void setOutputFile(File f){
        try {
            // Ignored outside REC_INITIALIZED, so call it before prepare.
            if (state == RecorderState.REC_INITIALIZED) {
                outputFile = f;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(TAG, e.getMessage());
            } else {
                Log.e(TAG, "Unknown error occurred while setting mEditorOutput path");
            }
            state = RecorderState.REC_ERROR;
        }
    }

    public void start() {
        // Starting from any state but REC_PREPARED puts the recorder in REC_ERROR without starting
        // a thread.
        if (state != RecorderState.REC_PREPARED) {
            state = RecorderState.REC_ERROR;
            return;
        }
        // Set before the worker starts, so a pause or stop right after this finds REC_RECORDING
        // and its clearing of isRecording is not undone by the worker.
        state = RecorderState.REC_RECORDING;
        isRecording.set(true);
        recordingThread = new Thread(this::writeAudioData);
        recordingThread.start();
    }

    public void stop() {
            isRecording.set(false);

            // Also accepts a paused recorder, rewriting the same two size fields.
            if (state == RecorderState.REC_RECORDING || state == RecorderState.REC_PAUSED) {
                if(null != recordingThread){
                    recordingThread.interrupt();
                    joinRecordingThread();
                    recordingThread = null;
                }

                    recorder.stop();
                    this.maxAmplitude = 0;

                    try {
                        // Write the file size
                        randomAccessFile.seek(4); // Write size to RIFF header
                        randomAccessFile.writeInt(Integer.reverseBytes(36 + bytesWritten));

                        // Write the data size
                        randomAccessFile.seek(40); // Write size to Sub-chunk data size
                        randomAccessFile.writeInt(Integer.reverseBytes(bytesWritten));
                    } catch (IOException ioe) {
                        Log.e(TAG, "I/O exception occured while closing mEditorOutput file");
                        state = RecorderState.REC_ERROR;
                    }

                state = RecorderState.REC_STOPPED;
            } else {
                Log.e(TAG, "stop() called on illegal state");
                state = RecorderState.REC_ERROR;
            }
     }

     /**
      * Waits for the worker to leave its loop, so its last buffer is written before the sizes are
      * patched and the two never share the file pointer. One second covers a blocking read of one
      * buffer.
      */
     private static void joinRecordingThread() {
        try {
            recordingThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
     }

     public void deleteOutputFile() {
        FileUtils.deleteQuietly(outputFile);
     }

     /**
      * The value comes from AppUtils.getAudioDurationMs on the output file, not from bytesWritten.
      */
     public long getDurationMs() {
        return AppUtils.getAudioDurationMs(outputFile);
     }

     public File getOutputFile() {
        return outputFile;
     }

     public RecorderState getState() {
        return state;
     }

}
