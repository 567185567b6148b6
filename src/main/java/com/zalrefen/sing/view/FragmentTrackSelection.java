/*
 * Lets the user browse device audio from MediaStore, preview a track, and import it as the
 * background file for the recorder. A CursorLoader queries external audio, filtered by supported
 * extensions and the search text, and onLoadFinished hands the cursor to a SimpleCursorAdapter
 * whose rows show title, artist, album and album art. Tapping a row reads that track from the
 * adapter's cursor, stores its File and slides in the control panel. Preview drives a single
 * MediaPlayer, while Import checks the file with a native call, publishes it through static
 * settings and the shared view model, and returns to the recorder fragment.
 */
package com.zalrefen.sing.view;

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
import com.zalrefen.sing.Interface.HomeActivityInterface;
import com.zalrefen.sing.R;
import com.zalrefen.sing.LantaZoSettings;
import com.zalrefen.sing.LantazoNatives;
import com.zalrefen.sing.LantazoUtils;
import com.zalrefen.sing.dialog.Notification;
import com.zalrefen.sing.soundfile.SoundFile;
import com.zalrefen.sing.viewmodels.LantazoViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FragmentTrackSelection extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static String TAG = "TrackSelection";
    private File mSelectedFile = null;
    private static final int EXTERNAL_CURSOR_ID = 0;
    /**
     * Adapter position of the highlighted row; -1 highlights none, and both onCreateView and
     * onResume reset it to that value.
     */
    private int mSelectedItem = -1;
    private TextView selectedTrackTitle = null;
    private SearchView mFilter;
    /**
     * At most one preview player exists at a time; stopPlaying releases it and sets it back to
     * null.
     */
    private MediaPlayer mPlayer = null;
    private String mTrackAlbum, mTrackArtist;
    private Button play, load;
    private LantazoViewModel mLantazoViewModel;
    private HomeActivityInterface mListener;
    private ConstraintLayout mMediaPickerControl;
    /**
     * Whether the control panel is slid up; updateUserSelection uses it with mLastSelection to
     * choose between showing and hiding the panel.
     */
    private boolean mControlsVisible = false;
    /**
     * File path of the previous tap, so a second tap on the same track can be detected.
     */
    private String mLastSelection = null;

    private Cursor mExternalCursor;
    /**
     * Projection for the loader query; DATA supplies the file path and ALBUM_ID the art lookup,
     * and neither is shown as text.
     */
    private static final String[] EXTERNAL_COLUMNS = new String[] {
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

    private SimpleCursorAdapter mAdapter;

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_track_selection, container, false);
        // Scoped to the activity, so other fragments of the same activity get this instance and
        // can observe mFileSelectionDone.
        mLantazoViewModel = new ViewModelProvider(getActivity()).get(LantazoViewModel.class);

        ConstraintLayout parentLayout = view.findViewById(R.id.media_select);
        LantazoUtils.setupUI(parentLayout, getActivity());
        mSelectedItem = -1;

        ListView mediaListView = view.findViewById(R.id.medialist);
        selectedTrackTitle = view.findViewById(R.id.title);
        play = view.findViewById(R.id.play);
        mMediaPickerControl = view.findViewById(R.id.MediaPickerContol);
        load = view.findViewById(R.id.import_background);

        // Back returns to the recorder without publishing any selection.
        view.findViewById(R.id.back).setOnClickListener(v -> {
            mListener.loadFragmentByTag("FRAGMENT_TAG_RECORDER");
        });
        try {
            // The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
            mAdapter = new SimpleCursorAdapter(
                    getActivity(), R.layout.media_select_row, null,
                    new String[]{
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media._ID
                    },
                    new int[]{
                            R.id.row_artist,
                            R.id.row_album,
                            R.id.row_title,
                            R.id.row_icon,
                    },
                    0
            ) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // Row views are recycled, so the background is set in both branches; otherwise
                    // a reused view would keep an earlier row's highlight.
                    if (position == mSelectedItem) {
                        v.setBackgroundResource(R.drawable.layout_background_selected);
                    } else {
                        v.setBackgroundResource(R.color.white);
                    }
                    return v;
                }
            };
            mediaListView.setAdapter(mAdapter);
            mediaListView.setItemsCanFocus(true);
            // A tap stops any running preview first, since the preview plays mSelectedFile, which
            // is about to change.
            mediaListView.setOnItemClickListener((parent, v, position, id) -> {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    stopPlaying();
                    play.setText(R.string.preview);
                }

                // The adapter's cursor is left on the last bound row, so point it at the tapped one
                mAdapter.getCursor().moveToPosition(position);
                updateUserSelection();

                // Set after updateUserSelection so the redraw from notifyDataSetChanged highlights
                // the new row.
                mSelectedItem = position;
                mAdapter.notifyDataSetChanged();
            });

            mExternalCursor = null;
            // The first query runs with no args, so onCreateLoader sees a null bundle and applies
            // no search filter.
            LoaderManager.getInstance(this).initLoader(EXTERNAL_CURSOR_ID, null, this);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }

        // Only the icon view is handled here: it loads album art for the bound row instead of
        // showing the ALBUM_ID number as text, and returning false for other views keeps the
        // default text binding.
        mAdapter.setViewBinder((view2, cursor, columnIndex) -> {
            if (view2.getId() == R.id.row_icon) {
                setSoundIconFromCursor((ImageView) view2, cursor);
                return true;
            }
            return false;
        });

        mFilter = view.findViewById(R.id.search);
        mFilter.setQueryHint("Search library...");
        if (mFilter != null) {
            // Each keystroke and each submit restart the query with the current text, so the list
            // follows the search box live.
            mFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    refreshListView();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    refreshListView();
                    return true;
                }
            });
        }

        play.setOnClickListener(btnClick);
        load.setOnClickListener(btnClick);
        // Both buttons stay disabled until a row is tapped, because their handlers use
        // mSelectedFile, which is null before then.
        play.setEnabled(false);
        load.setEnabled(false);
        return view;
    }

    /**
     * Reads path, title, album and artist from the cursor's current row, so the caller must first
     * move the cursor to the tapped position.
     */
    private void updateUserSelection() {
        Cursor cursor = mAdapter.getCursor();
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        String path = cursor.getString(columnIndex);
        String val = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        mTrackAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
        mTrackArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        mSelectedFile = new File(path);

        selectedTrackTitle.setText(val);
        play.setText(R.string.preview);
        play.setEnabled(true);
        load.setEnabled(true);

        // A hidden panel slides up on any tap, a visible panel slides down only when the same path
        // is tapped again, and a different track while visible only updates the title. Example:
        // tap A shows the panel, tap B keeps it shown, tap B again hides it.
        if (mControlsVisible == false) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up);
            mMediaPickerControl.startAnimation(animation);
            mMediaPickerControl.setVisibility(View.VISIBLE);
            mControlsVisible = true;
        } else if (path.equals(mLastSelection)) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);
            mMediaPickerControl.startAnimation(animation);
            mMediaPickerControl.setVisibility(View.GONE);
            mControlsVisible = false;
        }
        // Stored in every case so the next tap compares against this one.
        mLastSelection = path;
    }

    private View.OnClickListener btnClick = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.import_background) {
                if (mPlayer != null && mPlayer.isPlaying()) { //Stop player if it is already playing
                    stopPlaying();
                    play.setText(R.string.preview);
                }

                // The native check returns 0 for a supported file; any other value keeps the user
                // on this screen and shows a notice.
                if (LantazoNatives.SuperPoweredFileSupport(mSelectedFile.getAbsolutePath()) != 0) {
                    showFileSupportDialog();
                } else {
                    // The file is published through static settings and the shared view model
                    // before switching fragments, so it is already set when the recorder screen
                    // loads.
                    LantaZoSettings.mLantaZoFile = mSelectedFile;
                    LantaZoSettings.mLantaZoOn = true;
                    mLantazoViewModel.mFileSelectionDone.setValue(mSelectedFile);
                    mListener.loadFragmentByTag("FRAGMENT_TAG_RECORDER");
                }
            } else if (id == R.id.play) {
                // Preview acts as a toggle: a playing preview is released rather than paused, so
                // the next press starts from the beginning with a new player.
                if (mPlayer != null && mPlayer.isPlaying()) { //Stop player if it is already playing
                    stopPlaying();
                    play.setText(R.string.preview);
                } else {
                    // Set before starting, so a preview that fails to prepare puts it back.
                    play.setText(R.string.stop);
                    startPlaying(mSelectedFile);
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface, because the fragment navigates back to
        // the recorder through it.
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the detached activity.
        mListener = null;
    }

    private void setSoundIconFromCursor(ImageView view, Cursor cursor) {
        long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_audiotrack_black_28dp);

        Glide.with(this).load(albumArtUri).apply(options).into(view);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview stops when the fragment pauses, so audio does not go on after the user
        // leaves the screen.
        if (mPlayer != null && mPlayer.isPlaying()) {
            stopPlaying();
            play.setText(R.string.preview);
        }
    }

    private void refreshListView() {
        // restartLoader drops the previous query and runs onCreateLoader again with the new filter
        // text in the bundle.
        mExternalCursor = null;
        Bundle args = new Bundle();
        args.putString("filter", mFilter.getQuery().toString());

        LoaderManager.getInstance(this).restartLoader(EXTERNAL_CURSOR_ID, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Loader<Cursor> loader = null;
        Uri baseUri;
        String selection = "";
        String[] selectionArgs;
        String[] columns;
        String sortOrder;
        ArrayList<String> selectionArgsList = new ArrayList<String>();
        if (i == EXTERNAL_CURSOR_ID) {
            baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Builds one LIKE clause per supported extension, with the pattern %.ext as its arg;
            // the length check inserts OR only after the first clause, since the lone opening
            // parenthesis has length 1. With two extensions, mp3 and wav, the loop yields ((DATA
            // LIKE ?) OR (DATA LIKE ?)), the next lines add AND (DATA NOT LIKE ?), and the args
            // are %.mp3, %.wav and %espeak-data/scratch%, in placeholder order.
            selection = "(";
            columns = EXTERNAL_COLUMNS;
            for (String extension : SoundFile.getSupportedExtensions()) {
                selectionArgsList.add("%." + extension);
                if (selection.length() > 1) {
                    selection += " OR ";
                }
                selection += "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
            }
            selection = selection + ")";
            selection = "(" + selection + ") AND (" + MediaStore.Audio.Media.DATA + " NOT LIKE ?)";
            selectionArgsList.add("%espeak-data/scratch%");
            String filter = bundle != null ? bundle.getString("filter") : null;
            // A non-empty filter matches anywhere in title, artist or album, and its pattern is
            // added three times, once per placeholder; for example, abc becomes %abc%.
            if ((filter != null) && (filter.length() > 0)) {
                filter = '%' + filter + '%';
                selection = "(" + selection + " AND ((" +
                        MediaStore.Audio.Media.TITLE + " LIKE ?) OR" +
                        "(" + MediaStore.Audio.Media.ARTIST + " LIKE ?) OR" +
                        "(" + MediaStore.Audio.Media.ALBUM + " LIKE ?)" +
                        "))";
                selectionArgsList.add(filter);
                selectionArgsList.add(filter);
                selectionArgsList.add(filter);
            }
            selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
            // Sorted by TITLE_KEY, MediaStore's sort key derived from the title.
            sortOrder = MediaStore.Audio.Media.TITLE_KEY;

            loader = new CursorLoader(
                    getContext(),  // Parent activity context
                    baseUri,
                    columns,
                    selection,
                    selectionArgs,
                    sortOrder
            );
        }
        // Null for any id other than EXTERNAL_CURSOR_ID, which is the only loader this fragment
        // starts.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        if (id == EXTERNAL_CURSOR_ID) {
            mExternalCursor = cursor;
            // swapCursor does not close the old cursor; the loader owns and closes it.
            mAdapter.swapCursor(mExternalCursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called before the loader closes its cursor, so the adapter must stop using it here.
        mAdapter.swapCursor(null);
    }

    /**
     * Requires a non-null mPlayer, which the callers check first. It resets the label and frees
     * the player so that the next preview builds a new one.
     */
    private void stopPlaying() {
        play.setText(R.string.preview);
        mPlayer.release();
        mPlayer = null;
    }

    private void startPlaying(File mSelectedFile) {
        // Pauses a playing player, resumes an existing one, or creates and prepares a new one from
        // the file. The play button calls this only when nothing is playing, and because every
        // stop releases the player, mPlayer is then null and the create branch runs.
        if (mPlayer != null && mPlayer.isPlaying())
            mPlayer.pause();
        else {
            if (mPlayer != null) {
                mPlayer.start();
            } else {
                mPlayer = new MediaPlayer();
                // The stream is closed once the player holds the file; a player that fails to
                // prepare is released and the button goes back to preview.
                try (FileInputStream fis = new FileInputStream(mSelectedFile)) {
                    mPlayer.setDataSource(fis.getFD());
                    mPlayer.prepare();
                    mPlayer.start();
                } catch (IOException e) {
                    Log.e(TAG, "prepare() failed");
                    stopPlaying();
                }
            }
        }

        if (mPlayer != null) {
            // When the track ends, the player is released and the label returns to preview; no
            // listener is set when prepare failed and mPlayer is already null.
            mPlayer.setOnCompletionListener(mp -> {
                mPlayer.seekTo(0);
                stopPlaying();
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the highlight on return, while mSelectedFile and the enabled buttons are kept.
        mSelectedItem = -1;
    }

    private void showFileSupportDialog() {
        FragmentActivity activity = getActivity();
        // The dialog needs the activity's fragment manager, so nothing is shown when the fragment
        // is not attached.
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        Notification fd = Notification.newInstance("VoiceOver doesn't support processing this type of file. Please check help section");
        fd.show(fm, "Background Import");
    }
}
