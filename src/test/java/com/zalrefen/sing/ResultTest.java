/*
 * Robolectric tests for the screen HomeActivity shows after a song has been saved. The @Before
 * method builds that saved state: a WAV file in the LantaZo folder, a MediaStore row carrying its
 * tags, the screen's file setting and a media duration, and only then launches HomeActivity. The
 * view, text and click helpers look up views inside whichever fragment AppStart.shown reports, so
 * they follow the app's navigation. The album art tests answer the activities the screen starts
 * with shadow results, then poll MediaStore and reopen the screen to see the art. Player tests
 * register a create listener first, so every MediaPlayer the screen makes can be counted and its
 * state checked.
 */
package com.zalrefen.sing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrefen.sing.searchImage.activity.SearchImages;
import com.zalrefen.sing.searchImage.view.StateView;
import com.zalrefen.sing.view.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import app.dialog.TagEditorDialog;
import app.favorites.EditorFragment;
import app.favorites.PremiumFragment;
import app.favorites.RecorderFragment;
import app.favorites.VoiceResultFragment;
import app.lantazo.util.AlbumArt;
import app.lantazo.util.AppUtils;
import imagesearch.ImageSearchServer;
import ui.viewmodel.LantaZoViewModel;
import ui.viewmodel.LibraryViewModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The runner rebuilds the simulated Android framework for each test, so every test starts from
 * what savedSong sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    /**
     * Kept so tests can pause, resume, stop or destroy the activity and make the screen run its
     * lifecycle again.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    /**
     * The saved WAV file; tests match it by absolute path in MediaStore and delete or probe it on
     * disk.
     */
    private File song;

    /** The state the editor's save leaves: the song in the LantaZo folder, registered with its tags. */
    @Before
    public void savedSong() throws IOException {
        AppStart.newProcess();
        LegacyMediaStore.install();
        // The name My_Creation.wav matters, because the favourites and delete tests look the song
        // up by that name.
        song = AppStart.writeWav(new File(SplashActivity.getLantaZoFolder(AppStart.app()), "My_Creation.wav"),
                AppStart.tone(3, 440, 8000), 44100, 2);
        // The arguments run path, artist, title, album, as the assertions on track_artist,
        // track_title and track_album show. The row has to exist before launch, because the tags
        // are already on screen right after launch.
        new LibraryViewModel(AppStart.app()).insertAudio(song.getAbsolutePath(), "Ann", "First Song", "Demos");
        LantaZoSettings.mShowroomFile = song;
        // Set before launch; the delete and new tests check that it falls back to 0.
        AppUtils.setSessionState(4);
        // The duration players report, 3000 ms, which gives the bar a max of 3000 and the idle
        // elapsed label "00:03".
        AppStart.mediaLasts(3000);
        controller = AppStart.launchHome();
        home = controller.get();
    }

    /**
     * Resolved again on every call, in the fragment shown at that moment, so a lookup after
     * navigation finds the new fragment's views.
     */
    private View view(int id) {
        return AppStart.shown(home).getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        // Idling after the click runs the posted work and fragment transactions, so the next
        // assertion sees their effect.
        view(id).performClick();
        AppStart.idle();
    }

    @Test
    public void theSavedSongIsRegisteredWithItsFormatAndTheTimeItWasAdded() {
        try (Cursor row = home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"mime_type", "date_added"}, MediaStore.Audio.Media.DATA + " = ?",
                new String[]{song.getAbsolutePath()}, null)) {
            assertTrue(row.moveToFirst());
            // The MIME type is read from the row the screen's save left, looked up by the song's
            // path.
            assertEquals("audio/wav", row.getString(0));
            // seconds since the epoch, as MediaStore keeps it and the library sorts by it
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - row.getLong(1)) < 600);
        }
    }

    @Test
    public void playsPausesAndSeeksTheSavedSongUnderItsTags() {
        assertEquals("First Song", text(R.id.track_title));
        assertEquals("Ann", text(R.id.track_artist));
        assertEquals("Demos", text(R.id.track_album));
        // Before playing, the label shows the full length: 3000 ms becomes 00:03.
        assertEquals("00:03", text(R.id.voTimeElapsed));
        List<MediaPlayer> players = new ArrayList<>();
        // Records each player the screen creates, so the test can prove a resumed song reuses its
        // player instead of making a second one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SeekBar bar = (SeekBar) view(R.id.voResultSeekbar);

        click(R.id.playVoiceOver);
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        // Advancing 1200 ms moves the bar to 1200 of 3000, and the label truncates 1.2 s to 00:01.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(3000, bar.getMax());
        assertEquals(1200, bar.getProgress());
        assertEquals("00:01", text(R.id.voTimeElapsed));

        click(R.id.playVoiceOver);
        assertFalse(player.isPlaying());
        // Simulates the user dragging to 2500 while paused (fromUser true), which must seek the
        // paused player.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        AppStart.idle();
        assertEquals(2500, player.getCurrentPosition());

        // The third tap resumes; players.size() staying at 1 shows no new player was created.
        click(R.id.playVoiceOver);
        assertEquals(1, players.size());
        assertTrue(player.isPlaying());
        // 2500 + 600 = 3100 passes the 3000 ms end, so completion resets the bar to 0, hides the
        // label and releases the player.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(0, bar.getProgress());
        assertEquals(View.GONE, view(R.id.voTimeElapsed).getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** The players the screen creates, each refusing, as on a device, any call its state does not allow. */
    private static List<MediaPlayer> strictPlayers() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            // With ASSERT the shadow fails the test on any call the player's state forbids,
            // instead of ignoring it.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        return players;
    }

    @Test
    public void aSongGoneFromStorageDoesNotPlayAndPlayCanBeTappedAgain() {
        List<MediaPlayer> players = strictPlayers();
        // another app deletes the file
        assertTrue(song.delete());
        // Each tap on the missing file creates a new player; both must end released and the button
        // must show play again.
        click(R.id.playVoiceOver);
        click(R.id.playVoiceOver);
        assertEquals(2, players.size());
        for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // Compares the drawable resource the background was inflated from, not pixels.
        assertEquals(R.drawable.ic_play_circle_outline_black_28dp, background(view(R.id.playVoiceOver)));
    }

    @Test
    public void aPausedSongIsLetGoWhenTheScreenIsLeft() {
        List<MediaPlayer> players = strictPlayers();
        click(R.id.playVoiceOver);
        click(R.id.playVoiceOver);
        // Play then pause leaves the single player PAUSED; leaving for the premium screen must
        // then release it.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(players.get(0)).getState());
        click(R.id.goPremium);
        assertTrue(AppStart.shown(home) instanceof PremiumFragment);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /** Installs an app whose activity answers the filter (a gallery, camera, crop tool, browser). */
    private static void install(String name, IntentFilter filter) {
        // A made-up component under com.example.<name>, so the package manager can resolve the
        // intent the screen starts.
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(AppStart.app().getPackageManager()).addActivityIfNotPresent(component);
        // Implicit activity starts only match filters with CATEGORY_DEFAULT, so it is added to
        // every filter installed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppStart.app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static File png(File file, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        // Creates the parent folders first, because ImageIO.write cannot create them.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The image file of the song's album art row in MediaStore, once the row is there. */
    private File awaitArt() {
        Uri art = AlbumArt.getAlbumArtUri(home, song.getAbsolutePath());
        String[] data = new String[1];
        // Polled for up to 10000 ms, until the album art row exists and its _data column is
        // filled; the one-slot array carries the path out, because a lambda can only capture
        // effectively final locals.
        AppStart.await(() -> {
            try (Cursor c = home.getContentResolver().query(art, new String[]{"_data"}, null, null, null)) {
                return c.moveToFirst() && (data[0] = c.getString(0)) != null;
            }
        }, 10000);
        return new File(data[0]);
    }

    /**
     * The saved art has the picture's size and colour, and the result screen, opened again, shows
     * it from MediaStore.
     */
    private void assertArt(int width, int height, int rgb) throws IOException {
        BufferedImage art = ImageIO.read(awaitArt());
        // The size is compared as one "WxH" string, so a failure shows both dimensions.
        assertEquals(width + "x" + height, art.getWidth() + "x" + art.getHeight());
        // Samples at a tenth of each side, for example (24, 24) on a 240x240 image.
        assertTrue(near(rgb, art.getRGB(width / 10, height / 10)));
        // Pausing and resuming makes the screen load the art again, then the test waits up to 5000
        // ms for the ImageView to show a matching bitmap.
        controller.pause().resume();
        AppStart.await(() -> {
            Drawable shown = ((ImageView) view(R.id.mAlbumArt)).getDrawable();
            return shown instanceof BitmapDrawable && near(rgb, ((BitmapDrawable) shown).getBitmap().getPixel(10, 10));
        }, 5000);
    }

    /** JPEG keeps a colour within a few steps per channel. */
    private static boolean near(int rgb, int pixel) {
        // Checks blue, green and red at shifts 0, 8 and 16 and ignores alpha. For example,
        // 0x2288CC against 0x2589C9 differs by 3, 1 and 3, all within 4, so it passes.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((rgb >> shift & 0xFF) - (pixel >> shift & 0xFF)) > 4) return false;
        }
        return true;
    }

    private void pick(int entry) {
        // Opens the art source dialog, then taps the given entry in the latest dialog shown.
        click(R.id.getAlbumArt);
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        AppStart.idle();
    }

    @Test
    public void galleryPictureCroppedBecomesTheAlbumArt() throws Exception {
        // A 400x300 picture in the public Pictures folder, registered in MediaStore so the gallery
        // can return a content URI for it.
        File picture = png(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.png"), 400, 300, 0x2288CC);
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
        Uri picked = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        IntentFilter gallery = new IntentFilter(Intent.ACTION_PICK);
        gallery.addDataScheme("content");
        install("gallery", gallery);
        // The crop tool must resolve too, or the app has no activity to start for the crop step.
        install("crop", IntentFilter.create("com.android.camera.action.CROP", "image/*"));

        pick(R.id.gallery);
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        // The screen starts a chooser, and the pick intent is wrapped inside it as EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        AppStart.idle();
        // the crop tool gets the picture's file and writes its square cut through the app's
        // FileProvider, by the write grant the intent carries for its clip data
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        // The app passes the crop tool a file URI of the picture, resolved from the content URI
        // the gallery returned.
        assertEquals(Uri.fromFile(picture), crop.getData());
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AppStart.FILES, out.getAuthority());
        assertEquals(out, crop.getClipData().getItemAt(0).getUri());
        assertTrue((crop.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        try (OutputStream write = home.getContentResolver().openOutputStream(out)) {
            // Plays the crop tool's part: a 300x300 cut of the same colour, written through the
            // output URI.
            write.write(Files.readAllBytes(png(new File(home.getCacheDir(), "cut.png"), 300, 300, 0x2288CC).toPath()));
        }
        // The crop result carries no data, so the app must read the cut from the output URI; hence
        // the expected 300x300 art.
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertArt(300, 300, 0x2288CC);
    }

    @Test
    public void cameraPicturesBecomeTheAlbumArtAndTheNewestIsShown() throws Exception {
        install("camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        // Two rounds with different colours, so the second photo must replace the first and be the
        // one shown.
        for (int rgb : new int[]{0x22CC22, 0x2222CC}) {
            pick(R.id.camera);
            Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
            Bitmap photo = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
            // eraseColor takes ARGB, so 0xFF000000 is ORed in to make the colour opaque.
            photo.eraseColor(0xFF000000 | rgb);
            // The camera returns its picture as a Bitmap under the "data" extra, with no file.
            shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
            assertArt(240, 240, rgb);
        }
    }

    @Test
    public void anAlbumNamedWithASlashGetsItsArtInTheArtFolder() throws Exception {
        click(R.id.tagVoiceOver);
        AlertDialog tags = AppStart.dialog(home, "Edit Tags");
        ((EditText) tags.findViewById(R.id.tagEditorAlbum)).setText("AC/DC");
        // The album is saved as "AC/DC" before any art is picked, so the art is stored under a
        // name containing a slash.
        tags.findViewById(R.id.tagSave).performClick();
        AppStart.idle();
        install("camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        pick(R.id.camera);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFCC2222);
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertArt(240, 240, 0xCC2222);
        // The art file sits directly in the album art folder; the slash did not create a
        // subfolder.
        assertEquals(AppUtils.getAlbumArtDir(home), awaitArt().getParentFile());
    }

    @Test
    public void imageSearchListsResultsWithBannersAndTheSelectedImageBecomesTheAlbumArt() throws Exception {
        ImageSearchServer server = new ImageSearchServer();
        // Points the image search at the local server, on the port start returns; the finally
        // block stops the server and clears the property so later tests are unaffected.
        System.setProperty("imagesearch.baseUrl", "http://127.0.0.1:" + server.start(0) + "/api/");
        try {
            pick(R.id.sticker);
            Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
            // SearchImages is built from the very intent the result screen started, as the system
            // would.
            SearchImages search = Robolectric.buildActivity(SearchImages.class, request).setup().get();
            StateView state = search.findViewById(R.id.state_view);
            SearchView query = search.findViewById(R.id.search_video);

            query.setQuery("unicorn", true);
            // Waits up to 10000 ms for the empty view, which is what a query with no results
            // shows.
            AppStart.await(() -> state.getCurrentView() == state.getEmptyView(), 10000);

            query.setQuery("music", true);
            AppStart.await(() -> state.getCurrentView() == state.getContentView(), 10000);
            RecyclerView list = (RecyclerView) state.getContentView();
            // five music images, with a banner before the first and the fourth
            assertEquals(7, list.getAdapter().getItemCount());
            // Position i holds a banner (type 1) when i % 4 == 0, so positions 0 and 4 are banners
            // and 1, 2, 3, 5 and 6 are images.
            for (int i = 0; i < 7; i++) assertEquals(i % 4 == 0 ? 1 : 0, list.getAdapter().getItemViewType(i));
            // Lays the list out so view holders exist for the positions read below.
            AppStart.laidOut(list);
            assertTrue(list.findViewHolderForAdapterPosition(0).itemView instanceof ViewGroup);
            View first = list.findViewHolderForAdapterPosition(1).itemView;
            assertEquals("120", ((TextView) first.findViewById(R.id.text_view_favorites)).getText().toString());
            first.findViewById(R.id.select).performClick();

            // Selecting an image finishes the search and returns its URL under ImageUrl.
            assertTrue(search.isFinishing());
            Intent chosen = shadowOf(search).getResultIntent();
            assertTrue(chosen.getStringExtra("ImageUrl").endsWith("/images/101_640.png"));
            // The search's result is handed back to the result screen against the same request
            // intent.
            shadowOf(home).receiveResult(request, shadowOf(search).getResultCode(), chosen);
            // The _640 image in the URL gives the expected 640x640 art.
            assertArt(640, 640, 0xC62828);
        } finally {
            server.stop();
            System.clearProperty("imagesearch.baseUrl");
        }
    }

    private Intent started() {
        // Each call takes the next started activity from the shadow's queue, so consecutive calls
        // see consecutive starts.
        return shadowOf(home).getNextStartedActivity();
    }

    /** What the user picks from in the chooser the app started. */
    private Intent chosen() {
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void heartShowsTheStoredStateAndAddsAndRemovesTheSongFromTheFavourites() {
        // Favourites are kept by file name, not by path.
        DatabaseHelper favourites = DatabaseHelper.getInstance(home);
        // hearted before, in the library: the screen shown again shows it so
        favourites.addItem("My_Creation.wav");
        // Showing the screen again makes it read the stored favourite state.
        controller.pause().resume();
        AppStart.idle();
        assertEquals(R.drawable.ic_fav_filled_28dp, background(view(R.id.favCreation)));
        // Each tap flips both the stored entry and the heart drawable.
        click(R.id.favCreation);
        assertFalse(favourites.isItemPresent("My_Creation.wav"));
        assertEquals(R.drawable.ic_favorite_border_black_28dp, background(view(R.id.favCreation)));
        click(R.id.favCreation);
        assertTrue(favourites.isItemPresent("My_Creation.wav"));
        assertEquals(R.drawable.ic_fav_filled_28dp, background(view(R.id.favCreation)));
    }

    @Test
    public void sharesTheSongFileAndTheAppsStoreLink() throws IOException {
        click(R.id.shareVoiceOver);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        LibraryTest.assertShared(song, send);

        click(R.id.voResult_shareApp);
        send = chosen();
        assertEquals("text/plain", send.getType());
        // Only the end of the text is checked, so the wording before the link can change.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://play.google.com/store/apps/details?id=com.zalrefen.sing"));
    }

    @Test
    public void deleteStopsPlaybackRemovesTheSongItsRowAndItsFavouriteAndGoesBackToTheRecorder() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The song is hearted and playing first, so delete has a favourite to remove and a player
        // to stop.
        click(R.id.favCreation);
        click(R.id.playVoiceOver);
        click(R.id.deleteVoiceOver);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // Tapping delete stops playback at once, but the file stays until the dialog is confirmed.
        assertTrue(song.exists());

        AppStart.dialog(home, "Delete LantaZo").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertFalse(song.exists());
        // Confirming removes the file, its MediaStore row and its favourite, then returns to the
        // recorder with session state 0.
        assertFalse(LegacyMediaStore.inMediaStore(song));
        assertFalse(DatabaseHelper.getInstance(home).isItemPresent("My_Creation.wav"));
        assertTrue(AppStart.shown(home) instanceof RecorderFragment);
        assertEquals(0, AppUtils.getSessionState());
    }

    @Test
    public void tagEditorWritesTheTagsToMediaStoreAndTheScreenShowsThem() {
        click(R.id.tagVoiceOver);
        AlertDialog tags = AppStart.dialog(home, "Edit Tags");
        EditText title = tags.findViewById(R.id.tagEditorTitle);
        // The editor opens filled with the row's current tags.
        assertEquals("First Song", title.getText().toString());
        assertEquals("Demos", ((EditText) tags.findViewById(R.id.tagEditorAlbum)).getText().toString());
        title.setText("Second Take");
        ((EditText) tags.findViewById(R.id.tagEditorArtist)).setText("Bea");
        ((EditText) tags.findViewById(R.id.tagEditorAlbum)).setText("Live");
        ((EditText) tags.findViewById(R.id.tagEditorDate)).setText("2024");
        tags.findViewById(R.id.tagSave).performClick();
        AppStart.idle();
        // a second edit of the title alone keeps the year
        click(R.id.tagVoiceOver);
        tags = AppStart.dialog(home, "Edit Tags");
        ((EditText) tags.findViewById(R.id.tagEditorTitle)).setText("Third Take");
        tags.findViewById(R.id.tagSave).performClick();
        AppStart.idle();

        try (Cursor row = home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title", "artist", "album", "year"}, MediaStore.Audio.Media.DATA + " = ?",
                new String[]{song.getAbsolutePath()}, null)) {
            assertTrue(row.moveToFirst());
            // The columns are joined with "|", so a single assertion shows all four values.
            assertEquals("Third Take|Bea|Live|2024", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2) + "|" + row.getString(3));
        }
        assertEquals("Third Take", text(R.id.track_title));
        assertEquals("Bea", text(R.id.track_artist));
        // The album is checked after the screen is shown again.
        controller.pause().resume();
        AppStart.idle();
        assertEquals("Live", text(R.id.track_album));
    }

    @Test
    public void tagEditorOpenWhenAndroidEndedTheProcessSavesOnceTheAppIsBack() {
        click(R.id.tagVoiceOver);
        // Android ends the app's process behind another app, then brings its screens back
        Bundle state = new Bundle();
        // The saved Bundle carries the open dialog across destroy, as Android keeps it for an
        // ended process.
        controller.pause().stop().saveInstanceState(state).destroy();
        AppStart.newProcess();
        // Static fields do not survive a real process end, so currentFile is cleared by hand.
        ReflectionHelpers.setStaticField(TagEditorDialog.class, "currentFile", null);
        AppStart.startProcess();
        // The activity is rebuilt from the same intent and the saved state, which brings the tag
        // dialog back.
        home = Robolectric.buildActivity(HomeActivity.class, controller.getIntent()).setup(state).get();
        AppStart.idle();

        AlertDialog tags = AppStart.dialog(home, "Edit Tags");
        EditText title = tags.findViewById(R.id.tagEditorTitle);
        // The restored dialog still knows its song and tags, although the static field was
        // cleared.
        assertEquals("First Song", title.getText().toString());
        title.setText("After The Break");
        tags.findViewById(R.id.tagSave).performClick();
        AppStart.idle();
        try (Cursor row = home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title", "artist"}, MediaStore.Audio.Media.DATA + " = ?",
                new String[]{song.getAbsolutePath()}, null)) {
            assertTrue(row.moveToFirst());
            // Only the title changed; the artist Ann is kept.
            assertEquals("After The Break|Ann", row.getString(0) + "|" + row.getString(1));
        }
    }

    @Test
    public void anotherVersionReopensTheEditorOnTheSameSession() {
        click(R.id.anotherVersion);
        assertTrue(AppStart.shown(home) instanceof EditorFragment);
        // The RecoverEditor flag in the PREFERENCE preferences marks that the editor should come
        // back.
        assertTrue(home.getSharedPreferences("PREFERENCE", 0).getBoolean("RecoverEditor", false));
        // coming back to the app finds the editor, not the result of the last save
        controller.pause().resume();
        AppStart.idle();
        assertTrue(AppStart.shown(home) instanceof EditorFragment);
    }

    @Test
    public void newStartsAFreshSessionAtTheRecorderAndKeepsTheSong() throws IOException {
        // A leftover mix in the cache, which starting a new song must delete while keeping the
        // saved song.
        File leftover = new File(home.getCacheDir(), "sa_mix.wav");
        assertTrue(leftover.createNewFile());
        click(R.id.newLantaZo);
        assertTrue(AppStart.shown(home) instanceof RecorderFragment);
        assertEquals(0, AppUtils.getSessionState());
        assertFalse(leftover.exists());
        assertTrue(song.exists());
        // Starting a new song here shows no feedback dialog, because the save count is not set.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("User Feedback"));
    }

    @Test
    public void newAsksForFeedbackAfterTheSixthSavedSongAndNotesTheAsk() {
        SharedPreferences prefs = home.getSharedPreferences("PREFERENCE", 0);
        // A SaveCount of 5 makes the next save the sixth; commit writes synchronously, so the
        // values are stored before the clicks.
        prefs.edit().putInt("SaveCount", 5).putInt("FileFormat", 1).commit();
        // the sixth song, saved from the editor under the name it proposes
        LantaZoSettings.mMixedTrackInput = song;
        click(R.id.anotherVersion);
        click(R.id.save);
        // Accepts the save dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving can take a while, so the test waits up to 20000 ms for the result screen.
        AppStart.await(() -> AppStart.shown(home) instanceof VoiceResultFragment, 20000);
        // the recorder's last step is the stopped take, as after a recording
        new ViewModelProvider(home).get(LantaZoViewModel.class).stepLive.setValue(3);
        click(R.id.newLantaZo);
        assertTrue(AppStart.dialog(home, "User Feedback").isShowing());
        assertTrue(AppStart.shown(home) instanceof RecorderFragment);
        assertEquals(0, AppUtils.getSessionState());
        // The fistRequest flag records that feedback was asked for.
        assertTrue(prefs.getBoolean("fistRequest", false));
    }

    @Test
    public void enjoyingTheAppLeadsToTheStorePage() {
        click(R.id.voResult_rateApp);
        AlertDialog ask = AppStart.dialog(home, "User Feedback");
        assertEquals(home.getString(R.string.enjoying_vo), ((TextView) ask.findViewById(R.id.inputFeedback)).getText().toString());
        ask.findViewById(R.id.userPositive).performClick();
        AppStart.idle();
        AlertDialog rate = AppStart.dialog(home, "User Feedback");
        assertEquals("How about a rating on the Play Store, then?", ((TextView) rate.findViewById(R.id.inputFeedback)).getText().toString());
        rate.findViewById(R.id.userPositive).performClick();
        AppStart.idle();
        assertEquals("market://details?id=com.zalrefen.sing", started().getDataString());
        // Going to the store page sets SaveCount to -1.
        assertEquals(-1, home.getSharedPreferences("PREFERENCE", 0).getInt("SaveCount", 0));
    }

    @Test
    public void notEnjoyingItLeadsToFiveQuestionsSentByEmail() {
        click(R.id.voResult_rateApp);
        AppStart.dialog(home, "User Feedback").findViewById(R.id.userNegative).performClick();
        AppStart.idle();
        // After a negative first answer, a positive answer to the second dialog opens the
        // questions.
        AppStart.dialog(home, "User Feedback").findViewById(R.id.userPositive).performClick();
        AppStart.idle();
        AlertDialog questions = AppStart.dialog(home, "Collect Feedback");
        ((Switch) questions.findViewById(R.id.switchQ1)).setChecked(true);
        ((Switch) questions.findViewById(R.id.switchQ3)).setChecked(true);
        ((Switch) questions.findViewById(R.id.switchQ3)).setChecked(false);
        ((EditText) questions.findViewById(R.id.otherReason)).setText("Too quiet");
        questions.findViewById(R.id.sendFeedback).performClick();
        AppStart.idle();

        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String uri = mail.getDataString();
        // The address and subject are URL-encoded, and the body follows "&body=".
        assertTrue(uri.startsWith("mailto:feedback%40mail.example?subject=User%20Feedback&body="));
        String nl = System.getProperty("line.separator");
        // The lines are joined with the system line separator, and the free text comes last.
        assertEquals("Recording quality is not good : Yes" + nl + "Not able to save file :" + nl
                + "I don't understand  app design : No" + nl + "VoiceOver quality is not good : " + nl
                + "VoiceOver has background noise : " + nl + "Too quiet", Uri.decode(uri.substring(uri.indexOf("&body=") + 6)));
        // Sending closes the questions dialog.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("Collect Feedback"));
    }

    @Test
    public void facebookAndWebsiteRowsOpenTheirPages() {
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("https");
        // An https browser is needed so the view intents started by these rows resolve.
        install("browser", browser);
        click(R.id.voResult_visitFB);
        // The two social rows open the same page.
        assertEquals("https://www.facebook.com/lantazo", started().getDataString());
        click(R.id.voResult_likeus);
        assertEquals("https://www.facebook.com/lantazo", started().getDataString());
        click(R.id.voVisitRVWeb);
        assertEquals("https://www.vendor.example", started().getDataString());
    }

    @Test
    public void goPremiumOpensThePremiumScreen() {
        // The goPremium row navigates to the premium fragment.
        click(R.id.goPremium);
        assertTrue(AppStart.shown(home) instanceof PremiumFragment);
    }
}
