/*
 * Shows one finished recording, held in the static LantaZoSettings.mShowroomFile, which almost
 * every action reads. The screen fills its title, artist and album labels from MediaStore and
 * plays the file with a MediaPlayer, whose position a self-reposting Handler tick copies into a
 * seek bar and a time label. Buttons favourite, share, tag, delete or replace the recording, and a
 * bottom sheet picks new album art from the gallery, the camera or an image search. Delete and
 * album-art choices return through onActivityResult by request code: 1 delete, 3 gallery, 4
 * camera, 5 search, 6 crop. Chosen art ends in loadImageView, which shows it and writes it through
 * sa_mediastore.
 */
package com.zalrefen.sing.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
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
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalrefen.sing.DatabaseHelper;
import com.zalrefen.sing.EditorSettings;
import com.zalrefen.sing.FileUtil;
import com.zalrefen.sing.Interface.HomeActivityInterface;
import com.zalrefen.sing.R;
import com.zalrefen.sing.LantaZoSettings;
import com.zalrefen.sing.LantazoConstants;
import com.zalrefen.sing.LantazoUtils;
import com.zalrefen.sing.dialog.DeleteLantaZo;
import com.zalrefen.sing.dialog.TagEditor;
import com.zalrefen.sing.dialog.UserFeedback;
import com.zalrefen.sing.sa_mediastore;
import com.zalrefen.sing.searchImage.activity.SearchImages;
import com.zalrefen.sing.viewmodels.EditorViewModel;
import com.zalrefen.sing.viewmodels.LantazoViewModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Fragment switches and resets go through the host activity, reached as mListener. Recording and
 * editor state live in static settings and activity-scoped view models, so other screens see the
 * changes made here.
 */
public class FragmentShowroom extends Fragment {
    // Request codes (incoming)
    private static final int DELETE_LANTAZO = 1;
    /**
     * The three tag labels are static, so every instance shares them, and they always point at the
     * views of the most recently created layout; getTrackDetails writes into them.
     */
    public static TextView saTitle;
    public static TextView saArtist;
    public static TextView saAlbum;
    public static File mLantaZoFile;
    /**
     * The position tick reposts itself every 5 ms, so the seek bar and time label are refreshed
     * about two hundred times a second while the loop runs.
     */
    private static final int UPDATE_FREQUENCY_MS = 5;
    private static final String TAG = "SA_SUCCESS";
    /**
     * Static holder for the last bitmap that loadImageView decoded; the posted display lambda
     * reads it back. Because it is static, it is shared by every instance.
     */
    private static Bitmap mAlbumartBitmap;

    private EditorViewModel mEditorViewModel;
    private LantazoViewModel mLantazoViewModel;
    private ConstraintLayout voResultLayout;
    private ImageView mAlbumArt;
    private TextView voTimeElapsed;
    private HomeActivityInterface mListener;
    private ImageButton voPlay;
    private ImageButton voFav;
    private ImageButton voDelete;
    private ImageButton mGetAlbumArt;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * mUpdate runs on that thread and can touch the views.
     */
    private final Handler voHandler = new Handler();
    private LinearLayout[] userInteraction;
    private BottomSheetDialog mBottomSheetAlbumArt;

    private MediaPlayer voMediaPlayer;
    /**
     * Starts false on each new instance and is only flipped by the favourite button; nothing here
     * reads it from DatabaseHelper, so the first press on a fresh screen always takes the add
     * branch.
     */
    private boolean isFav = false;
    /**
     * Length of the showroom file in milliseconds, set by updateDuration and used as the seek bar
     * maximum, so seek bar progress and player position share one unit.
     */
    private long mPlaybackDuration = 0;
    private SeekBar saSeekbar = null;
    /**
     * One Runnable instance is kept so that removeCallbacks(mUpdate) cancels exactly the ticks
     * that updatePosition posted.
     */
    private final Runnable mUpdate = this::updatePosition;
    /**
     * Set by cropImage to the crop output URI, or to the source URI when no cropper exists;
     * request code 6 loads from it.
     */
    private Uri selectedImageUri = null;

    /**
     * Columns requested by getTrackDetails; only TITLE, ARTIST and ALBUM are read back from the
     * cursor.
     */
    private String[] projection = {
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media._ID
    };
    /**
     * One listener serves every button and bottom-sheet option and dispatches on the view id. The
     * transition starts before the file check, and with no showroom file every case is skipped,
     * including the web, share-app and rating links.
     */
    private View.OnClickListener btnClick = v -> {
        if (getActivity() == null) {
            return;
        }
        // Animate layout changes to views inside voResultLayout
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Animates the next layout changes inside voResultLayout, such as voTimeElapsed
            // switching between VISIBLE and GONE in startPlay and stopPlay.
            TransitionManager.beginDelayedTransition(voResultLayout);
        }
        if (LantaZoSettings.mShowroomFile == null) {
            return;
        }
        switch (v.getId()) {

            case R.id.voVisitRVWeb:
                // Opens the vendor page with a plain ACTION_VIEW intent handed to whatever app
                // handles the URL.
                Uri url = Uri.parse("https://www.vendor.example");
                Intent intentVisitWeb = new Intent(Intent.ACTION_VIEW, url);
                startActivity(intentVisitWeb);
                break;

            case R.id.anotherVersion:
                createNewVersion();
                break;

            case R.id.playVoiceOver:
                startPlay();
                break;

            case R.id.shareVoiceOver:
                // share (export) the music as a content URI from the app's file provider, with a read
                // grant for the receiving app
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.zalrefen.sing.fileprovider", LantaZoSettings.mShowroomFile);
                Intent share = new Intent(Intent.ACTION_SEND);
                // setFlags replaces any earlier flags with the single read grant on the content
                // URI.
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setType("audio/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, "Share via"));
                break;

            case R.id.deleteVoiceOver:
                // stop audio play if user hasn't
                if (voMediaPlayer != null) {
                    if (voMediaPlayer.isPlaying()) {
                        stopPlay();
                    }
                }
                saSeekbar.setProgress(0);
                showDeleteVoiceOverDialog();
                break;

            case R.id.newLantaZo:
                addNewLantaZo();
                break;

            case R.id.tagVoiceOver:
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The tag editor gets the showroom file itself; onResume re-reads the labels from
                // MediaStore when this screen returns.
                TagEditor mTagEditor = TagEditor.newInstance(LantaZoSettings.mShowroomFile);
                mTagEditor.show(fm, "Edit Tags");
                break;

            case R.id.favCreation:
                // Favourite entries are keyed by the file name alone, without its directory, for
                // both add and remove.
                if (isFav) {
                    // Remove from favourite
                    voFav.setBackgroundResource(R.drawable.ic_favorite_border_black_28dp);
                    DatabaseHelper.getInstance(getContext()).removeItem(LantaZoSettings.mShowroomFile.getName());
                    isFav = false;
                    //Show toast
                    Toast.makeText(getActivity(), " Removed from My Favorites list", Toast.LENGTH_SHORT).show();

                } else {
                    // Add in favourite
                    voFav.setBackgroundResource(R.drawable.ic_fav_filled_28dp);
                    DatabaseHelper.getInstance(getContext()).addItem(LantaZoSettings.mShowroomFile.getName());
                    voFav.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.heart_beat));
                    isFav = true;
                }
                break;

            case R.id.goPremium:
                // The host swaps fragments by tag string, so this string must match a tag the host
                // activity knows.
                mListener.loadFragmentByTag("FRG_TAG_PREMIUM");
                break;

            case R.id.getAlbumArt:
                // The sheet's three options (gallery, camera, sticker) were given btnClick in
                // onCreateView, so their taps arrive back in this switch.
                mBottomSheetAlbumArt.show();
                break;

            case R.id.sticker:
                try {
                    Intent backgroundImagePickerIntent = new Intent(getContext(), SearchImages.class);
                    // Request code 5 comes back to onActivityResult, which reads the "ImageUrl"
                    // string extra and passes it to the String overload of loadImageView.
                    startActivityForResult(backgroundImagePickerIntent, 5);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn\'t start recorder background picker " + e);
                }
                break;

            case R.id.gallery:
                dispatchPickGalleryIntent();
                break;
            case R.id.camera:
                dispatchTakePictureIntent();
                break;

            case R.id.voResult_visitFB:
            case R.id.voResult_likeus:
                // Tries the Facebook app link from getFacebookPageURL first. If nothing resolves
                // it, it falls back to the web page in a browser, then to a toast. When the app is
                // missing, the first URL is already the web URL, so the browser handles it on the
                // first try.
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                facebookIntent.setData(Uri.parse(getFacebookPageURL(getActivity())));
                PackageManager packageManager = getActivity().getPackageManager();
                if (facebookIntent.resolveActivity(packageManager) != null) {
                    startActivity(facebookIntent);
                } else {
                    // Fall back to the web page in a browser
                    Intent fbBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(LantazoConstants.FACEBOOK_URL));
                    if (fbBrowserIntent.resolveActivity(packageManager) != null) {
                        startActivity(fbBrowserIntent);
                    } else {
                        Toast.makeText(getContext(), "Can't open Facebook page!", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.voResult_shareApp:
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "LantaZo");
                    String sAux = "\n This is awesome app. Try it\n\n";
                    // The store link is built from the running package name, so it follows the
                    // installed application id.
                    sAux = sAux + "http://play.google.com/store/apps/details?id="
                            + getActivity().getPackageName();
                    i.putExtra(Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(i, "Share via"));
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
                break;

            case R.id.voResult_rateApp:
                // The rating prompt is the same three-string dialog that addNewLantaZo shows when
                // shouldAskReview allows it.
                UserFeedback mFeedback = UserFeedback.newInstance(getResources().getString(R.string.enjoying_vo),
                        getResources().getString(R.string.enjoying_vo_no),
                        getResources().getString(R.string.enjoying_vo_yes));
                mFeedback.show(getActivity().getSupportFragmentManager(), "User Feedback");
                break;

            default:
        }
    };

    /**
     * Acts only on URIs with an authority, such as content URIs. It decodes the stream into a
     * Bitmap, adds it to the shared image collection as a new image and returns that image's URI
     * as a string. It returns null when there is no authority or the stream cannot be opened.
     * handleGalleryResult uses it as a fallback when no file path can be found for the picked URI.
     */
    private static String getImageUrlWithAuthority(Context context, Uri uri) {
        InputStream is = null;
        if (uri.getAuthority() != null) {
            try {
                is = context.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                return writeToTempImageAndGetPathUri(context, bmp).toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Adds the bitmap to the MediaStore images collection with the title "Title" and returns the
     * URI string that insertImage gives back, parsed. The added image stays in the shared
     * collection; nothing here removes it.
     */
    private static Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Binds the views, builds the album-art bottom sheet and routes every button through btnClick.
     * It runs once per view creation, so the static tag labels and the sheet are replaced each
     * time the view is recreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View currentView = inflater.inflate(R.layout.fragment_showroom, container, false);
        // Both view models are scoped to the host activity, so the fragments it loads see the same
        // instances; createNewVersion and addNewLantaZo change their state before switching
        // screens.
        mEditorViewModel = new ViewModelProvider(getActivity()).get(EditorViewModel.class);
        mLantazoViewModel = new ViewModelProvider(getActivity()).get(LantazoViewModel.class);
        voResultLayout = currentView.findViewById(R.id.voResultLayout);
        voPlay = currentView.findViewById(R.id.playVoiceOver);
        voFav = currentView.findViewById(R.id.favCreation);
        ImageButton voShare = currentView.findViewById(R.id.shareVoiceOver);
        voDelete = currentView.findViewById(R.id.deleteVoiceOver);
        ImageButton voTag = currentView.findViewById(R.id.tagVoiceOver);
        mGetAlbumArt = currentView.findViewById(R.id.getAlbumArt);

        saSeekbar = currentView.findViewById(R.id.voResultSeekbar);
        mAlbumArt = currentView.findViewById(R.id.mAlbumArt);
        voTimeElapsed = currentView.findViewById(R.id.voTimeElapsed);
        saAlbum = currentView.findViewById(R.id.track_album);
        saTitle = currentView.findViewById(R.id.track_title);
        saArtist = currentView.findViewById(R.id.track_artist);
        // User interaction layout
        LinearLayout voResultVisitFB = currentView.findViewById(R.id.voResult_visitFB);
        LinearLayout voResultShareApp = currentView.findViewById(R.id.voResult_shareApp);
        LinearLayout voResultRateApp = currentView.findViewById(R.id.voResult_rateApp);
        LinearLayout voResultFilterInventory = currentView.findViewById(R.id.voResultInventory);
        LinearLayout voVisitRVWeb = currentView.findViewById(R.id.voVisitRVWeb);
        LinearLayout voResultFBLike = currentView.findViewById(R.id.voResult_likeus);
        TextView goPremiumButton = currentView.findViewById(R.id.goPremium);
        userInteraction = new LinearLayout[]{voResultVisitFB, voResultFBLike, voResultShareApp, voResultRateApp,
                voResultFilterInventory, voVisitRVWeb, voResultFilterInventory};
        mBottomSheetAlbumArt = new BottomSheetDialog(getActivity(), R.style.BottomSheetDialogTheme);
        // Inflated with no parent, then set as the dialog's content; the sheet is dismissed in
        // onPause.
        View bottomSheetAlbumArt = inflater.inflate(R.layout.dialog_albumart_picker, null);
        mBottomSheetAlbumArt.setContentView(bottomSheetAlbumArt);
        TextView mGalleryAlbumArt = bottomSheetAlbumArt.findViewById(R.id.gallery);
        TextView mCamera = bottomSheetAlbumArt.findViewById(R.id.camera);
        TextView mSticker = bottomSheetAlbumArt.findViewById(R.id.sticker);

        mGalleryAlbumArt.setOnClickListener(btnClick);
        mCamera.setOnClickListener(btnClick);
        mSticker.setOnClickListener(btnClick);

        // Set button click actions
        voPlay.setOnClickListener(btnClick);
        voFav.setOnClickListener(btnClick);
        voShare.setOnClickListener(btnClick);
        voDelete.setOnClickListener(btnClick);
        currentView.findViewById(R.id.newLantaZo).setOnClickListener(btnClick);
        currentView.findViewById(R.id.anotherVersion).setOnClickListener(btnClick);
        voResultVisitFB.setOnClickListener(btnClick);
        voResultFBLike.setOnClickListener(btnClick);
        voResultShareApp.setOnClickListener(btnClick);
        voResultRateApp.setOnClickListener(btnClick);
        voVisitRVWeb.setOnClickListener(btnClick);
        goPremiumButton.setOnClickListener(btnClick);
        voTag.setOnClickListener(btnClick);
        mGetAlbumArt.setOnClickListener(btnClick);

        // Shows the total length in voTimeElapsed before any playback; once playing,
        // updatePosition overwrites it with the elapsed time.
        updateDuration();
        return currentView;
    }

    /**
     * Looks up the showroom file's MediaStore audio row by absolute path and copies the first
     * row's title, artist and album into the labels. It then loads the album art URI that
     * sa_mediastore gives for the same path. A null cursor and an empty cursor both leave the
     * labels unchanged, and only the empty one needs closing.
     */
    private void getTrackDetails() {
        if (LantaZoSettings.mShowroomFile == null || getActivity() == null) {
            return;
        }
        String sURI = LantaZoSettings.mShowroomFile.getAbsolutePath();
        ContentResolver mResolver = getActivity().getContentResolver();
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        // The path goes in as a bound argument to the ? placeholder, so no quoting is needed. If
        // several rows match, the one first in title order is used.
        String selection = MediaStore.Audio.Media.DATA + " = ? ";
        Cursor mAlbumDetail = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection,
                new String[]{sURI}, sortOrder);

        if (mAlbumDetail == null) {
            Log.e(TAG, "Failed to retrieve");
            return;
        } else if (mAlbumDetail.getCount() == 0) {
            Log.e(TAG, "Nothing to retrieve");
            mAlbumDetail.close();
            return;
        }

        mAlbumDetail.moveToFirst();
        int csrIndTitle = mAlbumDetail.getColumnIndex(MediaStore.Audio.Media.TITLE);
        String sTAG_TITLE = mAlbumDetail.getString(csrIndTitle);
        saTitle.setText(sTAG_TITLE);

        int csrIndArtist = mAlbumDetail.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        String sTAG_ARTIST = mAlbumDetail.getString(csrIndArtist);
        saArtist.setText(sTAG_ARTIST);

        int csrIndAlbum = mAlbumDetail.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        String sTAG_ALBUM = mAlbumDetail.getString(csrIndAlbum);
        saAlbum.setText(sTAG_ALBUM);
        mAlbumDetail.close();

        Uri check_artwork = sa_mediastore.getAlbumArtByFilename(getContext(), LantaZoSettings.mShowroomFile.getAbsolutePath());
        RequestOptions options = new RequestOptions()
                .centerCrop().skipMemoryCache(true);

        Glide.with(this).load(check_artwork).apply(options).into(mAlbumArt);

    }

    /**
     * Reads the file length and formats it as minutes and seconds. For example, 125000 ms gives 2
     * minutes and 125 - 120 = 5 seconds, shown as "02:05". Minutes don't roll into hours, so
     * 3725000 ms shows as "62:05".
     */
    private void updateDuration() {
        if (LantaZoSettings.mShowroomFile == null) {
            return;
        }
        mPlaybackDuration = LantazoUtils.getFileDuration(LantaZoSettings.mShowroomFile);
        voTimeElapsed.setText(String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(mPlaybackDuration),
                TimeUnit.MILLISECONDS.toSeconds(mPlaybackDuration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlaybackDuration))));
    }

    private void updatePosition() {
        // Removing first keeps at most one pending tick, even when startPlay calls this while a
        // loop is already running.
        voHandler.removeCallbacks(mUpdate);
        if (voMediaPlayer != null) {
            int mCurrentPosition = voMediaPlayer.getCurrentPosition();
            // Position is in milliseconds, the same unit as the seek bar maximum set from
            // mPlaybackDuration.
            saSeekbar.setProgress(mCurrentPosition);
            voTimeElapsed.setText(String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(mCurrentPosition),
                    TimeUnit.MILLISECONDS.toSeconds(mCurrentPosition) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mCurrentPosition))));
        }
        // The loop reposts itself every UPDATE_FREQUENCY_MS even while paused or with no player;
        // only stopPlay and onDestroyView remove the pending tick.
        voHandler.postDelayed(mUpdate, UPDATE_FREQUENCY_MS);
    }

    private void startPlay() {
        if (LantaZoSettings.mShowroomFile == null) {
            return;
        }
        // Three-way toggle: a playing player is paused, a paused player resumes from its position,
        // and with no player a new one is built and prepared on this thread; one that fails to
        // prepare is released.
        if (voMediaPlayer != null && voMediaPlayer.isPlaying()) {
            voMediaPlayer.pause();
            voPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_black_28dp);
        } else if (voMediaPlayer != null) {
            voTimeElapsed.setVisibility(View.VISIBLE);
            voMediaPlayer.start();
            voPlay.setBackgroundResource(R.drawable.ic_pause_circle_outline_black_28dp);
        } else {
            // Create new mediaPlayer instance
            voMediaPlayer = new MediaPlayer();
            FileInputStream fis;
            try {
                // The player reads through the stream's file descriptor, so any readable file
                // works without a path or content URI.
                fis = new FileInputStream(LantaZoSettings.mShowroomFile);
                voMediaPlayer.setDataSource(fis.getFD());
                voMediaPlayer.prepare();
                voTimeElapsed.setVisibility(View.VISIBLE);
                voMediaPlayer.start();
                voPlay.setBackgroundResource(R.drawable.ic_pause_circle_outline_black_28dp);
            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
                // The unprepared player is let go, so the next press builds a new one.
                voMediaPlayer.release();
                voMediaPlayer = null;
            }
        }

        // The listeners are attached again on every press, each replacing the last. On completion
        // stopPlay releases the player, so the next press starts from the beginning with a new
        // one.
        if (voMediaPlayer != null) {
            // When audio ends
            voMediaPlayer.setOnCompletionListener(mediaPlayer -> {
                stopPlay();
                saSeekbar.setProgress(0);
                voPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_black_28dp);
                voDelete.setEnabled(true);
            });
            // Reset on every press, including pause and resume; the updatePosition call at the end
            // immediately puts back the player's real position.
            saSeekbar.setProgress(0);
            saSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // updatePosition's own setProgress calls also reach this callback with
                    // fromUser false, so only drags by the user move the player.
                    if (fromUser) {
                        if (voMediaPlayer != null) {
                            voMediaPlayer.seekTo(progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Required callback - Don't do anything
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Required callback - Don't do anything
                }

            });
        }
        // The cast to int holds for lengths up to Integer.MAX_VALUE milliseconds, about 24.8 days.
        saSeekbar.setMax((int) mPlaybackDuration);
        updatePosition();
    }

    /**
     * Callers check that voMediaPlayer is non-null before calling. After release, the field is
     * null, so the next startPlay builds a fresh player from position zero; hiding the time label
     * and cancelling the tick end the display loop.
     */
    private void stopPlay() {
        if (voMediaPlayer.isPlaying()) {
            voMediaPlayer.stop();
        }
        voMediaPlayer.release();
        voMediaPlayer = null;
        voPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_black_28dp);
        voHandler.removeCallbacks(mUpdate);  // Remove the update runnable
        voTimeElapsed.setVisibility(View.GONE);
    }

    /**
     * Stops playback and asks the host for the editor fragment. It then posts 1 or 0 to the
     * editor's LiveData and sets the static track selection to match. postValue hands the values
     * to the main thread later, so observers in the editor receive them after the switch is
     * requested. Finally it marks editor recovery in LantazoUtils.
     */
    private void createNewVersion() {
        // stop audio that might be playing
        if (voMediaPlayer != null) {
            stopPlay();
        }

        if (getActivity() == null) {
            return;
        }

        mListener.loadFragmentByTag("FRAGMENT_TAG_EDITOR");

        // Both flags must be true to select 1. For example, mLantaZoOn true with
        // mLantaZoWithHeadset false selects 0.
        if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
            mEditorViewModel.mFilterUpdated.postValue(1);
            mEditorViewModel.mUpdateEditorButton.postValue(1);
            LantazoUtils.AUDIO_TRACK_CURRENT_SELECTION = 1;
        } else {
            mEditorViewModel.mFilterUpdated.postValue(0);
            LantazoUtils.AUDIO_TRACK_CURRENT_SELECTION = 0;
            mEditorViewModel.mUpdateEditorButton.postValue(0);
        }
        LantazoUtils.setLantaZoEditorRecovery(getActivity(), true);
    }

    /**
     * Checks all the conditions for requesting review of the app. We check if a
     * save count SaveCount is within a set range and if we already asked the user
     * to review the app or not.
     *
     * @return True if the user should be asked for a review
     */
    private boolean shouldAskReview() {
        if (getActivity() == null) {
            return false;
        }

        SharedPreferences mPrefs = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mPrefs.edit();
        // SaveCount defaults to 1 when never stored, and a stored -1 turns prompts off for good.
        // Nothing here increments it.
        int SaveCount = mPrefs.getInt("SaveCount", 1);

        if (SaveCount == -1) {
            return false;
        }

        // Counts 6 to 20 allow one prompt, recorded under the key "fistRequest". For example, at
        // 10 the first call returns true and stores the flag, and later calls return false.
        if (SaveCount > 5 && SaveCount <= 20) {
            boolean fistRequest = mPrefs.getBoolean("fistRequest", false);
            if (!fistRequest) {
                mPrefsEditor.putBoolean("fistRequest", true).apply();
                return true;
            }
            return false;
        }

        // Counts 41 to 100 allow one more prompt under "anotherRequest". Counts from 21 to 40 and
        // above 100 never prompt; at 50 the first call returns true once.
        if (SaveCount > 40 && SaveCount <= 100) {
            boolean anotherRequest = mPrefs.getBoolean("anotherRequest", false);
            if (!anotherRequest) {
                mPrefsEditor.putBoolean("anotherRequest", true).apply();
                return true;
            }
        }
        return false;
    }

    /**
     * Resets for a new recording. It may first show the review prompt on the parent fragment
     * manager, then stops playback and clears the app caches in normal mode. It then resets editor
     * input and output, turns mLantaZoOn off, resets the recorder state in the view model and
     * switches to the recorder fragment.
     */
    private void addNewLantaZo() {
        if (shouldAskReview()) {
            UserFeedback mFeedback = UserFeedback.newInstance(getResources().getString(R.string.enjoying_vo),
                    getResources().getString(R.string.enjoying_vo_no),
                    getResources().getString(R.string.enjoying_vo_yes));
            mFeedback.show(getParentFragmentManager(), "User Feedback");
        }

        // stop audio that might be playing
        if (voMediaPlayer != null) {
            stopPlay();
        }

        if (HomeActivity.isNormalMode()) {
            // clear app cache
            clearCache();
        }

        if (getActivity() == null) {
            return;
        }
        EditorSettings.resetInputOutput();
        LantaZoSettings.mLantaZoOn = false;
        mLantazoViewModel.updateRecorderStateOnReset();
        mListener.loadFragmentByTag("FRAGMENT_TAG_RECORDER");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement HomeActivityInterface or attaching throws. mListener is then
        // used by the button actions until onDetach clears it.
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void showDeleteVoiceOverDialog() {
        if (getActivity() == null) {
            return;
        }
        // The dialog is shown on the activity's fragment manager, while the target fragment still
        // sends its result here.
        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();

        // Create the dialog
        DeleteLantaZo mDeleteLantaZo = DeleteLantaZo.newInstance();
        // Setting the target routes the dialog's result to this fragment's onActivityResult with
        // request code DELETE_LANTAZO.
        mDeleteLantaZo.setTargetFragment(this, DELETE_LANTAZO);
        mDeleteLantaZo.show(mFragmentManager, "Delete LantaZo");
    }

    private String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + LantazoConstants.FACEBOOK_URL;
            } else { //older versions of fb app
                return "fb://page/" + LantazoConstants.FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return LantazoConstants.FACEBOOK_URL; //normal web url
        }
    }

    @Override
    public void onPause() {
        // stop audio that might be playing
        if (voMediaPlayer != null) {
            if (voMediaPlayer.isPlaying()) {
                stopPlay();
            }
        }

        // The album-art sheet is closed so it is not left open over the activity while the
        // fragment is paused.
        if (mBottomSheetAlbumArt != null) {
            mBottomSheetAlbumArt.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // A paused player is kept through onPause so play can resume it; leaving the screen
        // releases it and ends the update loop.
        if (voMediaPlayer != null) {
            stopPlay();
        }
        // Also cancels a tick loop that runs without a player, for instance after a failed
        // prepare, where stopPlay above is not called.
        voHandler.removeCallbacks(mUpdate);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Every resume re-applies the theme, then re-reads the labels, art and length, so they
        // follow the current showroom file and its MediaStore row.
        super.onResume();
        LantazoUtils.setTheme(voResultLayout, getActivity());
        getTrackDetails();
        updateDuration();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DELETE_LANTAZO:
                if (resultCode == Activity.RESULT_OK) {
                    // Delete the current file if there is one
                    if (LantaZoSettings.mShowroomFile != null) {
                        // deleteQuietly does not throw, and the file is removed before the
                        // attachment check, so it is deleted even when the fragment has no
                        // activity. The static mShowroomFile still refers to the deleted path
                        // afterwards.
                        FileUtils.deleteQuietly(LantaZoSettings.mShowroomFile);
                    }

                    if (getActivity() == null) {
                        return;
                    }
                    EditorSettings.resetInputOutput();
                    LantaZoSettings.mLantaZoOn = false;
                    mLantazoViewModel.updateRecorderStateOnReset();
                    LantazoUtils.setLantaZoSessionState(0);
                    mListener.loadFragmentByTag("FRAGMENT_TAG_RECORDER");
                }
                break;

            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Bundle imageBundle = data.getExtras();
                        if (imageBundle != null) {
                            String sImg = imageBundle.getString("ImageUrl");
                            loadImageView(sImg);
                        }
                    }
                }
                break;
            case 6:
                if (resultCode == Activity.RESULT_OK) {
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .centerCrop();

                    // The picked or cropped image is shown straight away with a crossfade.
                    // loadImageView then decodes it again as a Bitmap to save as album art and
                    // shows it once more.
                    Glide.with(this)
                            .load(selectedImageUri)
                            .apply(options)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(mAlbumArt);
                    loadImageView(selectedImageUri);
                }
                break;
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // ACTION_IMAGE_CAPTURE without EXTRA_OUTPUT returns only a small
                            // thumbnail in the "data" extra, and that thumbnail is what gets shown
                            // and written as album art.
                            Bitmap imageBitmap = (Bitmap) extras.get("data");
                            RequestOptions options = new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .centerCrop();

                            Glide.with(this)
                                    .load(imageBitmap)
                                    .apply(options)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(mAlbumArt);
                            // Reads mShowroomFile with no null check, relying on btnClick having
                            // refused to start the camera when it was null.
                            String mSongPath = LantaZoSettings.mShowroomFile.getAbsolutePath();
                            sa_mediastore.setAlubmArt(getContext(), mSongPath, imageBitmap);
                        }
                    }
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The gallery pick does not load directly; it goes through cropImage,
                        // whose output returns here as request code 6.
                        handleGalleryResult(data);
                    }
                }
                break;
        }
    }

    private void dispatchPickGalleryIntent() {
        FragmentActivity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }
        // ACTION_PICK on the external images collection. When no app can handle it, nothing
        // happens and the user gets no message.
        Intent takeGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Ensure that there's a gallery activity to handle the intent
        if (takeGalleryIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            Intent chooserIntent = Intent.createChooser(takeGalleryIntent, "Select Picture");
            startActivityForResult(chooserIntent, 3);
        }
    }

    private void dispatchTakePictureIntent() {
        FragmentActivity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }

        //use standard intent to capture an image
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            //Create a chooser
            Intent chooserIntent = Intent.createChooser(takePictureIntent, "Take Picture");
            // Start the chooser
            startActivityForResult(chooserIntent, 4);
        }
    }

    private void handleGalleryResult(Intent data) {

        Uri mImageUri;
        try {
            // The file from FileUtil in the public Pictures directory becomes the crop output, and
            // its file URI is what request code 6 later loads.
            File mImgTemp = FileUtil.getInstance(getActivity())
                    .createImageTempFile(Environment.getExternalStoragePublicDirectory
                            (Environment.DIRECTORY_PICTURES));
            mImageUri = Uri.fromFile(mImgTemp);
            // Falls back from a real file path to a copy saved through MediaStore, whose content
            // URI is looked up for its file path the same way. If neither gives an existing file,
            // the picked URI itself is cropped, and any exception on the way is only printed.
            String realPath = FileUtil.getRealPathFromURI(getContext(), data.getData());
            if (realPath == null) {
                realPath = getImageUrlWithAuthority(getContext(), data.getData());
                if (realPath != null) {
                    realPath = FileUtil.getRealPathFromURI(getContext(), Uri.parse(realPath));
                }
            }
            File realFile = realPath != null ? new File(realPath) : null;
            if (realFile != null && realFile.exists()) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    cropImage(Uri.fromFile(realFile), mImageUri);
                } else {
                    cropImage(Uri.fromFile(realFile), mImageUri);
                }
            } else {
                cropImage(data.getData(), mImageUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    private void cropImage(Uri mImgUri, Uri mSaveUri) {
        // Queries for apps handling the crop action with only a type set. An empty list takes the
        // uncropped fallback; otherwise a square 300 by 300 crop writes to mSaveUri and returns as
        // request code 6.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cropIntent.setType("image/*");

        FragmentActivity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }
        List<ResolveInfo> list = mActivity.getPackageManager().queryIntentActivities(cropIntent, 0);
        if (list.size() == 0) {
            Toast.makeText(getContext(), "Can't crop!", Toast.LENGTH_SHORT).show();
            // No app takes the crop, so the picked image is used uncropped, as request code 6
            // would load it, instead of starting an intent nothing handles.
            selectedImageUri = mImgUri;
            loadImageView(selectedImageUri);
        } else {
            cropIntent.setDataAndType(mImgUri, "image/*");
            // aspectX and aspectY of 1 ask for a square, and outputX and outputY fix it at 300 by
            // 300 pixels.
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output image
            cropIntent.putExtra("outputY", 300);
            cropIntent.putExtra("outputX", 300);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("output", mSaveUri);
            // Set before the crop starts, so request code 6 finds the output location when the
            // result arrives.
            selectedImageUri = mSaveUri;
            Intent i = new Intent(cropIntent);
            ResolveInfo res = list.get(0);
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            startActivityForResult(cropIntent, 6);
        }
    }

    private void loadImageView(Uri mPath) {
        // On success the listener stores the bitmap in the static holder, and posts a reload of it
        // into mAlbumArt with the memory cache skipped. It also writes the bitmap as album art for
        // the showroom file through sa_mediastore, on the thread where Glide calls the listener.
        RequestListener<Bitmap> mRequestListener = new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(
                    @Nullable GlideException e,
                    @Nullable Object model,
                    Target<Bitmap> target,
                    boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model,
                                           Target<Bitmap> target, DataSource dataSource,
                                           boolean isFirstResource) {

                String mSongPath = LantaZoSettings.mShowroomFile.getAbsolutePath();
                mAlbumartBitmap = resource;
                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .skipMemoryCache(true);

                // View.post queues the Glide call on the view's UI thread, since this listener
                // runs off it.
                mAlbumArt.post(() -> Glide.with(FragmentShowroom.this)
                        .load(mAlbumartBitmap)
                        .apply(options)
                        .into(mAlbumArt));

                sa_mediastore.setAlubmArt(getContext(), mSongPath, resource);
                return false;
            }
        };

        // submit() loads into a background future rather than a view and calls the listener on
        // Glide's thread, so the listener posts showing the bitmap to the view. Returning false
        // leaves Glide's normal result handling in place.
        Glide.with(this)
                .asBitmap()
                .load(mPath)
                .listener(mRequestListener)
                .submit();
    }

    /**
     * Same flow as the Uri overload, with a String model: the "ImageUrl" extra from the image
     * search, which Glide loads as a URL or a path.
     */
    private void loadImageView(String mPath) {
        RequestListener<Bitmap> mRequestListener = new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(
                    @Nullable GlideException e,
                    @Nullable Object model,
                    Target<Bitmap> target,
                    boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model,
                                           Target<Bitmap> target, DataSource dataSource,
                                           boolean isFirstResource) {

                String mSongPath = LantaZoSettings.mShowroomFile.getAbsolutePath();
                mAlbumartBitmap = resource;
                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .skipMemoryCache(true);

                mAlbumArt.post(() -> Glide.with(FragmentShowroom.this)
                        .load(mAlbumartBitmap)
                        .apply(options)
                        .into(mAlbumArt));

                sa_mediastore.setAlubmArt(getContext(), mSongPath, resource);
                return false;
            }
        };

        Glide.with(this)
                .asBitmap()
                .load(mPath)
                .listener(mRequestListener)
                .submit();
    }

    /**
     * Empties both the internal and the external cache directory, removing the directories
     * themselves as well. A missing or non-directory location is skipped, and any exception is
     * only logged.
     */
    private void clearCache() {
        if (getActivity() == null) {
            return;
        }
        try {
            File dir = getActivity().getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }

            File extrDir = getActivity().getExternalCacheDir();
            if (extrDir != null && extrDir.isDirectory()) {
                deleteDir(extrDir);
            }

        } catch (Exception e) {
            Log.e(TAG, "Clear Cache " + e);
        }
    }

    /**
     * Depth first: it deletes every child before the directory, and a plain file falls through to
     * the final delete. On the first child that can't be removed it returns false and leaves the
     * later siblings in place. For example, dir a holding file b: b.delete() runs first, then
     * a.delete(). clearCache ignores the result.
     */
    private boolean deleteDir(File mStore) {
        if (mStore != null && mStore.isDirectory()) {
            String[] children = mStore.list();
            for (String child : children) {
                boolean success = deleteDir(new File(mStore, child));
                if (!success) {
                    return false;
                }
            }
        }
        return mStore != null && mStore.delete();
    }
}
