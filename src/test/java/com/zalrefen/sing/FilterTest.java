/*
 * Robolectric tests of the editor's filter panel. Each test opens a filter's page from the list,
 * moves its controls as a user would, and applies or previews the result. Most tests check the
 * output against the app's own native filter run on the same input with the values the controls
 * should yield. Others check measurable effects: gain, echo timing, zero crossings, length and
 * peak. A shared `editor` setup fixes which file is the selected track. `apply` returns the file
 * the next filter will read, so chained tests can feed one filter's output into the next check.
 * Files that the app may delete from the cache are copied first with `keep`.
 */
package com.zalrefen.sing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrefen.sing.view.HomeActivity;
import com.zalrefen.sing.widget.VerticalSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.lantazo.util.AppUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private HomeActivity home;
    private View panel;
    private File cache;

    @Before
    public void reset() {
        AppStart.newProcess();
        // The bands are static, so they are reset to five zeros before each test to keep values
        // from carrying over between tests.
        FilterSettings.mEqualizerBands = new int[5];
        cache = AppStart.app().getCacheDir();
        // Each player the app creates is recorded in order. Preview tests compare counts and check
        // the state of the newest player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppStart.mediaLasts(1000);
    }

    /**
     * The editor as a stopped take leaves it: without a backing track the take is the mixed track;
     * with one and a headset the take and the backing track (as WAV) are apart.
     */
    private File editor(short[] take, short[] backing) throws Exception {
        // The take is written at 44100 frames per second in two channels, the same format as the
        // editor tests.
        File rec = AppStart.writeWav(new File(cache, "rec_vocal.wav"), take, 44100, 2);
        AudioRecorderSettings.mRecorderOutputFile = rec;
        LantaZoSettings.mVocalInput = rec;
        if (backing == null) {
            LantaZoSettings.mMixedTrackInput = rec;
        } else {
            LantaZoSettings.mKaraokeInput = AppStart.writeWav(new File(cache, "karaoke.wav"), backing, 44100, 2);
            // Both flags are set, so the take and the backing track are separate tracks and
            // filters apply to whichever one is selected.
            LantaZoSettings.mLantaZoOn = LantaZoSettings.mLantaZoWithHeadset = true;
        }
        AppUtils.setSessionState(3);
        home = AppStart.launchHome().get();
        Fragment editor = AppStart.shown(home);
        // The filter panel is a child fragment of the editor, so its views are looked up from its
        // own root.
        panel = editor.getChildFragmentManager().findFragmentById(R.id.editorFilterPanel).requireView();
        return rec;
    }

    /** Taps a filter's row in the list. */
    private void open(int filterId) {
        RecyclerView list = panel.findViewById(R.id.rvFilter);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A row's holder only exists once it is bound. Scrolling to each position and idling
            // binds it before it is looked up.
            list.scrollToPosition(i);
            AppStart.idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Rows are matched by their displayed name against effectNames, so the numbers tests
            // pass are indexes into that list.
            if (AppUtils.effectNames.get(filterId).equals(((TextView) row.findViewById(R.id.filter_name)).getText().toString())) {
                assertTrue(row.performClick());
                AppStart.idle();
                return;
            }
        }
        // No row's name matched, so the test fails with the missing filter's name.
        fail("no row for " + AppUtils.effectNames.get(filterId));
    }

    /** The user moves a seek bar to progress p (one key step, so the change comes from the user). */
    private static void slide(View root, int barId, int p) {
        SeekBar bar = root.findViewById(barId);
        int step = bar.getKeyProgressIncrement();
        // The bar is set one key step away from p and then stepped onto p with a key press, which
        // reports the change as coming from the user. For example, with a step of 1 and p = 5, the
        // bar is set to 4 and the right key moves it to 5. When p is smaller than the step, the
        // bar starts above p and the left key is used.
        boolean up = p - step >= 0;
        bar.setProgress(up ? p - step : p + step);
        int key = up ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        assertTrue(bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        // Fails if the bar's limits keep the key press from landing exactly on p.
        assertEquals(p, bar.getProgress());
    }

    private void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
        AppStart.idle();
    }

    /** Clicks an Apply button and waits for the "applied" toast; returns the selected track's file. */
    private File apply(View root, int id) {
        int toasts = ShadowToast.shownToastCount();
        click(root, id);
        // The filter runs in the background, and the toast marks its end, so the test waits up to
        // 20 s for the toast count to grow.
        AppStart.await(() -> ShadowToast.shownToastCount() > toasts, 20000);
        // Returns the file the next filter will read, which is the selected track's newest output.
        return LantaZoSettings.getInputForFilter();
    }

    /** The flip back from a filter's page to the list (two 300 ms animations). */
    private void back(int id) {
        click(panel, id);
        // Runs the main looper 700 ms ahead, which covers two 300 ms animations with time to
        // spare.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
    }

    private static short[] wav(File f) throws Exception {
        return AppStart.readWav(f);
    }

    /** A copy that outlives the app's clean-up of unused WAV files in the cache. */
    private File keep(File f) throws Exception {
        // The .keep suffix keeps the copy out of the clean-up of unused WAV files.
        File copy = new File(cache, f.getName() + ".keep");
        java.nio.file.Files.copy(f.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    private File expected() {
        return new File(cache, "expected.wav");
    }

    /** Zero crossings of the left channel over frames [from, to). */
    private static int crossings(short[] s, int from, int to) {
        int n = 0;
        // Frame i's left sample is at index 2i. The loop counts each sign change between one frame
        // and the previous one.
        for (int i = from + 1; i < to; i++) if ((s[2 * i - 2] < 0) != (s[2 * i] < 0)) n++;
        return n;
    }

    @Test
    public void volumeApplyMakesTheResultTheMixedTrackWhichTheNextFilterReads() throws Exception {
        short[] take = AppStart.tone(0.5, 440, 8000);
        File rec = editor(take, null);
        open(6);
        // Progress 5 halves the volume, as the quarter after two applies shows below.
        slide(panel, R.id.volume, 5);
        File once = apply(panel, R.id.VolumeApply);
        assertEquals(once, LantaZoSettings.mMixedTrackOutput);
        // The second apply reads the first one's output and writes a new file, so the gain is
        // applied twice: 1/2 * 1/2 = 1/4.
        File twice = apply(panel, R.id.VolumeApply);
        assertNotEquals(once, twice);
        short[] got = wav(twice);
        assertEquals(take.length, got.length);
        for (int i = 0; i < take.length; i++) assertEquals(take[i] / 4.0, got[i], 1.5);
        // Applying never changes the recorded take.
        assertArrayEquals(take, wav(rec));
    }

    @Test
    public void studioPresetReachesTheStudioChain() throws Exception {
        File rec = editor(AppStart.tone(0.5, 440, 8000), null);
        open(0);
        click(panel, R.id.studio_rock);
        assertTrue(panel.findViewById(R.id.studio_rock).isSelected());
        File out = apply(panel, R.id.studioApply);
        // The rock preset reaches the native studio filter as preset 3. The app's output must
        // equal a direct native run on the same take.
        LantazoNatives.FilterStudio(rec.getPath(), expected().getPath(), cache.getPath(), 3, false);
        assertArrayEquals(wav(expected()), wav(out));
    }

    @Test
    public void eqPresetAndTheManualSheetSetTheFiveBands() throws Exception {
        File rec = editor(AppStart.tone(0.5, 440, 8000), null);
        open(2);
        // The bass-boost preset sets the first four bands. The manual sheet then starts from them.
        click(panel, R.id.eqBassBoost);
        click(panel, R.id.eqTune);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // a finger on the fifth bar 32 of 84 steps from its top: progress 52, +10 dB
        VerticalSeekBar bar = sheet.findViewById(R.id.EQBar5);
        assertTrue(bar.getHeight() > 0);
        // Touching the centre of step 32 from the top of an 84-step bar sets progress 84 - 32 =
        // 52, which is +10 dB.
        float y = (32 + 0.5f) * bar.getHeight() / bar.getMax();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
        assertEquals("10 dB", ((TextView) sheet.findViewById(R.id.tvEQSeletion5)).getText().toString());
        File out = apply(sheet.findViewById(android.R.id.content), R.id.eqManualApply);
        // Bands one to four keep the preset's values, and band five is the touched +10.
        LantazoNatives.FilterEQ(rec.getPath(), expected().getPath(), new int[]{6, 12, 6, 0, 10}, false);
        assertArrayEquals(wav(expected()), wav(out));
    }

    @Test
    public void echoRepeatsTheSoundEveryDelayBeatsAtTheTempoWithTheDecay() throws Exception {
        short[] click = new short[44100 * 2];
        // A single click in both channels of frame 0. Every later non-zero sample must be an echo
        // of it.
        click[0] = click[1] = 16000;
        editor(click, null);
        open(3);
        slide(panel, R.id.EchoDecayBar, 5);    // 0.5
        slide(panel, R.id.EchoDelayBar, 125);  // 0.25 beats
        slide(panel, R.id.EchoBPMBar, 90);     // 150 BPM: 0.1 s, 4410 frames
        short[] got = wav(apply(panel, R.id.echoApply));
        assertEquals(16000, got[0]);
        // One beat at 150 BPM is 60 / 150 = 0.4 s, so 0.25 beats is 0.1 s, which is 4410 frames.
        // The first echo is 16000 * 0.5 = 8000, and the second is 8000 * 0.5 = 4000 at 8820
        // frames.
        assertEquals(8000, got[2 * 4410]);
        assertEquals(4000, got[2 * 8820]);
        // The frame just before the first echo stays silent, so the delay is exact.
        assertEquals(0, got[2 * 4409]);
    }

    @Test
    public void reverbPresetAndTheManualSheetReachTheReverb() throws Exception {
        File rec = editor(AppStart.tone(0.5, 440, 8000), null);
        open(4);
        click(panel, R.id.reverbLR);
        click(panel, R.id.reverbManual);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The manual sheet opens with the room size of the preset chosen before it.
        assertEquals("8", ((TextView) sheet.findViewById(R.id.tvReverbRoomSize)).getText().toString());
        slide(sheet.findViewById(android.R.id.content), R.id.sbReverbWet, 4);  // 0.5
        File out = apply(sheet.findViewById(android.R.id.content), R.id.reverbManualApply);
        // Large room: room 0.85, damping 0.5, dry 0.3, width 0.9; wet from the sheet
        LantazoNatives.FilterReverb(rec.getPath(), expected().getPath(), 0.85f, 0.5f, 0.5f, 0.3f, 0.9f, false);
        assertArrayEquals(wav(expected()), wav(out));
    }

    @Test
    public void pitchRaisesByTheSemitonesAndSpeedStretchesTheLength() throws Exception {
        short[] take = AppStart.tone(1, 441, 8000);
        editor(take, null);
        open(5);
        slide(panel, R.id.PitchShiftFactorBar, 24);  // +12: an octave
        short[] up = wav(apply(panel, R.id.PitchApply));
        assertEquals(take.length, up.length);
        // A one-octave rise doubles the frequency, so zero crossings roughly double. The count is
        // taken over frames 4410 to 39690, which skips the edges, and it may be off by up to 40.
        assertEquals(2 * crossings(take, 4410, 39690), crossings(up, 4410, 39690), 40);
        back(R.id.pitchToHome);
        open(8);
        slide(panel, R.id.speedFactorBar, 4);  // 0.5x
        short[] slow = wav(apply(panel, R.id.speedApply));
        // Half speed doubles the length, give or take 8 shorts.
        assertEquals(2 * take.length, slow.length, 8);
    }

    @Test
    public void compressorLimiterAndClipperTakeTheirPanels() throws Exception {
        File rec = editor(AppStart.tone(0.5, 441, 16000), null);
        open(11);
        slide(panel, R.id.clipperThresholdBar, 88);  // -12 dB: 0.251
        slide(panel, R.id.clipperMaximumDbBar, 42);  // -6 dB: 0.501
        short[] clipped = wav(apply(panel, R.id.clipperApply));
        int peak = 0;
        for (short s : clipped) peak = Math.max(peak, Math.abs(s));
        // The peak must sit at the -6 dB maximum, which is 0.501 * 32768 ≈ 16417, within 30.
        assertEquals(0.501 * 32768, peak, 30);
        // Clipping keeps the length of the take.
        assertEquals(clipped.length, wav(rec).length);

        back(R.id.clipperToHome);
        open(10);
        // The limiter's input is the clipper's output. It is copied first, because the app may
        // delete it once a new output replaces it.
        File before = keep(LantaZoSettings.getInputForFilter());
        slide(panel, R.id.ceilingDbBar, 34);    // -6 dB
        slide(panel, R.id.thresholdDbBar, 28);  // -12 dB
        slide(panel, R.id.releaseSecBar, 50);   // 100 ms
        // Kept as well, because it is the compressor's input in the check below.
        File limited = keep(apply(panel, R.id.limiterApply));
        LantazoNatives.FilterLimiter(before.getPath(), expected().getPath(), -6, -12, 0.1f, false);
        assertArrayEquals(wav(expected()), wav(limited));

        back(R.id.limiterToHome);
        open(9);
        slide(panel, R.id.sbThreshold, 20);     // -20 dB
        slide(panel, R.id.sbWet, 4);            // 0.5
        slide(panel, R.id.sbAttack, 9);         // 10 ms
        slide(panel, R.id.sbRelease, 100);      // 200 ms
        slide(panel, R.id.sbInputGain, 30);     // +6 dB
        slide(panel, R.id.sbOuptputGain, 27);   // +3 dB
        File compressed = apply(panel, R.id.compApply);
        // The compressor reads the limiter's output, so the expected file is rendered from that
        // kept copy.
        LantazoNatives.FilterCompressor(limited.getPath(), expected().getPath(), -20, 0.5f, 0.01f, 0.2f, 3, 6, false);
        assertArrayEquals(wav(expected()), wav(compressed));
    }

    @Test
    public void previewRendersCacheFilterWavAndPlaysItWithoutChangingTheTrack() throws Exception {
        short[] take = AppStart.tone(0.5, 440, 8000);
        editor(take, null);
        open(6);
        // Progress 20 doubles the volume, so each preview sample is twice the take's, within 1.
        slide(panel, R.id.volume, 20);
        click(panel, R.id.VolumePreview);
        AppStart.await(() -> !players.isEmpty() && players.get(players.size() - 1).isPlaying(), 20000);
        File preview = new File(cache, "filter.wav");
        // The preview goes to filter.wav in the cache and is not stored as any track's output.
        assertEquals(preview, LantaZoSettings.mPreviewFile);
        short[] got = wav(preview);
        for (int i = 0; i < take.length; i++) assertEquals(take[i] * 2, got[i], 1);
        // Previewing leaves the mixed track's output unset.
        assertNull(LantaZoSettings.mMixedTrackOutput);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        // Stopping the preview from its dialog deletes the preview file.
        assertFalse(preview.exists());
    }

    @Test
    public void previewStoppedWhileRenderingOrUnplayableLeavesNoPlayer() throws Exception {
        editor(AppStart.tone(0.5, 440, 8000), null);
        open(6);
        int before = players.size();

        // STOP PREVIEW while the filter renders: nothing plays once it is rendered
        assertTrue(panel.findViewById(R.id.VolumePreview).performClick());
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        // Stopping the preview while it renders. Its dialog must close, and no player may be
        // created once rendering ends.
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        assertFalse(progress.isShowing());
        AppStart.renderDone();
        assertEquals(before, players.size());

        // a rendered preview that the device's player cannot prepare: its player is let go
        DataSource.setFileDescriptorTransform((fd, offset) -> "unplayable");
        ShadowMediaPlayer.addException(DataSource.toDataSource("unplayable"), new IOException("unplayable"));
        click(panel, R.id.VolumePreview);
        AppStart.await(() -> players.size() > before, 20000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(before)).getState());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
    }

    @Test
    public void applyGoesToTheSelectedTrackAndRevertRestoresTheOriginal() throws Exception {
        short[] take = AppStart.tone(0.5, 440, 8000), backing = AppStart.tone(0.5, 220, 4000);
        File rec = editor(take, backing);
        open(6);
        slide(panel, R.id.volume, 5);
        File vocal = apply(panel, R.id.VolumeApply);
        // With separate tracks, the vocal track is selected first and applying writes to its
        // output.
        assertEquals(vocal, LantaZoSettings.mVocalOutput);
        assertEquals(take[100] / 2, wav(vocal)[100], 1);
        // The edited vocal's path is also saved in preferences under sa_vocal_edited.
        assertEquals(vocal.getPath(), AppStart.app().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                .getString("sa_vocal_edited", null));

        View waveform = AppStart.shown(home).requireView();
        click(waveform, R.id.karaoke_compact_waveform);
        // Selecting the backing track returns the panel to its page, and the flip back to the list
        // must finish before a row can be tapped.
        back(R.id.studioToHome);
        open(6);
        slide(panel, R.id.volume, 20);
        File karaoke = apply(panel, R.id.VolumeApply);
        assertEquals(karaoke, LantaZoSettings.mKaraokeOutput);
        // Progress 20 doubles the backing track, a different gain from the vocal's half, which
        // shows the two tracks are filtered apart.
        assertEquals(backing[100] * 2, wav(karaoke)[100], 1);

        click(waveform, R.id.karaoke_audio_revert);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // The revert clears the backing track's output and deletes its file. The next filter reads
        // the original backing again, and the vocal edit stays.
        assertNull(LantaZoSettings.mKaraokeOutput);
        assertFalse(karaoke.exists());
        assertArrayEquals(backing, wav(LantaZoSettings.getInputForFilter()));
        assertEquals(vocal, LantaZoSettings.getVocalTrack());

        click(waveform, R.id.vocal_compact_waveform);
        click(waveform, R.id.vocal_audio_revert);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // Reverting the vocal makes the recorded take its track again and deletes the edited file.
        assertEquals(rec, LantaZoSettings.getVocalTrack());
        assertFalse(vocal.exists());
    }
}
