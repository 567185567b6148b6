/*
 * Shows one finished recording, held in the static LantaZoSettings.mShowroomFile, and lets the
 * user play, favorite, tag, share, delete or re-edit it and set its album art. Every button
 * funnels into one click listener that switches on the view id. Playback uses a lazily created
 * MediaPlayer, with a Handler chain that moves the seek bar and the elapsed-time label. Album art
 * arrives through activity results: 3 is the gallery, which leads to a crop returning as 6, 4 is
 * the camera thumbnail, 5 is the image search URL, and 1 is the delete confirmation. onResume
 * reloads the favorite state, tags, art and duration each time the screen returns.
 */
package app.favorites;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.transition.TransitionManager;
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
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.zalrefen.sing.R;
import com.zalrefen.sing.searchImage.activity.SearchImages;
import com.zalrefen.sing.view.HomeActivity;

import app.lantazo.util.AlbumArt;
import app.lantazo.util.AppConstants;
import app.lantazo.util.AppUtils;
import com.zalrefen.sing.DatabaseHelper;
import app.lantazo.util.FileHelper;
import com.zalrefen.sing.EditorSettings;
import com.zalrefen.sing.LantaZoSettings;

import app.dialog.DeleteLantazoDialog;
import app.dialog.UserFeedbackDialog;
import app.dialog.TagEditorDialog;

import org.apache.commons.io.FileUtils;
import com.zalrefen.sing.Interface.HomeActivityInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ui.viewmodel.LibraryViewModel;
import ui.viewmodel.PrefsViewModel;
import ui.viewmodel.LantaZoViewModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The host activity must implement HomeActivityInterface, which onAttach enforces. The file on
 * screen is read from LantaZoSettings rather than from fragment arguments.
 */
public class VoiceResultFragment extends Fragment {

    /**
     * Static, so the last loaded art bitmap outlives this instance. Only the Glide listeners write
     * it, just before they load it into albumArtView and save it for the recording.
     */
    private static Bitmap albumArtBitmap;
    private ImageButton playButton,favoriteButton, albumArtButton;

    private ImageView albumArtView;
    private LantaZoViewModel recorderViewModel;
    private SeekBar seekBar;
    /**
     * Mirrors whether the recording's file name is stored in DatabaseHelper. loadTrackMetadata
     * sets it and each tap on the favorite button flips it.
     */
    private boolean favorited = false;
    /**
     * Null whenever no player exists. togglePlayback creates it, and stopPlayback releases it and
     * sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set by startCrop to the location of the crop result. The request 6 branch of
     * onActivityResult reads it from here, since that result is taken from this field rather than
     * from the returned intent.
     */
    private Uri pendingImageUri = null;
    private PrefsViewModel editorViewModel;
    /**
     * Only TITLE, ARTIST and ALBUM are read back in loadTrackMetadata; the rest are fetched but
     * unused there.
     */
    private final String[] trackProjection = new String[]{
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.YEAR,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns._ID};
    /**
     * Length of the recording in milliseconds, written by updateDurationLabel on each resume and
     * used as the seek bar maximum. It stays 0 until the first resume.
     */
    private long durationMs = 0;
    private ConstraintLayout resultLayout;
    /**
     * Runs progressUpdater. updateProgress, stopPlayback and onDestroyView all add or remove that
     * one runnable on it.
     */
    private final Handler handler = new Handler();
    /**
     * These three are static, so they point at the views of whichever instance last ran
     * onCreateView.
     */
    public static TextView trackTitleView;
    public static TextView trackArtistView;
    public static TextView trackAlbumView;
    private TextView timeElapsedView;
    /**
     * Set in onAttach and cleared in onDetach. Screen switches such as premium, editor and
     * recorder go through it by fragment tag.
     */
    private HomeActivityInterface fragmentHost;
    private ImageButton deleteButton;
    /**
     * Bottom sheet holding the gallery, camera and image search choices. It is rebuilt with each
     * view and dismissed in onPause.
     */
    private BottomSheetDialog albumArtPickerSheet;
    /**
     * Each run re-enters updateProgress, which reposts this same runnable, so it forms a
     * self-repeating chain.
     */
    private final Runnable progressUpdater = () -> updateProgress();

    /**
     * A single listener serves the page buttons and the album art sheet entries, dispatching on
     * the clicked view's id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() == null) return;
            // Animates whatever layout changes the chosen case causes, such as the elapsed-time
            // label appearing.
            TransitionManager.beginDelayedTransition(resultLayout);

              // With no recording set, every action is ignored here, including the ones unrelated
              // to the file such as sharing the app or going premium.
              if(LantaZoSettings.mShowroomFile == null) return;

            switch (view.getId()) {

                case R.id.tagVoiceOver:
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    TagEditorDialog.newInstance(LantaZoSettings.mShowroomFile).show(fm, "Edit Tags");
                    break;

                case R.id.favCreation:
                    // The favorite entry is keyed by file name only, so two recordings with the
                    // same name in different folders share one entry.
                    if (favorited) {
                        favoriteButton.setBackgroundResource(R.drawable.ic_favorite_border_black_28dp);
                        DatabaseHelper.getInstance(getContext()).removeItem(LantaZoSettings.mShowroomFile.getName());
                        favorited = false;
                        Toast.makeText(getActivity(), " Removed from My Favorites list", Toast.LENGTH_SHORT).show();
                    } else {
                        favoriteButton.setBackgroundResource(R.drawable.ic_fav_filled_28dp);
                        DatabaseHelper.getInstance(getContext()).addItem(LantaZoSettings.mShowroomFile.getName());
                        // The heart-beat animation plays only when adding a favorite. Removal
                        // shows a toast instead.
                        Animation heartBeatAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.heart_beat);
                        favoriteButton.startAnimation(heartBeatAnimation);
                        favorited = true;
                    }
                    break;

                case R.id.playVoiceOver:
                    togglePlayback();
                    break;

                case R.id.deleteVoiceOver:
                    // Only a playing player is released here; a paused one stays until the view
                    // goes. The confirmation result comes back as request 1 in onActivityResult.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) stopPlayback();
                    seekBar.setProgress(0);
                    confirmDelete();
                    break;

                case R.id.shareVoiceOver:
                    // The recording is exposed through the app's FileProvider authority as a
                    // content URI, so the receiving app never sees a raw file path.
                    Uri uriToShare = FileProvider.getUriForFile(getActivity(), AppConstants.fileProviderAuthority, LantaZoSettings.mShowroomFile);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The chooser passes the app's FileProvider URI with a read grant for the recording.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("audio/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uriToShare);
                    startActivity(Intent.createChooser(intent, "Share via"));
                    break;

                case R.id.anotherVersion:
                    openEditor();
                    break;

                case R.id.newLantaZo:
                    startNewLantaZo();
                    break;

                // Both ids open the same page. The first URI comes from facebookPageUrl; if no
                // activity resolves it, the plain web URL is tried, and if that also fails a toast
                // is shown.
                case R.id.voResult_likeus:
                case R.id.voResult_visitFB:
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(facebookPageUrl(getActivity())));
                    PackageManager packageManager = getActivity().getPackageManager();
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent);
                    } else {
                        Intent fbIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppConstants.facebookUrl));
                        if (fbIntent.resolveActivity(packageManager) != null) {
                            startActivity(fbIntent);
                        } else {
                            Toast.makeText(getContext(), "Can't open Facebook page!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case R.id.goPremium:
                    // Premium is another screen of the host, switched to by its fragment tag.
                    fragmentHost.showFragment("FRG_TAG_PREMIUM");
                    break;

                case R.id.voResult_rateApp:
                    UserFeedbackDialog.newInstance(getResources()
                            .getString(R.string.enjoying_vo),
                            getResources().getString(R.string.enjoying_vo_no),
                            getResources().getString(R.string.enjoying_vo_yes))
                            .show(getActivity().getSupportFragmentManager(), "User Feedback");
                    break;

                case R.id.voResult_shareApp:
                    // The text carries a store link built from this app's package name. Any
                    // failure to start the chooser is only logged.
                    try {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "LantaZo");
                        String shareMessage = "\n This is awesome app. Try it\n\n";
                        shareMessage += "http://play.google.com/store/apps/details?id="
                                + getActivity().getPackageName();
                        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        startActivity(Intent.createChooser(intent, "Share via"));
                    } catch (Exception e) {
                        Log.e("SA_SUCCESS", e.toString());
                    }
                    break;

                case R.id.voVisitRVWeb:
                    Uri webpage = Uri.parse("https://www.vendor.example");
                    intent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(intent);
                    break;

                case R.id.getAlbumArt:
                    // The sheet's entries, gallery, camera and image search, lead to requests 3, 4
                    // and 5 in onActivityResult.
                    albumArtPickerSheet.show();
                    break;

                case R.id.gallery:
                    pickFromGallery();
                    break;

                case R.id.camera:
                    takePicture();
                    break;

                case R.id.sticker:
                    try {
                        Intent sticker = new Intent(getContext(), SearchImages.class);
                        // The search screen returns its choice as an "ImageUrl" extra, which
                        // request 5 passes to loadAlbumArtFromUrl.
                        startActivityForResult(sticker, 5);
                    } catch (Exception e) {
                        Log.e("SA_SUCCESS", "Couldn't start recorder background picker " + e);
                    }
                    break;
            }
        }
    };

    /**
     * Crops into the public Pictures directory. If the picked URI resolves to an existing file,
     * the crop reads that file. Otherwise it reads the original content URI. Any exception is only
     * printed. The crop tool writes its output through the app's FileProvider, by the grants
     * startCrop adds.
     */
    private void handleImagePicked(Intent data) {
        try {
            // An empty temp JPEG in the public Pictures directory becomes the crop target. Its
            // FileProvider URI is what startCrop hands to the crop tool.
            File picturesDir = FileHelper.getHelper(getActivity()).ensureDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
            Uri picUri = FileProvider.getUriForFile(getActivity(), AppConstants.fileProviderAuthority, File.createTempFile("albumart", ".jpg", picturesDir));

            // When no direct path is found, resolveFilePath copies the image into MediaStore and
            // returns that content URI as a string. As a File, that string names nothing on disk,
            // so exists() is false and the original picked URI goes to the crop. If both lookups
            // return null, new File throws, the catch prints it, and no crop starts.
            String path = FileHelper.getPathFromUri(getContext(), data.getData());
            if (path == null) path = resolveFilePath(getContext(), data.getData());
            File selectedFile = new File(path);
            if (selectedFile.exists() ) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    Uri selectedUri = Uri.fromFile(selectedFile);
                    startCrop(selectedUri, picUri);
                } else {
                    Uri selectedUri = Uri.fromFile(selectedFile);
                    startCrop(selectedUri, picUri);
                }
            } else {
                startCrop(data.getData(), picUri);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Completion listener for the player. The player is released, so the next play tap builds a
     * fresh one from the start, and the seek bar and play icon are reset.
     */
    private void onPlaybackComplete(MediaPlayer player) {
        stopPlayback();
        seekBar.setProgress(0);
        playButton.setBackgroundResource(R.drawable.ic_play_circle_outline_black_28dp);
        deleteButton.setEnabled(true);
    }

    /**
     * Used for request 6, with pendingImageUri pointing at the crop output. It loads a bitmap only
     * so that the same image can be stored as album art for the recording.
     */
    private void loadBitmapFromUri(Uri uri) {

        // submit() loads into a background target, not a view, and calls the listener on Glide's
        // thread, so showing the bitmap is posted to the view. On success the bitmap is shown,
        // kept in the static field and saved as album art for the recording path. Returning false
        // leaves Glide's own handling in place. Failures leave the current art unchanged.
        Glide.with(this)
                .asBitmap()
                .load(uri)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFromMemoryCache) {
                        String audioFilePath = LantaZoSettings.mShowroomFile.getAbsolutePath();
                        albumArtBitmap = resource;
                        RequestOptions options = new RequestOptions().centerCrop().skipMemoryCache(true).skipMemoryCache(true);
                        albumArtView.post(() -> Glide.with(VoiceResultFragment.this)
                                .load(albumArtBitmap)
                                .apply(options)
                                .into(albumArtView));
                        // The art is stored against the recording's absolute path, read when the
                        // load finishes. That is the same path loadTrackMetadata later uses to
                        // look it up.
                        AlbumArt.saveAlbumArt(getContext(), audioFilePath, albumArtBitmap);
                        return false;
                    }
                })
                .submit();
    }

    /**
     * Same flow as loadBitmapFromUri, but the source is the image URL returned by the search
     * screen under request 5. Glide fetches the URL in the background, and the bitmap is shown,
     * kept and saved once it is ready.
     */
    private void loadAlbumArtFromUrl(String url) {

        Glide.with(this)
                .asBitmap()
                .load(url)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFromMemoryCache) {
                        String audioFilePath = LantaZoSettings.mShowroomFile.getAbsolutePath();
                        albumArtBitmap = resource;
                        RequestOptions options = new RequestOptions()
                                .centerCrop()
                                .skipMemoryCache(true)
                                .skipMemoryCache(true);
                        // Posted to the view because this listener runs on Glide's thread, not on
                        // the main thread.
                        albumArtView.post(() -> Glide.with(VoiceResultFragment.this)
                                .load(albumArtBitmap)
                                .apply(options)
                                .into(albumArtView));
                        AlbumArt.saveAlbumArt(getContext(), audioFilePath, albumArtBitmap);
                        return false;
                    }
                })
                .submit();
    }

    /**
     * Gates the feedback dialog on the "SaveCount" preference, which defaults to 1, and allows at
     * most one request in each window. A count of -1 turns requests off. For example, count 7 with
     * "fistRequest" unset stores true and returns true, and a later count of 12 then returns
     * false. Counts from 41 to 100 allow one more request through "anotherRequest", while counts
     * such as 25 or 150 always return false. Each flag is stored before the dialog shows, so it is
     * spent even if the dialog is dismissed.
     */
    private boolean shouldShowFeedbackRequest() {
        // Get shared preferences
        if (getActivity() == null) return false;
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // Get the value for the save counter
        int count = sharedPreferences.getInt("SaveCount", 1);
        if (count == -1) return false;
        if (count > 5 && count <= 20) {
            if (!sharedPreferences.getBoolean("fistRequest", false)) {
                sharedPreferences.edit().putBoolean("fistRequest", true).apply();
                return true;
            }
        } else if (count > 40 && count <= 100) {
            if (!sharedPreferences.getBoolean("anotherRequest", false)) {
                sharedPreferences.edit().putBoolean("anotherRequest", true).apply();
                return true;
            }
        }
        return false;
    }


    private void confirmDelete() {

        if (getActivity() == null) return;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DeleteLantazoDialog dialog = DeleteLantazoDialog.newInstance();
        // Request code 1 marks this dialog's result, which onActivityResult handles as a confirmed
        // delete.
        dialog.setTargetFragment(this, 1);
        dialog.show(fm, "Delete LantaZo");
    }


    /**
     * There are three paths. A playing player is paused. A paused player is resumed from its
     * position. With no player, a new one is built from the recording. Each tap then resets the
     * listeners and restarts the progress chain.
     */
    private void togglePlayback() {

        if(LantaZoSettings.mShowroomFile == null) return;

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playButton.setBackgroundResource(R.drawable.ic_play_circle_outline_black_28dp);
        } else {
            if (mediaPlayer != null) {
                timeElapsedView.setVisibility(View.VISIBLE);
                mediaPlayer.start();
                playButton.setBackgroundResource(R.drawable.ic_pause_circle_outline_black_28dp);
            } else {
                // A new player reads the recording through a file descriptor and is prepared
                // synchronously before starting. On an IOException the player is released and the
                // next tap builds a new one.
                mediaPlayer = new MediaPlayer();
                try {
                    // Closing the stream right after setDataSource is allowed, because the player
                    // keeps its own reference to the descriptor.
                    FileInputStream file = new FileInputStream(LantaZoSettings.mShowroomFile);
                    mediaPlayer.setDataSource(file.getFD());
                    file.close();
                    mediaPlayer.prepare();
                    timeElapsedView.setVisibility(View.VISIBLE);
                    mediaPlayer.start();
                    playButton.setBackgroundResource(R.drawable.ic_pause_circle_outline_black_28dp);
                } catch (IOException e) {
                    Log.e("SA_SUCCESS", "prepare() failed");
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }

        // The listeners are attached again on every tap, including a pause. The seek bar is set to
        // 0 here, but updateProgress at the end immediately moves it to the real position. For
        // example, pausing at 12 s shows 0 for an instant, then 12000.
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(this::onPlaybackComplete);
            seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. Programmatic progress updates from
                    // updateProgress carry fromUser false, so they don't feed back into seekTo.
                    if (fromUser && mediaPlayer != null) {
                        mediaPlayer.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        // The seek bar maximum and the player position are both in milliseconds, so progress maps
        // one to one onto time. Before onResume has run, durationMs is still 0.
        seekBar.setMax((int) durationMs);
        updateProgress();
    }


    /**
     * Expects mediaPlayer to be non-null; every caller checks this or, like the completion
     * listener, runs only while a player exists. The progress chain is stopped here as well.
     */
    private void stopPlayback() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;

        playButton.setBackgroundResource(R.drawable.ic_play_circle_outline_black_28dp);
        handler.removeCallbacks(progressUpdater);
        timeElapsedView.setVisibility(View.GONE);
    }

    /**
     * Formats the duration as mm:ss. For example, 125000 ms gives 2 minutes and 125 - 120 = 5
     * seconds, which shows as "02:05". Minutes aren't capped at 59, so 3725000 ms shows "62:05".
     */
    private void updateDurationLabel() {

        if(LantaZoSettings.mShowroomFile == null) return;
        durationMs = AppUtils.getAudioDurationMs(LantaZoSettings.mShowroomFile);
        timeElapsedView.setText(String.format(Locale.US, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(durationMs),
                TimeUnit.MILLISECONDS.toSeconds(durationMs) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(durationMs))));

    }

    /**
     * Removing the pending callback before reposting keeps only one chain of updates alive,
     * however often this is called. The chain reposts every 5 ms even with no player, and only
     * stopPlayback and onDestroyView remove it.
     */
    private void updateProgress() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            // The elapsed position uses the same mm:ss arithmetic as updateDurationLabel and
            // replaces the duration text while playback runs.
            int elapsed = mediaPlayer.getCurrentPosition();
            seekBar.setProgress(elapsed);
            timeElapsedView.setText(String.format(Locale.US, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(elapsed),
                    TimeUnit.MILLISECONDS.toSeconds(elapsed) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(elapsed))));

        }
        handler.postDelayed(progressUpdater, 5);

    }


    /**
     * insertImage adds the bitmap to the device's image collection under the title "Title" and
     * returns the new row's URI as a string, which is parsed back into a Uri here.
     */
    private static Uri saveBitmapToMediaStore(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Order matters. Playback is released before the caches are cleared, and the session and
     * recording flag are reset before the view model is told to stop and the recorder is shown.
     * The feedback request comes last, over the recorder.
     */
    private void startNewLantaZo() {
        if (mediaPlayer != null) stopPlayback();

        // The cache directories are wiped only in the host's normal mode; in other modes they are
        // left as they are.
        if (HomeActivity.isNormalMode()) {
            clearCacheDirs();
        }

        EditorSettings.resetInputOutput();
        LantaZoSettings.mLantaZoOn = false;
        recorderViewModel.onStopped();
        fragmentHost.showFragment("FRAGMENT_TAG_RECORDER");
        if (shouldShowFeedbackRequest()) {
            UserFeedbackDialog.newInstance(getResources()
                    .getString(R.string.enjoying_vo),
                    getResources().getString(R.string.enjoying_vo_no),
                    getResources().getString(R.string.enjoying_vo_yes))
                    .show(getParentFragmentManager(), "User Feedback");
        }
    }


    /**
     * Deletes the internal and external cache directories, the directories included, not just
     * their contents. Any exception is logged. Because deleteRecursively stops at its first
     * failure, entries after a failed one may remain.
     */
    private void clearCacheDirs() {
        if (getActivity() == null) return;
        try {
            File internalCache = getActivity().getCacheDir();
            if (internalCache != null && internalCache.isDirectory()) {
                deleteRecursively(internalCache);
            }

            File externalCache = getActivity().getExternalCacheDir();
            if (externalCache != null && externalCache.isDirectory()) {
                deleteRecursively(externalCache);
            }
        } catch (Exception e) {
            Log.e("SA_SUCCESS", "Clear Cache " + e);
        }

    }


    private void openEditor() {
        // Playback is released before the activity check, so the player is freed even when the
        // fragment is detached.
        if (mediaPlayer != null) stopPlayback();
        if (getActivity() == null) return;

        // The editor's session state, so coming back to the app shows the editor again.
        AppUtils.setSessionState(3);
        fragmentHost.showFragment("FRAGMENT_TAG_EDITOR");


        // The editor gets 1 for both live values and storageMode only when mLantaZoOn and
        // mLantaZoWithHeadset are both set. Any other combination sets all three to 0.
        if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
            editorViewModel.selectedTrackLive.setValue(1);
            editorViewModel.editorButtonsLive.setValue(1);
            AppUtils.storageMode = 1;
        } else {
            editorViewModel.selectedTrackLive.setValue(0);
            AppUtils.storageMode = 0;
            editorViewModel.editorButtonsLive.setValue(0);
        }

        // Marks the editor as recoverable, stored through the activity, alongside the session
        // state set above.
        AppUtils.setRecoverEditor(getActivity(), true);
    }


    /**
     * When a crop handler exists, it asks for a 1:1 crop scaled to 300x300 and written to outputUri.
     * pendingImageUri remembers where the result is, because request 6 reads it from there.
     */
    private void startCrop(Uri uri, Uri outputUri) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cropIntent.setType("image/*");
        Context context = getActivity();
        if (context == null) return;
        // Looks for activities that handle the crop action for images. Whether any exist chooses
        // between the two branches below.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(cropIntent, 0);
        int size = list.size();
        if (size == 0) {
            Toast.makeText(getContext(), "Can't crop!", Toast.LENGTH_SHORT).show();
            // no app handles the crop intent
            pendingImageUri = uri;
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(cropIntent, 6);
        } else {
            // The picked image is the input, and the crop result goes to outputUri. Both URI
            // grants from the flags above apply to this intent.
            cropIntent.setDataAndType(uri, "image/*");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputY", 300);
            cropIntent.putExtra("outputX", 300);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            // The grant flags reach the output only through the clip data.
            cropIntent.setClipData(ClipData.newRawUri(null, outputUri));
            pendingImageUri = outputUri;
            Intent iCrop = new Intent(cropIntent);
            ResolveInfo info = list.get(0);
            iCrop.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            // The crop result returns as request 6, where pendingImageUri is loaded.
            startActivityForResult(cropIntent, 6);
        }
    }


    /**
     * Depth first: children are deleted before their directory, and a plain file goes straight to
     * delete(). For example, dir/a/b.txt is removed as b.txt, then a, then dir. The result is true
     * only if every entry and the directory itself were deleted, and a null dir gives false.
     */
    private boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteRecursively(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }


    private void pickFromGallery() {
        Context context = getActivity();
        if (context == null) return;
        Intent selectPictureIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // If no app can handle the pick, nothing happens and no message is shown. The result
        // returns as request 3.
        if (selectPictureIntent.resolveActivity(context.getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(selectPictureIntent, "Select Picture"), 3);
        }

    }


    private void takePicture() {
        Context context = getActivity();
        if (context == null) return;
        // No output URI is given, so the camera returns only a small thumbnail in the "data"
        // extra, which request 4 reads.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(takePictureIntent, "Take Picture"), 4);
        }


    }


    /**
     * If the social app is installed, its version code decides between two in-app URI forms. If it
     * is missing, NameNotFoundException leads to the plain web URL.
     */
    private String facebookPageUrl(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                return "fb://facewebmodal/f?href=" + AppConstants.facebookUrl;
            } else {
                return "fb://page/" + AppConstants.facebookPageName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return AppConstants.facebookUrl;
        }
    }

    // Copies the image behind the content URI into MediaStore and returns the new URI as a string
    private static String resolveFilePath(Context context, Uri contentUri) {
        InputStream input = null;
        String filePath = null;
        // A URI without an authority returns null at once. Decode or open failures also leave
        // filePath null after printing.
        if (contentUri.getAuthority() != null) {
            Uri bitmapUri;
            try {
                input = context.getContentResolver().openInputStream(contentUri);
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                bitmapUri = saveBitmapToMediaStore(context, bitmap);
                filePath = bitmapUri.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return filePath;
    }


    private void loadTrackMetadata() {
        if (LantaZoSettings.mShowroomFile == null || getActivity() == null) return;
        // The favorite state and its icon are refreshed on every resume, so changes made on other
        // screens show up here.
        favorited = DatabaseHelper.getInstance(getContext()).isItemPresent(LantaZoSettings.mShowroomFile.getName());
        favoriteButton.setBackgroundResource(favorited ? R.drawable.ic_fav_filled_28dp : R.drawable.ic_favorite_border_black_28dp);
        String where = MediaStore.Audio.AudioColumns.DATA + " = ? ";
        String[] selectionArgs = new String[]{LantaZoSettings.mShowroomFile.getAbsolutePath()};
        Uri audioUri;

        // From Android Q the audio collection is addressed through its external volume URI; older
        // releases use the fixed external content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audioUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        // Matches rows whose stored file path equals the recording's absolute path. Only the first
        // row is used, and a missing row leaves the old tag text in place.
        Cursor cursor = getActivity().getContentResolver().query(audioUri, trackProjection, where, selectionArgs, "title ASC");
        if (cursor == null) {
            Log.e("SA_SUCCESS", "Failed to retrieve");
            return;
        }
        if (cursor.getCount() == 0) {
            Log.e("SA_SUCCESS", "Nothing to retrieve");
            cursor.close();
            return;
        }

        cursor.moveToFirst();
        trackTitleView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));
        trackArtistView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
        trackAlbumView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));


        // The art is looked up by the same absolute path that AlbumArt.saveAlbumArt is given,
        // elsewhere in this class.
        Uri uri = AlbumArt.getAlbumArtUri(getContext(), LantaZoSettings.mShowroomFile.getAbsolutePath());
        // Skipping the memory and disk caches makes every resume reload the saved art rather than
        // reuse a copy cached under the same album art URI.
        RequestOptions options = new RequestOptions().centerCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(this).load(uri)
                .apply(options)
                .into(albumArtView);

    }

    /**
     * Both view models are scoped to the activity, so they are the instances other screens of the
     * same activity also see. Every button, including the sheet's three entries, gets the shared
     * clickListener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_showroom, container, false);

        editorViewModel = new ViewModelProvider(requireActivity()).get(PrefsViewModel.class);
        recorderViewModel = new ViewModelProvider(requireActivity()).get(LantaZoViewModel.class);
        resultLayout = v.findViewById(R.id.voResultLayout);
        playButton = v.findViewById(R.id.playVoiceOver);
        favoriteButton = v.findViewById(R.id.favCreation);
        ImageButton shareButton = v.findViewById(R.id.shareVoiceOver);
        deleteButton = v.findViewById(R.id.deleteVoiceOver);
        ImageButton tagButton = v.findViewById(R.id.tagVoiceOver);
        albumArtButton = v.findViewById(R.id.getAlbumArt);
        seekBar = v.findViewById(R.id.voResultSeekbar);
        albumArtView = v.findViewById(R.id.mAlbumArt);
        timeElapsedView = v.findViewById(R.id.voTimeElapsed);

        trackAlbumView = v.findViewById(R.id.track_album);
        trackTitleView = v.findViewById(R.id.track_title);
        trackArtistView = v.findViewById(R.id.track_artist);

        LinearLayout visitFb = v.findViewById(R.id.voResult_visitFB);
        LinearLayout shareApp = v.findViewById(R.id.voResult_shareApp);
        LinearLayout rateApp = v.findViewById(R.id.voResult_rateApp);
        LinearLayout inventoryHeader = v.findViewById(R.id.voResultInventory);
        LinearLayout visitrv = v.findViewById(R.id.voVisitRVWeb);
        LinearLayout likeVo = v.findViewById(R.id.voResult_likeus);
        TextView goPremium = v.findViewById(R.id.goPremium);

        albumArtPickerSheet = new BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme);
        // The sheet's layout is inflated with no parent, because the bottom sheet becomes its
        // container through setContentView.
        final View sheetView = inflater.inflate(R.layout.dialog_albumart_picker, null);
        albumArtPickerSheet.setContentView(sheetView);

        TextView pickImage =  sheetView.findViewById(R.id.gallery);
        TextView takePicture =  sheetView.findViewById(R.id.camera);
        TextView searchImage =  sheetView.findViewById(R.id.sticker);
        takePicture.setOnClickListener(clickListener);
        pickImage.setOnClickListener(clickListener);
        searchImage.setOnClickListener(clickListener);

        playButton.setOnClickListener(clickListener);
        favoriteButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        v.findViewById(R.id.newLantaZo).setOnClickListener(clickListener);
        v.findViewById(R.id.anotherVersion).setOnClickListener(clickListener);
        visitFb.setOnClickListener(clickListener);
        likeVo.setOnClickListener(clickListener);
        shareApp.setOnClickListener(clickListener);
        rateApp.setOnClickListener(clickListener);
        visitrv.setOnClickListener(clickListener);
        goPremium.setOnClickListener(clickListener);
        tagButton.setOnClickListener(clickListener);
        albumArtButton.setOnClickListener(clickListener);


        return v;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host reference means screen switches must happen only while attached.
        fragmentHost = null;
    }


    /**
     * Releasing the player here stops playback when the screen leaves the foreground. The picker
     * sheet is dismissed with it. A paused player is kept for the user to resume, until the view
     * goes.
     */
    @Override
    public void onPause() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
        }
        if (albumArtPickerSheet != null) albumArtPickerSheet.dismiss();
        super.onPause();
    }

    /**
     * Leaving the screen lets a paused player go, and with it the progress updates.
     */
    @Override
    public void onDestroyView() {
        if (mediaPlayer != null) stopPlayback();
        handler.removeCallbacks(progressUpdater);
        super.onDestroyView();
    }

    /**
     * Runs on every return to the screen. Metadata comes first, then the duration that the next
     * play tap uses as the seek bar maximum.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadTrackMetadata();
        updateDurationLabel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap thumbnail;
        switch (requestCode) {
            // Request 5 is the image search: its "ImageUrl" extra is loaded and saved as art.
            case 5:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        loadAlbumArtFromUrl(bundle.getString("ImageUrl"));
                    }
                }
                break;

            // Request 3 is the gallery pick, which continues into a crop that returns as request
            // 6.
            case 3:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    handleImagePicked(data);
                }
                break;

            // Request 6 is the crop. The result is shown at once with a cross-fade from
            // pendingImageUri, then loaded a second time as a bitmap so that it can be saved as
            // the recording's art.
            case 6:
                if (resultCode == Activity.RESULT_OK) {
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .centerCrop();
                    Glide.with(this)
                            .load(pendingImageUri)
                            .apply(options)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(albumArtView);
                    loadBitmapFromUri(pendingImageUri);
                }
                break;

            // Request 4 is the camera. The thumbnail is shown and saved as art directly on this
            // thread, with no crop step.
            case 4:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        thumbnail = (Bitmap) extras.get("data");
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .centerCrop();

                        Glide.with(this)
                                .load(thumbnail)
                                .apply(options)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(albumArtView);
                        String audioFilePath = LantaZoSettings.mShowroomFile.getAbsolutePath();
                        AlbumArt.saveAlbumArt(getContext(), audioFilePath, thumbnail);
                    }
                }
                break;
            case 1:
                // Once deletion is confirmed, the recording file, its MediaStore row and its favorite
                // entry are removed and the session is reset. The session state goes back to 0
                // before returning to the recorder.
                if (resultCode == Activity.RESULT_OK) {
                    if (LantaZoSettings.mShowroomFile != null) {
                        FileUtils.deleteQuietly(LantaZoSettings.mShowroomFile);
                        new ViewModelProvider(requireActivity()).get(LibraryViewModel.class).deleteAudio(LantaZoSettings.mShowroomFile);
                        DatabaseHelper.getInstance(getContext()).removeItem(LantaZoSettings.mShowroomFile.getName());
                    }

                    // A detached fragment stops after the file cleanup and skips the session reset
                    // and screen switch.
                    if(getActivity() == null) break;

                    EditorSettings.resetInputOutput();
                    LantaZoSettings.mLantaZoOn = false;
                    recorderViewModel.onStopped();
                    AppUtils.setSessionState(0);
                    fragmentHost.showFragment("FRAGMENT_TAG_RECORDER");

                }
                break;
        }


    }


    /**
     * Any host that doesn't implement HomeActivityInterface fails here at attach time, not later
     * at the first screen switch.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivityInterface) {
            fragmentHost = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement HomeActivityInterface");
        }

    }

}
