/*
 * Robolectric tests of the post-recording editor screen, driven the way a user would drive it.
 * Each test first builds what a stopped take leaves behind: WAV files in the app cache, static
 * fields in the settings classes, and a session state. It then launches the home activity and
 * checks that the editor fragment is showing. Clicks, seek-bar drags and dialog buttons follow,
 * and the test checks the files the app writes (mix, preview, trim, saved song), the players it
 * creates and releases, and where the screen goes next. Shadow media players are recorded in
 * creation order, so `lastPlayer` is the one the latest tap made.
 */
package com.zalrefen.sing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalrefen.sing.view.HomeActivity;
import com.zalrefen.sing.worker.AACEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialog.VoiceOverAdDialog;
import app.favorites.EditorFragment;
import app.favorites.RecorderFragment;
import app.favorites.VoiceResultFragment;
import app.lantazo.util.AppUtils;
import ui.viewmodel.PrefsViewModel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets its own Robolectric application, but the settings fields are static and
 * WorkManager results may carry over, so every test sets up everything it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Frames per second at 44.1 kHz. A stereo second is 2 * SECOND shorts, so an array of length 2
     * * SECOND holds exactly one second.
     */
    private static final int SECOND = 44100;
    /** The players the app creates, newest last; the device's player reports this length in ms. */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The media-info provider reads this field each time a player asks, so changing it before a
     * tap changes only the players made after that tap.
     */
    private int playLengthMs = 1000;
    /**
     * Kept so a test can recreate the activity as a rotation would.
     */
    private ActivityController<HomeActivity> homeController;

    @Before
    public void setUp() {
        // Must run before the shadow media player hooks below are set, so each test starts from
        // its own process state.
        AppStart.newProcess();
        // Every player the app creates lands in the list, including players that later fail or are
        // released; tests inspect them through their shadow state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source reports playLengthMs of duration and no preparation delay, whatever the
        // file holds, so even an empty file can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(playLengthMs, 0));
    }

    /** A stereo track: silentSeconds of silence, then seconds of a constant value. */
    private static short[] steady(double silentSeconds, double seconds, int value) {
        // Counts are in frames. For example, steady(2, 1, 2000) gives 88200 silent frames plus
        // 44100 frames of sound.
        int silent = (int) (silentSeconds * SECOND), frames = (int) (seconds * SECOND);
        // Two shorts per frame. In that example the array holds 264600 shorts, and the first
        // 176400 stay zero.
        short[] s = new short[(silent + frames) * 2];
        // The loop starts at the first short after the silence and fills both channels with the
        // same value.
        for (int i = silent * 2; i < s.length; i++) s[i] = (short) value;
        return s;
    }

    /**
     * What the recorder leaves when a take stops: the recording, the backing track decoded to
     * WAV, the session in state 3; with a headset the tracks are apart, else the take is the mix.
     */
    private HomeActivity openEditor(boolean headset, short[] vocal, short[] backing) throws Exception {
        // Both files must be in the cache with these names, because later assertions compare file
        // names and paths.
        File cache = AppStart.app().getCacheDir();
        File take = AppStart.writeWav(new File(cache, "rec_vocal.wav"), vocal, SECOND, 2);
        // The recorder's output and the vocal input point to the same file, so a revert can be
        // checked by comparing against mRecorderOutputFile.
        AudioRecorderSettings.mRecorderOutputFile = take;
        LantaZoSettings.mVocalInput = take;
        LantaZoSettings.mKaraokeInput = AppStart.writeWav(new File(cache, "karaoke.wav"), backing, SECOND, 2);
        // Without a headset the take already holds the backing track, so it serves as the mixed
        // input and there are no separate tracks.
        LantaZoSettings.mMixedTrackInput = headset ? null : take;
        LantaZoSettings.mLantaZoOn = true;
        LantaZoSettings.mLantaZoWithHeadset = headset;
        // Set before launch, so the home activity opens on the editor instead of the recorder.
        AppUtils.setSessionState(3);
        homeController = AppStart.launchHome();
        HomeActivity home = homeController.get();
        PrefsViewModel editor = new ViewModelProvider(home).get(PrefsViewModel.class);
        if (headset) {
            // The fragment observes these live values. Posting them gives it the tracks to load,
            // and the idle call below lets the posted values reach it.
            editor.karaokeFileLive.postValue(LantaZoSettings.mKaraokeInput);
            editor.vocalFileLive.postValue(LantaZoSettings.mVocalInput);
        } else {
            editor.mixedFileLive.postValue(LantaZoSettings.mMixedTrackInput);
        }
        AppStart.idle();
        // Fails early if the launch did not land on the editor, so later view lookups do not fail
        // with confusing errors.
        assertTrue(AppStart.shown(home) instanceof EditorFragment);
        return home;
    }

    /** Moves a seek bar as the user's finger does. */
    private static void drag(SeekBar bar, int progress) {
        // setProgress alone reports the change with fromUser false, which listeners that react
        // only to the user ignore. The listener is therefore called again with fromUser true.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        AppStart.idle();
    }

    private MediaPlayer lastPlayer() {
        // Throws if no player has been created yet. Callers either tap play first or wait for a
        // non-empty list.
        return players.get(players.size() - 1);
    }

    @Test
    public void mixHoldsBothTracksShiftedByTheSyncSheet() throws Exception {
        // vocal 1000 for 1 s; backing silent for 2 s, then 2000 for 1 s
        HomeActivity home = openEditor(true, steady(0, 1, 1000), steady(2, 1, 2000));
        // The headset session starts with separate tracks, so the mix button must be visible
        // before any mix exists.
        View root = AppStart.shown(home).requireView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.editorMix).getVisibility());

        root.findViewById(R.id.sync_track).performClick();
        AppStart.idle();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // At progress 0 the sheet shifts the backing track 2000 ms early. Its sound, which starts
        // at 2 s, then lines up with the vocal from frame 0.
        drag(sheet.findViewById(R.id.syncBar), 0);
        assertEquals("Karaoke start early by 2000 ms", ((TextView) sheet.findViewById(R.id.tvSyncExplain)).getText().toString());
        sheet.findViewById(R.id.open_auto_sync).performClick();
        // The master (auto) sync is also set to 0, so only the backing-track shift affects the
        // mix.
        drag(sheet.findViewById(R.id.autoSyncBar), 0);
        sheet.findViewById(R.id.masterSyncOK).performClick();

        // preview: the mix rendered in the background and played
        sheet.findViewById(R.id.sync_preview).performClick();
        // The preview renders off the main thread, so the test polls until a player exists and is
        // playing, for up to 10 s.
        AppStart.await(() -> !players.isEmpty() && lastPlayer().isPlaying(), 10000);
        short[] preview = AppStart.readWav(LantaZoSettings.mPreviewFile);
        // The first frame holds vocal 1000 plus the shifted backing 2000, which is 3000.
        assertEquals(3000, preview[0]);
        sheet.dismiss();

        root.findViewById(R.id.editorMix).performClick();
        AppStart.idle();
        short[] mix = AppStart.readWav(LantaZoSettings.getMixTrack());
        // master sync 0 and the backing track 2000 ms early: both from the first frame to the last
        assertEquals(2 * SECOND, mix.length);
        assertEquals(3000, mix[0]);
        assertEquals(3000, mix[mix.length - 1]);
        // After mixing, the save button replaces the mix button.
        assertEquals(View.VISIBLE, root.findViewById(R.id.save).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.editorMix).getVisibility());
    }

    @Test
    public void waveformsShowAndPlayEachTrack() throws Exception {
        // vocal: 0.5 s of silence, then 0.5 s of sound; backing 3 s
        HomeActivity home = openEditor(true, steady(0.5, 0.5, 1000), steady(0, 3, 2000));
        View root = AppStart.shown(home).requireView();
        WaveformSeekBar vocal = root.findViewById(R.id.vocal_track_waveform);
        WaveformSeekBar backing = root.findViewById(R.id.karaoke_track_waveform);
        TextView filters = root.findViewById(R.id.filter_list);
        // Waveform seek bars count in milliseconds: a 1 s take gives 1000, and the 3 s backing
        // track gives 3000.
        assertEquals(1000, vocal.getMax());
        assertEquals(3000, backing.getMax());
        assertEquals("Vocal track filters", filters.getText().toString());

        // drawn: one line per pixel column, flat where the take is silent
        vocal.draw(new Canvas(Bitmap.createBitmap(vocal.getWidth(), vocal.getHeight(), Bitmap.Config.ARGB_8888)));
        // Read by reflection, since the bar exposes no getter. The list fills on another thread,
        // so the test waits until the last column shows sound.
        List<Float> lines = ReflectionHelpers.getField(vocal, "amplitudes");
        AppStart.await(() -> !lines.isEmpty() && lines.get(lines.size() - 1) > 1, 5000);
        // The column count may be off by up to 2 from the view width.
        assertEquals(vocal.getWidth(), lines.size(), 2);
        // A quarter of the way in is 0.25 s, still inside the 0.5 s of silence, so the line is
        // flat.
        assertEquals(0, lines.get(lines.size() / 4), 0.5);
        // Three quarters in is 0.75 s, inside the sound, so the line reaches half the view height,
        // within 1 pixel.
        assertEquals(vocal.getHeight() / 2, lines.get(lines.size() * 3 / 4), 1);

        // Matches the vocal track's one second, so a seek to 600 ms is within the player's
        // reported length.
        playLengthMs = 1000;
        root.findViewById(R.id.vocal_audio_player).performClick();
        MediaPlayer player = lastPlayer();
        assertTrue(player.isPlaying());
        // Dragging the waveform seeks the playing player to the bar's progress in milliseconds.
        drag(vocal, 600);
        assertEquals(600, player.getCurrentPosition());

        // Tapping the compact backing waveform selects that track, and the filter list title
        // changes with it.
        root.findViewById(R.id.karaoke_compact_waveform).performClick();
        AppStart.idle();
        assertEquals("Backing track filters", filters.getText().toString());
        playLengthMs = 3000;
        root.findViewById(R.id.karaoke_audio_player).performClick();
        player = lastPlayer();
        assertTrue(player.isPlaying());
        drag(backing, 2500);
        assertEquals(2500, player.getCurrentPosition());

        // mixed: the longer backing track sets its length
        root.findViewById(R.id.editorMix).performClick();
        AppStart.idle();
        WaveformSeekBar mixed = root.findViewById(R.id.mixed_track_waveform);
        assertEquals("Mixed track filters", filters.getText().toString());
        assertEquals(1, ((ViewFlipper) root.findViewById(R.id.waveform_flipper_layout)).getDisplayedChild());
        assertEquals(3000, mixed.getMax());
        root.findViewById(R.id.voEditorPlay).performClick();
        player = lastPlayer();
        assertTrue(player.isPlaying());
        drag(mixed, 1500);
        assertEquals(1500, player.getCurrentPosition());
    }

    @Test
    public void trimmedVocalReplacesTheTake() throws Exception {
        // vocal: 0.25 s of 1000, 0.5 s of 2000, 0.25 s of 3000
        short[] take = steady(0, 1, 1000);
        // The loop runs over short indexes 22050 to 66150, which are frames 11025 to 33075, that
        // is 0.25 s to 0.75 s. Those frames get 2000; the rest get 3000.
        for (int i = SECOND / 2; i < take.length; i++) take[i] = (short) (i < SECOND * 3 / 2 ? 2000 : 3000);
        HomeActivity home = openEditor(true, take, steady(0, 1, 500));
        View root = AppStart.shown(home).requireView();
        root.findViewById(R.id.vocal_audio_trimmer).performClick();
        // The trim screen is started for a result, so the test builds that activity itself from
        // the recorded intent.
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(activity_trimmer.class.getName(), started.getComponent().getClassName());
        activity_trimmer trimmer = Robolectric.buildActivity(activity_trimmer.class, started).setup().get();
        assertEquals("rec_vocal.wav", ((TextView) trimmer.findViewById(R.id.trimTrackName)).getText().toString());
        // Keeping 250 to 750 ms leaves exactly the 2000 part: 0.5 s, which is 22050 frames, or
        // 44100 shorts (SECOND).
        drag(trimmer.findViewById(R.id.trimStartBar), 250);
        drag(trimmer.findViewById(R.id.trimEndBar), 750);
        trimmer.findViewById(R.id.trimSave).performClick();
        assertTrue(trimmer.isFinishing());
        Intent result = shadowOf(trimmer).getResultIntent();
        // Delivers the trimmer's result to the home activity as the system would.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, result);
        AppStart.idle();

        File trimmed = LantaZoSettings.getVocalTrack();
        // The app adopts as the vocal track the path the trimmer returns in the trim_audio_file
        // extra.
        assertEquals(result.getStringExtra("trim_audio_file"), trimmed.getAbsolutePath());
        short[] s = AppStart.readWav(trimmed);
        assertEquals(SECOND, s.length);
        assertEquals(2000, s[0]);
        assertEquals(2000, s[s.length - 1]);
        WaveformSeekBar waveform = AppStart.shown(home).requireView().findViewById(R.id.vocal_track_waveform);
        // The waveform now spans the 500 ms that were kept.
        assertEquals(500, waveform.getMax());

        // revert: back to the take, the trimmed file gone
        AppStart.shown(home).requireView().findViewById(R.id.vocal_audio_revert).performClick();
        AppStart.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // Confirming the revert makes the original take the vocal track again and deletes the
        // trimmed copy.
        assertEquals(AudioRecorderSettings.mRecorderOutputFile, LantaZoSettings.getVocalTrack());
        assertFalse(trimmed.exists());
        // The waveform returns to the full 1000 ms of the take.
        assertEquals(1000, waveform.getMax());
    }

    @Test
    public void playOnAMissingTrackKeepsNoPlayerAndTheNextTapPlays() throws Exception {
        short[] take = steady(0, 1, 1000), backing = steady(0, 1, 500);
        HomeActivity home = openEditor(true, take, backing);
        View root = AppStart.shown(home).requireView();

        // the take is gone when play is tapped: its player is let go; back again, it plays
        File takeFile = LantaZoSettings.getVocalTrack();
        // Deleting the file makes the player fail when its data source is set. The assertion that
        // follows needs the failed player released (state END), not left half-open.
        assertTrue(takeFile.delete());
        root.findViewById(R.id.vocal_audio_player).performClick();
        MediaPlayer failed = lastPlayer();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(failed).getState());
        // With the file restored, a second tap must create a new player and play, which shows no
        // stale state was left behind.
        AppStart.writeWav(takeFile, take, SECOND, 2);
        root.findViewById(R.id.vocal_audio_player).performClick();
        assertTrue(lastPlayer().isPlaying());

        root.findViewById(R.id.karaoke_compact_waveform).performClick();
        AppStart.idle();
        File backingFile = LantaZoSettings.getKaraokeTrack();
        assertTrue(backingFile.delete());
        root.findViewById(R.id.karaoke_audio_player).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
        AppStart.writeWav(backingFile, backing, SECOND, 2);

        root.findViewById(R.id.editorMix).performClick();
        AppStart.idle();
        File mixFile = LantaZoSettings.getMixTrack();
        assertTrue(mixFile.delete());
        root.findViewById(R.id.voEditorPlay).performClick();
        failed = lastPlayer();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(failed).getState());
        // An empty file is enough here, because the media-info provider reports a length for any
        // source.
        assertTrue(mixFile.createNewFile());
        root.findViewById(R.id.voEditorPlay).performClick();
        assertTrue(lastPlayer().isPlaying());
        // The failed player stays released after the later successful play.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(failed).getState());
    }

    @Test
    public void mixPreviewStoppedWhileRenderingOrUnplayableLeavesNoPlayer() throws Exception {
        HomeActivity home = openEditor(true, steady(0, 1, 1000), steady(0, 1, 500));
        View root = AppStart.shown(home).requireView();
        root.findViewById(R.id.sync_track).performClick();
        AppStart.idle();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // Only players created after this point count, since earlier taps may already have made
        // some.
        int before = players.size();

        // STOP PREVIEW while the mix renders: nothing plays once it is rendered
        sheet.findViewById(R.id.sync_preview).performClick();
        AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button of the render progress dialog stops the preview.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        assertFalse(progress.isShowing());
        // Once the render finishes after being stopped, no player may be created.
        AppStart.renderDone();
        assertEquals(before, players.size());

        // a rendered preview that the device's player cannot prepare: its player is let go
        DataSource.setFileDescriptorTransform((fd, offset) -> "unplayable");
        ShadowMediaPlayer.addException(DataSource.toDataSource("unplayable"), new IOException("unplayable"));
        sheet.findViewById(R.id.sync_preview).performClick();
        // The render takes real time, so the test waits up to 20 s for the player the preview
        // creates, then checks that it was released.
        AppStart.await(() -> players.size() > before, 20000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(before)).getState());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
    }

    @Test
    public void turningTheDeviceWhileATrackPlaysLetsItsPlayerGo() throws Exception {
        HomeActivity home = openEditor(true, steady(0, 1, 1000), steady(0, 1, 500));
        AppStart.shown(home).requireView().findViewById(R.id.vocal_audio_player).performClick();
        MediaPlayer player = lastPlayer();
        assertTrue(player.isPlaying());
        // Destroys and rebuilds the activity, as a rotation does. The player that was playing must
        // end up released, and the new activity must open on the editor again.
        homeController.recreate();
        AppStart.idle();
        assertTrue(AppStart.shown(homeController.get()) instanceof EditorFragment);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /**
     * Saves in the format the audio settings chose, under the name (null: the one proposed) and
     * those tags; returns the name the dialog proposed.
     */
    private static String save(HomeActivity home, int format, String name) {
        // FileFormat picks the output type. In these tests 0 gives .m4a, 1 gives .wav, and 2 gives
        // .mp3.
        home.getSharedPreferences("PREFERENCE", 0).edit().putInt("FileFormat", format).commit();
        AppStart.shown(home).requireView().findViewById(R.id.save).performClick();
        AppStart.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText nameField = dialog.findViewById(R.id.editTextDialogUserInput);
        // The proposed name is read before any overwrite, so a caller passing null saves under it
        // and can assert it.
        String proposed = nameField.getText().toString();
        if (name != null) nameField.setText(name);
        ((EditText) dialog.findViewById(R.id.tagEditorTitle)).setText("Night Song");
        ((EditText) dialog.findViewById(R.id.tagEditorArtist)).setText("Ann");
        ((EditText) dialog.findViewById(R.id.tagEditorAlbum)).setText("Demos");
        // The positive button starts the save. Callers wait for its result, because encoding may
        // run in the background.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return proposed;
    }

    /** The dialogs the screen opens, as they attach. */
    private static List<Fragment> opened(HomeActivity home) {
        List<Fragment> opened = new ArrayList<>();
        // Must be registered before the action under test, because the list only collects
        // fragments that attach afterwards. Passing false limits it to fragments added directly to
        // the activity's manager, leaving out child fragments.
        home.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                opened.add(f);
            }
        }, false);
        return opened;
    }

    @Test
    public void saveAsMp3() throws Exception {
        // Both saved songs are later looked up in the media store by path, so the media store set
        // up by this call must hold them.
        LegacyMediaStore.install();
        // Without a headset the take is the mix, so the save uses the 2 s tone directly.
        HomeActivity home = openEditor(false, AppStart.tone(2, 440, 8000), steady(0, 1, 0));
        File folder = SplashActivity.getLantaZoFolder(home);
        // An existing Taken.mp3 makes the first save hit the name clash.
        new File(folder, "Taken.mp3").createNewFile();
        List<Fragment> opened = opened(home);

        save(home, 2, "Taken");
        AppStart.idle();
        Fragment warning = home.getSupportFragmentManager().findFragmentByTag("Warning");
        assertEquals(home.getString(R.string.file_already_exist),
                ((TextView) ((DialogFragment) warning).requireDialog().findViewById(R.id.status)).getText().toString());
        // A clashing name stops before encoding, so the progress dialog never attached.
        assertFalse(opened.stream().anyMatch(f -> f instanceof VoiceOverAdDialog));

        save(home, 2, "Song");
        AppStart.await(() -> AppStart.shown(home) instanceof VoiceResultFragment, 20000);
        // the progress dialog showed while the encoder ran, and is gone
        assertTrue(opened.stream().anyMatch(f -> f instanceof VoiceOverAdDialog));
        assertEquals(null, home.getSupportFragmentManager().findFragmentByTag("CustomProgressDialog"));
        // After a successful save, the session moves from state 3 to 4.
        assertEquals(4, AppUtils.getSessionState());
        File song = new File(folder, "Song.mp3");
        assertEquals(song, LantaZoSettings.mShowroomFile);
        File decoded = new File(home.getCacheDir(), "decoded.wav");
        // The MP3 is decoded back to WAV with the app's native decoder to measure its length.
        LantazoNatives.SuperPoweredWavDecoder(song.getAbsolutePath(), decoded.getAbsolutePath());
        // Frames are shorts / 2. The result must be within SECOND / 10 frames (0.1 s) of the
        // tone's 2 s, which allows for encoder padding.
        assertEquals(2 * SECOND, AppStart.readWav(decoded).length / 2, SECOND / 10);
        // The song is found by its file path, and the three tags typed in the save dialog must
        // appear in its row.
        try (Cursor row = home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + "=?", new String[]{song.getAbsolutePath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Night Song", row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
            assertEquals("Ann", row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
            assertEquals("Demos", row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
        }
    }

    @Test
    public void saveAsWav() throws Exception {
        LegacyMediaStore.install();
        short[] take = AppStart.tone(1, 440, 8000);
        HomeActivity home = openEditor(false, take, steady(0, 1, 0));
        File folder = SplashActivity.getLantaZoFolder(home);
        // With My_Creation.mp3 taken, the dialog proposes the name with suffix _1, even though
        // this save writes a .wav.
        new File(folder, "My_Creation.mp3").createNewFile();
        // the proposed name is one no song in the folder has
        assertEquals("My_Creation_1", save(home, 1, null));
        AppStart.await(() -> AppStart.shown(home) instanceof VoiceResultFragment, 20000);
        short[] wav = AppStart.readWav(new File(folder, "My_Creation_1.wav"));
        // The leading samples must match the take exactly. Copying to take.length ignores anything
        // the writer appends, and a shorter file fails because the padding is zeros.
        assertArrayEquals(take, Arrays.copyOf(wav, take.length));
    }

    @Test
    public void saveAsAacThroughTheDevicesEncoder() throws Exception {
        // the device's AAC encoder: under Robolectric, a codec that hands its input on, asked for a
        // profile, and (as a device's encoder does) holding each input until the next one or the
        // end of the stream arrives
        List<Integer> profiles = new ArrayList<>();
        // Both 65536 values are the codec's buffer sizes. Each processed buffer outputs the one
        // held from before, so only the end-of-stream call brings the last input out.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // Starts empty, so the first output buffer holds no data.
                    private ByteBuffer held = ByteBuffer.allocate(0);

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Records the AAC profile from each configure call. Exactly one entry
                        // shows the encoder was configured once.
                        profiles.add(format.getInteger(MediaFormat.KEY_AAC_PROFILE));
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(held);
                        // Copies the input, because the buffer is reused after process returns,
                        // then flips the copy so it can be read on the next call.
                        held = ByteBuffer.allocate(in.remaining()).put(in);
                        held.flip();
                    }
                }));
        LegacyMediaStore.install();
        HomeActivity home = openEditor(false, AppStart.tone(1, 440, 8000), steady(0, 1, 0));
        // Read before saving so it can be compared with the muxer's output.
        byte[] take = Files.readAllBytes(LantaZoSettings.getInputForEncoder().toPath());
        save(home, 0, "Song");
        AppStart.await(() -> AppStart.shown(home) instanceof VoiceResultFragment, 20000);
        File song = new File(SplashActivity.getLantaZoFolder(home), "Song.m4a");
        assertEquals(song, LantaZoSettings.mShowroomFile);
        assertTrue(song.length() > 0);
        assertEquals(Arrays.asList(MediaCodecInfo.CodecProfileLevel.AACObjectLC), profiles);
        // Robolectric's muxer writes the samples as they come: here, the take's own bytes, to the last
        assertArrayEquals(Arrays.copyOfRange(take, 44, take.length), Files.readAllBytes(song.toPath()));
    }

    @Test
    public void saveAsAacFailsWhenTheTakeIsGone() throws Exception {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        LegacyMediaStore.install();
        HomeActivity home = openEditor(false, AppStart.tone(1, 440, 8000), steady(0, 1, 0));
        // the system cleared the app's cache while the editor was open
        assertTrue(LantaZoSettings.getInputForEncoder().delete());
        // Matches finished AACEncoder jobs by the tag the app gives them, whether they succeeded
        // or failed.
        WorkQuery ended = WorkQuery.Builder.fromTags(Arrays.asList(AACEncoder.class.getName()))
                .addStates(Arrays.asList(WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED)).build();
        List<WorkInfo> earlier = finished(home, ended); // an earlier test's encoding may be listed
        save(home, 0, "Song");
        // The new job is found by its count growing past the earlier list. The earlier IDs are
        // then removed, leaving only this save's job.
        AppStart.await(() -> finished(home, ended).size() > earlier.size(), 10000);
        List<WorkInfo> now = new ArrayList<>(finished(home, ended));
        now.removeIf(w -> earlier.stream().anyMatch(e -> e.getId().equals(w.getId())));
        assertEquals(WorkInfo.State.FAILED, now.get(0).getState());
        // A failed encode leaves the user on the editor with no showroom file.
        assertTrue(AppStart.shown(home) instanceof EditorFragment);
        assertEquals(null, LantaZoSettings.mShowroomFile);
    }

    private static List<WorkInfo> finished(HomeActivity home, WorkQuery query) {
        try {
            // Blocks on the future. Checked exceptions become an AssertionError, so the polling
            // lambdas can call this without a try block.
            return WorkManager.getInstance(home).getWorkInfos(query).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aMinuteLongMonoTakeLastsAMinute() {
        // 60 s of mono 16-bit audio at 44.1 kHz: 2,646,000 samples
        assertEquals(60000, AudioUtils.calculateAudioLength(60 * SECOND * 2, SECOND, 2));
    }

    @Test
    public void backDeletesTheSessionAndReturnsToTheRecorder() throws Exception {
        HomeActivity home = openEditor(true, steady(0, 1, 1000), steady(0, 1, 500));
        AppStart.shown(home).requireView().findViewById(R.id.back).performClick();
        AppStart.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the dialog. Cancelling would keep the session.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertTrue(AppStart.shown(home) instanceof RecorderFragment);
        // Leaving resets the session to state 0 and turns the LantaZo flag off.
        assertEquals(0, AppUtils.getSessionState());
        assertEquals(false, LantaZoSettings.mLantaZoOn);
        // The default true makes a missing key fail. Only a stored false passes.
        assertEquals(false, home.getSharedPreferences("PREFERENCE", 0).getBoolean("RecoverEditor", true));
    }
}
