package com.zalrefen.sing;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import org.robolectric.RuntimeEnvironment;

import com.zalrefen.sing.service.LantaZoService;
import com.zalrefen.sing.view.HomeActivity;
import com.zalrefen.sing.worker.LantaZoFilterProcessor;

import app.favorites.RecorderFragment;
import app.lantazo.util.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (the startup provider, then the launcher activity) and helps
 * tests wait for the app's background work.
 */
public final class AppStart {
    private AppStart() {
    }

    /** The authority of the app's FileProvider, through which it shares its files. */
    public static final String FILES = "com.zalrefen.sing.fileprovider";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What Android does at process start: androidx.startup's provider (WorkManager, lifecycle) and
     * the app's FileProvider; and what it does on bindService: create the recording service and
     * hand its binder over.
     */
    public static void startProcess() {
        // A new process starts without the singletons that an earlier test's process left behind.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zalrefen.sing.androidx-startup");
        Robolectric.buildContentProvider(FileProvider.class).create(app().getPackageManager()
                .resolveContentProvider(FILES, PackageManager.GET_META_DATA));
        Intent intent = new Intent(app(), LantaZoService.class);
        LantaZoService service = Robolectric.buildService(LantaZoService.class, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), LantaZoService.class), service.onBind(intent));
    }

    /**
     * The app's own static state as a new process starts with it: no session (state 0), no
     * tracks, the default sync and backing-track settings, no headset, no lyrics. Tests call it first, then
     * set up the state their job starts from.
     */
    public static void newProcess() {
        AppUtils.setSessionState(0);
        AppUtils.storageMode = 0;
        LantaZoSettings.mPreviewFile = LantaZoSettings.mLantaZoFile = LantaZoSettings.mShowroomFile = null;
        LantaZoSettings.mKaraokeInput = LantaZoSettings.mVocalInput = LantaZoSettings.mKaraokeOutput = null;
        LantaZoSettings.mMixedTrackInput = LantaZoSettings.mMixedTrackOutput = LantaZoSettings.mVocalOutput = null;
        LantaZoSettings.mVocalRecordingFile = null;
        LantaZoSettings.mKaraokeTitle = LantaZoSettings.mKaraokeArtist = LantaZoSettings.mKaraokeAlbum = null;
        LantaZoSettings.mLantaZoOn = LantaZoSettings.mLantaZoWithHeadset = LantaZoSettings.mLantaZoLoop = false;
        LantaZoSettings.mLantaZoContinueRecord = true;
        LantaZoSettings.mLantaZoStopOnCompletion = false;
        LantaZoSettings.mLantaZoVolume = 0.5f;
        LantaZoSettings.mSyncFactor = LantaZoSettings.mMasterSyncFactor = 0;
        LantaZoSettings.mMasterSyncSamples = 10580;
        EditorSettings.resetInputOutput();
        AudioRecorderSettings.mRecorderOutputFile = null;
        HomeActivity.headsetConnected = false;
        RecorderFragment.lyricsActive = false;
        GetLyrics.webLyricsSelected = false;
        GetLyrics.lyricsSource = 0;
        GetLyrics.lyricResults.clear();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A returning user's start: onboarding done and permissions held, so the splash screen opens
     * HomeActivity, which the test then runs.
     */
    public static ActivityController<HomeActivity> launchHome() {
        startProcess();
        grantPermissions();
        app().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putBoolean("USER_ONBOARDING_DONE", true).putBoolean("isFirstRun", false).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        while (shadowOf(splash).getNextStartedActivityForResult() != null) ;  // the same start, on the for-result list
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup();
        idle();
        return home;
    }

    public static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    /** The dialog of the dialog fragment shown under the tag, or null. */
    public static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /** The list laid out on a phone-sized screen, so that its rows exist. */
    public static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** The media player plays any source for this long. */
    public static void mediaLasts(long ms) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) ms, 0));
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void await(java.util.function.BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the filter work has finished, then lets its result reach the screen. */
    public static void renderDone() {
        WorkManager work = WorkManager.getInstance(app());
        await(() -> {
            try {
                return work.getWorkInfosByTag(LantaZoFilterProcessor.class.getName()).get()
                        .stream().allMatch(w -> w.getState().isFinished());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20000);
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end, 5000);
    }

    /** Writes a 16-bit PCM WAV of the samples (interleaved when stereo). */
    public static File writeWav(File file, short[] samples, int rate, int channels) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVE".getBytes());
        buf.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        buf.put("data".getBytes()).putInt(samples.length * 2);
        for (short s : samples) buf.putShort(s);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buf.array());
        }
        return file;
    }

    /** A stereo sine tone at 44.1 kHz. */
    public static short[] tone(double seconds, double hz, int amplitude) {
        int frames = (int) (seconds * 44100);
        short[] s = new short[frames * 2];
        for (int i = 0; i < frames; i++) {
            short v = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 44100));
            s[2 * i] = v;
            s[2 * i + 1] = v;
        }
        return s;
    }

    /** The 16-bit samples of a canonical WAV file (after its 44-byte header). */
    public static short[] readWav(File file) throws IOException {
        byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
        ByteBuffer buf = ByteBuffer.wrap(data, 44, data.length - 44).order(ByteOrder.LITTLE_ENDIAN);
        short[] s = new short[(data.length - 44) / 2];
        for (int i = 0; i < s.length; i++) s[i] = buf.getShort();
        return s;
    }
}
