/*
 * Lists the user's recordings from MediaStore through a CursorLoader that filters audio rows by
 * file path, newest first. The loader hands each new cursor to the adapter's changeCursor, which
 * swaps it in and closes the one it replaces. Tapping a row posts that file's path to an
 * activity-scoped LibraryViewModel and asks the host activity to show the audio-detail fragment.
 * Deletion goes through a DeleteFile dialog whose result returns to onActivityResult, which
 * removes the file, its favourites entry and its MediaStore row. The empty-library note is toggled
 * from the storage directory listing, and the host activity must implement HomeActivityInterface.
 */
package com.zalrefen.sing.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalrefen.sing.DatabaseHelper;
import com.zalrefen.sing.Interface.HomeActivityInterface;
import com.zalrefen.sing.R;
import com.zalrefen.sing.LantazoUtils;
import com.zalrefen.sing.dialog.DeleteFile;
import com.zalrefen.sing.viewmodels.LibraryViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This fragment is part of library category. Shows User Interface to display LantaZo audio files
 * recorded by user.
 */

public class FragmentLibrary extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    ConstraintLayout mLibraryLayout ;
    RecyclerView mRecyclerView;
    TextView mEmptyView;
    private static String TAG = "SA_LIBRARY";
    /**
     * -1 means no row is expanded; onPause and onResume both reset to this.
     */
    int mExpandedPosition = -1;
    int mPrev = -1;
    boolean isRowExpanded = false;
    double timeElapsed = 0;
    /**
     * mSelectedFile, mPosition and mIsFav are read by onActivityResult when a delete is confirmed:
     * the file to remove, the adapter position to drop, and whether a favourites entry also
     * exists.
     */
    File mSelectedFile = null;
    int mPosition = -1 ;
    Boolean mIsFav = false;
    AudioLibraryAdapter mMediaStoreAdapter ;
    /**
     * The loader id identifies this query within the fragment's LoaderManager; initLoader with the
     * same id reconnects to an existing loader instead of starting a new query.
     */
    private static final int MEDIASTORE_LOADER_ID = 0;
    /**
     * Held by the adapter; replaced only through changeCursor, which closes the previous cursor.
     */
    private Cursor mMediaStoreCursor;
    /**
     * Scoped to the activity, so other fragments of the same activity get this same instance and
     * can observe what this list posts.
     */
    private LibraryViewModel mLibraryViewModel;



    /**
     * Request code given to setTargetFragment and matched in onActivityResult to recognise the
     * delete dialog's answer.
     */
    public static final int DELETE_VOICEOVER_FILE_DIALOG = 1;

    public FragmentLibrary() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library, container, false);
        mLibraryViewModel = new ViewModelProvider(getActivity()).get(LibraryViewModel.class);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.voList_recycler_view);
        mEmptyView    = (TextView) view.findViewById(R.id.voListEmpty);
        ImageButton go_to_fav = (ImageButton) view.findViewById(R.id.goFav);
        mLibraryLayout  = (ConstraintLayout)view.findViewById(R.id.mLibraryLayout) ;

        mMediaStoreAdapter = new AudioLibraryAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mMediaStoreAdapter);
        // Item changes do not alter the RecyclerView's own size, so it can skip a full relayout on
        // adapter updates.
        mRecyclerView.setHasFixedSize(true);

        // On the first call this runs onCreateLoader. After a configuration change it reattaches
        // to the existing loader and delivers its last cursor to onLoadFinished again.
        LoaderManager.getInstance(this).initLoader(MEDIASTORE_LOADER_ID, null, (LoaderManager.LoaderCallbacks<Cursor>) this);

        go_to_fav.setOnClickListener(btnClickListener);
        return view;
    }


    @Override
    public void onPause() {
        /**** collapse the expanded view **/

        super.onPause();
        isRowExpanded = false;
        mExpandedPosition = -1;

        /*** if user has paused it while playing back, terminate playback **/
        if(mPlayer != null && mPlayer.isPlaying()){
            // stopPlaying releases the player and clears mPlayer, so a later startPlaying builds a
            // fresh one.
            stopPlaying();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity without HomeActivityInterface fails at attach time rather than on the
        // first row click.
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
        // Cleared on detach so the fragment keeps no reference to an activity it no longer belongs
        // to.
        mListener = null;
    }

    private HomeActivityInterface mListener ;
    private MediaPlayer mPlayer = null;

    /**
     * Acts as a toggle. A playing player is paused, and an existing paused player resumes without
     * looking at the file argument. Only when there is no player is a new one built from the given
     * file. Example: the first call with file A plays A, the second pauses it, and a third call
     * with file B resumes A.
     */
    private void startPlaying(File file) {
        if(mPlayer != null && mPlayer.isPlaying()){
            mPlayer.pause();
        }else if(mPlayer != null){
            mPlayer.start();
        }else {
            mPlayer = new MediaPlayer();
            try {

                // MediaPlayer's documentation allows closing the descriptor once setDataSource
                // returns, so the stream is closed before prepare.
                FileInputStream in = new FileInputStream(file);
                mPlayer.setDataSource(in.getFD());
                in.close();
                // prepare is synchronous and blocks until the data is ready; start must come after
                // it.
                mPlayer.prepare();
                mPlayer.start();

            } catch (IOException e) {
                Log.e(TAG, "prepare() failed" + e);
                // The unprepared player is let go, so the next startPlaying builds a new one.
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    /**
     * Requires a non-null mPlayer; onPause checks this before calling.
     */
    private void stopPlaying() {
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Also requires a non-null mPlayer; it flips between paused and playing.
     */
    private void pausePlaying() {

        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
    }
    private int[] LayoutBackground = {R.drawable.sa_reverb_layout} ;

    @Override
    public void onResume() {
        // Returning to the screen collapses any expanded row and re-checks the storage directory,
        // because recordings may have changed while away.
        isRowExpanded = false;
        mExpandedPosition = -1;
        updateEmptyList();
        LantazoUtils.setTheme(mLibraryLayout, getContext()) ;

        super.onResume();
    }

    private void deleteVoiceOverFile() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DeleteFile dialog = DeleteFile.newInstance("  Delete?");
        // The target fragment routes the dialog's result to this fragment's onActivityResult with
        // DELETE_VOICEOVER_FILE_DIALOG.
        dialog.setTargetFragment(FragmentLibrary.this, DELETE_VOICEOVER_FILE_DIALOG);
        dialog.show(fm, "Delete Session");
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Process user's input
        if(requestCode == DELETE_VOICEOVER_FILE_DIALOG && resultCode == Activity.RESULT_OK) {
            // Order of cleanup: file on disk, then the favourites row keyed by file name, then the
            // MediaStore row, then the adapter row at mPosition. getName only reads the stored
            // path, so it still works after the file is gone.
            mSelectedFile.delete();
            if (mIsFav) {
                DatabaseHelper db = DatabaseHelper.getInstance(getContext());
                db.removeItem(mSelectedFile.getName());
            }
            deleteEntryFromMediaStore(mSelectedFile);
            mMediaStoreAdapter.notifyItemRemoved(mPosition);
            mExpandedPosition = -1;
            isRowExpanded = false;
            mIsFav = false;
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(getParentFragment());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            mEmptyView.setText("Time for creation !!");
        }
    }

    void deleteEntryFromMediaStore(File file) {

        // MediaStore's DATA column holds the absolute path, so the same form is used for matching.
        String path =  file.getAbsolutePath();
        String[] selectionArgs = new String[]{path};

        Uri deleteUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver contentRslv = getActivity().getContentResolver();
        // The path is bound through the "?" placeholder, so quotes or other SQL characters in a
        // file name cannot change the query.
        contentRslv.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + " = ? ", selectionArgs);
        // The empty note follows the directory contents rather than the cursor, so it updates as
        // soon as the file is gone.
        updateEmptyList();

    }

    /**
     * Visibility is decided from the recordings directory, not from the MediaStore cursor, so the
     * two can briefly disagree until the loader reloads.
     */
    private void updateEmptyList() {
        // File.list() returns null when the directory is missing or cannot be read, and an empty
        // array when it holds no recordings; both show the empty-library note.
        String[] list = LantazoUtils.getStorageDir(getContext()).list();
        if(list==null || list.length == 0){
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setText(getResources().getString(R.string.empty_library_note));
        }else{
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, @Nullable Bundle args) {

        // The % wildcards match any path that contains LantaZo_File. Results come newest first
        // by DATE_ADDED.
        String selection = MediaStore.Audio.Media.DATA + " like ? ";
        String[] selectionArgs = new String[] {"%SingAlong_File%"};

        // The query runs off the main thread and its cursor arrives in onLoadFinished; the
        // projection lists the only columns the adapter can read.
        return new CursorLoader(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,selection,selectionArgs,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The new cursor replaces the old one, which changeCursor closes, and every row rebinds.
        mMediaStoreAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // A null cursor makes getItemCount return 0, so no row reads from a cursor the loader is
        // releasing.
        mMediaStoreAdapter.changeCursor(null);
    }

    /**
     * Every column that onBindViewHolder reads by name must be listed here. A missing column makes
     * getColumnIndex return -1, and reading that index fails.
     */
    String[] projection = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DISPLAY_NAME
    };

    public class AudioLibraryAdapter extends RecyclerView.Adapter<AudioLibraryAdapter.AudioViewHolder> {

        @NonNull
        @Override
        public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            /***** Creates the Views and Viewholders to be needed to display the items *****/

            Context context = viewGroup.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view;

            view = inflater.inflate(R.layout.list_audio_library,viewGroup,false);
            return new AudioViewHolder(view);
        }

        /***** Call this Function everytime to display the items with new data *********/
        @Override
        public void onBindViewHolder(@NonNull AudioViewHolder audioViewHolder, int i) {

            // moveToPosition returns false for an out-of-range position; the holder is then left
            // with whatever it showed before.
            if (!mMediaStoreCursor.moveToPosition(i))
            {
                return;
            }

            audioViewHolder.file_path = mMediaStoreCursor.getString(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.DATA));

            // The File is built only when MediaStore has a path for the row.
            if(audioViewHolder.file_path != null)
                audioViewHolder.selected_file  = new File(audioViewHolder.file_path);

            String title = mMediaStoreCursor.getString(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

            if(title != null )
                audioViewHolder.title.setText(title);
            else{
                // Without a title, the file name minus its extension is shown, for example
                // "take1.mp3" becomes "take1".
                String fileName = audioViewHolder.selected_file.getName();
                String newFileName =  fileName.substring(0,fileName.lastIndexOf('.'));
                audioViewHolder.title.setText(newFileName);
            }

            String artist = mMediaStoreCursor.getString(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

            if(artist != null )
                audioViewHolder.artist.setText(artist);
            else audioViewHolder.artist.setText("<unknown artist>");

            String album = mMediaStoreCursor.getString(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

            if(album != null )
                audioViewHolder.album.setText(album);
            else audioViewHolder.album.setText("<unknown album>");

            long album_Id = mMediaStoreCursor.getLong(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

            Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
            // The album id is appended as the last path segment of the album-art URI, so album id
            // 12 gives a URI ending in /12.
            Uri albumArtUri = ContentUris.withAppendedId(artworkUri, album_Id);

            RequestOptions options = new RequestOptions()
                    .centerCrop();
            // Glide loads asynchronously and replaces any earlier request on the same ImageView,
            // so a recycled row does not show the previous row's art; centerCrop fills the view.
            Glide.with(getActivity())
                    .load(albumArtUri)
                    .apply(options)
                    .into(audioViewHolder.albumArt);

            audioViewHolder.audioLayout.setOnClickListener(view -> {
                // postValue delivers on the main thread later, which is why the path is posted
                // before the host switches fragments; the detail fragment reads it from the shared
                // ViewModel.
                mLibraryViewModel.mUpdateAudioInfo.postValue(audioViewHolder.file_path);
                mListener.loadFragmentByTag("FRAGMENT_TAG_LIBRARY_AUDIO");
            });

        }

        @Override
        public int getItemCount()
        {
            // A closed cursor is treated like no cursor, so the list shows zero rows instead of
            // reading from it.
            if(mMediaStoreCursor == null || mMediaStoreCursor.isClosed())
            {
                return 0;
            }
            else return mMediaStoreCursor.getCount();
        }

        private Cursor swapCursor(Cursor c)
        {
            // Returning null when the cursor is unchanged stops changeCursor from closing the
            // cursor that is still in use.
            if (mMediaStoreCursor == c)
            {
                return null;	/* No need to swap if it is the same */
            }

            Cursor previous = mMediaStoreCursor;
            mMediaStoreCursor = c;	/* The input passed is set to mMediaStoreCursor */

            /* Calling notifyDataSetChanged also for a null cursor, so the rows it showed go */
            this.notifyDataSetChanged();

            // The previous cursor is handed back unclosed; closing it is left to the caller.
            return previous;
        }
        /**
         * Public entry used by the loader callbacks. Example: if cursor A is current and B
         * arrives, B becomes current and A is closed; passing B again closes nothing.
         */
        public void changeCursor(Cursor cursor) {
            Cursor old = swapCursor(cursor);
            if (old != null) {
                old.close();
            }
        }

        /**
         * Looks up the row's views once per holder. file_path and selected_file carry the bound
         * row's data for its click listener.
         */
        public class AudioViewHolder extends RecyclerView.ViewHolder {

            File selected_file = null;
            String file_path = null ;
            private TextView title;
            private TextView artist;
            private TextView album;
            ImageView albumArt;
            ConstraintLayout audioLayout;

            AudioViewHolder(View view) {

                super(view);
                title  = (TextView)view.findViewById(R.id.sa_title);
                artist = (TextView)view.findViewById(R.id.sa_artist);
                album  = (TextView)view.findViewById(R.id.sa_album);
                albumArt = (ImageView)view.findViewById(R.id.sa_ablum_art);
                audioLayout = (ConstraintLayout)view.findViewById(R.id.library_audio);
            }
        }

    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens favourites, reusing an existing instance found under its tag. The back-stack
            // entry lets Back return to the library.
            if (view.getId() == R.id.goFav) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("FRG_FAVORITE");
                if (frag == null) {
                    transaction.replace(R.id.fragmentContent, new FragmentFavorite(), "FRG_FAVORITE");
                    transaction.addToBackStack("FRG_FAVORITE");
                    transaction.commit();
                } else {
                    transaction.replace(R.id.fragmentContent, frag, "FRG_FAVORITE");
                    transaction.addToBackStack("FRG_FAVORITE");
                    transaction.commit();
                }
            }
        }
    };
}
