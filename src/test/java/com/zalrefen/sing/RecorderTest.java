/*
 * Robolectric tests that drive the recorder screen of HomeActivity from start to finish. Each test
 * launches the activity and feeds a fake microphone through ShadowAudioRecord. It clicks views,
 * then passes the queued service start intents to the bound LantaZoService itself. The three
 * fields are shared across helpers: micRead counts the microphone bytes handed out, players
 * collects every MediaPlayer created, and home is the activity that view lookups search. mic()
 * must run before the record click, because it replaces the service's static recorder.
 * runStartedServiceIntents() must follow a click for the service to act on it. The tests expect
 * AppUtils.getSessionState() to read 1 while recording, 2 when paused, 3 once the editor opens,
 * and 0 after a refusal or delete.
 */
package com.zalrefen.sing;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrefen.sing.service.LantaZoService;
import com.zalrefen.sing.view.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.dialog.LyricsDialog;
import app.dialog.PermissionNoticeDialog;
import app.favorites.EditorFragment;
import app.favorites.LibraryFragment;
import app.favorites.RecorderFragment;
import app.favorites.SettingsFragment;
import app.favorites.TrackSelectionFragment;
import app.lantazo.util.AppUtils;
import app.lantazo.util.WavAudioRecorder;
import chartlyrics.ChartLyricsServer;
import ui.viewmodel.LantaZoViewModel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * Bytes of fake microphone data read so far; record() waits until this reaches two bytes per
     * sample of the voice, meaning the recorder has consumed all of it.
     */
    private final AtomicInteger micRead = new AtomicInteger();
    /**
     * Filled by the create listener in setUp in creation order, so the last entry is the player
     * started most recently.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Activity from the latest launch; launching again replaces it, and view() and dialog() search
     * whatever it holds.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        AppStart.newProcess();
        // Registered for each test so players holds only this test's players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() throws Exception {
        // The service keeps its recorder in a static field (read with null); a test that ends
        // mid-take leaves it recording, so it is stopped here before the next test starts.
        WavAudioRecorder left = (WavAudioRecorder) recorderField().get(null);
        if (left != null && left.getState() == WavAudioRecorder.RecorderState.REC_RECORDING) left.stop();
        // Removes the fake microphone so the next test's mic() installs its own.
        ShadowAudioRecord.clearSource();
    }

    // ---- the host's devices ----

    /** The microphone: hands out the samples as fast as they are read, then waits until stopped. */
    private void mic(short[] samples) throws Exception {
        // Packs the samples as 16-bit little-endian PCM, two bytes each; for example 3 samples
        // become 6 bytes.
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) bytes.putShort(s);
        byte[] data = bytes.array();
        // Reset so the wait in record() counts only this take's bytes.
        micRead.set(0);
        // Every AudioRecord created afterwards reads from this one byte array and shares the
        // micRead cursor.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                int from = micRead.get();
                // Hands out the smaller of the request and what is left; with 10000 bytes of data,
                // 8192 already read and 4096 asked for, n is 1808.
                int n = Math.min(len, data.length - from);
                // Once the data runs out the read blocks for up to a minute, as a quiet device
                // would, and then returns 0 bytes.
                if (n <= 0) {
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        // sleep clears the interrupt flag, so it is set again here for the
                        // recording thread to see.
                        Thread.currentThread().interrupt();
                    }
                    return 0; // stopped: a device's blocking read returns what it has, here nothing
                }
                System.arraycopy(data, from, buf, off, n);
                micRead.addAndGet(n);
                return n;
            }
        });
        // A fresh recorder is placed in the service on every mic() call, so each take gets its
        // own.
        deviceBuffer();
    }

    /**
     * Robolectric's AudioRecord.getMinBufferSize is not a whole number of frames (a device's always
     * is), so the service's next recorder gets the device-like size.
     */
    private static void deviceBuffer() throws Exception {
        WavAudioRecorder r = WavAudioRecorder.create();
        Field size = WavAudioRecorder.class.getDeclaredField("bufferSize");
        size.setAccessible(true);
        // Rounding down to a multiple of 4 bytes gives whole 2-channel 16-bit frames; for example
        // 3529 becomes 3528.
        size.setInt(r, size.getInt(r) / 4 * 4);
        // The field is static, so it is set on null rather than on a service instance.
        recorderField().set(null, r);
    }

    /**
     * Reflection gives read and write access to the service's static recorder field whatever its
     * access modifier.
     */
    private static Field recorderField() throws Exception {
        Field rec = LantaZoService.class.getDeclaredField("recorder");
        rec.setAccessible(true);
        return rec;
    }

    /** What bindService hands the app: the running service. */
    private static LantaZoService service() {
        // A one-slot array lets the anonymous callback hand back the binder's service; the
        // callback only runs once the looper idles, and out[0] stays null if no connection is
        // made.
        LantaZoService[] out = new LantaZoService[1];
        AppStart.app().bindService(new Intent(AppStart.app(), LantaZoService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                out[0] = ((LantaZoService.ServiceBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AppStart.idle();
        return out[0];
    }

    /** What Android does with startService/startForegroundService: hands each intent to the service. */
    private static int runStartedServiceIntents() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // Draining the queue means a later call sees only starts made after this one.
        while ((intent = shadowOf(AppStart.app()).getNextStartedService()) != null) {
            // Binding to the service also queues an intent, one without an action, so only intents
            // with an action count as start requests.
            if (intent.getAction() != null) started.add(intent); // binds are listed too
        }
        LantaZoService service = service();
        // Each intent is delivered with flags 0 and start id 1; the returned count lets tests
        // assert how many starts a click caused.
        for (Intent i : started) service.onStartCommand(i, 0, 1);
        AppStart.idle();
        return started.size();
    }

    private static long startRequests() {
        // Unlike runStartedServiceIntents this does not drain the queue, so it counts every start
        // request made so far.
        return shadowOf(AppStart.app()).getAllStartedServices().stream().filter(i -> i.getAction() != null).count();
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) AppStart.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted under id 100, which the tests treat as the recording
        // notification; it is null if none was posted.
        return shadowOf(nm).getNotification(100);
    }

    /** Taps a button of the recording notification. */
    private static void tapNotification(String title) throws Exception {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                // Sending the PendingIntent only queues a service start; idling and then
                // delivering the started intents make the state change visible before this
                // returns.
                action.actionIntent.send();
                AppStart.idle();
                runStartedServiceIntents();
                return;
            }
        }
        // Reached only when no action has exactly this title.
        fail("no notification button " + title);
    }

    private static String notificationTitle() {
        return notification().extras.getString(Notification.EXTRA_TITLE);
    }

    private static void advance(long ms) {
        // Moves the main looper clock in 100 ms steps so periodic ticks run in between; 4100 ms
        // takes 41 steps, while 150 ms takes 2 steps and so advances 200 ms.
        for (long t = 0; t < ms; t += 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // ---- the screen ----

    private RecorderFragment launch() {
        // The recorder screen is expected to be shown first after launch; the cast fails
        // otherwise.
        home = AppStart.launchHome().get();
        return (RecorderFragment) AppStart.shown(home);
    }

    private View view(int id) {
        // Always searches the fragment shown now, so after navigating, lookups go to the new
        // screen.
        return AppStart.shown(home).requireView().findViewById(id);
    }

    private void click(int id) {
        // performClick is true only when a click listener handled the click, so a view with no
        // listener fails here; idling then runs the work the click posted.
        assertTrue(view(id).performClick());
        AppStart.idle();
    }

    private void record(short[] voice) throws Exception {
        // The microphone and recorder are set up before the click so the service's take reads this
        // voice.
        mic(voice);
        click(R.id.recordButton);
        runStartedServiceIntents();
        // Waits up to 5000 ms for every voice byte, two per sample, to be read.
        AppStart.await(() -> micRead.get() >= voice.length * 2, 5000);
    }

    private <T extends DialogFragment> T dialog(String tag) {
        // Idling first commits any pending dialog show; the lookup returns null if no fragment has
        // the tag.
        AppStart.idle();
        @SuppressWarnings("unchecked")
        T d = (T) home.getSupportFragmentManager().findFragmentByTag(tag);
        return d;
    }

    private static File take() {
        // The take is expected at rec_vocal.wav in the app's cache directory.
        return new File(AppStart.app().getCacheDir(), "rec_vocal.wav");
    }

    /** A backing track chosen as TrackSelectionFragment hands it over. */
    private File chooseTrack(short[] samples) throws Exception {
        // Written to backing.wav in the files directory at 44100 Hz, 2 channels; the lyrics test
        // registers its tags for this same path.
        return chooseTrack(AppStart.writeWav(new File(AppStart.app().getFilesDir(), "backing.wav"), samples, 44100, 2));
    }

    private File chooseTrack(File track) {
        // Sets the static settings and posts to the activity-scoped view model, the way the
        // selection screen hands a track over; idling lets observers run.
        LantaZoSettings.mLantaZoFile = track;
        LantaZoSettings.mLantaZoOn = true;
        new ViewModelProvider(home).get(LantaZoViewModel.class).backgroundTrackLive.setValue(track);
        AppStart.idle();
        return track;
    }

    private static void assertStartsWith(short[] expected, short[] got) {
        // The take may run past the voice, since the microphone keeps blocking after its data
        // ends, so only the leading samples are compared.
        assertTrue(got.length >= expected.length);
        assertArrayEquals(expected, Arrays.copyOf(got, expected.length));
    }

    // ---- jobs ----

    @Test
    public void recordCountsDownThenWritesTheMicrophoneAndStopOpensTheEditor() throws Exception {
        // With the countdown preference on, a record click shows the countdown before any
        // recording starts.
        AppStart.app().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putBoolean("Countdown", true).commit();
        launch();
        short[] voice = AppStart.tone(3, 440, 8000);
        mic(voice);
        assertTrue(view(R.id.recordButton).performClick());
        assertEquals(View.VISIBLE, view(R.id.countdown).getVisibility());
        // No start request is sent while the countdown is still showing.
        assertEquals(0, startRequests());
        // Robolectric never reports the window as shown, so the drawable is shown as Android
        // shows it; then the countdown plays out.
        ((LottieAnimationView) view(R.id.countdown)).getDrawable().setVisible(true, false);
        AppStart.idle();
        assertEquals(View.GONE, view(R.id.countdown).getVisibility());
        // Exactly one start request follows the end of the countdown.
        assertEquals(1, runStartedServiceIntents());
        assertNotNull(shadowOf(service()).getLastForegroundNotification());
        assertEquals("Recording...", notificationTitle());
        assertEquals(1, AppUtils.getSessionState());
        AppStart.await(() -> micRead.get() >= voice.length * 2, 5000);

        click(R.id.btnStop);
        AppStart.await(() -> AppStart.shown(home) instanceof EditorFragment, 3000);
        assertEquals(3, AppUtils.getSessionState());
        assertTrue(shadowOf(service()).isForegroundStopped());
        // Reads the 44-byte WAV header: channel count at byte 22, sample rate at 24, bits per
        // sample at 34, and data size at 40, which must equal the file length minus the header.
        byte[] head = Arrays.copyOf(java.nio.file.Files.readAllBytes(take().toPath()), 44);
        ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, h.getShort(22));
        assertEquals(44100, h.getInt(24));
        assertEquals(16, h.getShort(34));
        assertEquals(take().length() - 44, h.getInt(40));
        assertStartsWith(voice, AppStart.readWav(take()));
        // the file the service recorded is the one the editor gets
        assertEquals(take(), LantaZoSettings.mMixedTrackInput);
    }

    @Test
    public void pauseResumeAndStopFromTheScreenAndTheNotification() throws Exception {
        // pause and resume are each tried from both the screen and the notification.
        launch();
        short[] voice = AppStart.tone(2.5, 330, 6000);
        record(voice);
        click(R.id.btnPause);
        assertEquals(2, AppUtils.getSessionState());
        assertEquals("Recording paused...", notificationTitle());
        tapNotification("Record");
        assertEquals(1, AppUtils.getSessionState());
        assertEquals("Recording...", notificationTitle());
        tapNotification("Pause");
        assertEquals(2, AppUtils.getSessionState());
        // The record button also resumes a paused take.
        click(R.id.recordButton);
        assertEquals(1, AppUtils.getSessionState());
        tapNotification("Stop");
        AppStart.await(() -> AppStart.shown(home) instanceof EditorFragment, 3000);
        assertEquals(3, AppUtils.getSessionState());
        assertArrayEquals(voice, AppStart.readWav(take())); // paused twice: no sample more
    }

    @Test
    public void theTimerLeftAndResumedAfterAPauseLeavesOutThePausedTime() throws Exception {
        // The controller is kept so the activity can later be paused and resumed.
        ActivityController<HomeActivity> controller = AppStart.launchHome();
        home = controller.get();
        record(AppStart.tone(2.5, 330, 6000));
        // Records for 2000 ms, pauses for 5000 ms, then resumes for 1000 ms of looper time.
        advance(2000);
        click(R.id.btnPause);
        advance(5000);
        click(R.id.recordButton);
        assertEquals(1, AppUtils.getSessionState());
        advance(1000);
        Chronometer timer = (Chronometer) view(R.id.chronometer);
        long shown = SystemClock.elapsedRealtime() - timer.getBase();
        // the user leaves the app while recording and comes back: the timer goes on from where it was
        controller.pause().resume();
        timer = (Chronometer) view(R.id.chronometer);
        // The shown elapsed time must be the same after the activity pause and resume, to within
        // 100 ms.
        assertEquals(shown, SystemClock.elapsedRealtime() - timer.getBase(), 100);
    }

    @Test
    public void aTakeUnderTwoSecondsIsRefused() throws Exception {
        launch();
        // A one-second tone, shorter than the two-second minimum the notice mentions.
        record(AppStart.tone(1, 440, 8000));
        click(R.id.btnStop);
        DialogFragment notice = dialog("Invalid File");
        assertNotNull(notice);
        assertTrue(((TextView) notice.getDialog().findViewById(R.id.status)).getText().toString()
                .contains("minimum 2 secs"));
        // A refused take returns the session to 0 and keeps the recorder screen.
        assertEquals(0, AppUtils.getSessionState());
        assertTrue(AppStart.shown(home) instanceof RecorderFragment);
        notice.dismiss();
        // the screen is bound to the service again: the next take is kept
        short[] voice = AppStart.tone(2.5, 440, 8000);
        record(voice);
        click(R.id.btnStop);
        AppStart.await(() -> AppStart.shown(home) instanceof EditorFragment, 3000);
        assertStartsWith(voice, AppStart.readWav(take()));
    }

    @Test
    public void aTakeThatCannotBeOpenedIsReportedAndTheMicrophoneIsLetGo() throws Exception {
        launch();
        assertTrue(take().mkdirs()); // a folder holds the take's place, so the file can't be opened
        mic(AppStart.tone(1, 440, 8000));
        // Captures the recorder that mic() placed, so its inner AudioRecord can be checked after
        // the failure.
        WavAudioRecorder recorder = (WavAudioRecorder) recorderField().get(null);
        click(R.id.recordButton);
        runStartedServiceIntents();
        assertNotNull(dialog("Recorder Error"));
        assertEquals(0, AppUtils.getSessionState());
        Field audioRecord = WavAudioRecorder.class.getDeclaredField("recorder");
        audioRecord.setAccessible(true);
        assertNull(audioRecord.get(recorder)); // released
    }

    @Test
    public void singAlongPlaysTheTrackAtItsVolumeAndStopsTheTakeAtItsEnd() throws Exception {
        launch();
        chooseTrack(AppStart.tone(4, 220, 5000));
        // These settings are read when the take starts, so they are set before record().
        LantaZoSettings.mLantaZoVolume = 0.3f;
        LantaZoSettings.mLantaZoStopOnCompletion = true;
        LantaZoSettings.mLantaZoLoop = false;
        // The media length is set to 4000 ms, matching the four-second track.
        AppStart.mediaLasts(4000);
        record(AppStart.tone(3, 440, 8000));
        MediaPlayer backing = players.get(players.size() - 1);
        assertTrue(backing.isPlaying());
        assertEquals(0.3f, shadowOf(backing).getLeftVolume(), 0);
        assertEquals(1, AppUtils.getSessionState());
        // 4100 ms passes the track's 4000 ms end, so completion ends the take and opens the
        // editor.
        advance(4100);
        AppStart.await(() -> AppStart.shown(home) instanceof EditorFragment, 3000);
        assertEquals(3, AppUtils.getSessionState());
        assertEquals(take(), LantaZoSettings.mMixedTrackInput);
    }

    @Test
    public void atTheTracksEndTheTakeLoopsOrGoesOnAsTheAudioSettingsSay() throws Exception {
        launch();
        chooseTrack(AppStart.tone(2, 220, 5000));
        AppStart.mediaLasts(2000);
        LantaZoSettings.mLantaZoLoop = true;
        record(AppStart.tone(3, 440, 8000));
        MediaPlayer backing = players.get(players.size() - 1);
        // 2500 ms passes the 2000 ms track; with loop on, the track plays again.
        advance(2500);
        assertTrue(backing.isPlaying());
        assertEquals(1, AppUtils.getSessionState());
        click(R.id.btnStop);
        // Stopping the take also stops the backing track.
        assertFalse(backing.isPlaying());
        AppStart.await(() -> AppStart.shown(home) instanceof EditorFragment, 3000);

        // "continue": the track ends, the take goes on
        AppUtils.setSessionState(0);
        launch();
        LantaZoSettings.mLantaZoLoop = false;
        chooseTrack(AppStart.tone(2, 220, 5000));
        record(AppStart.tone(3, 440, 8000));
        backing = players.get(players.size() - 1);
        advance(2500);
        // With loop off the track has finished, but the take is still recording on the same
        // screen.
        assertFalse(backing.isPlaying());
        assertEquals(1, AppUtils.getSessionState());
        assertTrue(AppStart.shown(home) instanceof RecorderFragment);
    }

    @Test
    public void withAHeadsetTheTrackIsDecodedToWavForTheMix() throws Exception {
        launch();
        // A headset plug broadcast with state 1 marks a headset as connected.
        AppStart.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppStart.idle();
        assertTrue(HomeActivity.headsetConnected);
        short[] music = AppStart.tone(2, 220, 5000);
        chooseTrack(music);
        AppStart.mediaLasts(2000);
        record(AppStart.tone(3, 440, 8000));
        File karaoke = new File(AppStart.app().getCacheDir(), "karaoke.wav");
        // Decoding finishes in the background, so this waits up to 10000 ms for the decoded file
        // to be set.
        AppStart.await(() -> karaoke.equals(LantaZoSettings.mKaraokeInput), 10000);
        assertArrayEquals(music, AppStart.readWav(karaoke));
        click(R.id.btnStop);
        AppStart.await(() -> AppStart.shown(home) instanceof EditorFragment, 3000);
        assertEquals(take(), LantaZoSettings.mVocalInput);

        // an MP3 track, made by the app's own encoder, is decoded to its whole length
        AppUtils.setSessionState(0);
        LantaZoSettings.mKaraokeInput = null;
        launch();
        File wav = AppStart.writeWav(new File(AppStart.app().getCacheDir(), "song.wav"), AppStart.tone(3, 220, 5000), 44100, 2);
        File mp3 = new File(AppStart.app().getFilesDir(), "backing.mp3");
        LantazoNatives.initMP3Encoder(2, 44100, 128, 1, 2);
        LantazoNatives.startMP3Encoding(wav.getAbsolutePath(), mp3.getAbsolutePath());
        LantazoNatives.destroyMP3Encoder();
        chooseTrack(mp3);
        record(AppStart.tone(3, 440, 8000));
        AppStart.await(() -> karaoke.equals(LantaZoSettings.mKaraokeInput), 10000);
        // Three seconds at 44100 Hz and 2 channels is at least 264600 samples.
        assertTrue(AppStart.readWav(karaoke).length >= 3 * 44100 * 2);

        // an AAC track, which the native decoder refuses, goes through the device's decoder (under
        // Robolectric, one that hands its input on) and is decoded to its whole length
        AppUtils.setSessionState(0);
        LantaZoSettings.mKaraokeInput = null;
        launch();
        short[] song = AppStart.tone(1, 330, 5000);
        ByteBuffer pcm = ByteBuffer.allocate(song.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short v : song) pcm.putShort(v);
        File m4a = new File(AppStart.app().getFilesDir(), "backing.m4a");
        // The file holds only a few ASCII bytes; the extractor shadow registered for its path
        // supplies the track.
        Files.write(m4a.toPath(), "ftypM4A isom".getBytes(StandardCharsets.US_ASCII));
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        // 1000000 microseconds is 1 second, the length of the song tone.
        aac.setLong(MediaFormat.KEY_DURATION, 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(m4a.getAbsolutePath()), aac, pcm.array());
        // The decoder copies its input to its output, so the decoded PCM must equal the song
        // samples.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        chooseTrack(m4a);
        record(AppStart.tone(3, 440, 8000));
        AppStart.await(() -> karaoke.equals(LantaZoSettings.mKaraokeInput), 10000);
        assertArrayEquals(song, AppStart.readWav(karaoke));
    }

    @Test
    public void theTakePlaysBackWithTheSeekBar() throws Exception {
        launch();
        record(AppStart.tone(3, 440, 8000));
        // The take is paused before playback.
        click(R.id.btnPause);
        // The take's duration becomes the media length, so the seek bar's maximum should equal it.
        long ms = AppUtils.getAudioDurationMs(take());
        AppStart.mediaLasts(ms);
        click(R.id.recordPlay);
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        SeekBar seekBar = (SeekBar) view(R.id.recordSeekBar);
        assertEquals(ms, seekBar.getMax());
        advance(1000);
        assertEquals(player.getCurrentPosition(), seekBar.getProgress());
        // After 1000 ms of looper time the progress should be at least 900, allowing for the
        // update interval.
        assertTrue(seekBar.getProgress() >= 900);
        // fromUser true stands for the user dragging the bar to 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppStart.idle();
        assertEquals(2000, player.getCurrentPosition());
        // A second click on the play button pauses playback.
        click(R.id.recordPlay);
        assertFalse(player.isPlaying());
    }

    @Test
    public void deletingTheTakeClearsTheFileAndTheSession() throws Exception {
        launch();
        record(AppStart.tone(3, 440, 8000));
        click(R.id.btnPause);
        assertTrue(take().exists());
        click(R.id.recordDelete);
        DialogFragment confirm = dialog("Delete Recording");
        ((android.app.AlertDialog) confirm.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertFalse(take().exists());
        assertEquals(0, AppUtils.getSessionState());
        // The service no longer holds a recorded file, and the stop controls are disabled while
        // the record control is enabled again.
        assertNull(service().getRecordedFile());
        assertFalse(view(R.id.recordStopViewHolder).isEnabled());
        assertTrue(view(R.id.recordViewHolder).isEnabled());
    }

    @Test
    public void lyricsOfTheTaggedTrackAreFoundAndShown() throws Exception {
        ChartLyricsServer server = new ChartLyricsServer();
        // Port 0 lets the server pick a free port.
        int port = server.start(0);
        // These properties route plain HTTP requests through the local server; the finally block
        // clears them so other tests are not affected.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            launch();
            File track = new File(AppStart.app().getFilesDir(), "backing.wav");
            // The tags are registered for the same backing.wav path that chooseTrack writes.
            ShadowMediaMetadataRetriever.addMetadata(track.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tune");
            ShadowMediaMetadataRetriever.addMetadata(track.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Placeholders");
            chooseTrack(AppStart.tone(1, 220, 5000));
            assertEquals("Morning Tune", ((TextView) view(R.id.tvbackgroundMusicTrackName)).getText().toString());
            // Waits for the search to return exactly one result.
            AppStart.await(() -> GetLyrics.lyricResults.size() == 1, 10000);

            click(R.id.getLyrics);
            Intent open = shadowOf(home).getNextStartedActivity();
            assertEquals(GetLyrics.class.getName(), open.getComponent().getClassName());
            // Robolectric only records the start intent, so the picker activity is built from that
            // intent here.
            GetLyrics picker = Robolectric.buildActivity(GetLyrics.class, open).setup().get();
            AppStart.laidOut(picker.findViewById(R.id.rvLyrics)).findViewHolderForAdapterPosition(0).itemView.performClick();
            AppStart.await(() -> picker.getSupportFragmentManager().findFragmentByTag("Show lyrics") != null, 10000);
            LyricsDialog shown = (LyricsDialog) picker.getSupportFragmentManager().findFragmentByTag("Show lyrics");
            ((android.app.AlertDialog) shown.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            AppStart.idle();
            // The picker's result intent is handed back to home as its activity result.
            shadowOf(home).receiveResult(open, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
            AppStart.idle();

            WebView web = (WebView) view(R.id.wvLyrics);
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("hum it low and sing it soon"));
            assertEquals(View.VISIBLE, view(R.id.layout_lyrics).getVisibility());
            // getLyrics toggles between the lyrics layout and the recorder layout.
            click(R.id.getLyrics);
            assertEquals(View.GONE, view(R.id.layout_lyrics).getVisibility());
            assertEquals(View.VISIBLE, view(R.id.layout_recorder).getVisibility());
            click(R.id.getLyrics);
            assertEquals(View.VISIBLE, view(R.id.layout_lyrics).getVisibility());
            click(R.id.switchLyrics);
            // switchLyrics opens the picker again.
            assertEquals(GetLyrics.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            click(R.id.cancelLyrics);
            assertEquals(View.GONE, view(R.id.layout_lyrics).getVisibility());
            // Cancel hides the lyrics and clears the static flag.
            assertFalse(RecorderFragment.lyricsActive);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }

    @Test
    public void nextVisualizationCyclesTheThreeAnimations() {
        launch();
        ViewFlipper flipper = (ViewFlipper) view(R.id.visualization_flipper);
        List<Integer> seen = new ArrayList<>();
        // Three clicks are expected to show the mic, multibar and bar views, in that order.
        for (int i = 0; i < 3; i++) {
            click(R.id.next_visualization);
            seen.add(flipper.getCurrentView().getId());
        }
        assertEquals(Arrays.asList(R.id.visual_mic, R.id.visual_multibar, R.id.visual_bar), seen);
    }

    @Test
    public void libraryAndSettingsButtonsOpenThoseScreens() {
        launch();
        click(R.id.library);
        assertTrue(AppStart.shown(home) instanceof LibraryFragment);
        assertEquals("FRAGMENT_TAG_LIBRARY", AppStart.shown(home).getTag());
        // Popping the back stack returns to the recorder screen so its next button can be clicked.
        home.getSupportFragmentManager().popBackStackImmediate();
        AppStart.idle();
        click(R.id.setting);
        assertTrue(AppStart.shown(home) instanceof SettingsFragment);
        assertEquals("FRAGMENT_SETTINGS", AppStart.shown(home).getTag());
        home.getSupportFragmentManager().popBackStackImmediate();
        AppStart.idle();
        click(R.id.SelectRecordBackgroundHolder); // the "sing along a track" card
        assertTrue(AppStart.shown(home) instanceof TrackSelectionFragment);
    }

    @Test
    public void withoutTheRecordPermissionTheNoticeSaysSo() {
        launch();
        // The permission is denied before the click so the record button shows the notice.
        shadowOf(AppStart.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.recordButton);
        PermissionNoticeDialog notice = dialog("LantaZo Permission");
        assertNotNull(notice);
        assertTrue(((TextView) notice.getDialog().findViewById(R.id.tvPermission)).getText().toString()
                .contains("permission to record"));
        // Without the permission no start request is made and the session stays at 0.
        assertEquals(0, startRequests());
        assertEquals(0, AppUtils.getSessionState());
    }
}
