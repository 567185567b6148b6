/*
 * Shows the stored favorite names as a RecyclerView of rows, each expanded into MediaStore tags,
 * album art and a collapsible player block. onCreateView wires the list and calls loadFavorites,
 * which refills the favorites list that the adapter reads as its items. Row taps move
 * selectedPosition and previousPosition and request rebinds, and onBindViewHolder opens or closes
 * rows from those fields and isDetailShown. The player field is created by startPlayback and
 * released by stopPlayback, and PlayButtonListener, ProgressUpdater and PlaybackCompletionListener
 * reach it through the adapter's owner(). Deleting is split in two: the delete button parks the
 * row in the pending fields, and onActivityResult finishes the job after the confirm dialog
 * answers.
 */
package app.favorites;

import android.app.Activity;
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
import android.view.animation.Animation;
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
import com.zalrefen.sing.R;

import com.bumptech.glide.request.RequestOptions;
import app.dialog.DeleteConfirmDialog;
import app.lantazo.util.AppConstants;
import app.lantazo.util.AppUtils;
import com.zalrefen.sing.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Lists favorite audio files by name from DatabaseHelper and looks each one up in MediaStore for
 * display. One shared MediaPlayer serves every row, so starting or collapsing one row can stop
 * playback started from another.
 */
public class FavoritesFragment extends Fragment {
    private String logTag = "FAVLIST";
    /**
     * Absolute path of the app directory, set by loadFavorites. Each row's file is this path, a
     * separator and the stored name, so "take1.m4a" becomes folderPath + "/take1.m4a".
     */
    private String folderPath;
    FavoritesAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Raw list of favorite names. The adapter receives this same instance as its items, so
     * removals here and in the adapter change one list, and every read casts the element to
     * String.
     */
    private List favorites = new ArrayList<>();
    /**
     * Adapter position of the row a tap last targeted, or -1 for none. onPause, onResume and a
     * confirmed delete reset it to -1.
     */
    private int selectedPosition = -1;
    ConstraintLayout favoriteLayout;
    private ImageButton libraryButton;
    TextView emptyView;
    /**
     * The selection that the last row tap replaced, or -1. The next bind of that position consumes
     * it.
     */
    int previousPosition = -1;
    /**
     * Non-null from startPlayback until stopPlayback releases it. The helper listeners test it for
     * null before use.
     */
    MediaPlayer player = null;    // Audio Playback
    /**
     * Whether the selected row is open. Its bind flips this, so binding the same selected row
     * twice opens it and then closes it.
     */
    private boolean isDetailShown = false;
    /**
     * Last position in milliseconds written by ProgressUpdater. It is reset to 0 when a stale row
     * stops playback.
     */
    double playbackPosition=0.0;    // current playback position
    /**
     * The row chosen for deletion, its position at the time of the tap and its favorite flag. The
     * delete button sets them and onActivityResult reads them.
     */
    File pendingFile = null;
    int pendingIndex = -1;
    Boolean pendingFavorite = false;

    private int[] reverbLayouts = {
            R.drawable.sa_reverb_layout
    };
    /**
     * Projection for the per-row MediaStore query. Binding reads columns by name with
     * getColumnIndex, so the order here does not matter to it.
     */
    String[] mediaColumns = {
        MediaStore.Audio.AudioColumns.TITLE,
        MediaStore.Audio.AudioColumns.ARTIST,
        MediaStore.Audio.AudioColumns.ALBUM,
        MediaStore.Audio.AudioColumns.YEAR,
        MediaStore.Audio.AudioColumns.DATA,
        MediaStore.Audio.AudioColumns.DURATION,
        MediaStore.Audio.AudioColumns.DATE_ADDED,
        MediaStore.Audio.AudioColumns.DISPLAY_NAME,
        MediaStore.Audio.AudioColumns.ALBUM_ID
        , MediaStore.Audio.AudioColumns._ID
    };
    /**
     * The framework re-creates fragments through a public no-argument constructor.
     */
    public FavoritesFragment() {
    }

   /**
    * Swaps the content area to the fragment tagged FRG_LIBRARY. It reuses the instance the manager
    * already holds or makes a new LibraryFragment, and both branches add to the back stack so Back
    * returns to this list.
    */
   private View.OnClickListener goLibraryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment contentFragment;
            if(v.getId() == R.id.goLibrary){
                Log.e(logTag,"Go to Lib");
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                contentFragment = getActivity().getSupportFragmentManager().findFragmentByTag("FRG_LIBRARY");
                if(contentFragment == null) {
                    contentFragment = new LibraryFragment();
                    fragmentTransaction.replace(R.id.fragmentContent, contentFragment, "FRG_LIBRARY");
                    fragmentTransaction.addToBackStack("FRG_LIBRARY");
                    fragmentTransaction.commit();
                } else {
                    fragmentTransaction.replace(R.id.fragmentContent, contentFragment, "FRG_LIBRARY");
                    fragmentTransaction.addToBackStack("FRG_LIBRARY");
                    fragmentTransaction.commit();
                }
            }
        }
    };

    /**
     * Binds the fragment's favorites list. Click handlers are created on each bind, and those that
     * need a position read getAdapterPosition at click time.
     */
    public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder> {
        private List items;
        /**
         * The no-argument Handler binds to the Looper of the thread that builds the adapter, here
         * the main thread in onCreateView. ProgressUpdater reposts itself through it.
         */
        Handler handler = new Handler();

        FavoritesAdapter(List items) {
            this.items = items;
        }

        @Override
        public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_favorite, parent, false);
            return new FavoriteViewHolder(itemView);
        }


        /**
         * Fills a row in stages: the stored name as a placeholder title, then a MediaStore lookup
         * by exact file path for tags, album art and duration, then the open or closed state, then
         * the click handlers. When MediaStore has no row for the path, the method returns after
         * the first stage, so the row keeps the plain name and this bind attaches no handlers.
         */
        @Override
        public void onBindViewHolder(final FavoriteViewHolder favoriteViewHolder, final int position) {
            String filePath = null;
            Cursor mediaCursor = null;
            long albumID = 0l;
            Uri albumArtBaseUri = Uri
                    .parse("content://media/external/audio/albumart");
            Uri albumArtUri = null;


            String name = (String) items.get(position);
            favoriteViewHolder.titleView.setText(name);
            try {
                favoriteViewHolder.file = new File(folderPath + File.separator + items.get(position));
                filePath = favoriteViewHolder.file.getAbsolutePath();
                // The selection matches the DATA column exactly, so a file that MediaStore has not
                // scanned, or lists under another path, finds nothing.
                mediaCursor = getActivity().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,  // Uri
                        mediaColumns, // Projection
                        MediaStore.Audio.Media.DATA + " = ? ", // Selection
                        new String[]{filePath},// Selection args
                        MediaStore.Audio.Media.TITLE + " ASC" // Sort order.
                );
                if(mediaCursor == null || mediaCursor.getCount() == 0) {
                    Log.e(logTag, "Failed to retrieve");
                    if (mediaCursor != null) {
                        mediaCursor.close();
                    }
                    return;
                }
                // Only the first matching row is read. With TITLE ASC, that is the lowest title if
                // a path appears more than once.
                mediaCursor.moveToFirst();

                String title = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                // With no title, the file name without its last extension is shown, so "take1.m4a"
                // shows "take1". A name with no dot makes substring throw, and the catch at the
                // end turns that into a log line with the rest of the row unbound.
                if(title == null) {
                    name = favoriteViewHolder.file.getName();
                    favoriteViewHolder.titleView.setText(name.substring(0, name.lastIndexOf('.')));
                } else {
                    favoriteViewHolder.titleView.setText(title);
                }

                String artist = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));

                if (artist != null) {
                    favoriteViewHolder.artistView.setText(artist);
                } else {
                    favoriteViewHolder.artistView.setText("<unknown artist>");
                }

                String album = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));

                if (album != null) {
                    favoriteViewHolder.albumView.setText(album);
                } else {
                    favoriteViewHolder.albumView.setText("<unknown album>");
                }

                favoriteViewHolder.titleView.setTextColor(ContextCompat.getColor(getContext(),R.color.textColor));
                // The favorite flag is read back from the store on every bind instead of being
                // assumed from the list, and it picks the filled or the outline heart.
                favoriteViewHolder.isFavorite =  DatabaseHelper.getInstance(getContext()).isItemPresent((String)items.get(position));
                if (favoriteViewHolder.isFavorite == true)
                    favoriteViewHolder.favoriteButton.setBackgroundResource(R.drawable.ic_favorite_24dp);
                else
                    favoriteViewHolder.favoriteButton.setBackgroundResource(R.drawable.ic_favorite_border_black_24dp);
                // album art updates
                albumID = mediaCursor.getLong(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                albumArtUri = ContentUris.withAppendedId(albumArtBaseUri, albumID);
                RequestOptions options = new RequestOptions().centerCrop();


                // Glide loads the art off the main thread and sets it on the row's ImageView when
                // it is ready, so binding does not wait for it.
                Glide.with(getActivity())
                        .load(albumArtUri)
                        .apply(options)
                        .into(favoriteViewHolder.albumArt);

                // For the selected row the bind alternates: a closed row opens with a reset bar,
                // and an open row closes with the player stopped.
                if (position == selectedPosition) {
                    if(isDetailShown == false) {
                        Log.e(logTag, "Set visible");
                        // show the details block
                        favoriteViewHolder.detailsLayout.setVisibility(View.VISIBLE);
                        // The song's length from MediaStore. Seconds are not zero-padded, so
                        // 65000 ms reads "1:5".
                        long duration = mediaCursor.getLong(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                        favoriteViewHolder.durationView.setText(String.format(Locale.US, "%d:%d",
                                TimeUnit.MILLISECONDS.toMinutes(duration),
                                TimeUnit.MILLISECONDS.toSeconds(duration) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
                        // Opening always starts the bar and elapsed time at zero and the icon at
                        // play, whatever the shared player is doing.
                        favoriteViewHolder.seekBar.setProgress(0);
                        favoriteViewHolder.elapsedView.setText("0:0");
                        favoriteViewHolder.playButton.setBackgroundResource(R.drawable.ic_play_circle_outline_black_24dp);
                        // Below API 23 only the Context-taking setTextAppearance exists; from 23
                        // on, the one-argument form is used.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                            favoriteViewHolder.titleView.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
                        } else {
                            favoriteViewHolder.titleView.setTextAppearance(android.R.style.TextAppearance_Medium);
                        }
                        favoriteViewHolder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
                        favoriteViewHolder.titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                        isDetailShown = true;
                    } else {
                        // Closing stops and releases the shared player even when it was playing a
                        // song started from another row.
                        if (player != null)
                            stopPlayback();
                        favoriteViewHolder.detailsLayout.setVisibility(View.GONE);
                        favoriteViewHolder.titleView.setTextColor(ContextCompat.getColor(getContext(),R.color.textColor));
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                            favoriteViewHolder.titleView.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                        } else {
                            favoriteViewHolder.titleView.setTextAppearance(android.R.style.TextAppearance_Small);
                        }
                        favoriteViewHolder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
                        isDetailShown = false;
                    }
                }  else {
                    // Binding the row that was open before the last row tap while something plays
                    // stops the shared player and resets this row's bar and the stored position;
                    // rows bound while scrolling leave playback alone.
                    if (position == previousPosition) {
                        // This is cleared before the check, so only this one bind can stop
                        // playback for the old selection.
                        previousPosition = -1;
                        if((player != null) && (player.isPlaying())) {
                            stopPlayback();
                            favoriteViewHolder.seekBar.setProgress(0);
                            playbackPosition=0.0;
                        }
                    }
                    favoriteViewHolder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                        favoriteViewHolder.titleView.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                    } else {
                        favoriteViewHolder.titleView.setTextAppearance(android.R.style.TextAppearance_Small);
                    }
                    favoriteViewHolder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
                    Log.e(logTag, "Set Gone");
                    favoriteViewHolder.detailsLayout.setVisibility(View.GONE);
                }
                // Nothing below reads the row.
                mediaCursor.close();
                // Each bind makes a new listener holding this adapter and holder, so playback
                // reports to the row as it was last bound.
                favoriteViewHolder.playButton.setOnClickListener(new PlayButtonListener(this, favoriteViewHolder));

                // Un-favoriting removes the name from the store and the entry from the list,
                // because this screen shows only favorites. The position used is the row's current
                // one, not the one it was bound with.
                favoriteViewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder's flag, not the store, decides the branch, so each branch
                        // below updates it along with the store.
                        if (favoriteViewHolder.isFavorite) {
                            favoriteViewHolder.favoriteButton.setBackgroundResource(R.drawable.ic_favorite_border_black_24dp);
                            int current = favoriteViewHolder.getAdapterPosition();
                            DatabaseHelper.getInstance(getContext()).removeItem((String)items.get(current));
                            favoriteViewHolder.isFavorite = false;
                            items.remove(current);
                            // Removing by the current position keeps items and the visible rows
                            // aligned after earlier removals have shifted them.
                            notifyItemRemoved(current);
                            Toast.makeText(getActivity(), " Removed from My Favorites list", Toast.LENGTH_SHORT).show();
                        } else {
                            // This branch runs for a row bound as not a favorite. The name is
                            // added back to the store and the row stays in the list.
                            favoriteViewHolder.favoriteButton.setBackgroundResource(R.drawable.ic_favorite_24dp);
                            DatabaseHelper.getInstance(getContext()).addItem((String)items.get(favoriteViewHolder.getAdapterPosition()));
                            Animation animCycle = AnimationUtils.loadAnimation(getActivity(), R.anim.heart_beat);
                            favoriteViewHolder.favoriteButton.startAnimation(animCycle);
                            favoriteViewHolder.isFavorite = true;
                        }
                    }
                });
                favoriteViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Sharing stops any playing song first, so the chooser opens with the
                        // player released.
                        if((player != null)&&(player.isPlaying()) == true) {
                            stopPlayback();
                        }
                        // Other apps read the song through the app's FileProvider, by the read grant.
                        Uri uri = FileProvider.getUriForFile(getActivity(), AppConstants.fileProviderAuthority, favoriteViewHolder.file);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        ArrayList<Uri> files = new ArrayList<>();
                        files.add(Uri.fromFile(favoriteViewHolder.file));
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.setType("audio/*");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        // The chooser lists the apps that accept ACTION_SEND with an audio type.
                        startActivity(Intent.createChooser(share, "Share via"));
                    }
                });
                // operation on click of album detail block
                favoriteViewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e(logTag, "Make ...");
                        // The old selection is kept in previousPosition before selectedPosition is
                        // replaced with this holder's current position. A different row starts
                        // from closed, so its bind opens it.
                        if (selectedPosition >= 0) {
                            previousPosition = selectedPosition;
                            // Rebinding the old row lets its bind close it and, through
                            // previousPosition, stop playback if something plays. For example,
                            // with row 2 open, a tap on row 5 sets previous to 2 and row 2 closes,
                            // isDetailShown turns false, selected becomes 5, and row 5's bind
                            // opens it. A second tap on row 5 leaves isDetailShown true, so its
                            // bind closes it.
                            notifyItemChanged(previousPosition);
                        }
                        if (selectedPosition != favoriteViewHolder.getAdapterPosition()) {
                            isDetailShown = false;
                        }
                        selectedPosition = favoriteViewHolder.getAdapterPosition();
                        notifyItemChanged(selectedPosition);
                    }

                });
                favoriteViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if((player != null)&&(player.isPlaying()) == true) {
                            stopPlayback();
                        }
                        // Nothing is deleted here. The row's file, index and favorite flag wait
                        // for onActivityResult, which the confirm dialog calls with request code 1.
                        pendingFile = favoriteViewHolder.file;
                        pendingIndex = favoriteViewHolder.getAdapterPosition();
                        pendingFavorite = favoriteViewHolder.isFavorite;
                        DeleteConfirmDialog dialog = DeleteConfirmDialog.newInstance();
                        // Request code 1 is the value onActivityResult checks. The dialog reports
                        // back through its target fragment.
                        dialog.setTargetFragment(FavoritesFragment.this, 1);
                        dialog.show(getParentFragmentManager(), "Delete Recording");
                    }
                });

                // ProgressUpdater's setProgress calls arrive with fromUser false, so only a drag
                // by the user seeks the player.
                favoriteViewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if((player != null) && (fromUser == true )) {
                            player.seekTo(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

            } catch (Exception exp) {
                // Any failure while binding ends here with a log line, leaving whatever parts of
                // the row were already set.
                Log.e(logTag,"Exp"+exp);
            }

        }
        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the row's views. file and isFavorite are filled by onBindViewHolder and read by
         * the click handlers and PlayButtonListener.
         */
        public class FavoriteViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView artistView;
            public TextView albumView;
            ImageView albumArt;
            File file = null;
            public ImageButton favoriteButton;
            public TextView durationView;
            public ImageButton shareButton;
            public ImageButton deleteButton;
            public TextView elapsedView;
            LinearLayout detailsLayout;
            ConstraintLayout rowLayout;
            ImageButton playButton;
            SeekBar seekBar;
            boolean isFavorite = false;
            public FavoriteViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.sa_title);
                artistView = view.findViewById(R.id.sa_artist);
                albumView = view.findViewById(R.id.sa_album);
                rowLayout = view.findViewById(R.id.saRowfixedView);
                detailsLayout = view.findViewById(R.id.library_RowDetails);
                seekBar = view.findViewById(R.id.library_seekbar);
                elapsedView = view.findViewById(R.id.library_timeElapsed);
                playButton = view.findViewById(R.id.saRowPlay);
                favoriteButton = view.findViewById(R.id.saFav);
                durationView = view.findViewById(R.id.library_fileDuration);
                shareButton = view.findViewById(R.id.saShare);
                deleteButton = view.findViewById(R.id.saDel);
                albumArt = view.findViewById(R.id.sa_ablum_art);
            }
        }

        // gives the playback listeners access to the fragment
        final FavoritesFragment owner() {
            return FavoritesFragment.this;
        }
    }

    /**
     * Needs a non-null player. PlayButtonListener calls it only after seeing the player playing,
     * so from there it pauses.
     */
    final void togglePlayback() {
        if (player.isPlaying())
            player.pause();
        else
            player.start();
    }
    /**
     * Sets folderPath before any bind needs it, then replaces the list with the store's names.
     * updateEmptyView needs recyclerView and emptyView, so this runs only after onCreateView has
     * found them.
     */
    private void loadFavorites() {
        folderPath = AppUtils.getAppDir(getContext()).getAbsolutePath();
        favorites.clear();
        adapter.notifyDataSetChanged();
        favorites.addAll(DatabaseHelper.getInstance(getContext()).getList());
        updateEmptyView();
        adapter.notifyDataSetChanged();
        return;
    }

    // Play start and pause here
    final void startPlayback(File file ) {
        if(player != null && player.isPlaying()) {
            player.pause();
        }
        else if(player != null) {
            player.start();
        } else {
            player = new MediaPlayer();
            try {
                FileInputStream fis = new FileInputStream(file);
                // The player keeps its own use of the descriptor, so the stream can be closed
                // right after this call.
                player.setDataSource(fis.getFD());
                fis.close();
                // prepare() runs synchronously on the calling thread, here the main thread, before
                // start().
                player.prepare();
                player.start();
            } catch (IOException e) {
                Log.e(logTag, "prepare() failed");
                // the row's listener finds no player and leaves it be
                player.release();
                player = null;
            }
        }
    }
    /**
     * Needs a non-null player. Clearing the field afterwards ends any ProgressUpdater loop and
     * makes the next startPlayback build a fresh player.
     */
    private void stopPlayback() {
        player.stop();
        player.release();
        player = null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        // For Theme update on container
        favoriteLayout = rootView.findViewById(R.id.mFavoritelayout);
        // opens the Library fragment
        libraryButton = rootView.findViewById(R.id.goLibrary);
        recyclerView = rootView.findViewById(R.id.voFavList_recycler_view);
        emptyView = rootView.findViewById(R.id.voFavListEmpty);
        // The adapter is built on the favorites list and attached before loadFavorites, which
        // notifies it and calls updateEmptyView.
        adapter = new FavoritesAdapter(favorites);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration itemDecoration = new
                DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        loadFavorites(); // area to load / fetch contents / files
        recyclerView.setHasFixedSize(true);
        libraryButton.setOnClickListener(goLibraryListener);
        return rootView;
    }

    /**
     * Forgets the selection so rows bind closed on return, and stops only a player that is
     * playing. A paused player survives until onDestroyView.
     */
    @Override
    public void onPause() {
        super.onPause();
        isDetailShown=false;
        selectedPosition=-1;
        if(player != null && player.isPlaying()) {
            stopPlayback();
        }
    }

    /**
     * Leaving the screen lets a paused player go too.
     */
    @Override
    public void onDestroyView() {
        if (player != null) stopPlayback();
        super.onDestroyView();
    }

    /**
     * Repeats the selection reset and reapplies the theme background to the root layout on each
     * return.
     */
    @Override
    public void onResume() {
        super.onResume();
        // close details layout here
        isDetailShown = false;
        selectedPosition = -1;
        AppUtils.applyThemeBackground(favoriteLayout, getContext());
    }

    /**
     * Shows exactly one of the list and the empty message. A null favorites list counts as
     * non-empty.
     */
    private void updateEmptyView() {
        if (favorites != null && favorites.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the MediaStore audio rows whose DATA equals the file's absolute path, then refreshes
     * the empty view.
     */
    void deleteFromMediaStore(File fileToBeDeleted) {
        String selection = MediaStore.Audio.Media.DATA + " = ? ";
        String absPath =  fileToBeDeleted.getAbsolutePath() ;
        String[] selectionArgs = new String[] { absPath };
        Uri audioUri = MediaStore.Audio.Media.getContentUriForPath(absPath);
        getActivity().getContentResolver().delete( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                selection, selectionArgs);
        updateEmptyView();
    }

    /**
     * Acts only for request code 1 with RESULT_OK. A cancel leaves the file, the list and the
     * pending fields as they are until the next delete tap overwrites them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_OK){
                // steps to delete file from storage and Recycler View
                pendingFile.delete();
                // The store entry is removed by the name still at pendingIndex, so this must come
                // before favorites.remove shifts the list.
                if(pendingFavorite == true) {
                    DatabaseHelper.getInstance(getContext()).removeItem((String)favorites.get(pendingIndex));
                }
                favorites.remove(pendingIndex);
                // delete from media store here
                 deleteFromMediaStore(pendingFile);
                adapter.notifyItemRemoved(pendingIndex);
                // Clearing the selection makes later binds show every row closed.
                selectedPosition = -1;  // close the block in UI
                isDetailShown =  false;
                pendingFavorite = false;
                updateEmptyView();
            }
        }
    }

}
