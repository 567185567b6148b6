/*
 * Exercises the library, song details and favourites screens against LegacyMediaStore, with real
 * WAV files on disk and Robolectric's shadow media players. Before each test, three one-second
 * songs are written: two in the folder SplashActivity.getLantaZoFolder returns and one in
 * Music/Other. Each gets a MediaStore row whose album id and date added share one number, and then
 * the home activity is launched. Tests move between screens by clicking ids on the fragment the
 * home activity currently shows, idling the main looper after each click. They then check files,
 * MediaStore rows, the favourites database and every media player the app has created.
 */
package com.zalrefen.sing;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrefen.sing.view.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.favorites.AudioDetailsFragment;
import app.favorites.EditorFragment;
import app.favorites.FavoritesFragment;
import app.favorites.LibraryFragment;
import app.favorites.RecorderFragment;
import app.favorites.VoiceResultFragment;
import app.lantazo.util.AppUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Recreated for each test; the click helpers act on whichever fragment it is showing at the
     * time.
     */
    HomeActivity home;
    /**
     * Both are in the app's folder; the song in Music/Other is not kept in a field, and the
     * library test checks that it is left out of the list.
     */
    File oldSong, newSong;
    /**
     * The create listener adds players here in the order the app creates them, so index 0 is the
     * first player of a test.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The samples written into every test song, compared again after decoding and after saving in
     * the editor.
     */
    static final short[] TONE = AppStart.tone(1, 440, 8000);

    @Before
    public void start() throws IOException {
        AppStart.newProcess();
        LegacyMediaStore.install();
        AppStart.mediaLasts(1000);
        // Registered before the home activity launches so that no player the app creates is
        // missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File folder = SplashActivity.getLantaZoFolder(AppStart.app());
        // Dates added of 1000 and 2000 make New Song the newest, so it is row 0 in the library.
        oldSong = song(folder, "Old Song", "Ann", "First", 1000);
        newSong = song(folder, "New Song", "Bob", "Second", 2000);
        // Outside the app's folder; the library must not list this song.
        song(new File(Environment.getExternalStorageDirectory(), "Music/Other"), "Other", "Cy", "Third", 3000);
        // Launched last, so the MediaStore rows already exist when the screens first query them.
        home = AppStart.launchHome().get();
    }

    /** A one-second WAV in dir with its MediaStore row (album id = date added); returns the file. */
    static File song(File dir, String title, String artist, String album, long added) throws IOException {
        File file = AppStart.writeWav(new File(dir, title + ".wav"), TONE, 44100, 2);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        // Because album_id is given, LegacyMediaStore assigns none. The album art address then
        // ends in the same number as the date added, for example albumart/2000 for New Song.
        values.put(MediaStore.Audio.Media.ALBUM_ID, added);
        // 61000 ms is shown as 01:01 in the details screen and as 1:1 in an expanded favourites
        // row.
        values.put(MediaStore.Audio.Media.DURATION, 61000);
        ContentResolver resolver = AppStart.app().getContentResolver();
        // Returns the new row's address with its _id, which the update below targets.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        values.clear();
        values.put(MediaStore.Audio.Media.DATE_ADDED, added); // MediaStore stamps the insert time
        // values is cleared first so that this update writes only date_added, to the row named by
        // uri.
        resolver.update(uri, values, null, null);
        return file;
    }

    /** The list laid out, so that its rows exist. */
    static RecyclerView list(View root, int id) {
        AppStart.idle();
        // Idles first so that pending adapter changes are applied before the list is laid out.
        return AppStart.laidOut(root.findViewById(id));
    }

    static View row(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String glideModel(View view, int id) {
        // Reads the tag Glide keeps on a view it loads into; its string form includes the model,
        // which the tests match against the album art address.
        return String.valueOf(view.findViewById(id).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
    }

    void click(int id) {
        // AppStart.shown gives the fragment on screen now, so the id is looked up only in that
        // screen.
        AppStart.shown(home).getView().findViewById(id).performClick();
        AppStart.idle();
    }

    AlertDialog dialog() {
        // The latest dialog shown anywhere in the app; the showing check rejects one that was
        // already dismissed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    RecyclerView openLibrary() {
        home.findViewById(R.id.library).performClick();
        AppStart.idle();
        LibraryFragment library = (LibraryFragment) AppStart.shown(home);
        // The list fills asynchronously, so this waits up to 5000 ms for a first row before laying
        // the list out.
        AppStart.await(() -> list(library.getView(), R.id.voList_recycler_view).getAdapter().getItemCount() > 0, 5000);
        return list(library.getView(), R.id.voList_recycler_view);
    }

    /** The library's newest song (New Song) in the details screen. */
    View openNewSong() {
        // Row 0 is the song with the highest date added.
        row(openLibrary(), 0).performClick();
        AppStart.idle();
        assertTrue(AppStart.shown(home) instanceof AudioDetailsFragment);
        return AppStart.shown(home).getView();
    }

    @Test
    public void libraryListsTheFolderSongsNewestFirst() {
        RecyclerView rv = openLibrary();
        // Two rows: the song in Music/Other is not listed.
        assertEquals(2, rv.getAdapter().getItemCount());
        View first = row(rv, 0);
        assertEquals(Arrays.asList("New Song", "Bob", "Second"),
                Arrays.asList(text(first, R.id.sa_title), text(first, R.id.sa_artist), text(first, R.id.sa_album)));
        // The art model is the album art address for album id 2000, the id song() gave New Song.
        assertTrue(glideModel(first, R.id.sa_ablum_art).contains("model=content://media/external/audio/albumart/2000,"));
        assertEquals("Old Song", text(row(rv, 1), R.id.sa_title));

        // Back from the library returns to the recorder; the library is then opened again to reach
        // favourites.
        click(R.id.back);
        assertTrue(AppStart.shown(home) instanceof RecorderFragment);
        openLibrary();
        click(R.id.goFav);
        assertTrue(AppStart.shown(home) instanceof FavoritesFragment);
    }

    @Test
    public void songDetailsShowTagsAndPlayStopAndSeek() {
        View details = openNewSong();
        assertEquals(Arrays.asList("New Song", "Bob", "Second", "01:01"), Arrays.asList(text(details, R.id.vo_title),
                text(details, R.id.vo_artist), text(details, R.id.vo_album), text(details, R.id.voDuration)));
        assertTrue(glideModel(details, R.id.albumArt).contains("model=content://media/external/audio/albumart/2000,"));

        SeekBar seekBar = details.findViewById(R.id.player_seekbar);
        // Starts playing; 300 ms of looper time then lets the seek bar follow the player's
        // position.
        click(R.id.start_audio_player);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ShadowMediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(1000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 300);
        // fromUser is true, as for a drag, so the app seeks the player to 800 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 800, true);
        AppStart.idle();
        assertEquals(800, player.getCurrentPositionRaw());

        // A second press ends the player and puts the seek bar back to 0.
        click(R.id.start_audio_player);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void songDetailsFavouriteOnAndOff() {
        openNewSong();
        click(R.id.voFav);
        // Favourites are stored by file name, not by full path.
        assertEquals(Arrays.asList(newSong.getName()), DatabaseHelper.getInstance(home).getList());
        click(R.id.back);
        click(R.id.back);
        // reopened, the favourite shows a full heart
        View heart = openNewSong().findViewById(R.id.voFav);
        // getCreatedFromResId shows which drawable the heart's background was made from.
        assertEquals(R.drawable.ic_favorite_red_24dp, shadowOf(heart.getBackground()).getCreatedFromResId());
        // Pressing a full heart removes the favourite again.
        click(R.id.voFav);
        assertTrue(DatabaseHelper.getInstance(home).getList().isEmpty());
    }

    @Test
    public void songDetailsDeleteRemovesFileRowAndFavourite() {
        openNewSong();
        click(R.id.voFav);
        click(R.id.voDel);
        // The negative button cancels: the file, its MediaStore row and the details screen all
        // remain.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        assertTrue(newSong.exists() && LegacyMediaStore.inMediaStore(newSong) && AppStart.shown(home) instanceof AudioDetailsFragment);
        click(R.id.voDel);
        // Confirming deletes the file, its MediaStore row and its favourite, then shows the
        // library with one row left.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        assertFalse(newSong.exists());
        assertFalse(LegacyMediaStore.inMediaStore(newSong));
        assertTrue(DatabaseHelper.getInstance(home).getList().isEmpty());
        RecyclerView rv = list(((LibraryFragment) AppStart.shown(home)).getView(), R.id.voList_recycler_view);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Old Song", text(row(rv, 0), R.id.sa_title));
    }

    @Test
    public void songDetailsShareToAnInstalledAppOrTheChooser() throws Exception {
        // an installed app that takes audio
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        ShadowPackageManager pm = shadowOf(home.getPackageManager());
        pm.installPackage(chat);
        ComponentName activity = new ComponentName(chat.packageName, chat.packageName + ".Main");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "audio/*");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, send);
        pm.addIntentFilterForActivity(activity, launcher);

        RecyclerView targets = list(openNewSong(), R.id.recyclerView);
        // Two share targets: the installed app, then a More entry.
        assertEquals(2, targets.getAdapter().getItemCount());
        assertEquals("Chat", text(row(targets, 0), R.id.app_name));
        assertEquals("More", text(row(targets, 1), R.id.app_name));

        row(targets, 0).findViewById(R.id.app_icon).performClick();
        // Each tap starts a chooser; the share itself is the intent in its EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // An app row sets the share's package to that app.
        assertEquals("com.example.chat", share.getPackage());
        assertShared(newSong, share);

        row(targets, 1).findViewById(R.id.app_icon).performClick();
        share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // More leaves the package unset, so the chooser can offer any app that takes audio.
        assertNull(share.getPackage());
        assertShared(newSong, share);
    }

    /**
     * The app that gets the share reads the song through the app's FileProvider, by the read grant
     * the intent carries (a file address is refused beyond the app's process).
     */
    static void assertShared(File song, Intent share) throws IOException {
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content address under the app's FileProvider authority, not a file path.
        assertEquals("content", uri.getScheme());
        assertEquals(AppStart.FILES, uri.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the resolver shows that the address leads to the song's exact bytes.
        try (InputStream in = AppStart.app().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(song.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void songDetailsHeartDoesNothingWhileTheSongHasNoMediaStoreRow() {
        // The row is taken before the MediaStore row is deleted, so its click still works from the
        // list's earlier data.
        View row = row(openLibrary(), 0);
        // the media scanner drops the newest song's row while the library still lists it
        home.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{newSong.getAbsolutePath()});
        row.performClick();
        AppStart.idle();
        assertTrue(AppStart.shown(home) instanceof AudioDetailsFragment);
        // With no MediaStore row for the song, the heart press adds no favourite.
        click(R.id.voFav);
        assertTrue(DatabaseHelper.getInstance(home).getList().isEmpty());
    }

    @Test
    public void aSongGoneFromStorageNeitherPlaysNorBreaksTheDetailsOrTheFavourites() {
        // on a device, a player that was never prepared refuses every call but release
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            // ASSERT turns any call made in a wrong player state into a test failure.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        // Made a favourite by name before the file is deleted, so the favourites list still shows
        // it.
        DatabaseHelper.getInstance(home).addItem(newSong.getName());
        // another app deletes the file; its MediaStore row stays until the next scan
        assertTrue(newSong.delete());
        openNewSong();
        // Pressed twice in details and twice in the favourites row below: four play presses in
        // all.
        click(R.id.start_audio_player);
        click(R.id.start_audio_player);
        click(R.id.back);
        click(R.id.goFav);
        RecyclerView rv = list(AppStart.shown(home).getView(), R.id.voFavList_recycler_view);
        // Expands the favourite's row so that its play button can be reached.
        row(rv, 0).findViewById(R.id.saRowfixedView).performClick();
        rv = list(AppStart.shown(home).getView(), R.id.voFavList_recycler_view);
        row(rv, 0).findViewById(R.id.saRowPlay).performClick();
        AppStart.idle();
        row(rv, 0).findViewById(R.id.saRowPlay).performClick();
        AppStart.idle();
        // One player for each play press, and every one has ended even though the file was never
        // there to play.
        assertEquals(4, players.size());
        for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void songDetailsEditDecodesToWavAndOpensTheEditor() throws IOException {
        openNewSong();
        click(R.id.voEdit);
        // Decoding runs in the background; the editor may take up to 10 s to appear.
        AppStart.await(() -> AppStart.shown(home) instanceof EditorFragment, 10000);
        File output = new File(home.getCacheDir(), "rec_vocal.wav");
        // The decoded song is written to the cache as rec_vocal.wav, and that path is saved under
        // sa_mixed_original.
        assertEquals(output.getAbsolutePath(), home.getSharedPreferences("PREFERENCE", 0).getString("sa_mixed_original", null));
        // Decoding must give back exactly the samples song() wrote.
        assertArrayEquals(TONE, AppStart.readWav(output));
        assertEquals(3, AppUtils.getSessionState());

        // the editor holds the song: it shows, plays and saves it as a new song
        assertEquals(1000, ((WaveformSeekBar) AppStart.shown(home).getView().findViewById(R.id.mixed_track_waveform)).getMax());
        click(R.id.voEditorPlay);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        click(R.id.voEditorPlay);
        // The test then expects the save to be written as Edited.wav.
        home.getSharedPreferences("PREFERENCE", 0).edit().putInt("FileFormat", 1).commit();
        click(R.id.save);
        AlertDialog save = dialog();
        ((EditText) save.findViewById(R.id.editTextDialogUserInput)).setText("Edited");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving runs in the background; the result screen may take up to 20 s to appear.
        AppStart.await(() -> AppStart.shown(home) instanceof VoiceResultFragment, 20000);
        // Saved next to the source song, under the name typed into the dialog.
        short[] saved = AppStart.readWav(new File(newSong.getParentFile(), "Edited.wav"));
        // Only the leading samples are compared, because the saved file may hold more after them.
        assertArrayEquals(TONE, Arrays.copyOf(saved, TONE.length));
    }

    /** Both songs made favourites; the favourites screen opened from the library. */
    RecyclerView openFavourites() {
        // Old Song is added first and comes first in favourites, unlike the library's newest-first
        // order.
        DatabaseHelper.getInstance(home).addItem(oldSong.getName());
        DatabaseHelper.getInstance(home).addItem(newSong.getName());
        openLibrary();
        click(R.id.goFav);
        return list(AppStart.shown(home).getView(), R.id.voFavList_recycler_view);
    }

    /** The MediaStore cursors the app holds open, each watching the audio collection. */
    int openCursors() {
        ShadowContentResolver resolver = shadowOf(home.getContentResolver());
        // Each open cursor registers one observer on the audio collection, so counting observers
        // counts open cursors.
        return resolver.getContentObservers(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).size();
    }

    @Test
    public void favouritesListExpandPlayPauseAndSeek() {
        RecyclerView rv = openFavourites();
        // Counted once the screen has loaded, then compared again after a row is bound a second
        // time.
        int cursors = openCursors();
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Old Song", "Ann", "First"), Arrays.asList(text(row(rv, 0), R.id.sa_title),
                text(row(rv, 0), R.id.sa_artist), text(row(rv, 0), R.id.sa_album)));
        assertEquals("New Song", text(row(rv, 1), R.id.sa_title));

        // Tapping a row's fixed part expands it and redraws the list, so rows are fetched again
        // from a fresh layout.
        row(rv, 1).findViewById(R.id.saRowfixedView).performClick();
        rv = list(AppStart.shown(home).getView(), R.id.voFavList_recycler_view);
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.library_RowDetails).getVisibility());
        View expanded = row(rv, 1);
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.library_RowDetails).getVisibility());
        // 61000 ms written as minutes:seconds without padding.
        assertEquals("1:1", text(expanded, R.id.library_fileDuration));
        // the row bound again looked its song up and closed the lookup
        assertEquals(cursors, openCursors());

        expanded.findViewById(R.id.saRowPlay).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ShadowMediaPlayer player = players.get(0);
        SeekBar seekBar = expanded.findViewById(R.id.library_seekbar);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(1000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 300);
        // A second tap pauses the player and keeps its position.
        expanded.findViewById(R.id.saRowPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // Seeking works while the player is paused.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        AppStart.idle();
        assertEquals(700, player.getCurrentPositionRaw());

        // leaving the screen with the song paused lets the player go
        click(R.id.goLibrary);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void favouritesAnotherRowOpensOnItsFirstTapAndScrollingKeepsItsSongPlaying() throws IOException {
        // Forty more favourites make the list long enough to scroll an open row out of view.
        for (int i = 0; i < 40; i++) {
            DatabaseHelper.getInstance(home).addItem(song(oldSong.getParentFile(), "Song " + i, "Ann", "First", 100 + i).getName());
        }
        RecyclerView rv = openFavourites();
        // Row 0 is Song 0, the first favourite added.
        row(rv, 0).findViewById(R.id.saRowfixedView).performClick();
        rv = list(AppStart.shown(home).getView(), R.id.voFavList_recycler_view);
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.library_RowDetails).getVisibility());
        // a tap on another row closes the open one and opens the tapped one
        row(rv, 1).findViewById(R.id.saRowfixedView).performClick();
        rv = list(AppStart.shown(home).getView(), R.id.voFavList_recycler_view);
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.library_RowDetails).getVisibility());
        View expanded = row(rv, 1);
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.library_RowDetails).getVisibility());

        // the song goes on playing while the list scrolls over rows bound anew
        expanded.findViewById(R.id.saRowPlay).performClick();
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // A 5000 px scroll moves row 1 off screen, and its holder is reused for other rows.
        rv.scrollBy(0, 5000);
        AppStart.idle();
        assertNull(rv.findViewHolderForAdapterPosition(1));
        // The song plays on after its row is gone.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void favouritesUnfavouriteShareDeleteAndBackToLibrary() throws IOException {
        // Third Song is the top row; once it is deleted, each row acts on where it is now
        File third = song(oldSong.getParentFile(), "Third Song", "Di", "Fourth", 500);
        // Added before the others, so Third Song is the top row.
        DatabaseHelper.getInstance(home).addItem(third.getName());
        RecyclerView rv = openFavourites();
        // Deletes Third Song, the top row.
        delete(row(rv, 0));
        assertFalse(third.exists());
        rv = list(AppStart.shown(home).getView(), R.id.voFavList_recycler_view);
        // Row 0 is now Old Song, so its heart removes Old Song from the favourites and leaves New
        // Song.
        row(rv, 0).findViewById(R.id.saFav).performClick();
        rv = list(AppStart.shown(home).getView(), R.id.voFavList_recycler_view);
        assertEquals(Arrays.asList(newSong.getName()), DatabaseHelper.getInstance(home).getList());
        assertEquals(1, rv.getAdapter().getItemCount());

        row(rv, 0).findViewById(R.id.saShare).performClick();
        // Sharing from the favourites row gives the same FileProvider address as sharing from
        // details.
        assertShared(newSong, shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));

        // Deletes New Song; Old Song is no longer a favourite and keeps its file.
        delete(row(rv, 0));
        assertFalse(newSong.exists());
        assertFalse(LegacyMediaStore.inMediaStore(newSong));
        assertTrue(oldSong.exists());
        assertTrue(DatabaseHelper.getInstance(home).getList().isEmpty());
        assertEquals(0, rv.getAdapter().getItemCount());
        // With no rows left, the empty-list message is shown.
        assertEquals(View.VISIBLE, AppStart.shown(home).getView().findViewById(R.id.voFavListEmpty).getVisibility());

        click(R.id.goLibrary);
        View library = AppStart.shown(home).getView();
        // The library reloads asynchronously; this waits until it holds one row.
        AppStart.await(() -> list(library, R.id.voList_recycler_view).getAdapter().getItemCount() == 1, 5000);
        rv = list(library, R.id.voList_recycler_view);
        assertEquals("Old Song", text(row(rv, 0), R.id.sa_title));
    }

    void delete(View row) {
        // Idles after opening the dialog so it exists before its button is pressed, and again
        // after confirming so the deletion is applied before the caller checks.
        row.findViewById(R.id.saDel).performClick();
        AppStart.idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
    }
}
