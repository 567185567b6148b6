/*
 * Lists the audio recordings found in MediaStore and lets the user open one, go to favorites or
 * return to the recorder. onCreateView builds a RecyclerView around the inner AudioAdapter and
 * starts loader 0. onCreateLoader queries external audio whose data path matches a LIKE pattern,
 * newest first, and onLoadFinished hands the cursor to the adapter, which keeps it and closes the
 * one it replaces. Tapping a row posts that row's path to the activity-scoped LibraryViewModel and
 * asks the host to show the audio detail fragment. A request-code-1 result deletes the selected
 * file along with its favorite record and its MediaStore entry.
 */
package app.favorites;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrefen.sing.R;

import app.lantazo.util.AppUtils;
import com.zalrefen.sing.DatabaseHelper;

import com.zalrefen.sing.Interface.HomeActivityInterface;

import ui.viewmodel.LibraryViewModel;

import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import androidx.loader.content.Loader;

public class LibraryFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    RecyclerView recyclerView;
    AudioAdapter adapter;
    /**
     * -1 means no row; both are reset to -1 on pause and resume, and playingPosition also after a
     * delete.
     */
    int playingPosition = -1, lastPosition = -1;
    boolean pendingDelete = false;
    double playbackProgress = 0;

    /**
     * Target of the delete handled in onActivityResult; the file and its adapter position must be
     * set before that result arrives.
     */
    File selectedFile = null;
    int selectedPosition = -1;

    /**
     * When true, a confirmed delete also removes the favorites database row keyed by the file
     * name.
     */
    Boolean isFavorite = false;

    /**
     * Cursor the adapter reads rows from, replaced through swapCursor and changeCursor; null or
     * closed means an empty list.
     */
    private Cursor cursor;

    private HomeActivityInterface listener;

    private LibraryViewModel viewModel;

    private View.OnClickListener favClickListener = v -> openFavorites(v);

    /**
     * Acts only for the goFav view id. An existing FRG_FAVORITE fragment is reused, otherwise a
     * new FavoritesFragment is created; both branches replace fragmentContent and add a back-stack
     * entry.
     */
    private void openFavorites(View v) {
        if (v.getId() == R.id.goFav) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("FRG_FAVORITE");

            if (fragment == null) {
                transaction.replace(R.id.fragmentContent, new FavoritesFragment(), "FRG_FAVORITE");
                transaction.addToBackStack("FRG_FAVORITE");
                transaction.commit();

            } else {
                transaction.replace(R.id.fragmentContent, fragment, "FRG_FAVORITE");
                transaction.addToBackStack("FRG_FAVORITE");
                transaction.commit();
            }
        }
    }

    /**
     * Must be called only with a non-null player. The field is set to null after release so the
     * null check in onPause sees that no player is left.
     */
    private void stopPlayback() {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private MediaPlayer mediaPlayer = null;

    // used to read from mediastore
    String[] projection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DISPLAY_NAME,
    };

    ConstraintLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_library, container, false);

        // Activity-scoped, so the songsLive value posted by row clicks is visible to other
        // fragments that obtain LibraryViewModel from the same activity.
        viewModel =new ViewModelProvider(getActivity()).get(LibraryViewModel.class);

        recyclerView = rootView.findViewById(R.id.voList_recycler_view);

        ImageButton goFav = rootView.findViewById(R.id.goFav);
        layout = rootView.findViewById(R.id.mLibraryLayout);

        adapter = new AudioAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Tells RecyclerView that changes to the adapter's contents do not change the size of the
        // RecyclerView itself, so it can skip relaying out the view.
        recyclerView.setHasFixedSize(true);

        // start loading the recordings from the media store
        LoaderManager.getInstance(this).initLoader(0, null, this);

        goFav.setOnClickListener(favClickListener);

        rootView.findViewById(R.id.back).setOnClickListener(view -> openRecorder(view));

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        pendingDelete = false;
        playingPosition = -1;
        // make sure to stop playback
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
        }
    }

    @Override
    public void onResume() {
        pendingDelete = false;
        playingPosition = -1;
        AppUtils.applyThemeBackground(layout, getContext());
        super.onResume();
    }

    /**
     * Deletes MediaStore rows whose DATA column equals the file's absolute path. The ? placeholder
     * binds the path as an argument, so quotes in it need no escaping.
     */
    void removeFromMediaStore(File file) {
        String filePath = file.getAbsolutePath();
        String where = MediaStore.Audio.Media.DATA + " = ? ";
        String[] selectionArgs = { filePath };

        MediaStore.Audio.Media.getContentUriForPath( filePath );

        ContentResolver resolver = getActivity().getContentResolver();

        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
    }

    /**
     * Builds a CursorLoader over external audio that selects rows whose _data path matches the
     * pattern and sorts by DATE_ADDED descending, so the newest recording is at position 0; the
     * loader delivers its cursor to onLoadFinished.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        // Uri to access the database
        Uri uri;

        // In LIKE, '%' matches any run of characters and '_' any single one. So "%LantaZo_File%"
        // also matches a path containing "LantaZoXFile".
        String filter = "_data like ? ";

        String[] wildcard = { "%LantaZo_File%" };

        // From API level Q onward the external volume URI comes from
        // getContentUri(VOLUME_EXTERNAL); earlier levels use the fixed EXTERNAL_CONTENT_URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        // return a cursorLoader which will read from the database
        return new androidx.loader.content.CursorLoader(getContext(), uri, projection, filter, wildcard, MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with RESULT_OK confirms a delete. The file is removed first, then its
        // favorites row by file name when flagged, then its MediaStore row by path, and finally
        // the adapter is told the row at selectedPosition is gone.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            selectedFile.delete();
            if (isFavorite) {
                DatabaseHelper.getInstance(getContext()).removeItem(selectedFile.getName());
            }
            removeFromMediaStore(selectedFile);
            adapter.notifyItemRemoved(selectedPosition);
            playingPosition = -1;
            pendingDelete = false;
            // Clearing the flag keeps a later delete from touching the favorites table unless the
            // flag is set again.
            isFavorite = false;

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(getParentFragment());
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement HomeActivityInterface; any other host fails here with a
        // RuntimeException naming it.
        if (context instanceof HomeActivityInterface) {

            listener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException
                    (context.toString() + " must implement HomeActivityInterface");
        }
    }

    private void openRecorder(View view) {
        // The host shows the recorder fragment by its tag.
        listener.showFragment("FRAGMENT_TAG_RECORDER");
    }

    /**
     * Typed helper reached from the Object overload below; changeCursor closes whichever cursor
     * the list showed before.
     */
    public void onLoadFinished(Loader loader, Cursor cursor) {
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader resets; the old cursor is closed, and with a
        // null cursor getItemCount reports 0.
        adapter.changeCursor(null);
    }

    /**
     * Because the class implements the raw LoaderCallbacks type, this Object signature is the
     * callback that is actually invoked; it casts the data and forwards it.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onLoadFinished(loader, (Cursor) data);
    }


    /**
     * Adapter backed directly by the fragment's cursor field rather than a list; each row is read
     * from the cursor when it is bound.
     */
    public class AudioAdapter extends RecyclerView.Adapter {

        /**
         * Keeps the bound row's path and File, so a click handler uses the data of whichever row
         * the holder currently shows.
         */
        public class AudioViewHolder extends RecyclerView.ViewHolder {

            ConstraintLayout itemLayout;
            ImageView albumArtView;
            private TextView titleView;
            private TextView artistView;
            private TextView albumView;
            File file = null;
            String path = null;

            AudioViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.sa_title);
                artistView = itemView.findViewById(R.id.sa_artist);
                albumView = itemView.findViewById(R.id.sa_album);
                albumArtView = itemView.findViewById(R.id.sa_ablum_art);
                itemLayout = itemView.findViewById(R.id.library_audio);
            }
        }

        /**
         * The holder's path is read at click time, so a recycled holder opens the row it currently
         * shows.
         */
        private void openAudioDetails (AudioViewHolder holder, View v) {
            // change tracks
            viewModel.songsLive.postValue(holder.path);

            // postValue hands the path to the main thread later rather than setting it at once,
            // and the host switches screens right after.
            listener.showFragment("FRAGMENT_TAG_LIBRARY_AUDIO");
        }

        /**
         * Returns null when the same cursor is passed again, so changeCursor never closes the
         * cursor still in use; otherwise it returns the previous cursor, possibly null, for the
         * caller to close.
         */
        private Cursor swapCursor(Cursor aCursor) {
            if (cursor == aCursor) {
                return null;
            }

            Cursor oldCursor = cursor;

            cursor = aCursor;

            // notifyDataSetChanged() runs only for a non-null cursor.
            if (aCursor != null) {
                notifyDataSetChanged();
            }

            return oldCursor;
        }

        public void changeCursor(Cursor cursor) {
            Cursor oldCursor = swapCursor(cursor);

            if (oldCursor != null) {
                oldCursor.close();
            }
        }

        public void bindAudioItem(AudioViewHolder holder, final int position) {

            // A position the cursor cannot move to leaves the holder showing whatever it displayed
            // before.
            if (!cursor.moveToPosition(position)) {
                return;
            }

            int column;

            // write data path
            column = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            holder.path = cursor.getString(column);

            if (holder.path != null) holder.file = new File(holder.path);

            // write song title
            column = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);

            // Example of the fallback below: a file named take1.m4a is shown with the title take1.
            String title = cursor.getString(column);

            if (title != null ) {
                holder.titleView.setText(title);

            } else {
                // fall back to the file name without its extension
                String filename = holder.file.getName();
                holder.titleView.setText(filename.substring(0, filename.lastIndexOf('.')));
            }

            // write song artist
            column = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            String artist = cursor.getString(column);
            if (artist != null) {
                holder.artistView.setText(artist);
            } else {
                // Artist and album show placeholder text when their column is null.
                holder.artistView.setText("<unknown artist>");
            }

            // write album name
            column = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            String album = cursor.getString(column);
            if (album != null) {
                holder.albumView.setText(album);
            } else {
                holder.albumView.setText("<unknown album>");
            }

            // write album art
            column = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            // The album id becomes the last path segment of the album art content URI; for
            // example, id 12 is appended as segment 12.
            long id = cursor.getLong(column);

            Uri albumArt = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), id);
            RequestOptions options = new RequestOptions().centerCrop();

            // Glide loads the image asynchronously, center-cropped into the row's image view, with
            // the request tied to the activity's lifecycle.
            com.bumptech.glide.Glide.with(getActivity())
                    .load(albumArt)
                    .apply(options)
                    .into(holder.albumArtView);

            // setup clicking actions
            holder.itemLayout.setOnClickListener(v -> openAudioDetails(holder, v));
         }

        @Override
        public AudioViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

            // The row is inflated against the parent for layout params but not attached;
            // RecyclerView attaches it itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_audio_library, parent, false);

            return new AudioViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // A null or closed cursor counts as an empty list, which is the state before the first
            // load and after onLoaderReset.
            if (cursor == null || cursor.isClosed()) {
                return 0;
            }

            return cursor.getCount();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The cast holds because onCreateViewHolder creates only AudioViewHolder instances.
            bindAudioItem((AudioViewHolder) holder, position);
        }
    }

}
