/*
 * Lets the user cut the editor's current track down to a start and an end chosen on two seek bars,
 * with the waveform showing where playback is. Moving either bar stops playback and refreshes the
 * texts. The play button starts a MediaPlayer at the start position, and a handler-driven poller
 * stops it at the end position. Save stops playback and hands both positions, in milliseconds, to
 * trimWav. trimWav reads the source's RIFF chunks, turns the times into byte offsets on frame
 * boundaries and copies those bytes behind a new header.
 */
package com.zalrefen.sing;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.lantazo.util.AppUtils;

/**
 * Trims the track selected in the editor (LantaZoSettings.getInputForFilter(), chosen by
 * AppUtils.storageMode). The user picks a start and an end; Save writes that part as a new WAV in
 * the cache folder and returns its path as the extra "trim_audio_file".
 */
public class activity_trimmer extends AppCompatActivity {

    private static final String TAG = "activity_trimmer";
    private static final String TRIM_AUDIO_FILE = "trim_audio_file";

    /**
     * Created on the thread that builds the activity, so playbackUpdater runs on the UI thread
     * next to the views it updates.
     */
    private final Handler handler = new Handler();
    private File sourceFile;
    /**
     * The track length in milliseconds. It is 0 when AppUtils can't read it, which leaves both
     * bars fixed at 0, and Save then refuses the empty range.
     */
    private int durationMs;
    private WaveformSeekBar waveform;
    private SeekBar startBar, endBar;
    private TextView startText, endText, lengthText;
    private Button playButton;
    private MediaPlayer player;

    /**
     * Polls every 50 ms while playing. It moves the waveform's marker and stops playback once the
     * player has finished or has reached the end bar's position.
     */
    private final Runnable playbackUpdater = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            int position = player.getCurrentPosition();
            waveform.setProgress(position);
            if (!player.isPlaying() || position >= endBar.getProgress()) {
                stopPlayback();
                return;
            }
            handler.postDelayed(this, 50);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);

        sourceFile = LantaZoSettings.getInputForFilter();
        // Without a readable track the screen finishes at once with RESULT_CANCELED, before any
        // view field is set.
        if (sourceFile == null || !sourceFile.exists()) {
            Toast.makeText(this, "No track to trim", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        durationMs = (int) AppUtils.getAudioDurationMs(sourceFile);

        TextView trackName = findViewById(R.id.trimTrackName);
        trackName.setText(sourceFile.getName());

        waveform = findViewById(R.id.trimWaveform);
        try {
            waveform.setAudio(new FileInputStream(sourceFile));
        } catch (IOException e) {
            Log.e(TAG, "Cannot open " + sourceFile, e);
        }
        waveform.setAudioDuration(durationMs);
        waveform.setMax(durationMs);
        // Disabled, so the waveform only shows the position and the two bars alone set the range.
        waveform.setEnabled(false);

        startText = findViewById(R.id.trimStartText);
        endText = findViewById(R.id.trimEndText);
        lengthText = findViewById(R.id.trimLengthText);
        startBar = findViewById(R.id.trimStartBar);
        endBar = findViewById(R.id.trimEndBar);
        startBar.setMax(durationMs);
        endBar.setMax(durationMs);
        // Set before the listener is attached, so these calls neither stop playback nor refresh
        // the texts; showSelection below does that once.
        startBar.setProgress(0);
        endBar.setProgress(durationMs);

        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The start never passes the end: moving one past the other pushes the other along.
                if (seekBar == startBar && progress > endBar.getProgress()) {
                    // Setting the other bar runs this listener again for that bar. The two values
                    // are then equal, so nothing more is pushed.
                    endBar.setProgress(progress);
                } else if (seekBar == endBar && progress < startBar.getProgress()) {
                    startBar.setProgress(progress);
                }
                // Any change stops playback, so what is playing never runs past a range that has
                // moved.
                stopPlayback();
                showSelection();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(rangeListener);
        endBar.setOnSeekBarChangeListener(rangeListener);
        showSelection();

        playButton = findViewById(R.id.trimPlay);
        playButton.setOnClickListener(v -> togglePlayback());
        findViewById(R.id.trimCancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.trimSave).setOnClickListener(v -> saveSelection());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops and releases the player when the screen leaves the foreground, so no audio keeps
        // playing behind it.
        stopPlayback();
    }

    private void showSelection() {
        startText.setText("Start " + formatTime(startBar.getProgress()));
        endText.setText("End " + formatTime(endBar.getProgress()));
        lengthText.setText("Length " + formatTime(endBar.getProgress() - startBar.getProgress()));
    }

    private static String formatTime(int ms) {
        // For example, 83456 ms gives 83456/60000 = 1 minute, (83456/1000) % 60 = 23 seconds and
        // (83456/100) % 10 = 4 tenths, which prints as "01:23.4".
        return String.format(Locale.US, "%02d:%02d.%d", ms / 60000, (ms / 1000) % 60, (ms / 100) % 10);
    }

    private void togglePlayback() {
        // The same button starts and stops playback: with a player present it only stops.
        if (player != null) {
            stopPlayback();
            return;
        }
        player = new MediaPlayer();
        try (FileInputStream fis = new FileInputStream(sourceFile)) {
            // setDataSource keeps its own hold on the descriptor, so the stream can close at the
            // end of this try block while playback goes on.
            player.setDataSource(fis.getFD());
            player.prepare();
            player.seekTo(startBar.getProgress());
            player.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot play " + sourceFile, e);
            // Releases the half-set-up player and puts the button and waveform back, so a second
            // press tries again from scratch.
            stopPlayback();
            return;
        }
        playButton.setText("Stop");
        // Removing any queued poll first keeps a single poller running.
        handler.removeCallbacks(playbackUpdater);
        handler.post(playbackUpdater);
    }

    private void stopPlayback() {
        handler.removeCallbacks(playbackUpdater);
        if (player != null) {
            try {
                // stop throws IllegalStateException if the player never reached a started or
                // prepared state, as after a failed prepare. release still runs.
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
        // The null checks cover onPause after onCreate has finished early, when these views were
        // never looked up.
        if (playButton != null) playButton.setText("Play selection");
        if (waveform != null) waveform.setProgress(0);
    }

    private void saveSelection() {
        stopPlayback();
        int start = startBar.getProgress();
        int end = endBar.getProgress();
        // Rejects an empty range, which trimWav would otherwise write as a header with no samples.
        if (end <= start) {
            Toast.makeText(this, "Choose an end after the start", Toast.LENGTH_SHORT).show();
            return;
        }
        // The millisecond timestamp keeps successive trims from overwriting each other in the
        // cache folder.
        File output = new File(getCacheDir(), "trim_" + System.currentTimeMillis() + ".wav");
        try {
            trimWav(sourceFile, output, start, end);
        } catch (IOException e) {
            Log.e(TAG, "Trim failed", e);
            // Removes any partly written file so a failed trim leaves nothing behind.
            output.delete();
            Toast.makeText(this, "Could not trim the track", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent result = new Intent();
        result.putExtra(TRIM_AUDIO_FILE, output.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Copies the frames between startMs and endMs of the WAV file source into output, behind a
     * plain 44-byte header with the source's format.
     */
    static void trimWav(File source, File output, long startMs, long endMs) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
            byte[] riff = new byte[12];
            in.readFully(riff);
            if (!"RIFF".equals(ascii(riff, 0)) || !"WAVE".equals(ascii(riff, 8))) {
                throw new IOException("Not a WAV file: " + source);
            }
            byte[] fmt = null;
            long dataStart = -1, dataSize = 0;
            byte[] chunk = new byte[8];
            // Reads chunk headers while a whole 8-byte header still fits. A file that runs out
            // first leaves dataStart at -1 and fails the check below.
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(chunk);
                long size = readLE(chunk, 4, 4);
                String id = ascii(chunk, 0);
                if ("fmt ".equals(id)) {
                    fmt = new byte[(int) size];
                    in.readFully(fmt);
                    // Skips the pad byte that follows an odd-sized chunk.
                    in.seek(in.getFilePointer() + (size & 1));
                } else if ("data".equals(id)) {
                    dataStart = in.getFilePointer();
                    // The declared size is clamped to the bytes actually in the file, so a
                    // truncated file or an oversized length is copied only as far as it goes.
                    dataSize = Math.min(size, in.length() - dataStart);
                    break;
                } else {
                    in.seek(in.getFilePointer() + size + (size & 1));
                }
            }
            if (fmt == null || fmt.length < 16 || dataStart < 0) {
                throw new IOException("No fmt or data chunk in " + source);
            }

            // Offsets 8 and 12 of the fmt chunk hold the bytes per second and the bytes per frame.
            long byteRate = readLE(fmt, 8, 4);
            int blockAlign = (int) readLE(fmt, 12, 2);
            if (byteRate == 0 || blockAlign == 0) throw new IOException("Bad WAV header in " + source);
            // Milliseconds become bytes rounded down to a whole frame. For 44.1 kHz 16-bit stereo
            // (byteRate 176400, blockAlign 4), 1001 ms gives 176576.4, then 44144 frames and
            // 176576 bytes. The result is capped at the data size.
            long from = Math.min(dataSize, startMs * byteRate / 1000 / blockAlign * blockAlign);
            // The end is capped at the last whole frame, and if both times lie past the data,
            // length comes out 0.
            long to = Math.min(dataSize / blockAlign * blockAlign, endMs * byteRate / 1000 / blockAlign * blockAlign);
            long length = Math.max(0, to - from);

            // A plain 16-byte fmt chunk; an extensible header keeps its sub-format code.
            byte[] plainFmt = new byte[16];
            System.arraycopy(fmt, 0, plainFmt, 0, 16);
            // For an extensible header, the format tag is replaced by the first two bytes of its
            // sub-format, so that 1 or 3 appears in the 16-byte chunk.
            if (readLE(fmt, 0, 2) == 0xFFFE && fmt.length >= 26) {
                plainFmt[0] = fmt[24];
                plainFmt[1] = fmt[25];
            }

            try (OutputStream out = new FileOutputStream(output)) {
                out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
                // The RIFF size counts "WAVE" (4), the fmt chunk with its header (24) and the data
                // header (8), which is 36, plus the samples.
                writeLE(out, 36 + length, 4);
                out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
                writeLE(out, 16, 4);
                out.write(plainFmt);
                out.write("data".getBytes(StandardCharsets.US_ASCII));
                writeLE(out, length, 4);

                in.seek(dataStart + from);
                byte[] buffer = new byte[64 * 1024];
                long left = length;
                while (left > 0) {
                    // Copies in blocks of up to 64 KiB and stops early if the file ends before
                    // length bytes.
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
        }
    }

    private static String ascii(byte[] b, int pos) {
        return new String(b, pos, 4, StandardCharsets.US_ASCII);
    }

    private static long readLE(byte[] b, int pos, int count) {
        long value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (b[pos + i] & 0xff);
        }
        return value;
    }

    private static void writeLE(OutputStream out, long value, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            // Writes the lowest byte first: 16 as four bytes comes out as 10 00 00 00.
            out.write((int) (value >> (8 * i)) & 0xff);
        }
    }
}
