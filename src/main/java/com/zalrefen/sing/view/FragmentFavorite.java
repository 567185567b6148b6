/*
 * Shows the user's favourite recordings as rows in a RecyclerView. Names come from DatabaseHelper,
 * each row maps to a file in the app storage directory, and MediaStore supplies its title, artist,
 * album and album art. One MediaPlayer and one expanded row are shared through fragment fields
 * (mPlayer, mExpandedPosition, mPrev, isRowExpanded), which the adapter reads and changes while
 * binding and handling taps. Rows can play or pause with a live seek bar, toggle favourite
 * (unfavouriting drops the row), share the file or record a delete that onActivityResult carries
 * out. onPause stops playback and collapses the list, and onResume collapses it and reapplies the
 * theme.
 */
package com.zalrefen.sing.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalrefen.sing.DatabaseHelper;
import com.zalrefen.sing.R;
import com.zalrefen.sing.LantazoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FragmentFavorite extends Fragment {

    /**
     * Request code that onActivityResult must see, together with RESULT_OK, before it deletes the
     * file recorded by a row's delete button.
     */
    public static final int DELETE_VOICEOVER_FAV_DIALOG = 1;
    public static final int NEW_VOICEOVER_SESSION_DIALOG = 2;
    /**
     * Log tag used by every Log call in this fragment and its adapter.
     */
    private String TAG = "FAVLIST";
    ConstraintLayout mFavoritelayout;
    RecyclerView mRecyclerView;
    FAVListAdapter myAdapter;
    TextView mEmptyView;
    private String VODir;
    private ImageButton goTolibrary;
    private ProgressDialog dialog;
    /**
     * The adapter is given this same list instance, so changes made here by prepareFAVList,
     * onActivityResult or the favourite toggle are what the adapter counts and binds. Entries are
     * file names relative to VODir.
     */
    private List<String> FAVList = new ArrayList<>();
    /**
     * Adapter position of the row that is open or being toggled, or -1 for none. onPause, onResume
     * and a completed delete reset it.
     */
    private int mExpandedPosition = -1;
    /**
     * Position of the row that was expanded before the last row tap, set so that row's rebind can
     * stop playback. It is cleared to -1 once that rebind uses it.
     */
    int mPrev = -1;
    /**
     * The single player shared by all rows, null when nothing is loaded. stopPlaying releases it
     * and sets it back to null.
     */
    private MediaPlayer mPlayer = null;
    private boolean isRowExpanded = false;
    /**
     * Last playback position in milliseconds, read by the seek-bar updater and reset to 0 when the
     * previous row stops.
     */
    private double timeElapsed = 0;
    /**
     * File, position and favourite flag captured by a row's delete button, which onActivityResult
     * needs once the delete is confirmed.
     */
    File mSelectedFile = null;
    int mPosition = -1;
    Boolean mIsFav = false;
    private int[] LayoutBackground = new int[]{
            R.drawable.sa_reverb_layout
    };

    /**
     * Columns requested per row in onBindViewHolder. Only title, artist, album and album id are
     * read from the cursor.
     */
    String[] projection = new String[]{
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media._ID
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_favorites, container, false);

        // Root layout kept so onResume can reapply the theme to it.
        mFavoritelayout = v.findViewById(R.id.mFavoritelayout);

        goTolibrary = (ImageButton) v.findViewById(R.id.goLibrary);

        //Recycler View
        mRecyclerView = v.findViewById(R.id.voFavList_recycler_view);
        mEmptyView = v.findViewById(R.id.voFavListEmpty);
        // The adapter wraps the fragment's list while it is still empty; prepareFAVList fills it
        // below.
        myAdapter = new FAVListAdapter(FAVList);
        LinearLayoutManager mFavList = new LinearLayoutManager(getActivity());
        mFavList.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mFavList);
        // Dividers follow the layout manager's vertical orientation.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), mFavList.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setAdapter(myAdapter);


        // This has to run after the adapter exists, because prepareFAVList calls
        // myAdapter.notifyDataSetChanged.
        prepareFAVList();
        mRecyclerView.setHasFixedSize(true);

        goTolibrary.setOnClickListener(favClickListener);

        return v;
    }

    @Override
    public void onPause() {
        // Clearing the expansion state means no row reopens on return. Only a player that is
        // actually playing is stopped and released here.
        super.onPause();
        isRowExpanded = false;
        mExpandedPosition = -1;
        if (mPlayer != null && mPlayer.isPlaying()) {
            stopPlaying();
        }
    }

    @Override
    public void onResume() {
        // Expansion state is reset again because the fragment can resume without being recreated.
        super.onResume();
        isRowExpanded = false;
        mExpandedPosition = -1;
        LantazoUtils.setTheme(mFavoritelayout, getContext());
    }

    /**
     * Swaps the list and the empty message based on FAVList size. A null list is treated like a
     * non-empty one, so the list stays visible.
     */
    private void updateEmptyList() {
        if (FAVList != null) {
            if (FAVList.isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }

    }

    /**
     * Acts as a toggle. A playing player is paused, an existing idle one resumes, and a new player
     * is built from the file descriptor and prepared synchronously only when mPlayer is null; one
     * that fails to prepare is released and mPlayer stays null.
     */
    private void startPlaying(File selected_file) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        } else if (mPlayer != null) {
            mPlayer.start();
        } else {
            mPlayer = new MediaPlayer();
            try {
                FileInputStream fis = new FileInputStream(selected_file);
                mPlayer.setDataSource(fis.getFD());
                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
                // The unprepared player is let go, so the next tap builds a new one.
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    /**
     * Requires a non-null mPlayer, and every caller checks that first. Afterwards mPlayer is null,
     * so the next startPlaying builds a fresh player.
     */
    private void stopPlaying() {
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Toggles a player that already exists. The play button calls it only while playing, so in
     * practice it pauses.
     */
    private void pausePlaying() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
    }

    /**
     * Reloads the whole list from DatabaseHelper.getList. VODir is computed first because every
     * bind builds its file path from it.
     */
    private void prepareFAVList() {
        VODir = LantazoUtils.getStorageDir(getContext()).getAbsolutePath();

        FAVList.clear();
        // The adapter is told about the cleared list before the refill, and again after it.
        myAdapter.notifyDataSetChanged();

        FAVList.addAll(DatabaseHelper.getInstance(getContext()).getList());
        updateEmptyList();
        myAdapter.notifyDataSetChanged();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on the delete request with RESULT_OK. It works from mSelectedFile, mPosition
        // and mIsFav, which the row's delete button stored beforehand.
        if (requestCode == DELETE_VOICEOVER_FAV_DIALOG && resultCode == Activity.RESULT_OK) {
            mSelectedFile.delete();
            if (mIsFav) {
                // This must come before the list removal, since it looks up the name at mPosition.
                // For example, with mPosition 2 it removes item 2's name from the database, then
                // list entry 2, then notifies removal at 2.
                DatabaseHelper.getInstance(getContext()).removeItem(FAVList.get(mPosition));
            }
            FAVList.remove(mPosition);
            // The MediaStore row is removed by the file's absolute path, the same key
            // onBindViewHolder queries with.
            deleteEntryFromMediaStore(mSelectedFile);

            myAdapter.notifyItemRemoved(mPosition);
            // The expansion state is cleared because positions after the removed row have shifted
            // down by one.
            mExpandedPosition = -1;
            isRowExpanded = false;
            mIsFav = false;
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(this.getParentFragment());
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);

            updateEmptyList();
        }
    }

    /**
     * Deletes rows in the external audio table whose DATA column equals the file's absolute path,
     * then refreshes the empty-list view.
     */
    void deleteEntryFromMediaStore(File deletedFile) {
        String deletedFilePath = deletedFile.getAbsolutePath();
        String[] selectionArgs = new String[]{deletedFilePath};
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(deletedFilePath);
        ContentResolver contentResolver = getActivity().getContentResolver();
        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + " = ? ", selectionArgs);
        updateEmptyList();
    }

    /**
     * Navigates to the library screen. The FRG_LIBRARY fragment is reused if the fragment manager
     * still has it, otherwise a new one is created. Both paths replace fragmentContent and add the
     * transaction to the back stack, so Back returns here.
     */
    private View.OnClickListener favClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Here we have to go back to main library screen
            if (v.getId() == R.id.goLibrary) {
                Log.e(TAG, "Go to Lib");

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment mLibFragment = getActivity().getSupportFragmentManager().findFragmentByTag("FRG_LIBRARY");
                if (mLibFragment == null) {
                    transaction.replace(R.id.fragmentContent, new FragmentLibrary(), "FRG_LIBRARY");
                    transaction.addToBackStack("FRG_LIBRARY");
                    transaction.commit();
                } else {
                    transaction.replace(R.id.fragmentContent, mLibFragment, "FRG_LIBRARY");
                    transaction.addToBackStack("FRG_LIBRARY");
                    transaction.commit();
                }
            }
        }
    };

    //ListRecyler view Adapter
    public class FAVListAdapter extends RecyclerView.Adapter<FAVListAdapter.FavListViewHolder> {

        /**
         * Created with no looper argument, so it posts to the thread that built the adapter. That
         * is the main thread, because the adapter is created in onCreateView. It drives the 100 ms
         * seek-bar refresh.
         */
        Handler durationHandler = new Handler();
        /**
         * The fragment's own FAVList instance, passed in the constructor.
         */
        private List<String> FAVList;

        FAVListAdapter(List<String> FAVList) {
            this.FAVList = FAVList;
        }

        @Override
        public FAVListAdapter.FavListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_favorite, parent, false);
            return new FAVListAdapter.FavListViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final FAVListAdapter.FavListViewHolder holder, final int position) {
            final String selectedItem = FAVList.get(position);
            holder.title.setText(selectedItem);

            try {
                // The row's file is VODir joined with the stored name, and the play, share and
                // delete listeners all use this holder field.
                holder.selected_file = new File(VODir + File.separator + FAVList.get(position));
                String filePath = holder.selected_file.getAbsolutePath();
                ContentResolver contentResolver = getActivity().getContentResolver();
                Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                        MediaStore.Audio.Media.DATA + " = ? ", new String[]{filePath}, MediaStore.Audio.Media.TITLE + " ASC");


                // With no matching MediaStore row, the cursor is closed and the bind returns
                // early, leaving only the stored name on the row.
                if (cursor == null || cursor.getCount() == 0) {
                    Log.e(TAG, "Failed to retrieve");
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                cursor.moveToFirst();

                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                // A missing title falls back to the file name without its extension, for example
                // "take1.wav" gives "take1". A name with no dot makes lastIndexOf return -1,
                // substring throws, and the outer catch logs it.
                if (title == null) {
                    String file_name = holder.selected_file.getName();
                    int file_ext_pos = file_name.lastIndexOf('.');
                    title = file_name.substring(0, file_ext_pos);
                    holder.title.setText(title);
                } else {
                    holder.title.setText(title);
                }

                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

                if (artist != null) {
                    holder.artist.setText(artist);
                } else {
                    // Placeholder text is used when MediaStore has no artist, and likewise for
                    // album below.
                    holder.artist.setText("<unknown artist>");
                }

                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                if (album != null) {
                    holder.album.setText(album);
                } else {
                    holder.album.setText("<unknown album>");
                }


                holder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));


                // The favourite state is re-read from the database on every bind. It sets the
                // heart icon, and the favourite click handler decides from it.
                holder.isFav = DatabaseHelper.getInstance(getContext()).isItemPresent(FAVList.get(position));
                if (holder.isFav) {
                    holder.saFav.setBackgroundResource(R.drawable.ic_favorite_24dp);
                } else {
                    holder.saFav.setBackgroundResource(R.drawable.ic_favorite_border_black_24dp);
                }

                // The album id is read before the cursor is closed. That is the last column used,
                // so the close comes right after it.
                int colid = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                long thisalbumId = cursor.getLong(colid);
                cursor.close();


                // The album-art URI is the MediaStore album art base URI with the album id
                // appended, for example id 7 gives .../albumart/7. Glide loads it center-cropped
                // into the row.
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, thisalbumId);
                RequestOptions myOptions = new RequestOptions()
                        .centerCrop();

                Glide.with(getActivity())
                        .load(albumArtUri)
                        .apply(myOptions)
                        .into(holder.favAlbumArt);


                // Expansion is driven by the shared isRowExpanded flag. Each bind of the row at
                // mExpandedPosition flips it, so one bind expands the row and resets its controls,
                // and the next collapses it and releases the player. A tap on another row clears
                // the flag first.
                if (position == mExpandedPosition) {
                    // Opening resets the row's controls: the duration text, seek bar and elapsed
                    // time go to zero and the play icon is restored. With 0 ms the format gives
                    // minutes 0 and seconds 0 - 0, which prints "0:0".
                    if (isRowExpanded == false) {
                        Log.e(TAG, "Set visible");
                        holder.favRowDetails.setVisibility(View.VISIBLE);

                        holder.tvDuration.setText(String.format(Locale.US, "%d:%d",
                                TimeUnit.MILLISECONDS.toMinutes((long) 0),
                                TimeUnit.MILLISECONDS.toSeconds((long) 0) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) 0))
                        ));

                        holder.seekBar.setProgress(0);

                        holder.tvET.setText("0:0");
                        holder.play.setBackgroundResource(R.drawable.ic_play_circle_outline_black_24dp);

                        // The setTextAppearance form that takes a Context is used below API 23
                        // (M), and the single-argument form from M on.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            holder.title.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
                        } else {
                            holder.title.setTextAppearance(android.R.style.TextAppearance_Medium);
                        }

                        holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                        holder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                        isRowExpanded = true;
                    } else {
                        //stop if playing
                        if (mPlayer != null) {
                            // Closing the open row releases the player whether it is playing or
                            // paused.
                            stopPlaying();
                        }


                        holder.favRowDetails.setVisibility(View.GONE);

                        holder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            holder.title.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                        } else {
                            holder.title.setTextAppearance(android.R.style.TextAppearance_Small);
                        }

                        holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                        isRowExpanded = false;

                    }
                } else {
                    // Stop the player if playing, only when this is the row that was open before
                    // the last row tap; rows bound while scrolling leave playback alone.
                    if (position == mPrev) {
                        // Clearing mPrev means only the first rebind of that position after a tap
                        // can stop playback.
                        mPrev = -1;
                        if (mPlayer != null && mPlayer.isPlaying()) {
                            stopPlaying();
                            holder.seekBar.setProgress(0);
                            timeElapsed = 0;
                        }
                    }

                    holder.title.setTypeface(Typeface.DEFAULT_BOLD);


                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        holder.title.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                    } else {
                        holder.title.setTextAppearance(android.R.style.TextAppearance_Small);
                    }

                    holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                    Log.e(TAG, "Set Gone");
                    holder.favRowDetails.setVisibility(View.GONE);
                }
                //Play Methods
                holder.play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPlayer != null && mPlayer.isPlaying()) {
                            pausePlaying();
                            holder.play.setBackgroundResource(R.drawable.ic_play_circle_outline_black_24dp);
                        } else {
                            startPlaying(holder.selected_file);
                            holder.play.setBackgroundResource(R.drawable.ic_pause_circle_outline_black_24dp);

                            // The runnable reposts itself every 100 ms while mPlayer is non-null.
                            // Each run sets the seek bar maximum to the duration and its progress
                            // to the current position. Elapsed time is shown as minutes and
                            // leftover seconds without padding, so 65000 ms gives "1:5". Once
                            // stopPlaying nulls mPlayer, the next run stops reposting.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mPlayer != null) {
                                        holder.seekBar.setMax(mPlayer.getDuration());
                                        timeElapsed = mPlayer.getCurrentPosition();
                                        holder.seekBar.setProgress((int) timeElapsed);
                                        durationHandler.postDelayed(this, 100);

                                        holder.tvET.setText(String.format(Locale.US, "%d:%d",
                                                TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed),
                                                TimeUnit.MILLISECONDS.toSeconds((long) timeElapsed) -
                                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed))
                                        ));

                                    }
                                }
                            });

                            // startPlaying leaves mPlayer null if preparing fails, so the
                            // completion listener is attached only when a player exists. On
                            // completion it only restores the play icon.
                            if (mPlayer != null) {
                                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        holder.play.setBackgroundResource(R.drawable.ic_play_circle_outline_black_24dp);
                                    }
                                });
                            }
                        }
                    }
                });

                //Fav
                holder.saFav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.isFav) {
                            holder.saFav.setBackgroundResource(R.drawable.ic_favorite_border_black_24dp);
                            // This list shows favourites only, so un-favouriting also removes the
                            // row here. The name is read before the list entry is removed, at the
                            // row's current position rather than the one it was bound with.
                            int current = holder.getAdapterPosition();
                            DatabaseHelper.getInstance(getContext()).removeItem(FAVList.get(current));
                            holder.isFav = false;

                            FAVList.remove(current);
                            notifyItemRemoved(current);

                            Toast.makeText(getActivity(), " Removed from My Favorites list", Toast.LENGTH_SHORT).show();
                        } else {
                            holder.saFav.setBackgroundResource(R.drawable.ic_favorite_24dp);
                            // Adds by the row's current adapter position and plays the heart
                            // animation. The row stays in the list.
                            DatabaseHelper.getInstance(getContext()).addItem(FAVList.get(holder.getAdapterPosition()));
                            holder.saFav.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.heart_beat));
                            holder.isFav = true;
                        }
                    }
                });

                //Share with others
                holder.favShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //stop it in case its playing
                        if (mPlayer != null && mPlayer.isPlaying()) {
                            stopPlaying();
                        }

                        // Shared as a content URI from the app's file provider, with a read grant
                        // for the receiving app.
                        Uri uri = FileProvider.getUriForFile(getActivity(), "com.zalrefen.sing.fileprovider", holder.selected_file);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        share.setType("audio/*");
                        share.putExtra(Intent.EXTRA_STREAM, uri);

                        startActivity(Intent.createChooser(share, "Share via"));
                    }
                });

                //Row selection
                holder.favRowFixedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e(TAG, "Make ...");
                        // Rebinds the previously expanded row and then the tapped one. Tapping the
                        // same row notifies it twice, and the expansion flag decides whether it
                        // opens or closes; tapping another row clears the flag so that row opens.
                        if (mExpandedPosition >= 0) {
                            mPrev = mExpandedPosition;
                            notifyItemChanged(mPrev);
                        }
                        // A different row starts from closed, so its bind opens it.
                        if (mExpandedPosition != holder.getAdapterPosition()) {
                            isRowExpanded = false;
                        }
                        mExpandedPosition = holder.getAdapterPosition();
                        notifyItemChanged(mExpandedPosition);
                    }
                });

                // Stops playback and records the row's file, current position and favourite flag
                // in the fragment fields. onActivityResult uses them when the
                // DELETE_VOICEOVER_FAV_DIALOG result comes back OK.
                holder.favDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPlayer != null && mPlayer.isPlaying()) {
                            stopPlaying();
                        }
                        mSelectedFile = holder.selected_file;
                        mPosition = holder.getAdapterPosition();
                        mIsFav = holder.isFav;
                    }
                });

                //Seek Bar Moved
                holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (mPlayer != null && fromUser) {
                            mPlayer.seekTo(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

            } catch (Exception e) {
                // Any exception during the bind is logged, and the row keeps whatever was set
                // before it was thrown.
                Log.e(TAG, "Exp" + e);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so it tracks every removal made through FAVList.
            return FAVList.size();
        }

        /**
         * Caches the row's views. selected_file and isFav are per-row state set during binding and
         * read by that row's click listeners.
         */
        public class FavListViewHolder extends RecyclerView.ViewHolder {
            public TextView title, artist, album, tvET, tvDuration, date;
            ImageButton play;
            public ImageButton saFav, favShare, favDel;
            ConstraintLayout favRowFixedView;
            LinearLayout favRowDetails;
            SeekBar seekBar;
            ImageView favAlbumArt;
            /**
             * Null until the row is bound. The play, share and delete listeners use it.
             */
            File selected_file = null;
            boolean isFav = false;


            public FavListViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.sa_title);
                artist = (TextView) view.findViewById(R.id.sa_artist);
                album = (TextView) view.findViewById(R.id.sa_album);
                favRowFixedView = view.findViewById(R.id.saRowfixedView);
                favRowDetails = view.findViewById(R.id.library_RowDetails);
                seekBar = view.findViewById(R.id.library_seekbar);
                tvET = (TextView) view.findViewById(R.id.library_timeElapsed);
                play = (ImageButton) view.findViewById(R.id.saRowPlay);
                saFav = view.findViewById(R.id.saFav);
                tvDuration = (TextView) view.findViewById(R.id.library_fileDuration);
                favShare = view.findViewById(R.id.saShare);
                favDel = view.findViewById(R.id.saDel);
                favAlbumArt = view.findViewById(R.id.sa_ablum_art);
            }
        }


    }
}
