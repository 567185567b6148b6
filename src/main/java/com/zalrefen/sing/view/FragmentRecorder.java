/*
 * Runs the recording screen. Buttons send record, pause, stop and play commands to an
 * activity-scoped LantazoViewModel. Observers registered in onActivityCreated turn the numeric
 * status, error, player and file-selection codes it posts back into changes to the chronometer,
 * buttons, animations and layouts. The pair timeWhenStopped and recorderStartTime keeps the
 * displayed time right across pauses and across onResume. A chosen backing track fills the title
 * and cover art and starts a web lyrics search, and a stop hands the recorded files to
 * EditorViewModel before the host opens the editor.
 */
package com.zalrefen.sing.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zalrefen.sing.AudioRecorderSettings;
import com.zalrefen.sing.GetLyrics;
import com.zalrefen.sing.Interface.HomeActivityInterface;
import com.zalrefen.sing.R;
import com.zalrefen.sing.LantaZoSettings;
import com.zalrefen.sing.LantazoConstants;
import com.zalrefen.sing.LantazoUtils;
import com.zalrefen.sing.dialog.DeleteRecording;
import com.zalrefen.sing.dialog.Notification;
import com.zalrefen.sing.dialog.NotifyPermissionStatus;
import com.zalrefen.sing.viewmodels.EditorViewModel;
import com.zalrefen.sing.viewmodels.LantazoViewModel;
import com.zalrefen.sing.worker.WAVDecoder;

import java.io.File;
import java.util.Random;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

public class FragmentRecorder extends Fragment {
    private static String TAG = "RECORDER";
    /**
     * Request codes. DELETE_RECORDING_DIALOG goes to the delete dialog through setTargetFragment,
     * and LYRICS_PICKED goes to the GetLyrics activity. onActivityResult tells the two results
     * apart by them.
     */
    private static final int DELETE_RECORDING_DIALOG    = 1;
    private static final int RECORDING_BACKGROUND_SELECT_DIALOG    = 2;
    private static final int LYRICS_PICKED              = 4;
    /**
     * Static, so the chosen web lyrics address outlives this fragment instance. It is loaded again
     * whenever the lyrics panel is shown for type 1.
     */
    private static String mWebURL = "";
    /**
     * 0 makes the lyrics panel render mSelectedLyrics as text and 1 makes it load mWebURL. Any
     * other value returned by the picker shows an error toast. Static like mWebURL.
     */
    private static int mLyricsType = 0;
    /**
     * Public and static, so it is shared beyond this instance. When true, the lyrics button
     * toggles the panel instead of opening the picker. The code here only ever sets it to false.
     */
    public static Boolean mLyricsSelectionDone = false;

    private Chronometer mChronometer;
    private ImageButton btnPlay, getLyrics, mGetKaraoke, mAudioSettings;
    private CardView btnRecord, btnRecordPause, btnStop;
    private CardView backgroundSelect;
    private TextView mBackgroundTitle;
    private ImageView mBackgroundAlbumArt;


    /**
     * Plain lyrics text from the picker. It is escaped and wrapped in HTML each time the panel
     * shows it.
     */
    private String mSelectedLyrics;

    private SeekBar recordSeekBar;

    private ConstraintLayout mLyricsLayout, mRecorderLayout, mainRecorderLayout;

    private LantazoViewModel mLantazoViewModel;
    private EditorViewModel mEditorViewModel;

    private ViewFlipper mVisualizationFlipper;
    private LottieAnimationView mVisualBar, mVisualMultiBar, mVisualMic;
    private LottieAnimationView mTimeToStart;
    private ViewFlipper mPauseInfoFlipper;

    /**
     * Read from the Countdown preference in onCreateView. When set, a record tap in session state
     * 0 plays the countdown animation before recording starts.
     */
    private boolean mCountDownEnabled;

    //home activity interface to control view
    private HomeActivityInterface mListener;

    //to store value for pause resume
    private long timeWhenStopped = 0;

    /**
     * Shows both kinds of lyrics: generated HTML for text lyrics and a loaded page for web lyrics.
     */
    private WebView wvLyrics;
    private final Handler handler = new Handler();
    private Handler durationHandler  = new Handler();
    /**
     * Chronometer base captured at the latest start or resume. resumeRecording rebuilds the
     * running display from it after the screen returns.
     */
    private long recorderStartTime = 0;
    /**
     * Messages for the toast shown when a countdown begins; one is picked at random each time.
     */
    private String[] inspireMe = {"Unleash Artist within you. Be Awesome!","Let's create the melody!",
            "Close your eyes, and just Sing","Feel the magic of music","Sing your heart out",
            "Aspire ! Sing ! Sing ! Sing ! Success !","Be yourself and keep singing","Imagination creates reality",
            "The only thing better than singing is more singing","The greatest respect an artist can pay to music is to give it life",
            "Without music, life would be a mistake","If I cannot fly, let me sing"};

    /**
     * Starts all three Lottie recording animations at once; stopRecordingVisualization cancels the
     * same three.
     */
    private void startRecordingVisualization() {
        mVisualBar.playAnimation();
        mVisualMultiBar.playAnimation();
        mVisualMic.playAnimation();
    }
    private void stopRecordingVisualization() {
        mVisualBar.cancelAnimation();
        mVisualMultiBar.cancelAnimation();
        mVisualMic.cancelAnimation();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Each observer is tied to the view lifecycle, so it is removed with the view and added
        // anew for the next one. mLantazoViewModel must already exist here; onCreateView assigns
        // it and runs before this callback.
        super.onActivityCreated(savedInstanceState);

        mLantazoViewModel.mAudioRecorderError.observe(getViewLifecycleOwner(), error -> {
            handleAudioRecorderError(error);
        });
        mLantazoViewModel.mAudioRecorderStatus.observe(getViewLifecycleOwner(), status -> {
            updateAudioRecorderView(status);
        });
        mLantazoViewModel.mAudioPlayerStatus.observe(getViewLifecycleOwner(), state -> {
            updateAudioPlayerView((int)state);
        });
        mLantazoViewModel.mAudioPlayerProgress.observe(getViewLifecycleOwner(), progress -> {
            updateAudioPlayerProgress((int)progress);
        });
        mLantazoViewModel.mFileSelectionDone.observe(getViewLifecycleOwner(), file -> {
            updateViewOnKaraokeSelection(file);
        });
    }

    /**
     * Lombok rethrows any checked exception from this method unchecked instead of requiring it to
     * be declared.
     */
    @SneakyThrows
    private void updateViewOnKaraokeSelection(File karaokeFile) {

        // Nothing changes unless sing-along is on. In that case the pause info flipper's second
        // child is shown for the selected track.
        if (!LantaZoSettings.mLantaZoOn)
            return;

        mPauseInfoFlipper.setVisibility(View.VISIBLE);
        mPauseInfoFlipper.setDisplayedChild(1);

        // The track shown and searched comes from LantaZoSettings.mLantaZoFile.
        File file = LantaZoSettings.mLantaZoFile;
        if (file == null)
            return;

        // Any metadata failure goes to the catch, which shows the file's base name and the default
        // picture and skips the lyrics search. The retriever is released after either path.
        MediaMetadataRetriever mediaDataRetriever = new MediaMetadataRetriever();
        try {
            mediaDataRetriever.setDataSource(file.getAbsolutePath());
            byte[] data = mediaDataRetriever.getEmbeddedPicture();
            // Embedded cover art is decoded and shown when present; otherwise the picker icon over
            // a thumbnail background is used.
            if (data != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length); //convert byte[] to Bitmap
                mBackgroundAlbumArt.setImageBitmap(bitmap); //associated cover art in bitmap
            } else {
                mBackgroundAlbumArt.setImageResource(R.drawable.mediapicker);
                mBackgroundAlbumArt.setBackgroundResource(R.drawable.layout_thumbnail_1);
            }

            //to search Karaoke file lyrics on net
            String title = mediaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE); //track title
            // A track without a title tag falls back to its file name without extension, so
            // /music/song.mp3 gives song. That value is also the song term of the lyrics search.
            if (title == null)
                title = FilenameUtils.getBaseName(file.getAbsolutePath());

            // Title, album and artist are stored in LantaZoSettings; album and artist stay null
            // when the file lacks those tags.
            LantaZoSettings.mKaraokeTitle = title;
            LantaZoSettings.mKaraokeAlbum = mediaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM); //track Album
            LantaZoSettings.mKaraokeArtist = mediaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST); //track artist

            mBackgroundTitle.setText(title);
            mBackgroundTitle.setHorizontallyScrolling(true);       //scrolling animation
            mBackgroundTitle.setSelected(true);

            // The search is asynchronous. Its results land later in GetLyrics' static suggestion
            // list, not in this view.
            searchLyrics(LantaZoSettings.mKaraokeArtist, LantaZoSettings.mKaraokeTitle);
        } catch (Exception e) {
            String fileName = FilenameUtils.getBaseName(file.getName());
            mBackgroundTitle.setText(fileName);
            mBackgroundTitle.setHorizontallyScrolling(true);       //scrolling animation
            mBackgroundTitle.setSelected(true);

            mBackgroundAlbumArt.setImageResource(R.drawable.mediapicker);
            mBackgroundAlbumArt.setBackgroundResource(R.drawable.layout_thumbnail_1);
        }
        mediaDataRetriever.release();
    }

    /**
     * Each of the codes -1 to -4 shows a notification, resets the recording service and resets the
     * view, which also deletes the current recording and sets session state 0. Other codes are
     * ignored. It returns early when detached, because the dialogs need the activity's fragment
     * manager.
     */
    private void handleAudioRecorderError(Integer error) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        switch (error) {
            case -1:
                Notification.newInstance("Audio recorder error.").show(
                        activity.getSupportFragmentManager(), "Recorder Error");
                mLantazoViewModel.resetRecordingService();
                updateViewReset();
                break;
            case -3:
                Notification.newInstance("Audio recorder init failed.").show(
                        activity.getSupportFragmentManager(), "Recorder not initialized");
                mLantazoViewModel.resetRecordingService();
                updateViewReset();
                break;
            case -2:
                Notification.newInstance("It seem microphone is used by other app").show(
                        activity.getSupportFragmentManager(), "Recorder busy");
                mLantazoViewModel.resetRecordingService();
                updateViewReset();
                break;
            // Its message treats -4 as a recording shorter than the minimum length. It is the only
            // code that also rebinds the service.
            case -4:
                Notification.newInstance("Please record minimum 2 secs audio.").show(
                        activity.getSupportFragmentManager(), "Invalid File");
                mLantazoViewModel.resetRecordingService();
                updateViewReset();
                //bind the recording service again after this failure
                mLantazoViewModel.bindRecordingService();
                break;
            default:
                break;
        }
    }
    /**
     * Codes come in pairs handled alike: 1 and 5 start the timer and recording view, 2 and 6
     * pause, 3 and 7 stop, 4 and 8 resume. 9 resets and 10 opens the delete dialog. Unlisted codes
     * do nothing.
     */
    private void updateAudioRecorderView(Integer status) {
        switch (status) {
            case 1:
            case 5:
                // timeWhenStopped is 0 after a reset or stop, so a fresh start sets the base to
                // now and the display counts from 00:00.
                mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
                mChronometer.start();
                // Every start and resume (4 and 8 below) records the chronometer's base, which
                // leaves out paused time, and resumeRecording rebuilds the display from this value.
                recorderStartTime = mChronometer.getBase();
                updateViewRecording();
                break;
            case 2:
            case 6:
                updateViewPause();
                break;
            case 3:
            case 7:
                updateViewLantaZoStop();
                break;
            case 4:
            case 8:
                // Same restore as a start, and recorderStartTime takes the new base, so the time
                // spent paused is not counted.
                mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
                mChronometer.start();
                recorderStartTime = mChronometer.getBase();
                updateViewRecording();
                break;
            case 9:
                updateViewReset();
                break;
            case 10:
                showRecordDeleteDialog();
                break;
        }
    }

    /**
     * Freezes the display and remembers the elapsed offset. It shows the pause info flipper's
     * first child and greys out the pause button until a resume status enables it again.
     */
    private void updateViewPause() {
        btnRecord.clearAnimation();
        mPauseInfoFlipper.setVisibility(View.VISIBLE);
        mPauseInfoFlipper.setDisplayedChild(0);

        //to store the time when the chronometer was stopped
        //so we can get the value if it is resumed later on, plus we need to keep rolling.
        timeWhenStopped = mChronometer.getBase() - SystemClock.elapsedRealtime();
        // Example for the offset above: a base of 50000 paused at 95000 stores -45000. A resume at
        // 120000 sets the base to 75000, so the display carries on from 00:45.
        mChronometer.stop();
        stopRecordingVisualization();
        btnRecord.clearAnimation();
        disableButton(btnRecordPause);
    }
    /**
     * Runs on every start and resume. It pulses the record card, hides audio settings and enables
     * stop and pause. It also locks the background card and karaoke button: the karaoke button
     * returns at stop, the background card after a confirmed deletion.
     */
    private void updateViewRecording() {
        // The layout change is animated only where TransitionManager is available, API 19 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(mainRecorderLayout);
        }
        Animation myAnim = AnimationUtils.loadAnimation(getContext(), R.anim.recording);
        btnRecord.startAnimation(myAnim);
        mAudioSettings.setVisibility(View.GONE);
        startRecordingVisualization();
        enableButton(btnStop);
        enableButton(btnRecordPause);
        disableButton(backgroundSelect);
        mGetKaraoke.setEnabled(false);
        mChronometer.setVisibility(View.VISIBLE);
        mPauseInfoFlipper.setVisibility(View.GONE);

        //if singing along, then push karaoke file to stream the karaoke
        if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
            decodeKaraokeFile(LantaZoSettings.mLantaZoFile);
        }
    }

    /**
     * Only player states 1 and 4 change the play button; other states leave it unchanged.
     */
    private void updateAudioPlayerView(int state) {
        switch (state) {
            case 1:
                updateAudioPlayerOnStart();
                break;
            case 4:
                updateAudioPlayerOnStop();
                break;
        }
    }

    /**
     * Stop handling runs once per session. Session state 3 is set below, and a repeated stop
     * status returns here, so the files are not pushed again and the editor is not reloaded.
     */
    private void updateViewLantaZoStop() {
        if (LantazoUtils.getLantaZoSessionState() == 3)
            return;

        mChronometer.stop();
        // Setting the base to now and clearing the offset means the next session's timer starts
        // from 00:00.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;
        btnRecord.clearAnimation();
        stopRecordingVisualization();
        mGetKaraoke.setEnabled(true);
        enableButton(btnRecord);
        btnRecord.clearAnimation();
        flipImageButton(R.drawable.ic_text_black_24dp);

        LantazoUtils.setLantaZoSessionState(3);

        //push files to editor
        //singing along with headset: karaoke and vocal are edited separately, otherwise the mixed track
        if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
            // postValue hands the files to EditorViewModel observers through the main thread's
            // queue.
            mEditorViewModel.mKaraokeFileUpdated.postValue(LantaZoSettings.mKaraokeInput);
            mEditorViewModel.mVocalFileUpdated.postValue(LantaZoSettings.mVocalInput);
        } else
            mEditorViewModel.mMixedTrackFileUpdated.postValue(LantaZoSettings.mMixedTrackInput);

        // Needs an attached host, since mListener is null after onDetach.
        mListener.loadFragmentByTag("FRAGMENT_TAG_EDITOR");
    }
    /**
     * Clears the timer and offset and deletes the current recording through the view model. It
     * also shows the audio settings button again and sets session state 0, which lets the next
     * record tap run the countdown.
     */
    private void updateViewReset() {
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;
        btnRecord.clearAnimation();
        stopRecordingVisualization();
        mTimeToStart.setVisibility(View.GONE);
        // Every reset deletes the recording, including the resets that follow recorder errors.
        mLantazoViewModel.deleteAudioRecording();
        mAudioSettings.setVisibility(View.VISIBLE);
        LantazoUtils.setLantaZoSessionState(0);
    }
    /**
     * The seek bar's maximum is the recorded file's duration, so seeks sent from
     * playerSeekBarChange stay between 0 and that duration. The play button shows a stop icon
     * while playing.
     */
    private void updateAudioPlayerOnStart() {
        File recordedFile  = AudioRecorderSettings.mRecorderOutputFile;
        int recordDuration = (int) LantazoUtils.getFileDuration(recordedFile);
        recordSeekBar.setMax(recordDuration);
        btnPlay.setBackgroundResource(R.drawable.ic_stop_black_32dp);
    }

    private void updateAudioPlayerOnStop() {
        btnPlay.setBackgroundResource(R.drawable.ic_play_arrow_32dp);
    }

    private void updateAudioPlayerProgress(int progress) {
        recordSeekBar.setProgress(progress);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement HomeActivityInterface; any other host fails at attach with a
        // RuntimeException.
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

    /**
     * Handles only the clear-background button; any other id does nothing.
     */
    private View.OnClickListener recorderBackgroundClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Build.VERSION.SDK_INT > 19) {
                TransitionManager.beginDelayedTransition(mainRecorderLayout);
            }
            switch (view.getId()) {
                case R.id.RecordBackgroundClear:
                    mPauseInfoFlipper.setVisibility(View.GONE);
                    // Clearing the background turns sing-along off. The chosen file stays in
                    // LantaZoSettings.
                    LantaZoSettings.mLantaZoOn = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows a random encouragement, plays the countdown animation and starts recording only when
     * that animation ends.
     */
    private void startCountDown() {
        //random text message
        Random rand = new Random();
        // nextInt returns 0 to length-1, so with the twelve messages the index is 0 to 11.
        int random = rand.nextInt(inspireMe.length);
        if ((random >= inspireMe.length) || (random < 0))
            random = 0;
        String message = inspireMe[random];
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

        mTimeToStart.setVisibility(View.VISIBLE);
        mTimeToStart.playAnimation();
        // A new listener is added on each countdown, which is why onAnimationEnd removes all of
        // them. Otherwise a later countdown would also fire the old listener and start recording
        // more than once.
        mTimeToStart.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }
            @Override
            public void onAnimationEnd(Animator animation) {
                mTimeToStart.clearAnimation();
                mTimeToStart.removeAllAnimatorListeners();
                mTimeToStart.setVisibility(View.GONE);
                //start audio recording
                mLantazoViewModel.startAudioRecording();
            }
            @Override
            public void onAnimationCancel(Animator animation) { }
            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
    }
    /**
     * One listener serves every recorder button and switches on the tapped view's id. Holder cards
     * and the buttons inside them share cases, so tapping either starts the same action.
     */
    private View.OnClickListener recorderBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Build.VERSION.SDK_INT > 19) {
                TransitionManager.beginDelayedTransition(mainRecorderLayout);
            }
            switch (view.getId()) {
                case R.id.btnRecPauseViewHolder:
                case R.id.btnPause:
                    mLantazoViewModel.pauseAudioRecording();
                    break;
                case R.id.recordViewHolder:
                case R.id.recordButton:
                    // Recording needs the basic permissions. Without them a dialog asks for them
                    // and nothing starts.
                    boolean allowed = LantazoUtils.getInstance()
                            .hasBasicPermissions(getActivity(), LantazoConstants.PERMISSIONS_BASIC);

                    if (!allowed) {
                        FragmentActivity activity = getActivity();
                        if (activity == null)
                            return;

                        FragmentManager fm;
                        fm = activity.getSupportFragmentManager();
                        NotifyPermissionStatus.newInstance("LantaZo need permission to record and file write to work properly. Allow VoiceOver permission",
                                LantazoConstants.PERMISSIONS_BASIC).
                                show(fm, "LantaZo Permission");
                    } else { //allowed
                        // The countdown runs only from session state 0; from any other session
                        // state recording starts straight away.
                        if (mCountDownEnabled && (LantazoUtils.getLantaZoSessionState() == 0))
                            startCountDown();
                        else
                            mLantazoViewModel.startAudioRecording();
                    }
                    break;
                case R.id.recordPlay:
                    mLantazoViewModel.startAudioPlayer();
                    break;
                case R.id.get_karaoke:
                case R.id.SelectRecordBackgroundHolder:
                    //Invoke Import Karaoke file fragment
                    mListener.loadFragmentByTag("FRAGMENT_TAG_SA_IMPORT");
                    break;
                case R.id.audio_settings:
                    mListener.loadFragmentByTag("FRAGMENT_AUDIO_SETTINGS");
                    break;
                case R.id.recordStopViewHolder:
                case R.id.btnStop:
                    // Stops the recording first, then unbinds the recording service.
                    mLantazoViewModel.stopAudioRecording();
                    mLantazoViewModel.unBindRecordingService();
                    break;
                case R.id.recordDelete:
                    //delete the recording
                    showRecordDeleteDialog();
                    break;
                case R.id.getLyrics:
                case R.id.lyricsCardView:
                    // After a selection this button toggles between the lyrics panel and the
                    // recorder. Before one, it opens the GetLyrics picker for a result.
                    if (mLyricsSelectionDone) {
                        //lyrics fetched
                        if (mLyricsLayout.getVisibility() == View.GONE) {
                            //show lyrics window
                            if (mLyricsType == 0) {
                                // Text lyrics with nothing stored leave the panel closed.
                                if (mSelectedLyrics == null) {
                                    return;
                                }
                                String theText = "<html><body style=\"text-align:center\">";
                                // Escaping turns markup characters into entities before newlines
                                // become line breaks, so the lyrics show literally. For example, a
                                // < b followed by a newline becomes a &lt; b<br/>.
                                theText += Entities.escape(mSelectedLyrics).replaceAll("\\n", "<br/>");
                                theText += "  </body></Html>";
                                wvLyrics.getSettings();
                                wvLyrics.setBackgroundColor(Color.TRANSPARENT);

                                // The page is loaded from the built string with no base URL, over
                                // a transparent WebView so the layout background shows through.
                                wvLyrics.loadDataWithBaseURL("", theText, "text/html", "UTF-8", null);
                            } else if (mLyricsType == 1) {
                                //web lyrics
                                wvLyrics.setWebViewClient(new WebViewClient());
                                wvLyrics.loadUrl(mWebURL);
                            }
                            mLyricsLayout.setVisibility(View.VISIBLE);
                            mRecorderLayout.setVisibility(View.GONE);
                            flipImageButton(R.drawable.go_to_recorder);
                        } else {
                            //hide lyrics window
                            mLyricsLayout.setVisibility(View.GONE);
                            mRecorderLayout.setVisibility(View.VISIBLE);
                            flipImageButton(R.drawable.ic_text_black_24dp);
                        }
                    } else {
                        try {
                            Intent pickLyrics = new Intent(getContext(), GetLyrics.class);
                            startActivityForResult(pickLyrics, LYRICS_PICKED);
                        } catch (Exception exception) {
                            Log.e(TAG, "Couldn't start recorder background picker " + exception);
                        }
                    }
                    break;
                case R.id.switchLyrics:
                    // Works only after a selection. FLAG_ACTIVITY_REORDER_TO_FRONT brings an
                    // existing GetLyrics instance forward instead of creating another.
                    if (mLyricsSelectionDone == true) {
                        try {
                            Intent pickLyrics = new Intent(getContext(), GetLyrics.class);
                            pickLyrics.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivityForResult(pickLyrics, LYRICS_PICKED);
                        } catch (Exception exception) {
                            Log.e(TAG, "Couldn't start recorder background picker " + exception);
                        }
                    }
                    break;
                case R.id.cancelLyrics:
                    //reset lyrics selection
                    mLyricsSelectionDone = false;
                    if (GetLyrics.suggestedLyricList != null)
                        GetLyrics.suggestedLyricList.clear();

                    if (mSelectedLyrics != null)
                        mSelectedLyrics = "";

                    mLyricsType = 0;
                    mLyricsLayout.setVisibility(View.GONE);
                    mRecorderLayout.setVisibility(View.VISIBLE);
                    GetLyrics.mLyricsType = 0;
                    flipImageButton(R.drawable.get_lyrics_btn);
                    break;
                case R.id.next_visualization:
                    int displayedChild = mVisualizationFlipper.getDisplayedChild();
                    // Steps backward through three visualizations with wraparound: 0 goes to 2, 2
                    // to 1, and 1 to 0. Adding 3 keeps the value non-negative before the modulo.
                    mVisualizationFlipper.setDisplayedChild((displayedChild+3 - 1) % 3);
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener playerSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek the player. Progress set by updateAudioPlayerProgress arrives
            // with fromUser false, so it sends no seek back.
            if(fromUser){
                mLantazoViewModel.seekAudioPlayer(progress);
            }
        }
    };

    /**
     * Restores the timer when the screen returns, based on the LantazoUtils session state. State 1
     * restarts the running chronometer from recorderStartTime; state 2 shows the paused time
     * without starting. Other states leave the timer as it is.
     */
    private void resumeRecording() {
        int state = LantazoUtils.getLantaZoSessionState();
        if (1 == state) {
            //restore the chronometer when resumed with a recording in progress
            mChronometer.stop();
            // Worked example: a base of 100000 and now at 130000 gives 30000, so the base becomes
            // 100000. The base always ends up equal to recorderStartTime, the base set at the last
            // start or resume.
            long chronometerCurrentTime = SystemClock.elapsedRealtime() - recorderStartTime;
            mChronometer.setBase(SystemClock.elapsedRealtime() - chronometerCurrentTime);
            mChronometer.start();
            // setEnabled changes only the enabled flag here, not the card colour or elevation that
            // enableButton and disableButton set.
            btnRecord.setEnabled(false);
            btnStop.setEnabled(true);
            btnRecordPause.setEnabled(true);
        } else if (2 == state) {
            // Same offset math as a resume but without start(), so the paused time stays frozen.
            // For example, timeWhenStopped of -45000 at now 300000 sets the base to 255000 and
            // shows 00:45.
            mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
            btnStop.setEnabled(true);
            btnRecordPause.setEnabled(true);
        }

        if (mLyricsSelectionDone == true) {
            // The icon is set directly, without the flip animation used elsewhere.
            getLyrics.setBackgroundResource(R.drawable.go_to_recorder);
        }
    }
    private void showRecordDeleteDialog() {
        DeleteRecording recordDelete = DeleteRecording.newInstance();
        // The dialog targets this fragment with DELETE_RECORDING_DIALOG, the code onActivityResult
        // checks for a confirmed deletion.
        recordDelete.setTargetFragment(FragmentRecorder.this, DELETE_RECORDING_DIALOG);
        recordDelete.show(getParentFragmentManager(), "Delete Recording");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recorder, container, false);

        //view models are scoped to the activity so they are shared with it
        mLantazoViewModel = new ViewModelProvider(getActivity()).get(LantazoViewModel.class);
        mEditorViewModel = new ViewModelProvider(getActivity()).get(EditorViewModel.class);

        mVisualizationFlipper   = (ViewFlipper) view.findViewById(R.id.visualization_flipper);
        mPauseInfoFlipper   = (ViewFlipper) view.findViewById(R.id.record_pause_info_flipper);
        mainRecorderLayout  = (ConstraintLayout) view.findViewById(R.id.RecorderLayout);
        btnRecord = (CardView) view.findViewById(R.id.recordViewHolder);
        btnRecordPause = (CardView) view.findViewById(R.id.btnRecPauseViewHolder);
        btnPlay = (ImageButton) view.findViewById(R.id.recordPlay);
        btnStop = (CardView) view.findViewById(R.id.recordStopViewHolder);
        ImageButton recordDelete = (ImageButton) view.findViewById(R.id.recordDelete);
        wvLyrics = (WebView) view.findViewById(R.id.wvLyrics);

        mVisualBar = (LottieAnimationView) view.findViewById(R.id.visual_bar);
        mVisualMultiBar = (LottieAnimationView) view.findViewById(R.id.visual_multibar);
        mVisualMic = (LottieAnimationView) view.findViewById(R.id.visual_mic);

        ImageButton switchLyrics    = (ImageButton) view.findViewById(R.id.switchLyrics);
        ImageButton cancelLyrics    = (ImageButton) view.findViewById(R.id.cancelLyrics);
        mRecorderLayout             = (ConstraintLayout) view.findViewById(R.id.layout_recorder);
        mLyricsLayout               = (ConstraintLayout) view.findViewById(R.id.layout_lyrics);
        mGetKaraoke                 = (ImageButton) view.findViewById(R.id.get_karaoke);
        recordSeekBar               = (SeekBar) view.findViewById(R.id.recordSeekBar);
        backgroundSelect            = (CardView) view.findViewById(R.id.SelectRecordBackgroundHolder);
        getLyrics                   = (ImageButton) view.findViewById(R.id.getLyrics);
        ImageButton clearBackground = (ImageButton) view.findViewById(R.id.RecordBackgroundClear);
        mBackgroundAlbumArt         = (ImageView) view.findViewById(R.id.backgroundMusicAlbumArt);
        mBackgroundTitle            = (TextView) view.findViewById(R.id.tvbackgroundMusicTrackName);

        mTimeToStart                = (LottieAnimationView) view.findViewById(R.id.countdown);
        mAudioSettings              = (ImageButton) view.findViewById(R.id.audio_settings);

        btnRecord.setOnClickListener(recorderBtnClick);
        btnRecordPause.setOnClickListener(recorderBtnClick);
        btnPlay.setOnClickListener(recorderBtnClick);
        btnStop.setOnClickListener(recorderBtnClick);
        recordDelete.setOnClickListener(recorderBtnClick);

        //lyric view
        getLyrics.setOnClickListener(recorderBtnClick);
        switchLyrics.setOnClickListener(recorderBtnClick);
        cancelLyrics.setOnClickListener(recorderBtnClick);
        view.findViewById(R.id.lyricsCardView).setOnClickListener(recorderBtnClick);
        view.findViewById(R.id.recordButton).setOnClickListener(recorderBtnClick);
        view.findViewById(R.id.btnPause).setOnClickListener(recorderBtnClick);
        view.findViewById(R.id.btnStop).setOnClickListener(recorderBtnClick);
        mGetKaraoke.setOnClickListener(recorderBtnClick);

        view.findViewById(R.id.next_visualization).setOnClickListener(recorderBtnClick);

        mAudioSettings.setOnClickListener(recorderBtnClick);

        //Select Background
        backgroundSelect.setOnClickListener(recorderBtnClick);
        clearBackground.setOnClickListener(recorderBackgroundClick);

        // Both preferences default to off and are read only when the view is created, so a change
        // applies from the next view. ScreenOn keeps the screen awake while this view is shown.
        SharedPreferences sharedPref = mLantazoViewModel.getSharedPreferences();
        boolean screenOn = sharedPref.getBoolean("ScreenOn", false);
        //Initialize preferences
        mCountDownEnabled = sharedPref.getBoolean("Countdown", false);
        view.setKeepScreenOn(screenOn);

        mChronometer = (Chronometer) view.findViewById(R.id.chronometer); // initiate a chronometer

        recordSeekBar.setOnSeekBarChangeListener(playerSeekBarChange);

        // The recording service is bound each time the view is built. Pause and stop start greyed
        // out until a start status enables them.
        mLantazoViewModel.bindRecordingService();
        disableButton(btnRecordPause);
        disableButton(btnStop);

        return view;
    }
    @Override
    public void onPause() {
        super.onPause();
        // Playback stops whenever the fragment leaves the foreground; recording is not touched
        // here.
        mLantazoViewModel.stopAudioPlayer();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onResume() {
        // The theme is applied to the layout before super.onResume; then the timer and lyrics
        // button are restored.
        LantazoUtils.setTheme(mainRecorderLayout, getActivity());
        super.onResume();
        resumeRecording();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK change nothing for either request code.
        switch (requestCode) {
            case DELETE_RECORDING_DIALOG:
                // A confirmed deletion returns the screen to idle. It clears the timer and offset,
                // deletes the recording, sets session state 0 and turns sing-along off. It also
                // re-enables record, karaoke and background selection.
                if (resultCode == Activity.RESULT_OK) {

                    backgroundSelect.setEnabled(true);

                    // reset the chronometer and the stored pause time
                    mChronometer.setBase(SystemClock.elapsedRealtime());
                    disableButton(btnRecordPause);
                    disableButton(btnStop);
                    timeWhenStopped = 0;

                    mLantazoViewModel.deleteAudioRecording();
                    LantazoUtils.setLantaZoSessionState(0);
                    mPauseInfoFlipper.setVisibility(View.GONE);

                    backgroundSelect.setVisibility(View.VISIBLE);
                    if (LantaZoSettings.mLantaZoOn) {
                        mTimeToStart.setVisibility(View.GONE);
                        LantaZoSettings.mLantaZoOn = false;
                    }

                    mGetKaraoke.setEnabled(true);
                    enableButton(btnRecord);
                    enableButton(backgroundSelect);
                    btnRecord.clearAnimation();
                }
                break;
            case LYRICS_PICKED:
                if (resultCode == Activity.RESULT_OK) {
                    mLyricsLayout.setVisibility(View.VISIBLE);
                    mRecorderLayout.setVisibility(View.GONE);

                    // A missing lyrics_type reads as -1, which reaches the error toast while the
                    // panel is already shown.
                    mLyricsType = data.getIntExtra("lyrics_type", -1);
                    if (mLyricsType == 0) {
                        mSelectedLyrics = data.getStringExtra("Lyrics");

                        // Missing text falls back to the unknown-error string, so a type 0 result
                        // always has something to render.
                        if (mSelectedLyrics == null)
                            mSelectedLyrics = getResources().getString(R.string.unknown_error);
                        String theText = "<html><body style=\"text-align:center\">";
                        theText += Entities.escape(mSelectedLyrics).replaceAll("\\n", "<br/>");
                        theText += "  </body></Html>";

                        wvLyrics.getSettings();
                        wvLyrics.setBackgroundColor(Color.TRANSPARENT);

                        wvLyrics.loadDataWithBaseURL("", theText, "text/html", "UTF-8", null);
                    } else if (mLyricsType == 1) {
                        //web lyrics
                        mWebURL = data.getStringExtra("web_lyrics");
                        wvLyrics.setWebViewClient(new WebViewClient());
                        wvLyrics.loadUrl(mWebURL);
                    } else {
                        Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
    /**
     * Enabled cards are white with 8dp elevation and disabled ones grey with 16dp. Elevation is
     * set only on API 21 and up.
     */
    private void enableButton(CardView view) {
        view.setEnabled(true);
        view.setCardBackgroundColor(getResources().getColor(R.color.white));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setElevation(getResources().getDimension(R.dimen.card_elevation_8dp));
        }
    }
    private void disableButton(CardView view) {
        view.setEnabled(false);
        view.setCardBackgroundColor(getResources().getColor(R.color.grey));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setElevation(getResources().getDimension(R.dimen.card_elevation_16dp));
        }
    }

    /**
     * Sends one GET search to a lyrics web service, with artist and song each URL-encoded, through
     * a new Volley request queue. Volley delivers the response on the main thread, where it is
     * parsed into GetLyrics.suggestedLyricList.
     */
    private void searchLyrics(String artistName, String songName) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://api.chartlyrics.com/apiv1.asmx/SearchLyric?artist=" + Uri.encode(artistName) + "&song=" + Uri.encode(songName),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The list is cleared before parsing, so suggestions for an earlier track
                        // do not remain.
                        GetLyrics.suggestedLyricList.clear();
                        try {
                            //We are going to parse only song name and lyric URL
                            Document doc = Jsoup.parse(response);
                            //organize search result into 2D array
                            Elements children = doc.getElementsByTag("SearchLyricResult");
                            // Each SearchLyricResult becomes a suggestion only if it has both
                            // LyricId and LyricChecksum, and an id of 0 is skipped. A non-numeric
                            // id makes parseInt throw into the catch below, which ends the parse
                            // with the entries added so far.
                            for (Element child : children) {
                                GetLyrics.songMetaData tempLyric = new GetLyrics.songMetaData();
                                //Lyric ID
                                String lyricID = null;
                                if (child.getElementsByTag("LyricId").size() > 0) {
                                    lyricID = child.getElementsByTag("LyricId").get(0).text();
                                    if (Integer.parseInt(lyricID) == 0)
                                        continue;
                                }
                                //Lyric checksum
                                String checkSum = null;
                                if (child.getElementsByTag("LyricChecksum").size() > 0) {
                                    checkSum = child.getElementsByTag("LyricChecksum").get(0).text();
                                }
                                //Artist name
                                if (child.getElementsByTag("artist").size() > 0) {
                                    tempLyric.ArtistName = child.getElementsByTag("artist").get(0).text();
                                }
                                //Song name
                                if (child.getElementsByTag("song").size() > 0) {
                                    tempLyric.SongName = child.getElementsByTag("song").get(0).text();
                                }
                                // LyricID and checksum are must params
                                if ((lyricID != null) && (checkSum != null)) {
                                    //Lyrics document URL
                                    tempLyric.SongURL = "http://api.chartlyrics.com/apiv1.asmx/GetLyric?lyricId=" + lyricID + "&lyricCheckSum=" + checkSum;
                                    GetLyrics.suggestedLyricList.add(tempLyric);
                                }
                            }
                            if (GetLyrics.suggestedLyricList.isEmpty())
                                GetLyrics.mAutoSuggestionResult = getResources().getString(R.string.no_lyrics_found);
                            else {
                                GetLyrics.mAutoSuggestionResult = getResources().getString(R.string.lyrics_suggestion);
                                //search result available, so won't show any web search result page
                                GetLyrics.mWebSerachPageSelected = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, error -> {
            // Network errors are only logged; the suggestion list stays as cleared.
            Log.e(TAG, "Lyrics fetcher problem");
        });
        Volley.newRequestQueue(getActivity()).add(stringRequest);
    }

    /**
     * Decodes the backing track to karaoke.wav in the app cache with a WAVDecoder WorkManager job,
     * passing key_input_path and key_output_path. The job is observed with the view lifecycle, so
     * observation ends with the view. A null file or detached fragment does nothing.
     */
    private void decodeKaraokeFile(File karaokeFile) {

        FragmentActivity activity = getActivity();
        if (karaokeFile == null || activity == null)
            return;

        WorkManager mWorkManager = WorkManager.getInstance(activity);
        // The constraints are empty, so nothing delays the job.
        Constraints constraints = new Constraints.Builder()
                .build();

        Data.Builder builder = new Data.Builder();
        builder.putString("key_input_path", karaokeFile.getAbsolutePath());

        File karaoke = new File(activity.getCacheDir() +
                File.separator + "karaoke.wav");
        builder.putString("key_output_path", karaoke.getAbsolutePath());

        OneTimeWorkRequest decodeRequest  =
                new OneTimeWorkRequest.Builder(WAVDecoder.class)
                        .setInputData(builder.build())
                        .setConstraints(constraints)
                        .build();
        mWorkManager.enqueue(decodeRequest);

        mWorkManager.getWorkInfoByIdLiveData(decodeRequest.getId())
                .observe(this.getViewLifecycleOwner(), workInfo -> {

                    if (workInfo != null) {
                        Data outputdata = workInfo.getOutputData();
                        // The status reads as the default 0 while no status is in the output data;
                        // only -1 is acted on.
                        int status = outputdata.getInt("key_worker_status",0);
                        if (status == -1) {

                            // On -1 the decoded WAV becomes the karaoke input and any earlier
                            // edited output is dropped. The editor is then notified, and the
                            // recovery entries store the new original and clear the edited one.
                            LantaZoSettings.mKaraokeInput = karaoke;
                            LantaZoSettings.mKaraokeOutput = null;

                            mEditorViewModel.mKaraokeFileUpdated.postValue(karaoke);

                            LantazoUtils.setLantaZoEditorRecoveryInput(getContext(),
                                    "sa_karaoke_original", karaoke.getAbsolutePath());

                            LantazoUtils.setLantaZoEditorRecoveryInput(getContext(),
                                    "sa_karaoke_edited", null);
                        }
                    }
                });
    }

    /**
     * Flips the lyrics button by shrinking its width to zero, swapping the background while it is
     * invisible, then growing it back.
     */
    private void flipImageButton(int resource_id){
        ObjectAnimator animatorOut = ObjectAnimator.ofFloat(getLyrics, "scaleX", 1f, 0f); // Here 1f denotes the normal xscale.
        ObjectAnimator animatorIn = ObjectAnimator.ofFloat(getLyrics, "scaleX", 0f, 1f); // 0f denotes the mid-size while flipping
        final ObjectAnimator finalAnimatorIn = animatorIn;
        animatorOut.setInterpolator(new DecelerateInterpolator());
        animatorIn.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                getLyrics.setBackgroundResource(resource_id);
                finalAnimatorIn.start();
            }
        });
        animatorOut.start();
    }

    /**
     * Clears the selection flag, GetLyrics' suggestion list and its web search page flag.
     */
    private void resetLyricsSelection(){
        mLyricsSelectionDone = false;
        GetLyrics.suggestedLyricList.clear();
        GetLyrics.mWebSerachPageSelected = false;
    }
}
