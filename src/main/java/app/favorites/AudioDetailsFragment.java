/*
 * Shows the details screen for one song. When libraryViewModel.songsLive emits a file path,
 * loadAudioInfo looks that path up in MediaStore, fills the text views and album art, and sets
 * audioFile and isFavorite, which every later action reads. One click listener routes the buttons
 * to playback, favorite toggling, deletion and vocal separation. Deletion asks through a dialog
 * whose answer comes back in onActivityResult; vocal separation queues a WAVDecoder work request
 * and opens the editor when it succeeds. A horizontal share list holds the apps that accept audio
 * sends plus a final "More" entry, and playback uses one MediaPlayer field that progressRunnable
 * polls to move the seek bar.
 */
package app.favorites;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.DeleteVoiceOverDialog;
import org.apache.commons.io.FileUtils;
import com.zalrefen.sing.Interface.HomeActivityInterface;
import app.lantazo.util.AppConstants;
import app.lantazo.util.AppUtils;
import com.zalrefen.sing.DatabaseHelper;
import com.zalrefen.sing.EditorSettings;
import com.zalrefen.sing.LantaZoSettings;

import com.zalrefen.sing.R;
import com.zalrefen.sing.worker.WAVDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ui.viewmodel.LibraryViewModel;
import ui.viewmodel.PrefsViewModel;

import com.bumptech.glide.request.RequestOptions;

public class AudioDetailsFragment extends Fragment {

    public static String TAG = "AudioDetails";
    private HomeActivityInterface fragInteractionListener;
    private LibraryViewModel libraryViewModel;
    private boolean isFavorite;
    /**
     * Columns requested by loadAudioInfo. Each value is read by column name, so the order here
     * does not matter.
     */
    private String[] projection = {
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DURATION,
    };
    /**
     * Null whenever nothing is loaded. startPlayback creates it, and both stopPlayback and the
     * failed-prepare path release it and set it back to null, so every use first checks for null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set only by loadAudioInfo after a MediaStore row matches. Until then, sharing, deleting,
     * favoriting, playing and separating all return early.
     */
    private File audioFile;
    private ImageView albumArtView;
    private TextView titleView;
    private TextView artistView;
    private TextView albumView;
    private TextView durationView;
    private ImageButton favButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private final Handler uiHandler = new Handler();
    /**
     * Created with the fragment, so progressRunnable runs on that thread's looper, where it can
     * update the seek bar.
     */
    private final Handler progressHandler = new Handler();
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every 100 ms while the player is playing, so a 3-minute song gets
            // about 1800 updates. Once playback stops or the field is null, it removes itself and
            // the loop ends.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                int position = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(position);

                progressHandler.postDelayed(this, 100);
            } else
                progressHandler.removeCallbacks(this);
        }
    };

    /**
     * One listener shared by the five buttons wired in onCreateView; it picks the action from the
     * clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    fragInteractionListener.showFragment("FRAGMENT_TAG_LIBRARY");
                    break;
                case R.id.start_audio_player:
                    // The same button both starts and stops playback, because startPlayback stops
                    // and returns when the player is already playing.
                    startPlayback(audioFile);
                    break;
                case R.id.voDel:
                    confirmDelete();
                    break;
                case R.id.voEdit:
                    startVocalSeparation();
                    break;
                case R.id.voFav:
                    toggleFavorite();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Favorites are keyed by file name, not path, so two files with the same name in different
     * folders share one entry. Deletion in onActivityResult uses the same key.
     */
    private void toggleFavorite() {
        // There is nothing to mark until a song has been loaded.
        if (audioFile == null)
            return;
        if (isFavorite) {
            favButton.setBackgroundResource(R.drawable.ic_favorite_border_black_24dp);
            DatabaseHelper.getInstance(getContext()).removeItem(audioFile.getName());
            isFavorite = false;
        } else {
            favButton.setBackgroundResource(R.drawable.ic_favorite_red_24dp);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.heart_beat);
            favButton.startAnimation(animation);
            DatabaseHelper.getInstance(getContext()).addItem(audioFile.getName());
            isFavorite = true;
            Toast.makeText(getActivity(), " Added to My Favorites list", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Raw list of ShareTarget objects. loadShareTargets fills it and the adapter reads it by
     * position, and clearing it first keeps repeated onCreateView calls from adding duplicate
     * entries.
     */
    private List shareTargets = new ArrayList<>();

    private void loadShareTargets() {

        Context context = getActivity();
        if (context == null)
            return;

        shareTargets.clear();

        PackageManager pm = context.getPackageManager();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "test");
        shareIntent.setType("audio/*");

        // One ResolveInfo comes back per matching activity, so an app with two audio-send
        // activities appears twice. Its label and icon come from the application, not from the
        // activity.
        List targets = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        for (int i = 0; i < targets.size(); i++) {
            ApplicationInfo ri = ((ResolveInfo) targets.get(i)).activityInfo.applicationInfo;
            shareTargets.add(new ShareTarget(ri.packageName, ri.loadLabel(pm).toString(), ri.loadIcon(pm)));
        }

        // Always added last. Its "share.more" package name is a marker that handleShareClick
        // checks to open the general chooser.
        shareTargets.add(new ShareTarget("share.more", "More", getResources().getDrawable(R.drawable.ic_more_horiz_36dp)));

    }

    private void startVocalSeparation() {

        // Playback stops before any check, so even an early return below leaves the player
        // released.
        stopPlayback();

        Activity activity = getActivity();
        if (activity == null || audioFile == null)
            return;

        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Creating workspace. Please wait...");
        progressDialog.show();

        WorkManager workManager = WorkManager.getInstance(activity);
        // With no constraints set, WorkManager may run the decode as soon as it schedules it.
        Constraints workConstraints = new Constraints.Builder()
                .build();

        androidx.work.Data.Builder inputData = new androidx.work.Data.Builder();
        // These input keys, and "key_output_path" below, are the names the worker is given its
        // paths under.
        inputData.putString("key_input_path", audioFile.getAbsolutePath());

        // The output name in the cache dir is fixed, so each separation run overwrites the
        // previous rec_vocal.wav.
        File output = new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
        inputData.putString("key_output_path", output.getAbsolutePath());

        WorkRequest decodeRequest = new OneTimeWorkRequest.Builder(WAVDecoder.class)
                .setInputData(inputData.build())
                .setConstraints(workConstraints)
                .build();

        workManager.enqueue(decodeRequest);

        // The observer is tied to getViewLifecycleOwner(), so results stop arriving once that lifecycle ends.
        workManager.getWorkInfoByIdLiveData(decodeRequest.getId()).observe(
                getViewLifecycleOwner(), workInfo -> AudioDetailsFragment.this.onWorkFinished(progressDialog, output, workInfo));
    }

    private void confirmDelete() {

        if (getActivity() == null)
            return;

        stopPlayback();

        DeleteVoiceOverDialog dialog = DeleteVoiceOverDialog.newInstance("  Delete VoiceOver?");
        // Request code 1 must match the check in onActivityResult, which deletes the file only for code 1 with
        // RESULT_OK.
        dialog.setTargetFragment(this, 1);
        dialog.show(getParentFragmentManager(), "Delete Session");

    }

    /**
     * Runs on every state update the work request reports. getInt falls back to 0 when the output
     * data has no "key_worker_status", so updates before the worker has written a status never
     * reach the editor branch.
     */
    private void onWorkFinished(ProgressDialog progressDialog, File output, WorkInfo info) {

        if (info != null) {
            int status = info.getOutputData().getInt("key_worker_status", 0);
            if (progressDialog.isShowing()) progressDialog.dismiss();
            // Only a status of -1 opens the editor. Any other value, including the default 0,
            // leaves this screen as it is.
            if (status == -1) {
                // The decoded song reaches the editor as the mixed track, as a take does when the
                // recorder stops.
                LantaZoSettings.mMixedTrackInput = output;
                // The static settings, the PrefsViewModel live value, session state 3 and the
                // saved preference are all pointed at the new output. The previous mixed output
                // and editor output are cleared so the editor does not pick them up.
                LantaZoSettings.mMixedTrackOutput = null;
                // postValue queues the update for the main thread rather than delivering it at
                // once.
                new ViewModelProvider(getActivity()).get(PrefsViewModel.class).mixedFileLive.postValue(output);
                fragInteractionListener.showFragment("FRAGMENT_TAG_EDITOR");
                EditorSettings.getInstance().mEditorOutput = null;
                AppUtils.setSessionState(3);
                AppUtils.savePreference(getContext(), "sa_mixed_original", output.getAbsolutePath());
            }
        }
    }

    /**
     * Called by the player when the track reaches its end. Releasing the player here makes the
     * next tap on play start a fresh one.
     */
    private void onPlaybackComplete(MediaPlayer mp) {
        stopPlayback();
        playButton.setBackgroundResource(R.drawable.ic_play_arrow_36dp);
    }

    /**
     * Progress is in milliseconds, because startPlayback sets the seek bar's max to the duration
     * in ms. Seeks are ignored while no player exists.
     */
    private void seekTo(int progress) {
        if (mediaPlayer == null) return;
        mediaPlayer.seekTo(progress);
    }

    /**
     * Plain holder for one row of the share list: package name, label and icon.
     */
    static class ShareTarget {
        String packageName;
        String label;
        Drawable icon;

        ShareTarget(String packageName, String label, Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Adapter over the share list. selectedPosition tracks the highlighted row, and each icon's
     * tap starts the share.
     */
    public class ShareAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private List targets;
        /**
         * -1 means no row is selected yet.
         */
        private int selectedPosition = -1;

        ShareAdapter(List targets) {
            this.targets = targets;
        }

        class ShareViewHolder extends RecyclerView.ViewHolder {

            TextView nameView;
            ImageView iconView;

            ShareViewHolder(View itemView) {
                super(itemView);

                nameView = itemView.findViewById(R.id.app_name);
                iconView = itemView.findViewById(R.id.app_icon);
            }
        }

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_showroom_share, parent, false);
            view.setOnClickListener(this);
            ShareViewHolder viewHolder = new ShareViewHolder(view);
            // The holder is stored as the view's tag so onClick can recover its adapter position
            // from the clicked view.
            viewHolder.itemView.setTag(viewHolder);
            return viewHolder;
        }

        @Override
        public void onClick(View v) {
            // Redraws both the previously selected row and the newly selected one so the highlight
            // moves.
            ShareViewHolder viewHolder = ((ShareViewHolder) v.getTag());
            int previousItem = selectedPosition;
            selectedPosition = viewHolder.getAdapterPosition();
            notifyItemChanged(previousItem);
            notifyItemChanged(selectedPosition);
        }

        @Override
        public int getItemCount() {
            return targets.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTarget((ShareViewHolder) holder, position);
        }

        public void bindTarget(ShareViewHolder holder, final int position) {
            // Reads the outer shareTargets, which is the same list passed to this adapter in onCreateView.
            final ShareTarget target = (ShareTarget) shareTargets.get(position);
            holder.nameView.setText(target.label);
            holder.iconView.setImageDrawable(target.icon);

            // The share action sits on the icon, not the whole row, so tapping elsewhere in the
            // row only changes the selection.
            holder.iconView.setOnClickListener(view -> handleShareClick(target, view));
        }

        private void handleShareClick(ShareTarget target, View view) {

            // The 'more' item opens the general share chooser instead of a single app.

            if ("share.more".equals(target.packageName)) {
                shareAudio();
            } else
                shareWithApp(AudioDetailsFragment.this.getContext(), target.packageName);

        }

    }

    /**
     * Sends the song to one chosen package if it can be launched, and otherwise opens that
     * package's store page.
     */
    private void shareWithApp(Context context, String packageName) {
        if (context == null || audioFile == null)
            return;

        // Other apps read the song through the app's FileProvider, by the read grant below.
        Uri uri = FileProvider.getUriForFile(context, AppConstants.fileProviderAuthority, audioFile);

        //if package is installed then go ahead to share.
        if (context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setPackage(packageName);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The intent is limited to one package but still wrapped in a chooser.
            startActivity(Intent.createChooser(intent, "share:"));

        } else {
            //open the store page of the package
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The market scheme asks the installed store app to show the page for packageName.
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        }
    }

    /**
     * Used by the "More" entry: the system chooser lists every app that accepts an audio stream.
     */
    private void shareAudio() {

        if (audioFile == null)
            return;

        Uri uri = FileProvider.getUriForFile(getContext(), AppConstants.fileProviderAuthority, audioFile);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    private void startPlayback(File audioFile) {

        // Tapping while audio plays acts as stop, and no new player is made.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
            return;
        }

        if (audioFile == null)
            return;

        mediaPlayer = new MediaPlayer();
        try {
            FileInputStream fis = new FileInputStream(audioFile);
            mediaPlayer.setDataSource(fis.getFD());
            // Closing the stream right after setDataSource is allowed, since the player keeps its
            // own use of the descriptor.
            fis.close();
            // prepare() is synchronous and blocks the calling thread until the player is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            playButton.setBackgroundResource(R.drawable.ic_stop_gray_36dp);
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            // A player that could not be prepared is let go, so nothing below or later acts on it.
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }

        mediaPlayer.setOnCompletionListener(mediaPlayer -> onPlaybackComplete(mediaPlayer));
        // Any pending poll is removed before a new one is posted, so only one polling loop runs at
        // a time.
        progressHandler.removeCallbacks(progressRunnable);
        // The max is the track length in ms, which getCurrentPosition also uses; a 180000 ms track
        // gives a 0–180000 bar.
        seekBar.setMax(mediaPlayer.getDuration());
        progressHandler.postDelayed(progressRunnable, 0);
    }

    private void stopPlayback() {

        // With no player there is nothing to stop, and the button and seek bar are left unchanged.
        if (mediaPlayer == null)
            return;

        playButton.setBackgroundResource(R.drawable.ic_play_arrow_36dp);
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        seekBar.setProgress(0);
    }

    /**
     * Matches the song by its exact DATA path. When no row matches, the views, audioFile and
     * isFavorite keep whatever they held before.
     */
    private void loadAudioInfo(String data) {

        Context context = getActivity();
        if (context == null)
            return;

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String filter = MediaStore.Audio.Media.DATA + " = ? ";
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        Cursor cursor = contentResolver.query(uri, projection, filter, new String[]{data}, sortOrder);

        if (cursor == null) {
            return;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        // Only the first row is used; the title sort decides which one comes first if several rows
        // match.
        cursor.moveToFirst();

        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        // A null title leaves the previously shown title in place, while artist and album fall
        // back to placeholder text.
        if (title != null)
            titleView.setText(title);

        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        if (artist != null)
            artistView.setText(artist);
        else
            artistView.setText("<unknown artist>");

        String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        if (album != null)
            albumView.setText(album);
        else
            albumView.setText("<unknown album>");

        // DURATION is in milliseconds and is turned into seconds for formatting: 245000 ms becomes
        // 245 s, shown as "04:05".
        durationView.setText(DateUtils.formatElapsedTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) / 1000));

        // Art is looked up by album name, so songs that share an album name show the same art.
        Uri albumArtUri = libraryViewModel.getAlbumArtUri(album);

        RequestOptions cropOptions = new RequestOptions()
                .centerCrop()
                .skipMemoryCache(true)
                .placeholder(R.drawable.disc);

        com.bumptech.glide.Glide.with(this).load(albumArtUri).apply(cropOptions).into(albumArtView);

        // audioFile is set only after a row has matched, so every action works on a file
        // MediaStore knows.
        audioFile = new File(data);

        // The favorite state is read by file name, the same key toggleFavorite writes.
        isFavorite = DatabaseHelper.getInstance(getContext()).isItemPresent(audioFile.getName());
        favButton.setBackgroundResource(isFavorite ? R.drawable.ic_favorite_red_24dp : R.drawable.ic_favorite_border_black_24dp);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.library_audio_details, container, false);
        // Scoped to the activity, so this screen shares the view model instance with other
        // fragments of the same activity.
        libraryViewModel = new ViewModelProvider(getActivity()).get(LibraryViewModel.class);

        durationView = view.findViewById(R.id.voDuration);
        titleView = view.findViewById(R.id.vo_title);
        artistView = view.findViewById(R.id.vo_artist);
        albumView = view.findViewById(R.id.vo_album);
        albumArtView = view.findViewById(R.id.albumArt);

        favButton = view.findViewById(R.id.voFav);
        playButton = view.findViewById(R.id.start_audio_player);
        seekBar = view.findViewById(R.id.player_seekbar);

        view.findViewById(R.id.voDel).setOnClickListener(clickListener);
        favButton.setOnClickListener(clickListener);
        view.findViewById(R.id.voEdit).setOnClickListener(clickListener);
        view.findViewById(R.id.start_audio_player).setOnClickListener(clickListener);
        view.findViewById(R.id.back).setOnClickListener(clickListener);

        // The list is filled before the adapter is created, so the first layout already shows
        // every target.
        loadShareTargets();

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new ShareAdapter(shareTargets));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // horizontal orientation
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progressRunnable's setProgress calls also fire this callback; only user
                // drags cause a seek.
                if (fromUser) {
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragInteractionListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen always stops and releases the player.
        stopPlayback();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each new value from songsLive is a file path and reloads the whole screen. This relies
        // on libraryViewModel having been assigned in onCreateView.
        libraryViewModel.songsLive.observe(getViewLifecycleOwner(), this::loadAudioInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (getActivity() == null)
            return;

        // Code 1 comes from confirmDelete's dialog; cancelling or any other code leaves the file
        // in place.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (audioFile != null && audioFile.exists()) {
                FileUtils.deleteQuietly(audioFile);
                // The favorite entry is removed only when this file was marked, matching the
                // file-name key used on add.
                if (isFavorite) {
                    DatabaseHelper.getInstance(getContext())
                            .removeItem(audioFile.getName());
                }
                // The library view model drops the file before the screen returns to the library
                // list.
                handleFileUpdate(audioFile);
                fragInteractionListener.showFragment("FRAGMENT_TAG_LIBRARY");
            }
        }

    }

    private void handleFileUpdate(File audioFile) {
        libraryViewModel.deleteAudio(audioFile);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement HomeActivityInterface; otherwise attaching throws at
        // once rather than failing on the first navigation.
        if (context instanceof HomeActivityInterface) {
            fragInteractionListener = (HomeActivityInterface) context;
        } else
            throw new RuntimeException(context.toString() + " must implement HomeActivityInterface");
    }

}
