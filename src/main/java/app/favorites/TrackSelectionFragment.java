/*
 * Lists audio files from the device's media store and lets the user preview one and import it as
 * the background track for recording. A CursorLoader, restarted with the search text on each query
 * change, fills a SimpleCursorAdapter whose rows show artist, album, title and album art loaded
 * with Glide. Tapping a row reads its path and tags into selectedFile, album and artist,
 * highlights the row and slides the bottom control panel in or out. Preview plays the file with
 * one MediaPlayer that is released on stop, completion and pause; import checks native support,
 * publishes the file through LantaZoSettings and the shared view model, and asks the host to show
 * the recorder.
 */
package app.favorites;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalrefen.sing.R;
import com.zalrefen.sing.LantazoNatives;

import app.lantazo.util.AppUtils;
import com.zalrefen.sing.LantaZoSettings;
import app.dialog.NotifyDialog;

import com.zalrefen.sing.Interface.HomeActivityInterface;

import audio.AudioFormats;

import ui.viewmodel.LantaZoViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * In this fragment users can find and select a background
 * from a scrollable list of their media files.
 */
public class TrackSelectionFragment extends Fragment implements
    LoaderManager.LoaderCallbacks {

    private static String TAG = "TrackSelection";

    /**
     * Host activity, checked in onAttach; used to switch to the recorder fragment.
     */
    private HomeActivityInterface listener;

    /**
     * Mirrors the adapter's cursor: set to null before each reload and replaced in onCursorLoaded.
     */
    private Cursor cursor;

    private SimpleCursorAdapter mediaAdapter;

    /**
     * Row index highlighted by getView; -1 means no highlight, and the value is reset on view
     * creation and on resume.
     */
    private int selectedPosition = -1;

    private ConstraintLayout controlLayout;

    private LantaZoViewModel viewModel;

    /** The selected file */
    private File selectedFile = null;

    /** The selected track's album and artist tags */
    private String album, artist;

    /** Previewed media player asset */
    private android.media.MediaPlayer mediaPlayer = null;

    private TextView titleView = null;

    private Button previewButton;

    private Button importButton;

    private SearchView searchView;

    /**
     * Whether the bottom control panel is shown; changed only in updateSelection, so the slide
     * animations stay in step with the visibility.
     */
    private boolean panelVisible = false;

    /**
     * Columns requested from the media store: DATA gives the file path, ALBUM_ID feeds the album
     * art URI, and the rest feed the rows and the search.
     */
    private static final String[] PROJECTION = new String[]{
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.IS_ALARM,
        MediaStore.Audio.Media.IS_NOTIFICATION,
        MediaStore.Audio.Media.IS_MUSIC,
        MediaStore.Audio.Media.ALBUM_ID
    };

    // Click listener for the buttons

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {

                // 1. Import track selected by the user
                case R.id.import_background:
				
                    // 1.1 Stop playback
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        // Releases the preview player before the recorder takes over.
                        stopPlayback();
                        previewButton.setText(R.string.preview);
                    }

                    // Any nonzero result from the native check counts as unsupported: the dialog
                    // is shown and the settings and view model stay untouched. selectedFile is set
                    // by then, since the import button stays disabled until a row is chosen.
                    if (LantazoNatives.SuperPoweredFileSupport(selectedFile.getAbsolutePath()) != 0) {
                        showUnsupportedDialog();
                        break;
                    }

                    // Pass the sound file info to the recorder fragment
                    LantaZoSettings.mLantaZoFile = selectedFile;

                    // Enable recording mode
                    LantaZoSettings.mLantaZoOn = true;

                    // Trigger recording fragment flow and show recorder UI
                    viewModel.backgroundTrackLive.setValue(selectedFile);
                    // The settings and the live value are written before the host switches
                    // fragments.
                    listener.showFragment("FRAGMENT_TAG_RECORDER");

                    break;

                case R.id.play:
                    // The preview button toggles: a playing player is released, otherwise playback
                    // of the selected file starts.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        stopPlayback();
                        previewButton.setText(R.string.preview);
                    } else {
                        startPlayback(selectedFile);
                        previewButton.setText(R.string.stop);
                    }
                    break;
            }

        }
    };

    private void reloadCursor() {

        // Drop the current cursor
        cursor = null;

        // Query the cursor again using the new search term
        Bundle searchBundle = new Bundle();
        // Restarting loader 0 with the current query makes onCreateLoader rebuild the selection
        // with the filter; the new cursor then arrives in onCursorLoaded.
        searchBundle.putString("filter", searchView.getQuery().toString());
        LoaderManager.getInstance(this).restartLoader(0, searchBundle, this);

    }


    /**
     * Callback for the viewBinder interface.
     * Here we take a result row and bind it to the view.
     */
    private boolean bindRow(View row, Cursor cursor, int columnIndex) {

        // Only the icon view is bound here; returning false for other views lets
        // SimpleCursorAdapter set their text from the mapped column.
        int id = row.getId();
        if (id == R.id.row_icon) {
            loadAlbumArt((ImageView) row, cursor);
            return true;
        }

        return false;
    }

    private void loadAlbumArt(ImageView view, Cursor cursor) {

        // The row's album id is appended as the last path segment of the media store album-art
        // URI; for example album 42 gives a URI ending in /albumart/42.
        long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

        Uri artworkUri =
            ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);

        RequestOptions requestOptions = new RequestOptions()
            .dontAnimate()
            .placeholder(R.drawable.ic_audiotrack_black_28dp);

        // Glide loads asynchronously into the row's image view and shows the placeholder until the
        // art arrives.
        Glide.with(this).load(artworkUri)
            .apply(requestOptions).into(view);
    }

    private void showUnsupportedDialog() {

        FragmentActivity activity = getActivity();

        // The dialog needs the activity's fragment manager, so nothing is shown when the fragment
        // is detached.
        if (activity == null) {return;}

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        NotifyDialog dialog = NotifyDialog.newInstance(
            "VoiceOver doesn't support processing this type of file. Please check help section"
        );
        dialog.show(fragmentManager, "Background Import");

    }

    private void onMediaItemClick(AdapterView parent, View view, int position, long id) {

        // A new selection stops any preview, so the sound does not outlast the row it belongs to.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
            previewButton.setText(R.string.preview);
        }

        // Point the cursor at the clicked row before reading it
        mediaAdapter.getCursor().moveToPosition(position);
        updateSelection();
        selectedPosition = position;
        // selectedPosition is set before notifying, so getView redraws the rows with the highlight
        // on the new one.
        mediaAdapter.notifyDataSetChanged();
    }

    private void startPlayback(File audioFile) {

        // Three cases: a playing player is paused, an existing idle one resumes, and with no
        // player a new one is prepared synchronously from the file's descriptor.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            } else {
                mediaPlayer = new MediaPlayer();
                try {
                    FileInputStream inputStream = new FileInputStream(audioFile);

                    // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                    // so closing the stream before prepare is allowed.
                    mediaPlayer.setDataSource(inputStream.getFD());
                    inputStream.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    Log.e(TAG, "prepare() failed");
                    // On failure the half-built player is released and set to null, so the check
                    // below skips the listener and the next click builds a new player.
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }

        if (mediaPlayer != null) {
            // The listener is attached again on each call and routes completion to
            // onPlaybackComplete.
            mediaPlayer.setOnCompletionListener(mediaPlayer1 -> onPlaybackComplete(mediaPlayer1));
        }
    }

    private void onPlaybackComplete(MediaPlayer mp) {

        // Runs on completion; stopPlayback then releases the player, so the next preview builds a
        // fresh one and the button reads preview again.
        mediaPlayer.seekTo(0);
        stopPlayback();
    }

    private void stopPlayback() {

        // Callers reach this only with a player present; afterwards mediaPlayer is null, which
        // startPlayback takes as the cue to build a new player.
        previewButton.setText(R.string.preview);
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /** File path seen at the previous selection */
    private String previousFilePath = null;

    /**
     * Update the title bar text with updated info about the selected media.
     */
    private void updateSelection() {

        // Reads the adapter's cursor at its current position, which onMediaItemClick has just
        // moved to the tapped row.
        Cursor cursor = mediaAdapter.getCursor();

        // Get the path of the selected file
        int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        String filePath = cursor.getString(dataIndex);

        // Get the selected track's title
        int titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        String trackTitle = cursor.getString(titleIndex);

        // Get album and artist of the selected track
        int albumIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
        album = cursor.getString(albumIndex);

        int artistIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
        artist = cursor.getString(artistIndex);

        // Built from the DATA path column; preview and import both read this file.
        selectedFile = new File(filePath);

        titleView.setText(trackTitle);
        previewButton.setText(R.string.preview);
        previewButton.setEnabled(true);
        importButton.setEnabled(true);

        Animation slide = null;

        // Reveal the bottom panel
        if (!panelVisible) {
            // First tap shows the panel; a tap on the same file while it is shown hides it; a tap
            // on another file while it is shown leaves it up. For example tap A shows it, tap B
            // keeps it, tap B again hides it, and tap B once more shows it.
            slide = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up);
            controlLayout.startAnimation(slide);
            controlLayout.setVisibility(ConstraintLayout.VISIBLE);
            panelVisible = true;
        } else if (filePath.equals(previousFilePath)) {
            slide = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);
            controlLayout.startAnimation(slide);
            controlLayout.setVisibility(ConstraintLayout.GONE);
            panelVisible = false;
        }

        // Recorded on every tap, so the hide check always compares against the tap just before.
        previousFilePath = filePath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View mediaLayout = inflater.inflate(
            R.layout.fragment_track_selection,
            container,
            false
        );

        FragmentActivity activity = getActivity();
        // Activity-scoped, so backgroundTrackLive is the same instance for other users of this
        // activity's ViewModelProvider.
        viewModel = new ViewModelProvider(activity).get(LantaZoViewModel.class);

        AppUtils.attachHideKeyboard(mediaLayout.findViewById(R.id.media_select), activity);

        // A rebuilt view starts with no highlighted row.
        selectedPosition = -1;

        // Setup the listview. The adapter grants us access into the cursor.
        final ListView mediaList = mediaLayout.findViewById(R.id.medialist);
        titleView = mediaLayout.findViewById(R.id.title);
        previewButton = mediaLayout.findViewById(R.id.play);
        controlLayout = mediaLayout.findViewById((R.id.MediaPickerContol));

        importButton = mediaLayout.findViewById(R.id.import_background);

        View back = mediaLayout.findViewById(R.id.back);

        back.setOnClickListener(view -> onBackClicked(view));

        try {

            // Created without a cursor; the loader supplies one through swapCursor. Columns pair
            // with view ids by position, so ALBUM_ID pairs with the icon, which bindRow draws.
            mediaAdapter =
                new SimpleCursorAdapter(
                    // Context
                    getActivity(),
                    // layout
                    R.layout.media_select_row,
                    // cursor
                    null,
                    new String[]{MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media._ID},
                    new int[]{R.id.row_artist,
                        R.id.row_album,
                        R.id.row_title,
                        R.id.row_icon},
                    0) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        View row = super.getView(position, convertView, parent);

                        // The highlight follows selectedPosition only, and reused rows are reset
                        // to white otherwise.
                        if (position == selectedPosition) {
                            row.setBackgroundResource(R.drawable.layout_background_selected);
                        } else {
                            row.setBackgroundResource(R.color.white);
                        }
                        return row;
                    }
                };

            mediaList.setAdapter(mediaAdapter);

            mediaList.setItemsCanFocus(true);

            // Set item click listener
            mediaList.setOnItemClickListener((adapterView, view, i, l) -> onMediaItemClick(adapterView, view, i, l));


            cursor = null;

            // Start loading the media cursor
            LoaderManager.getInstance(this).initLoader(0, null, this);

        } catch (SecurityException securityException) {
            Log.e(TAG, securityException.toString());
        } catch (IllegalArgumentException argumentException) {
            Log.e(TAG, argumentException.toString());
        }

        // The view binder hands the icon view to bindRow; the other views keep the adapter's
        // default text binding.
        mediaAdapter.setViewBinder((view, cursor, columnIndex) -> bindRow(view, cursor, columnIndex));

        searchView = mediaLayout.findViewById(R.id.search);
        searchView.setQueryHint("Search library...");

        if (searchView != null) {
            // Every text change and every submit restarts the loader, so the list queries again as
            // the user types.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    reloadCursor();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    reloadCursor();
                    return true;
                }
            });
        }

        previewButton.setOnClickListener(clickListener);
        importButton.setOnClickListener(clickListener);

        // Both buttons stay disabled until updateSelection sets a file, which keeps the click
        // handlers from reading an unset selectedFile.
        previewButton.setEnabled(false);
        importButton.setEnabled(false);

        return mediaLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attempt to connect the hosting context with the
        // interface to notify it of view interaction actions
        if (context instanceof HomeActivityInterface) {
            listener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() +
                " must implement HomeActivityInterface");
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
        listener = null;
    }


    @Override
    public void onPause() {

        super.onPause();

        // Stop active playback
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Leaving the screen releases the preview player.
            stopPlayback();
            previewButton.setText(R.string.preview);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Clears the highlight index; rows come back unhighlighted the next time getView draws
        // them.
        selectedPosition = -1;
    }

    // Loader callbacks

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        // criteria collects the ? arguments in the order their placeholders appear in the
        // selection.
        ArrayList<String> criteria = new ArrayList<>();
        String searchTerm = null;

        if (i == 0) {
            Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = PROJECTION;

            // Match any of the supported file extensions
            StringBuilder typeBuilder = new StringBuilder("(");

            // One LIKE clause per extension, joined by OR; for example extensions mp3 and wav give
            // ((_DATA LIKE ?) OR (_DATA LIKE ?)) with arguments %.mp3 and %.wav.
            for (String extension : AudioFormats.getExtensions()) {
                criteria.add("%." + extension);
                // A length above 1 means a clause already follows the opening parenthesis, so OR
                // goes only between clauses.
                if (typeBuilder.length() > 1) {
                    typeBuilder.append(" OR ");
                }
                typeBuilder.append("(_DATA LIKE ?)");
            }

            typeBuilder.append(")");

            // Exclude the scratch files
            StringBuilder selection = new StringBuilder("(" + typeBuilder + ") AND (_DATA NOT LIKE ?)");
            // Appended after the extension arguments to match the NOT LIKE placeholder, which
            // comes last in the selection so far.
            criteria.add("%espeak-data/scratch%");

            if (bundle != null) {
                searchTerm = bundle.getString("filter");
            }

            // A missing or empty filter adds nothing; otherwise the same %term% pattern is bound
            // three times, so for example rain matches any title, artist or album containing rain.
            if (searchTerm != null && searchTerm.length() > 0) {
                String term = "%" + searchTerm + "%";
                selection = new StringBuilder("(" + selection
                    + " AND ((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))");
                // One argument for each of the title, artist and album clauses
                criteria.add(term);
                criteria.add(term);
                criteria.add(term);
            }

            String[] criteriaParams = criteria.toArray(new String[criteria.size()]);

            // Rows are sorted by TITLE_KEY, the media store's sort key for titles.
            return new CursorLoader(
                // Context
                getContext(),
                // URI to query
                baseUri,
                // Projection to return
                projection,
                // Selection
                selection.toString(),
                // Selection params
                criteriaParams,
                // String sort order
                MediaStore.Audio.Media.TITLE_KEY);
        }

        // Only loader id 0 is defined; any other id gets no loader.
        return null;
    }

    /**
     * Called when the loader's data goes away; the adapter lets go of its cursor so the rows stop
     * reading it.
     */
    @Override
    public void onLoaderReset(Loader loader) {

        // Clear the data on the fragment
        mediaAdapter.swapCursor(null);
    }

    /**
     * Called when the loader has finished loading its cursor.
     */
    @Override
    public void onLoadFinished(Loader loader, Object o) {

        // The raw LoaderCallbacks type delivers an Object, cast to the Cursor that a CursorLoader
        // produces.
        onCursorLoaded(loader, (Cursor) o);
    }

    public void onCursorLoaded(Loader loader, Cursor data) {

        // Only results from loader 0 reach the adapter; swapCursor replaces the displayed cursor.
        if (loader.getId() == 0) {
            cursor = data;
            mediaAdapter.swapCursor(cursor);
        }
    }

    // Internal methods

    private void onBackClicked(View view) {

        // Back goes to the recorder fragment through the host rather than popping the back stack.
        listener.showFragment("FRAGMENT_TAG_RECORDER");
    }
}
