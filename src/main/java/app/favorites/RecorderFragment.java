/*
 * Runs the recording screen. Control taps go to a LantaZoViewModel shared with the activity, and
 * the cards, chronometer and Lottie visualizers are redrawn from the step, error, playback,
 * position and background-track values that view model publishes. Progress across screens lives in
 * AppUtils' session state and in static LantaZoSettings and GetLyrics fields, which several
 * methods read and write. A new background track fills the track card and starts a lyrics search,
 * and the GetLyrics activity result then shows lyrics as text or as a web page. Headset karaoke
 * recording enqueues a WAVDecoder job, and the playback step hands the files to the editor.
 * Camera2 helpers open a front camera preview.
 */
package app.favorites;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrefen.sing.AutoFitTextureView;
import com.zalrefen.sing.GetLyrics;
import com.zalrefen.sing.R;
import com.zalrefen.sing.worker.WAVDecoder;

import app.lantazo.util.AppConstants;
import app.lantazo.util.AppUtils;
import com.zalrefen.sing.AudioRecorderSettings;
import com.zalrefen.sing.LantaZoSettings;

import app.dialog.DeleteConfirmDialog;
import app.dialog.NotifyDialog;
import app.dialog.PermissionNoticeDialog;

import com.zalrefen.sing.Interface.HomeActivityInterface;

import org.apache.commons.io.FilenameUtils;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Element;

import ui.viewmodel.PrefsViewModel;
import ui.viewmodel.LantaZoViewModel;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class RecorderFragment extends Fragment {
    /**
     * Static, so the value outlives this view and other classes can read or set it. When true, the
     * lyrics button toggles between the lyrics and recorder layouts instead of opening the
     * GetLyrics search, and updateRecordingUi shows the back-to-recorder icon. cancelLyrics sets
     * it to false.
     */
    public static Boolean lyricsActive = false;
    private final Handler mainHandler = new Handler();
    /**
     * Filled from the front camera's characteristics in openCamera, and null until a camera has
     * been opened there.
     */
    private Integer sensorOrientation;
    /**
     * Shows either inline lyrics HTML built from lyricsText or the page at webLyricsUrl, depending
     * on lyricsType.
     */
    private WebView lyricsWebView;
    /**
     * Set in onAttach from the host activity and cleared in onDetach. Every screen switch goes
     * through its showFragment with a tag string.
     */
    private HomeActivityInterface fragmentListener;
    private ConstraintLayout recorderLayout;
    private ConstraintLayout lyricsLayout;
    /**
     * Child 0 is shown while paused (showPausedState), and child 1 shows the background track card
     * (loadBackgroundMedia).
     */
    private ViewFlipper recordPauseInfoFlipper;
    /**
     * Cycled by the next_visualization control, whose arithmetic assumes exactly three children.
     */
    private ViewFlipper visualizationFlipper;
    private ConstraintLayout rootLayout;
    private CardView recordCard;
    private CardView pauseCard;
    private ImageButton playButton;
    private CardView stopCard;
    private ImageButton libraryButton;
    private ImageButton settingButton;
    private SeekBar progressSeekBar;
    /**
     * One entry is picked at random and shown as a toast when the countdown starts.
     */
    private String[] taglines = new String[]{
            "Unleash Artist within you. Be Awesome!",
            "Let's create the melody!",
            "Close your eyes, and just Sing",
            "Feel the magic of music",
            "Sing your heart out",
            "Aspire ! Sing ! Sing ! Sing ! Success !",
            "Be yourself and keep singing",
            "Imagination creates reality",
            "The only thing better than singing is more singing",
            "The greatest respect an artist can pay to music is to give it life",
            "Without music, life would be a mistake",
            "If I cannot fly, let me sing"

    };
    /**
     * The chronometer base minus the current time, taken when recording pauses, so it is zero or
     * negative. Twelve seconds into a take it holds -12000. Adding it to the current time on
     * resume gives a base that continues the count. Reset, delete and playback set it back to 0.
     */
    private long pausedElapsed = 0;
    private CardView backgroundCard;
    private TextView trackNameView;
    private ImageView albumArtView;
    /**
     * The chronometer base stamped on each start or resume step. updateRecordingUi reuses it to
     * restore the running count after the fragment resumes.
     */
    private long recordStartTime = 0;
    /**
     * Handles the clear control on the background track card. The other background taps go through
     * controlClickListener.
     */
    private final View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The delayed transition has to begin before the visibility change, so that hiding the
            // flipper is animated.
            TransitionManager.beginDelayedTransition(rootLayout);
            switch (view.getId()) {
                case R.id.RecordBackgroundClear:
                    recordPauseInfoFlipper.setVisibility(View.GONE);
                    // Only the flag and the flipper change here. The track file and the karaoke
                    // fields in LantaZoSettings keep their values.
                    LantaZoSettings.mLantaZoOn = false;
                    break;
            }
        }
    };
    private ImageButton karaokeButton;
    private LottieAnimationView visualMicAnimation;
    private LottieAnimationView visualMultiBarAnimation;
    private LottieAnimationView visualBarAnimation;
    /**
     * Plays before recording when the Countdown preference is on, and its end listener triggers
     * the recording toggle.
     */
    private LottieAnimationView countdownAnimation;
    /**
     * Shows the recording time. Its base is set from pausedElapsed and recordStartTime, so it
     * counts only recorded time across pauses.
     */
    private Chronometer recordChronometer;

    /**
     * Static, so a web lyrics page chosen earlier can be reloaded when the lyrics layout is
     * reopened, even after the view is rebuilt.
     */
    private static String webLyricsUrl = "";
    /**
     * 0 means inline text in lyricsText and 1 means the page at webLyricsUrl. onActivityResult
     * stores -1 when the result carries no type, and then neither is loaded.
     */
    private static int lyricsType = 0;
    /**
     * Null until GetLyrics returns inline lyrics. cancelLyrics empties it rather than setting it
     * back to null.
     */
    private String lyricsText;

    /**
     * Both view models are scoped to the activity in onCreateView, so other fragments of that
     * activity share the same instances and their LiveData.
     */
    private LantaZoViewModel recorderViewModel;
    private PrefsViewModel editorViewModel;

    /**
     * Read once from the Countdown preference in onCreateView. A change made while this view
     * exists takes effect only when the view is rebuilt.
     */
    private boolean countdownEnabled;
    private ImageButton lyricsButton;
    /**
     * Each control is listed with both its card holder and its inner button, so a tap on either
     * area runs the same case.
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Started before any case changes views, so the layout changes below are animated.
            TransitionManager.beginDelayedTransition(rootLayout);
            switch (v.getId()) {
                case R.id.recordViewHolder:
                case R.id.recordButton: {
                    // When permission is missing, checkRecordPermission shows a notice and returns
                    // false, and the tap does nothing more. The user has to tap again afterwards.
                    if (checkRecordPermission()) {
                        // The countdown plays only from the idle state 0. Resuming or stopping
                        // toggles straight away.
                        if (countdownEnabled && AppUtils.getSessionState() == 0) {
                            showCountdownAndRecord();
                        } else {
                            recorderViewModel.toggleRecording();
                        }
                    }
                    break;
                }
                case R.id.btnRecPauseViewHolder:
                case R.id.btnPause: {
                    // The view model decides what pausing means in the current state. The visible
                    // change arrives later through stepLive and onRecordingStateChanged.
                    recorderViewModel.pauseRecording();
                    break;
                }
                case R.id.recordStopViewHolder:
                case R.id.btnStop: {
                    // Stop ends any playback, cancels the recording and unbinds the recorder
                    // service. The service is bound again in onCreateView and on error -4.
                    recorderViewModel.stopPlayback();
                    recorderViewModel.cancelRecording();
                    recorderViewModel.unbindService();
                    break;
                }
                case R.id.recordPlay: {
                    recorderViewModel.startPlayback();
                    break;
                }
                case R.id.recordDelete:
                    showDeleteDialog();
                    break;
                case R.id.get_karaoke:
                case R.id.SelectRecordBackgroundHolder:
                    // Both the karaoke button and the background card open the import screen.
                    fragmentListener.showFragment("FRAGMENT_TAG_SA_IMPORT");
                    break;
                case R.id.next_visualization: {
                    // Adding 2 modulo 3 steps backwards through three children: 0 goes to 2, 2
                    // goes to 1, and 1 goes to 0.
                    int current = visualizationFlipper.getDisplayedChild();
                    int next = (current + 2) % 3;
                    visualizationFlipper.setDisplayedChild(next);
                    break;
                }
                case R.id.getLyrics:
                case R.id.lyricsCardView:
                    // With lyrics already chosen, this toggles the two layouts. Otherwise it opens
                    // GetLyrics with request code 4, which onActivityResult handles.
                    if (lyricsActive) {
                        if (lyricsLayout.getVisibility() == View.GONE) {
                            if (lyricsType == 0) {
                                // If inline lyrics have not arrived yet, the tap leaves both
                                // layouts and the icon as they are.
                                if (lyricsText == null) {
                                    break;
                                }

                                // Each newline becomes a <br/> so that line breaks survive as
                                // HTML. Two lines joined by a newline render as two lines
                                // separated by <br/>.
                                String data = "<html><body style=\"text-align:center\">" +
                                        lyricsText.replaceAll("\\n", "<br/>") +
                                        "  </body></Html>";

                                WebSettings webSettings = lyricsWebView.getSettings();
                                // The transparent background lets the layout behind show through
                                // the centered text.
                                lyricsWebView.setBackgroundColor(Color.TRANSPARENT);
                                lyricsWebView.loadDataWithBaseURL("", data, "text/html", "UTF-8", null);

                            } else if (lyricsType == 1) {
                                // With a WebViewClient set, links followed on the lyrics page load
                                // inside this WebView instead of being handed to another app.
                                lyricsWebView.setWebViewClient(new WebViewClient());
                                lyricsWebView.loadUrl(webLyricsUrl);
                            }
                            lyricsLayout.setVisibility(View.VISIBLE);
                            recorderLayout.setVisibility(View.GONE);
                            // The icon swaps to the back-to-recorder drawable while the lyrics are
                            // in front. The else branch restores the text icon.
                            animateLyricsButton(R.drawable.go_to_recorder);
                        } else {
                            lyricsLayout.setVisibility(View.GONE);
                            recorderLayout.setVisibility(View.VISIBLE);
                            animateLyricsButton(R.drawable.ic_text_black_24dp);
                        }

                    } else {
                        try {
                            Intent startLyricsFetchActivityIntent = new Intent(getContext(), GetLyrics.class);
                            // Request code 4 routes the chosen lyrics back to case 4 of
                            // onActivityResult.
                            startActivityForResult(startLyricsFetchActivityIntent, 4);
                        } catch (Exception e) {
                            Log.e("RECORDER", "Couldn't start recorder background picker " + e);
                        }
                    }
                    break;
                case R.id.switchLyrics:
                    // Acts only once lyrics are active. Otherwise the tap is ignored.
                    if (lyricsActive) {
                        try {
                            Intent startLyricsFetchActivityIntent = new Intent(getContext(), GetLyrics.class);
                            // REORDER_TO_FRONT brings an existing GetLyrics instance in the task
                            // forward instead of stacking a new one.
                            startLyricsFetchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivityForResult(startLyricsFetchActivityIntent, 4);
                        } catch (Exception e) {
                            Log.e("RECORDER", "Couldn't start recorder background picker " + e);
                        }
                    }
                    break;
                case R.id.cancelLyrics:
                    // Cancelling resets lyric state held in static fields: the flag here,
                    // GetLyrics' result list and source, and this fragment's lyricsType. The next
                    // lyrics tap therefore opens a fresh search.
                    lyricsActive = false;
                    if (GetLyrics.lyricResults != null) {
                        GetLyrics.lyricResults.clear();
                    }
                    // Emptied only when already set, so a null value stays null.
                    if (lyricsText != null) {
                        lyricsText = "";
                    }
                    lyricsType = 0;
                    lyricsLayout.setVisibility(View.GONE);
                    recorderLayout.setVisibility(View.VISIBLE);
                    GetLyrics.lyricsSource = 0;
                    // Back to the get-lyrics icon, because the next lyrics tap opens the search
                    // again.
                    animateLyricsButton(R.drawable.get_lyrics_btn);
                    break;
                default:
                    break;
            }


        }
    };

    /**
     * On API levels above 28, a granted RECORD_AUDIO alone is enough. Otherwise, or when it is
     * missing, every permission in AppConstants.audioPermissions must be granted. If they are not,
     * a PermissionNoticeDialog is shown and false is returned without requesting anything here.
     */
    private boolean checkRecordPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (AppUtils.getInstance().hasPermissions(getActivity(), Manifest.permission.RECORD_AUDIO))
                return true;
        }
        if (!AppUtils.getInstance().hasPermissions(getActivity(), AppConstants.audioPermissions)) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            PermissionNoticeDialog permissionDialog = PermissionNoticeDialog.newInstance("LantaZo need permission to record and file write to work properly. Allow VoiceOver permission", AppConstants.audioPermissions);
            permissionDialog.show(fragmentManager, "LantaZo Permission");

            return false;
        }
        return true;
    }

    /**
     * Keeps the sizes whose shape equals aspectRatio under integer math and that cover the
     * requested width and height, then returns the one with the smallest area. For aspectRatio
     * 1920x1080, option 1280x720 passes, since 1280 * 1080 / 1920 = 720. With no candidates it
     * logs and falls back to the first choice, whatever its shape. An empty choices array throws.
     */
    private static Size chooseOptimalSize(final Size[] choices, final int width, final int height, final Size aspectRatio) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        final List<Size> bigEnough = new ArrayList<>();
        final int w = aspectRatio.getWidth();
        final int h = aspectRatio.getHeight();
        for (final Size option : choices) {
            // Integer division truncates, so a ratio that is not exact in whole pixels can fail
            // this test.
            if ((option.getHeight()) == (option.getWidth()) * h / w &&
                    option.getWidth() >= width && option.getHeight() >= height) {
                bigEnough.add(option);
            }
        }

        // Pick the smallest of those, assuming we found any
        if (bigEnough.size() > 0) {
            // SizeAreaComparator orders sizes by width times height in long arithmetic.
            return Collections.min(bigEnough, new SizeAreaComparator());
        } else {
            Log.e("RECORDER", "Couldn't find any suitable preview size");
            return choices[0];
        }
    }

    /**
     * Prefers exactly 1920x1080. Next it takes the first 4:3 size no wider than 1080, such as
     * 960x720, since 720 * 4 / 3 = 960. With neither, it returns the last size listed.
     */
    private static Size chooseVideoSize(final Size[] choices) {
        for (final Size size : choices) {
            if (1920 == size.getWidth() && 1080 == size.getHeight()) {
                return size;
            }
        }
        for (final Size size : choices) {
            if (size.getWidth() == size.getHeight() * 4 / 3 && size.getWidth() <= 1080) {
                return size;
            }
        }
        Log.e("RECORDER", "Couldn't find any suitable video size");
        return choices[choices.length - 1];
    }

    /**
     * Returns the ID of the first camera, in getCameraIdList order, whose lens faces the front, or
     * null when none does.
     */
    String findFrontCameraId(CameraManager manager) throws CameraAccessException {
        String[] cameraIdList = manager.getCameraIdList();
        for (String id : cameraIdList) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                return id;
            }
        }

        return null;
    }

    private void closePreviewSession() {
        // Setting the field to null lets later calls skip the close, and lets
        // createCameraPreviewSession replace the session.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * Maps the camera buffer onto the view, and does nothing until the view, previewSize and
     * activity all exist. The matrix is built only for display rotations 90 and 270. Otherwise the
     * identity matrix is set, which clears any earlier transform.
     */
    private void configureTransform(final int viewWidth, final int viewHeight) {
        final Activity activity = getActivity();
        if (null == textureView || null == previewSize || null == activity) {
            return;
        }
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        final Matrix matrix = new Matrix();
        final RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped because in these rotations the buffer lies sideways to the
        // view.
        final RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        final float centerX = viewRect.centerX();
        final float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger ratio makes the preview fill the view and crop on the other axis. A
            // 1920x1080 view over a 1920x1080 preview gives max(1080/1080, 1920/1920) = 1.
            final float scale =
                    Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 has value 1 and ROTATION_270 has value 3, so this rotates by -90 or +90
            // degrees around the view center.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    // Shows a random tagline and plays the countdown animation, then starts recording
    private void showCountdownAndRecord() {

        // Picks a tagline index from 0 to length - 1.
        int index = new Random().nextInt(taglines.length);
        if (index >= taglines.length || index < 0) index = 0;
        Toast taglineToast = Toast.makeText(getActivity(), taglines[index], Toast.LENGTH_LONG);
        taglineToast.show();

        // The animation is made visible before it plays and hidden again in onAnimationEnd.
        countdownAnimation.setVisibility(View.VISIBLE);
        countdownAnimation.playAnimation();
        // A listener is added on every countdown, which is why onAnimationEnd removes all
        // listeners. Without that, earlier listeners would toggle recording again at the end of
        // the next countdown.
        countdownAnimation.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                countdownAnimation.clearAnimation();
                countdownAnimation.removeAllAnimatorListeners();
                countdownAnimation.setVisibility(View.GONE);
                // toggleRecording is called only after the countdown ends, and the UI change comes
                // back through stepLive.
                recorderViewModel.toggleRecording();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
    }

    /**
     * Hands the background track to WAVDecoder through WorkManager, passing the input and output
     * paths as key_input_path and key_output_path. The output is always karaoke.wav in the cache
     * directory, so each run overwrites the previous result. Nothing happens without a file or an
     * attached activity.
     */
    private void processAudioFile(File audioFile) {
        Context context = getActivity();
        if (audioFile == null || context == null) return;
        WorkManager workManager = WorkManager.getInstance(context);
        // reads the selected encoded audio file and transcodes to a decoded file(.wav)
        Constraints constraints = new Constraints.Builder()
                .build();
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(WAVDecoder.class);
        Data.Builder data = new Data.Builder();
        data.putString("key_input_path", audioFile.getAbsolutePath());

        File wavFile = new File(context.getCacheDir() + File.separator + "karaoke.wav");
        data.putString("key_output_path", wavFile.getAbsolutePath());

        OneTimeWorkRequest decodeRequest = requestBuilder.setInputData(data.build()).setConstraints(constraints).build();

        workManager.enqueue(decodeRequest);

        // The observer is tied to the view lifecycle, so it stops with the view. It receives every
        // WorkInfo change of this request, and onKaraokeProcessed picks out the finished one.
        // getViewLifecycleOwner throws when the fragment has no view.
        workManager.getWorkInfoByIdLiveData(decodeRequest.getId()).observe(this.getViewLifecycleOwner(), (workInfo) -> {
            onKaraokeProcessed(wavFile, workInfo);
        });
    }

    /**
     * Disabled cards turn grey and rise to 16dp elevation. enableCard returns them to white at
     * 8dp.
     */
    private void disableCard(CardView card) {
        card.setEnabled(false);
        card.setCardBackgroundColor(getResources().getColor(R.color.grey));
        card.setElevation(getResources().getDimension(R.dimen.card_elevation_16dp));
    }

    private void enableCard(CardView card) {
        card.setEnabled(true);
        card.setCardBackgroundColor(getResources().getColor(R.color.white));
        card.setElevation(getResources().getDimension(R.dimen.card_elevation_8dp));
    }


    /**
     * Squeezes the lyrics button horizontally to zero, swaps its background while it is invisible,
     * then grows it back, so the icon change looks like a flip.
     */
    private void animateLyricsButton(final int iconId) {
        final ObjectAnimator animEnd = ObjectAnimator.ofFloat(lyricsButton, "scaleX", 1f, 0f);
        final ObjectAnimator animStart = ObjectAnimator.ofFloat(lyricsButton, "scaleX", 0f, 1f);
        animEnd.setInterpolator(new DecelerateInterpolator());
        animStart.setInterpolator(new AccelerateDecelerateInterpolator());
        animEnd.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                lyricsButton.setBackgroundResource(iconId);
                // The second half starts from the first half's end listener, so the two animations
                // run one after the other.
                animStart.start();
            }
        });
        animEnd.start();

    }

    /**
     * Maps the recorder error codes -1 to -4 to a notice dialog, then finishes the recording in
     * the view model and resets the UI to idle. Other codes are ignored. The -4 case, whose notice
     * asks for at least 2 seconds of audio, also binds the service again.
     */
    private void handleRecorderError(Integer error) {
        FragmentActivity activity = getActivity();
        // With no activity there is no fragment manager for the dialog, so the whole error is
        // dropped, including the reset.
        if (activity == null) return;

        switch (error) {
            case -4:
                NotifyDialog.newInstance("Please record minimum 2 secs audio.")
                        .show(activity.getSupportFragmentManager(), "Invalid File");
                recorderViewModel.finishRecording();
                resetRecordingState();
                recorderViewModel.bindService();
                break;
            case -3:
                NotifyDialog.newInstance("Audio recorder init failed.")
                        .show(activity.getSupportFragmentManager(), "Recorder not initialized");
                recorderViewModel.finishRecording();
                resetRecordingState();
                break;
            case -2:
                NotifyDialog.newInstance("It seem microphone is used by other app")
                        .show(activity.getSupportFragmentManager(), "Recorder busy");
                recorderViewModel.finishRecording();
                resetRecordingState();
                break;
            case -1:
                NotifyDialog.newInstance("Audio recorder error.")
                        .show(activity.getSupportFragmentManager(), "Recorder Error");
                recorderViewModel.finishRecording();
                resetRecordingState();
                break;
        }
    }

    /**
     * Accepts only a WorkInfo whose output data has key_worker_status -1, which this code treats
     * as the finished decode. WorkManager gives empty output data to queued and running updates,
     * so the default 0 makes those pass by.
     */
    private void onKaraokeProcessed(File file, WorkInfo result) {
        if (result == null) return;
        int status = result.getOutputData().getInt("key_worker_status", 0);
        if (status != -1) {
            return;
        }

        // The decoded wav becomes the karaoke input, and any earlier edited copy is
        // dropped from both the fields and the preferences.
        LantaZoSettings.mKaraokeInput = file;
        LantaZoSettings.mKaraokeOutput = null;
        editorViewModel.karaokeFileLive.postValue(file);
        // The original path is persisted and the edited path cleared, so the preferences point at
        // the same files as the fields above.
        AppUtils.savePreference(getContext(), "sa_karaoke_original", file.getAbsolutePath());
        AppUtils.savePreference(getContext(), "sa_karaoke_edited", null);
    }

    /**
     * Logs a fixed message only. The error detail is not written, and GetLyrics' result list keeps
     * whatever it held before the request.
     */
    private static void logLyricsError(final VolleyError error) {
        Log.e("RECORDER", "Lyrics fetcher problem");
    }

    /**
     * Opens the front camera for a preview of the given view size. It waits up to 2500 ms for
     * cameraLock, chooses the video size and then a preview size of the same shape, sets the
     * view's aspect ratio and transform, and calls openCamera. The permit is released in
     * cameraStateCallback. It returns early when the activity is gone or finishing.
     */
    private void openCamera(final int width, final int height) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            Log.d("RECORDER", "tryAcquire");
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                // The timeout becomes a RuntimeException, which none of the catch clauses below
                // handle.
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            final String cameraId = findFrontCameraId(manager);
            final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            final StreamConfigurationMap map = characteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // SENSOR_ORIENTATION is stored before the map check, so it is set even when sizing
            // then fails.
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (map == null) {
                throw new RuntimeException("Cannot get available preview/video sizes");
            }
            videoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
            // The video size is passed as the aspect ratio, so the preview keeps the shape of the
            // recorded video.
            previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), width, height, videoSize);

            // In portrait the ratio is given swapped: a 1920x1080 preview sets the view to
            // 1080x1920.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
            } else {
                textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
            }

            configureTransform(width, height);
            mediaRecorder = new MediaRecorder();

            // Without CAMERA permission, a request is made with request code 2 and the method
            // returns before the camera is opened.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(requireActivity(), AppConstants.audioPermissions, 2);
                return;
            }
            // A null handler makes Camera2 deliver the callbacks on the calling thread's looper.
            manager.openCamera(cameraId, cameraStateCallback, null);
        } catch (CameraAccessException e) {
            Log.e("RECORDER", "openCamera: Cannot access the camera.");
        } catch (NullPointerException e) {
            Log.e("RECORDER", "Camera2API is not supported on the device.");
        } catch (InterruptedException e) {
            // An interrupt while waiting for the lock becomes a RuntimeException.
            throw new RuntimeException("Interrupted while trying to lock camera opening.");
        }
    }

    /**
     * Has one permit, held from openCamera until the device opens, disconnects or fails, so two
     * opens cannot overlap.
     */
    private Semaphore cameraLock = new Semaphore(1);
    private AutoFitTextureView textureView;
    /**
     * Opens the camera once the view's surface is ready, and redoes the transform when its size
     * changes.
     */
    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width,
                                                final int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
            // Returning true tells the TextureView to release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
        }
    };

    /**
     * Rebuilds the recording UI from AppUtils' session state after a resume. State 1 restarts the
     * chronometer from recordStartTime and enables stop and pause. State 2 shows the paused time
     * without starting the count. Other states leave the cards alone.
     */
    private void updateRecordingUi() {
        if (1 == AppUtils.getSessionState()) {
            // make the chronometer count from currentTime-elapseTime
            recordChronometer.stop();
            // Together with the next line, this sets the base to recordStartTime, the base set at
            // the last start or resume, so paused time is not counted.
            long elapseTime = SystemClock.elapsedRealtime() - recordStartTime;
            recordChronometer.setBase(SystemClock.elapsedRealtime() - elapseTime);
            recordChronometer.start();
            // The record card is disabled in state 1, so taps on it are ignored until playback or
            // delete enables it again.
            recordCard.setEnabled(false);

            // enable stop button
            stopCard.setEnabled(true);
            pauseCard.setEnabled(true);

        } else if (2 == AppUtils.getSessionState()) {
            // make the chronometer count from (currently stored) pausedElapsed
            recordChronometer.setBase(SystemClock.elapsedRealtime() + pausedElapsed);
            stopCard.setEnabled(true);
            pauseCard.setEnabled(true);
        }

        // Restores the back-to-recorder icon while lyrics are active.
        if (lyricsActive) {
            lyricsButton.setBackgroundResource(R.drawable.go_to_recorder);
        }
    }

    private CameraDevice cameraDevice;
    /**
     * Each path releases cameraLock, so the next openCamera can proceed. onOpened keeps the device
     * and builds the preview. The failure paths close the device and drop the reference, and
     * onError also finishes the host activity.
     */
    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            // The preview session is requested before the permit is released, so another open
            // waits until this one has started its session.
            createCameraPreviewSession();

            cameraLock.release();

            if (null != textureView) {
                configureTransform(textureView.getWidth(), textureView.getHeight());
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            cameraLock.release();
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            cameraLock.release();
            camera.close();
            cameraDevice = null;
            final Activity activity = getActivity();
            if (null != activity) {
                activity.finish();
            }
        }
    };

    /**
     * Sends a GET search for the artist and title, both URI-encoded, through Volley, and parses
     * the response with Jsoup. Each SearchLyricResult with a nonzero LyricId and a LyricChecksum
     * becomes a LyricEntry in GetLyrics' static list, with a GetLyric URL built from both.
     * GetLyrics.pendingSuggestion is then set to either the no-lyrics string or the suggestion
     * string.
     */
    private void fetchLyrics(String artist, String title) {

        StringRequest request = new StringRequest(Request.Method.GET, "http://api.chartlyrics.com/apiv1.asmx/SearchLyric?artist=" + Uri.encode(artist) + "&song=" + Uri.encode(title),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared first, so the list holds only this response's entries. An
                        // exception partway through leaves the entries added so far.
                        GetLyrics.lyricResults.clear();
                        try {

                            Element xml = Jsoup.parse(response);

                            List<Element> nodes = xml.getElementsByTag("SearchLyricResult");
                            for (final Element element : nodes) {
                                GetLyrics.LyricEntry lyricEntry = new GetLyrics.LyricEntry();
                                String trackId = null;
                                String lyricChecksum = null;
                                int optionsCount = element.getElementsByTag("LyricId").size();

                                if (optionsCount > 0) {
                                    trackId = element.getElementsByTag("LyricId").get(0).text();
                                    // A LyricId of 0 is skipped. A non-numeric one throws
                                    // NumberFormatException, which the outer catch handles, ending
                                    // the loop.
                                    if (Integer.parseInt(trackId) == 0) continue;
                                }

                                if (element.getElementsByTag("LyricChecksum").size() > 0) {
                                    lyricChecksum = element.getElementsByTag("LyricChecksum").get(0).text();
                                }

                                if (element.getElementsByTag("artist").size() > 0) {
                                    lyricEntry.artistName = element.getElementsByTag("artist").get(0).text();
                                }

                                if (element.getElementsByTag("song").size() > 0) {
                                    lyricEntry.songName = element.getElementsByTag("song").get(0).text();
                                }

                                // Entries lacking an ID or a checksum are dropped, while a missing
                                // artist or song name only leaves that field unset.
                                if (trackId != null && lyricChecksum != null) {
                                    lyricEntry.lyricUrl = "http://api.chartlyrics.com/apiv1.asmx/GetLyric?lyricId=" + trackId +
                                            "&lyricCheckSum=" + lyricChecksum;
                                    GetLyrics.lyricResults.add(lyricEntry);
                                }

                            }

                            if (GetLyrics.lyricResults.isEmpty()) {
                                GetLyrics.pendingSuggestion = getResources().getString(R.string.no_lyrics_found);
                            } else {
                                GetLyrics.pendingSuggestion = getResources().getString(R.string.lyrics_suggestion);
                                // webLyricsSelected is cleared only when there are results. With
                                // none, it keeps its earlier value.
                                GetLyrics.webLyricsSelected = false;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                error -> logLyricsError(error));
        /**
         * Add the request to the RequestQueue.
         */
        Volley.newRequestQueue(getActivity()).add(request);

    }

    /**
     * Shows DeleteConfirmDialog with this fragment as target and request code 1. The answer
     * returns through onActivityResult case 1.
     */
    private void showDeleteDialog() {
        DeleteConfirmDialog dialog;
        dialog = DeleteConfirmDialog.newInstance();
        dialog.setTargetFragment(this,
                1);
        dialog.show(getParentFragmentManager(), "Delete Recording");
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Two request codes are handled: 1 from the delete dialog and 4 from GetLyrics. Any other
        // code does nothing.
        switch (requestCode) {
            // Request code 1 is the one passed when the delete dialog is shown. Confirming returns
            // everything to the idle layout and session state 0.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    backgroundCard.setEnabled(true);
                    // Setting the base to now makes the chronometer read zero again.
                    recordChronometer.setBase(SystemClock.elapsedRealtime());
                    disableCard(pauseCard);
                    disableCard(stopCard);
                    pausedElapsed = 0;
                    recorderViewModel.stopRecording();
                    AppUtils.setSessionState(0);
                    recordPauseInfoFlipper.setVisibility(View.GONE);
                    backgroundCard.setVisibility(View.VISIBLE);
                    settingButton.setVisibility(View.VISIBLE);
                    libraryButton.setVisibility(View.VISIBLE);
                    // The countdown is hidden and the background mode switched off only when the
                    // mode was on.
                    if (LantaZoSettings.mLantaZoOn) {
                        countdownAnimation.setVisibility(View.GONE);
                        LantaZoSettings.mLantaZoOn = false;
                    }
                    karaokeButton.setEnabled(true);
                    enableCard(recordCard);
                    enableCard(backgroundCard);
                    // Stops the recording blink that showRecordingState started.
                    recordCard.clearAnimation();
                }
                break;
            case 4:
                // The lyrics layout is brought forward before the type is checked. An unknown type
                // therefore still shows the layout with its earlier content, alongside a toast.
                if (resultCode == Activity.RESULT_OK) {
                    lyricsLayout.setVisibility(View.VISIBLE);
                    recorderLayout.setVisibility(View.GONE);
                    // -1 when the extra is missing, which takes the toast branch.
                    lyricsType = data.getIntExtra("lyrics_type", -1);

                    if (lyricsType == 0) {
                        lyricsText = data.getStringExtra("Lyrics");
                        // Missing text is replaced with the unknown-error string, so the web view
                        // shows that message instead.
                        if (lyricsText == null)
                            lyricsText = getResources().getString(R.string.unknown_error);

                        String html = "<html><body style=\"text-align:center\">" +
                                lyricsText.replaceAll("\\n", "<br/>") +
                                "  </body></Html>";

                        WebSettings webSettings = lyricsWebView.getSettings();
                        lyricsWebView.setBackgroundColor(Color.TRANSPARENT);
                        lyricsWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);

                    } else if (lyricsType == 1) {
                        // Stored in the static field so that a later lyrics tap can reload the
                        // page.
                        webLyricsUrl = data.getStringExtra("web_lyrics");
                        lyricsWebView.setWebViewClient(new WebViewClient());
                        lyricsWebView.loadUrl(webLyricsUrl);
                    } else {
                        Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                    }

                }
                break;
        }
    }

    /**
     * CONTROL_MODE_AUTO hands exposure, focus and white balance to their individual auto routines
     * as set in the request.
     */
    private void setControlModeAuto(CaptureRequest.Builder requestBuilder) {
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    }

    private Handler backgroundHandler;

    private Size videoSize;
    private Size previewSize;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    private MediaRecorder mediaRecorder;

    private Handler uiHandler = new Handler();

    /**
     * Sets the preview request to auto control mode and makes it repeat, so frames keep flowing to
     * the preview surface until the session is closed. It needs an open device and a configured
     * captureSession.
     */
    private void startPreviewRepeating() {
        if (null == cameraDevice) {
            return;
        }
        try {
            setControlModeAuto(previewRequestBuilder);
            final HandlerThread thread = new HandlerThread("CameraPreview");
            thread.start();
            // setRepeatingRequest replaces any earlier repeating request on this session.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
        } catch (final CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a preview-only capture session on the texture's surface. It needs an open device, an
     * available texture and a chosen previewSize, and it closes any earlier session first. Once
     * configured, the session is stored and the repeating preview starts. A failed configuration
     * is only logged.
     */
    private void createCameraPreviewSession() {
        if (null == cameraDevice || !textureView.isAvailable() || null == previewSize) {
            return;
        }
        try {
            closePreviewSession();
            final SurfaceTexture texture = textureView.getSurfaceTexture();
            // The buffer is sized to previewSize, so camera frames arrive at the chosen resolution
            // rather than at the view's size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            final Surface previewSurface = new Surface(texture);
            previewRequestBuilder.addTarget(previewSurface);

            cameraDevice.createCaptureSession(Collections.singletonList(previewSurface),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(@NonNull final CameraCaptureSession session) {
                            captureSession = session;
                            startPreviewRepeating();
                        }

                        @Override
                        public void onConfigureFailed(@NonNull final CameraCaptureSession session) {
                            Log.e("RECORDER", "onConfigureFailed: Failed ");
                        }
                    }, backgroundHandler);
        } catch (final CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the three Lottie visualizers together. stopVisualizers cancels the same three.
     */
    private void startVisualizers() {
        visualBarAnimation.playAnimation();
        visualMultiBarAnimation.playAnimation();
        visualMicAnimation.playAnimation();
    }

    /**
     * Cancelling stops the animations where they are and does not hide the views.
     */
    private void stopVisualizers() {
        visualBarAnimation.cancelAnimation();
        visualMultiBarAnimation.cancelAnimation();
        visualMicAnimation.cancelAnimation();
    }

    /**
     * Sets the seek bar's maximum to the recorded file's length in milliseconds, cast to int, and
     * shows the stop icon while playback runs.
     */
    private void setupProgressBar() {
        int durationMs = (int) AppUtils.getAudioDurationMs(AudioRecorderSettings.mRecorderOutputFile);
        progressSeekBar.setMax(durationMs);
        playButton.setBackgroundResource(R.drawable.ic_stop_black_32dp);
    }

    /**
     * Playback state 1 sets up the bar and state 4 restores the play icon. Other values change
     * nothing.
     */
    private void onPlaybackState(int state) {
        switch (state) {
            case 1: {
                setupProgressBar();
                break;
            }
            case 4: {
                showPlayIcon();
            }
        }
    }

    /**
     * Maps view model step codes to UI states in pairs. Codes 1, 5, 4 and 8 restart the
     * chronometer from pausedElapsed and show the recording state. Codes 2 and 6 pause, 3 and 7 go
     * to playback, 9 resets, and 10 asks to confirm deletion. Unlisted codes are ignored.
     */
    private void onRecordingStateChanged(Integer state) {
        Log.e("RECORDER", "Update Recording view");
        switch (state) {
            case 1:
            case 5: {
                // Adding the stored negative offset resumes the count where it paused: with
                // pausedElapsed = -12000 the base is now - 12000 and the display continues from 12
                // s. After a reset, pausedElapsed is 0 and the count starts from zero. Every start
                // and resume (4 and 8 below) stamps recordStartTime with the base, which leaves
                // out paused time.
                recordChronometer.setBase(SystemClock.elapsedRealtime() + pausedElapsed);
                recordChronometer.start();
                recordStartTime = recordChronometer.getBase();
                showRecordingState();
                break;
            }
            case 4:
            case 8: {
                // Same handling as steps 1 and 5.
                recordChronometer.setBase(SystemClock.elapsedRealtime() + pausedElapsed);
                recordChronometer.start();
                recordStartTime = recordChronometer.getBase();
                showRecordingState();
                break;
            }
            case 2:
            case 6: {
                showPausedState();
                break;
            }
            case 3:
            case 7: {
                showPlaybackState();
                break;
            }
            case 9: {
                resetRecordingState();
                break;
            }
            case 10: {
                showDeleteDialog();
                break;
            }

        }
    }

    /**
     * Reads the track from LantaZoSettings.mLantaZoFile and shows its album art, or a placeholder,
     * and its title. Title, album and artist are stored in LantaZoSettings, then a lyrics search
     * runs. With the mode on but no file, only the flipper is shown.
     */
    private void loadBackgroundMedia(File backgroundFile) {
        // Clearing the background track sets mLantaZoOn to false, and that stops this method
        // from loading anything.
        if (!LantaZoSettings.mLantaZoOn) {
            return;
        }
        recordPauseInfoFlipper.setVisibility(View.VISIBLE);
        // Child 1 of the flipper is the background track card.
        recordPauseInfoFlipper.setDisplayedChild(1);

        if (LantaZoSettings.mLantaZoFile == null) {
            return;
        }

        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(LantaZoSettings.mLantaZoFile.getAbsolutePath());

            // getEmbeddedPicture returns null when the file has no cover art, which selects the
            // placeholder.
            byte[] art = retriever.getEmbeddedPicture();
            Bitmap bitmap;
            if (art != null) {
                bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
                albumArtView.setImageBitmap(bitmap);

            } else {
                albumArtView.setImageResource(R.drawable.mediapicker);
                albumArtView.setBackgroundResource(R.drawable.layout_thumbnail_1);
            }

            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title == null)
                title = FilenameUtils.getBaseName(LantaZoSettings.mLantaZoFile.getAbsolutePath());

            LantaZoSettings.mKaraokeTitle = title;

            // Album and artist are stored as null when the tags are absent.
            LantaZoSettings.mKaraokeAlbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            LantaZoSettings.mKaraokeArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

            trackNameView.setText(title);
            // Horizontal scrolling plus selection lets a marquee-style TextView scroll a long
            // title.
            trackNameView.setHorizontallyScrolling(true);
            trackNameView.setSelected(true);
            // Lyrics are searched with the track's artist and title. The
            // failure path below does not search.
            fetchLyrics(LantaZoSettings.mKaraokeArtist, LantaZoSettings.mKaraokeTitle);


        } catch (Exception e) {
            // Any failure while reading the file falls back to the file name and the placeholder
            // art, and skips the lyrics search.
            String title = FilenameUtils.getBaseName(LantaZoSettings.mLantaZoFile.getName());
            trackNameView.setText(title);
            trackNameView.setHorizontallyScrolling(true);
            trackNameView.setSelected(true);

            albumArtView.setImageResource(R.drawable.mediapicker);
            albumArtView.setBackgroundResource(R.drawable.layout_thumbnail_1);
        }


        try {
            // Released in its own try because release is declared to throw IOException. This way
            // the retriever is released on both paths above.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Freezes the display at the paused time. pausedElapsed is taken from the base: a base 12000
     * ms in the past gives -12000, which the next start or resume adds back. The pause card is
     * disabled, and the stop card keeps its state.
     */
    private void showPausedState() {
        recordCard.clearAnimation();
        recordPauseInfoFlipper.setVisibility(View.VISIBLE);
        recordPauseInfoFlipper.setDisplayedChild(0);
        pausedElapsed = recordChronometer.getBase() - SystemClock.elapsedRealtime();
        recordChronometer.stop();
        stopVisualizers();
        recordCard.clearAnimation();
        disableCard(pauseCard);
    }

    /**
     * Shows the active recording look. The record card blinks and stop and pause are enabled. The
     * background card and karaoke button are disabled so the track cannot change during a take,
     * and settings and library are hidden.
     */
    private void showRecordingState() {
        TransitionManager.beginDelayedTransition(rootLayout);
        Animation blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.recording);
        recordCard.startAnimation(blinkAnimation);

        startVisualizers();
        enableCard(stopCard);
        enableCard(pauseCard);
        disableCard(backgroundCard);
        karaokeButton.setEnabled(false);
        recordChronometer.setVisibility(View.VISIBLE);
        recordPauseInfoFlipper.setVisibility(View.GONE);
        settingButton.setVisibility(View.INVISIBLE);
        libraryButton.setVisibility(View.INVISIBLE);

        // Runs on every start or resume step, so in headset mode each one enqueues a new decode to
        // karaoke.wav.
        if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
            processAudioFile(LantaZoSettings.mLantaZoFile);
        }

    }

    /**
     * This returns to idle: the chronometer is zeroed, pausedElapsed is cleared and the session
     * state goes back to 0.
     */
    private void resetRecordingState() {
        // The chronometer is stopped before its base is reset, so it reads zero and stays there.
        recordChronometer.stop();
        recordChronometer.setBase(SystemClock.elapsedRealtime());
        pausedElapsed = 0;
        recordCard.clearAnimation();
        stopVisualizers();
        // Hides the countdown in case the reset arrives while it is showing.
        countdownAnimation.setVisibility(View.GONE);
        settingButton.setVisibility(View.VISIBLE);
        libraryButton.setVisibility(View.VISIBLE);
        // The session goes to 0 after the view model stops, which makes the next record tap
        // eligible for the countdown again.
        recorderViewModel.stopRecording();
        AppUtils.setSessionState(0);
    }

    /**
     * Leaves recording for the editor. It resets the chronometer and cards to their idle looks,
     * posts the recorded files to the editor view model and switches to the editor fragment.
     */
    private void showPlaybackState() {
        // Once state 3 is set below, a repeated playback state returns here and does not reset the
        // UI or switch to the editor again.
        if (AppUtils.getSessionState() == 3) {
            return;
        }
        recordChronometer.stop();
        recordChronometer.setBase(SystemClock.elapsedRealtime());
        pausedElapsed = 0;
        recordCard.clearAnimation();
        stopVisualizers();
        karaokeButton.setEnabled(true);
        enableCard(recordCard);
        recordCard.clearAnimation();
        settingButton.setVisibility(View.VISIBLE);
        libraryButton.setVisibility(View.VISIBLE);
        animateLyricsButton(R.drawable.ic_text_black_24dp);

        // With a background track in headset mode, the editor gets the karaoke and vocal inputs.
        // Otherwise it gets only the mixed track.
        if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
            editorViewModel.karaokeFileLive.postValue(LantaZoSettings.mKaraokeInput);
            editorViewModel.vocalFileLive.postValue(LantaZoSettings.mVocalInput);

        } else {
            editorViewModel.mixedFileLive.postValue(LantaZoSettings.mMixedTrackInput);
        }

        // The state is set before switching fragments so that the guard above is already in place
        // when the switch happens.
        AppUtils.setSessionState(3);
        fragmentListener.showFragment("FRAGMENT_TAG_EDITOR");
    }

    private void showPlayIcon() {
        playButton.setBackgroundResource(R.drawable.ic_play_arrow_32dp);
    }

    /**
     * Positions come from positionLive. A setProgress call from code reports fromUser false, so it
     * does not seek.
     */
    private void updateProgress(int pos) {
        progressSeekBar.setProgress(pos);
    }

    /**
     * Inflates the view, gets the two activity-scoped view models, and finds the controls and
     * wires them to the two click listeners. It then applies the ScreenOn and Countdown
     * preferences and binds the recorder service. Pause and stop start disabled until a recording
     * step enables them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_recorder, container, false);
        // Scoping to the activity gives this fragment the same instances that other fragments of
        // the activity obtain.
        recorderViewModel = new ViewModelProvider(requireActivity()).get(LantaZoViewModel.class);
        editorViewModel = new ViewModelProvider(requireActivity()).get(PrefsViewModel.class);

        visualizationFlipper = view.findViewById(R.id.visualization_flipper);
        recordPauseInfoFlipper = view.findViewById(R.id.record_pause_info_flipper);
        rootLayout = view.findViewById(R.id.RecorderLayout);
        recordCard = view.findViewById(R.id.recordViewHolder);
        pauseCard = view.findViewById(R.id.btnRecPauseViewHolder);
        playButton = view.findViewById(R.id.recordPlay);
        stopCard = view.findViewById(R.id.recordStopViewHolder);
        ImageButton deleteButton = view.findViewById(R.id.recordDelete);
        lyricsWebView = view.findViewById(R.id.wvLyrics);


        visualBarAnimation = view.findViewById(R.id.visual_bar);
        visualMultiBarAnimation = view.findViewById(R.id.visual_multibar);
        visualMicAnimation = view.findViewById(R.id.visual_mic);
        ImageButton switchLyrics = view.findViewById(R.id.switchLyrics);
        ImageButton cancelLyrics = view.findViewById(R.id.cancelLyrics);
        recorderLayout = view.findViewById(R.id.layout_recorder);
        lyricsLayout = view.findViewById(R.id.layout_lyrics);

        karaokeButton = view.findViewById(R.id.get_karaoke);
        progressSeekBar = view.findViewById(R.id.recordSeekBar);
        backgroundCard = view.findViewById(R.id.SelectRecordBackgroundHolder);
        lyricsButton = view.findViewById(R.id.getLyrics);
        ViewFlipper lantazoTypeFlipper = view.findViewById(R.id.lantazo_type_flipper);
        ImageButton recordBackgroundClear = view.findViewById(R.id.RecordBackgroundClear);
        albumArtView = view.findViewById(R.id.backgroundMusicAlbumArt);
        trackNameView = view.findViewById(R.id.tvbackgroundMusicTrackName);

        countdownAnimation = view.findViewById(R.id.countdown);

        // Cards and their inner buttons share controlClickListener, which handles both IDs of each
        // pair.
        recordCard.setOnClickListener(controlClickListener);
        pauseCard.setOnClickListener(controlClickListener);
        playButton.setOnClickListener(controlClickListener);
        stopCard.setOnClickListener(controlClickListener);
        deleteButton.setOnClickListener(controlClickListener);
        lyricsButton.setOnClickListener(controlClickListener);
        switchLyrics.setOnClickListener(controlClickListener);
        cancelLyrics.setOnClickListener(controlClickListener);


        final View cardViewLyrics = view.findViewById(R.id.lyricsCardView);
        cardViewLyrics.setOnClickListener(controlClickListener);


        view.findViewById(R.id.recordButton).setOnClickListener(controlClickListener);
        view.findViewById(R.id.btnPause).setOnClickListener(controlClickListener);
        view.findViewById(R.id.btnStop).setOnClickListener(controlClickListener);


        settingButton = view.findViewById(R.id.setting);
        libraryButton = view.findViewById(R.id.library);


        libraryButton.setOnClickListener(view1 -> {
            openLibrary(view1);
        });

        settingButton.setOnClickListener(view1 -> {
            openSettings(view1);
        });

        karaokeButton.setOnClickListener(controlClickListener);
        view.findViewById(R.id.next_visualization).setOnClickListener(controlClickListener);
        backgroundCard.setOnClickListener(controlClickListener);
        // Only the clear control uses backgroundClickListener.
        recordBackgroundClear.setOnClickListener(backgroundClickListener);

        SharedPreferences preferences = recorderViewModel.getPreferences();
        boolean isScreenOn = preferences.getBoolean("ScreenOn", false);
        countdownEnabled = preferences.getBoolean("Countdown", false);

        // Keeps the screen awake while this view is attached, when the ScreenOn preference is set.
        view.setKeepScreenOn(isScreenOn);
        recordChronometer = view.findViewById(R.id.chronometer);

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. Progress set by updateProgress is ignored here, so
                // the bar does not seek back to where playback already is.
                if (fromUser) {
                    recorderViewModel.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The service is bound on every view creation, and the stop control unbinds it.
        recorderViewModel.bindService();
        disableCard(pauseCard);
        disableCard(stopCard);
        return view;
    }

    private void openLibrary(final View view) {
        fragmentListener.showFragment("FRAGMENT_TAG_LIBRARY");
    }

    private void openSettings(View view) {
        fragmentListener.showFragment("FRAGMENT_SETTINGS");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is dropped here, so showFragment calls after this point would hit null.
        fragmentListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops whenever the fragment leaves the foreground.
        recorderViewModel.stopPlayback();
    }

    @Override
    public void onResume() {
        // The theme background is applied before super.onResume and the UI rebuild.
        AppUtils.applyThemeBackground(rootLayout, getActivity());
        super.onResume();
        // The recording UI is rebuilt from the session state when the fragment returns, because
        // the chronometer and cards are not saved.
        updateRecordingUi();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Hosts must implement HomeActivityInterface, or attaching throws. fragmentListener is
        // therefore set from attach until detach.
        if (context instanceof HomeActivityInterface) {
            fragmentListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement HomeActivityInterface");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observers use the view lifecycle, so they stop when the view is destroyed. LiveData
        // delivers each value's latest state to a new view, so the last step and error are
        // replayed after the view is recreated.
        recorderViewModel.errorLive.observe(getViewLifecycleOwner(), this::handleRecorderError);
        recorderViewModel.stepLive.observe(getViewLifecycleOwner(), this::onRecordingStateChanged);
        recorderViewModel.playbackLive.observe(getViewLifecycleOwner(), this::onPlaybackState);
        recorderViewModel.positionLive.observe(getViewLifecycleOwner(), this::updateProgress);
        recorderViewModel.backgroundTrackLive.observe(getViewLifecycleOwner(), this::loadBackgroundMedia);
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    static class SizeAreaComparator implements Comparator<Size> {
        /**
         * Long.signum turns the area difference into -1, 0 or 1. Comparing 1920x1080 (2073600)
         * with 1280x720 (921600) gives 1.
         */
        @Override
        public int compare(final Size lhs, final Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
