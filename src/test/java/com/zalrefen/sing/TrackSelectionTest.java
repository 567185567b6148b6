/*
 * Robolectric tests of the track picker opened from the recorder, which lists the device's audio
 * from MediaStore, searches it, previews a track and imports one as background music. track
 * inserts a row into MediaStore.Audio and returns the path from that row's _data column, and
 * wavTrack writes WAV content there through AppStart. The helpers open, list, titleAt, select,
 * titles and search work on the fragment's ListView. They use AppStart.await to wait until the
 * list reaches the expected state rather than reading it right after an action. Imports are
 * checked through the static LantaZoSettings fields and the recorder's views.
 */
package com.zalrefen.sing;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.view.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.favorites.RecorderFragment;
import app.favorites.TrackSelectionFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackSelectionTest {
    @Before
    public void newProcess() {
        AppStart.newProcess();
    }

    /** Adds a MediaStore audio row under Music/ and returns the file its _data names (not yet written). */
    static File track(String name, String title, String artist, String album) {
        ContentValues values = new ContentValues();
        // Each row goes under Music/; its display name, title, artist and album are what the list
        // shows and the search matches.
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        Uri uri = AppStart.app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor c = AppStart.app().getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            c.moveToFirst();
            // The path is whatever the resolver put into _data for the new row. Only its parent
            // folders are created, so the file itself still has to be written.
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            return file;
        }
    }

    static File wavTrack(String name, String title, String artist, String album) throws Exception {
        File file = track(name, title, artist, album);
        // Every file written here holds WAV data, even when its name ends in .mp3 or .ogg.
        return AppStart.writeWav(file, AppStart.tone(1, 440, 8000), 44100, 2);
    }

    /** Opens track selection from the recorder and waits for the media list. */
    static TrackSelectionFragment open(HomeActivity home, int rows) {
        home.findViewById(R.id.get_karaoke).performClick();
        AppStart.idle();
        TrackSelectionFragment f = (TrackSelectionFragment) AppStart.shown(home);
        // rows must be the exact count expected, because the wait ends only when the adapter holds
        // exactly that many rows.
        AppStart.await(() -> list(f).getAdapter().getCount() == rows, 5000);
        return f;
    }

    static ListView list(TrackSelectionFragment f) {
        return f.getView().findViewById(R.id.medialist);
    }

    static String titleAt(TrackSelectionFragment f, int i) {
        ListView l = list(f);
        // A fresh row view is built with nothing to reuse, so rows that are off screen can be read
        // too.
        return ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.row_title)).getText().toString();
    }

    static void select(TrackSelectionFragment f, String title) {
        ListView l = list(f);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (titleAt(f, i).equals(title)) {
                // No row view is passed; the click goes by position and id to the first row whose
                // title matches.
                l.performItemClick(null, i, l.getAdapter().getItemId(i));
                return;
            }
        }
        // This is reached only when no row carries the title.
        throw new AssertionError("no row " + title);
    }

    static java.util.Set<String> titles(TrackSelectionFragment f) {
        java.util.Set<String> titles = new java.util.HashSet<>();
        // The titles are collected into a set, so order does not matter and duplicate titles count
        // once.
        for (int i = 0; i < list(f).getAdapter().getCount(); i++) titles.add(titleAt(f, i));
        return titles;
    }

    /** Types the term into the search field and waits until the list shows exactly these titles. */
    static void search(TrackSelectionFragment f, String term, String... expected) {
        ((SearchView) f.getView().findViewById(R.id.search)).setQuery(term, false);
        // setQuery with submit false only changes the text. The wait ends when the shown titles
        // equal the expected set.
        AppStart.await(() -> titles(f).equals(java.util.Set.of(expected)), 5000);
    }

    @Test
    public void listsAndSearchesTheDevicesAudio() throws Exception {
        HomeActivity home = AppStart.launchHome().get();
        wavTrack("sing_along.wav", "Sing Along", "The Placeholders", "Demo");
        wavTrack("evening.mp3", "Evening Song", "Test Choir", "Nights");
        wavTrack("ring.ogg", "Ring Tone", "Phone", "Sounds");
        // The .ogg row is not among the offered formats (AudioFormats: mp3, wav)
        TrackSelectionFragment f = open(home, 2);
        assertEquals(java.util.Set.of("Evening Song", "Sing Along"), titles(f));

        // The term is matched against title, artist and album regardless of case, and the empty
        // term brings back the full list.
        search(f, "sing", "Sing Along");          // title
        search(f, "choir", "Evening Song");       // artist
        search(f, "NIGHTS", "Evening Song");      // album
        search(f, "", "Evening Song", "Sing Along");
    }

    @Test
    public void previewsAndImportsATrackForTheRecorder() throws Exception {
        HomeActivity home = AppStart.launchHome().get();
        File wav = wavTrack("sing_along.wav", "Sing Along", "The Placeholders", "Demo");
        wavTrack("evening.wav", "Evening Song", "Test Choir", "Nights");
        AppStart.mediaLasts(1000);
        TrackSelectionFragment f = open(home, 2);
        select(f, "Evening Song");
        // Selecting a second track keeps the control panel visible and switches its title to the
        // new track.
        select(f, "Sing Along"); // another track: the panel stays
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.MediaPickerContol).getVisibility());
        assertEquals("Sing Along", ((TextView) f.getView().findViewById(R.id.title)).getText().toString());

        Button preview = f.getView().findViewById(R.id.play);
        preview.performClick();
        // The button reads stop while the preview plays.
        assertEquals(home.getString(R.string.stop), preview.getText().toString());
        // 1100 ms of looper time runs past the 1000 given to AppStart.mediaLasts, after which the
        // button must read preview again.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(home.getString(R.string.preview), preview.getText().toString());

        f.getView().findViewById(R.id.import_background).performClick();
        AppStart.idle();
        assertTrue(AppStart.shown(home) instanceof RecorderFragment);
        // The imported file equals the one whose path MediaStore returned, and the background
        // track is switched on.
        assertEquals(wav, LantaZoSettings.mLantaZoFile);
        assertTrue(LantaZoSettings.mLantaZoOn);
        TextView name = home.findViewById(R.id.tvbackgroundMusicTrackName);
        // The track name is the file name without .wav, and the album image is the picker's
        // default art.
        assertEquals(wav.getName().replace(".wav", ""), name.getText().toString());
        ImageView art = home.findViewById(R.id.backgroundMusicAlbumArt);
        assertEquals(R.drawable.mediapicker, shadowOf(art.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTrackGoneFromStorageDoesNotPreviewAndPreviewCanBeTappedAgain() throws Exception {
        HomeActivity home = AppStart.launchHome().get();
        File wav = wavTrack("sing_along.wav", "Sing Along", "The Placeholders", "Demo");
        // as on a device, a player that was never prepared refuses every call but release
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each new player is recorded and set to fail an assertion on any call that is invalid in
        // its state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        TrackSelectionFragment f = open(home, 1);
        select(f, "Sing Along");
        // another app deletes the file; its MediaStore row stays until the next scan
        assertTrue(wav.delete());
        Button preview = f.getView().findViewById(R.id.play);
        preview.performClick();
        preview.performClick();
        // Each tap creates its own player, and both must end released, in the END state.
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void theNativeCheckAcceptsMp3AndRefusesABrokenFile() throws Exception {
        HomeActivity home = AppStart.launchHome().get();
        File wav = AppStart.writeWav(new File(home.getCacheDir(), "tone.wav"), AppStart.tone(1, 440, 8000), 44100, 2);
        File mp3 = track("tune.mp3", "Tune", "Band", "Album");
        // The native encoder writes MP3 data from the WAV file to the Tune row's path and is then
        // destroyed.
        LantazoNatives.initMP3Encoder(2, 44100, 128, 1, 2);
        LantazoNatives.startMP3Encoding(wav.getAbsolutePath(), mp3.getAbsolutePath());
        LantazoNatives.destroyMP3Encoder();
        File broken = track("broken.mp3", "Broken", "Band", "Album");
        // The Broken row's file holds only plain text bytes.
        Files.write(broken.toPath(), "not audio at all".getBytes());

        TrackSelectionFragment f = open(home, 2);
        select(f, "Broken");
        f.getView().findViewById(R.id.import_background).performClick();
        AppStart.idle();
        // A file refused by the check leaves the picker on screen, with a notice tagged
        // "Background Import".
        DialogFragment notice = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Background Import");
        TextView message = notice.getDialog().findViewById(R.id.status);
        assertTrue(message.getText().toString().startsWith("VoiceOver doesn't support processing this type of file"));
        assertTrue(AppStart.shown(home) instanceof TrackSelectionFragment);
        notice.dismiss();
        AppStart.idle();

        // Once the notice is dismissed, the encoded file passes the check and is imported.
        select(f, "Tune");
        f.getView().findViewById(R.id.import_background).performClick();
        AppStart.idle();
        assertTrue(AppStart.shown(home) instanceof RecorderFragment);
        assertEquals(mp3, LantaZoSettings.mLantaZoFile);
    }
}
