/*
 * Drives the recording screen: it binds to LantaZoService, forwards start, pause, resume, stop and
 * delete requests to it, and turns the service's ILantaZoListener callbacks into integer codes
 * posted on LiveData. Session state is kept through LantazoUtils as 0 for stopped, 1 for running
 * and 2 for paused, and the callbacks update it before posting a status. Two MediaPlayers run
 * beside the service: one replays the finished recording under a 100 ms progress poll, and one
 * plays LantaZoSettings.mLantaZoFile in step with the LantaZo session. Most service-dependent
 * methods return early until bindRecordingService has connected.
 */
package com.zalrefen.sing.viewmodels;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.AdSize;
import com.zalrefen.sing.AudioRecorderSettings;
import com.zalrefen.sing.Interface.AudioDataReceivedListener;
import com.zalrefen.sing.LantaZoSettings;
import com.zalrefen.sing.LantazoConstants;
import com.zalrefen.sing.LantazoUtils;
import com.zalrefen.sing.WavAudioRecorder;
import com.zalrefen.sing.service.LantaZoService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LantazoViewModel extends AndroidViewModel {
    public static final String TAG = "LantazoViewModel";
    /**
     * Plays back the service's recording file; null whenever no playback is active, which
     * stopAudioPlayer, seekAudioPlayer and the progress poll rely on.
     */
    private MediaPlayer mAudioPlayer;
    /**
     * Plays LantaZoSettings.mLantaZoFile during a LantaZo session; started, paused, resumed and
     * released from the listener callbacks.
     */
    private MediaPlayer mLantaZoPlayer;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the view model; used only to schedule updateSeekBarTime.
     */
    private final Handler mPlayerProgressHandler = new Handler();
    /**
     * Set only when bindService reports success, so unbindService is called only for a binding
     * that exists, and cleared afterwards so a second unbind is skipped.
     */
    private boolean mShouldUnbind;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; most public methods do
     * nothing while it is null.
     */
    private LantaZoService mLantaZoService;
    private boolean mIsServiceConnect;

    /**
     * Status codes posted by the listener callbacks: 1 start, 2 pause, 3 recorder stop, 4 resume,
     * 5 to 8 LantaZo start, pause, stop and resume, 9 reset, 10 delete.
     */
    public MutableLiveData<Integer> mAudioRecorderStatus = new MutableLiveData<>();
    /**
     * Error codes: -1 when a stop arrives with no recorder output file, 1 from
     * resetRecordingService, otherwise the reason passed to onLantaZoError.
     */
    public MutableLiveData<Integer> mAudioRecorderError = new MutableLiveData<>();
    public MutableLiveData<Integer> mAudioPlayerProgress = new MutableLiveData<>();
    /**
     * Player status codes: 1 when playback starts, 4 when it stops.
     */
    public MutableLiveData<Integer> mAudioPlayerStatus = new MutableLiveData<>();
    public MutableLiveData<File> mFileSelectionDone = new MutableLiveData<>();

    /**
     * Position in milliseconds saved by pauseLantaZoPlayer and sought to by resumeLantaZoPlayer.
     */
    private int mResumeFrom;

    public LantazoViewModel(Application application) {
        super(application);
    }
    /**
     * Reads the preference whose key is the Base64 form of "premiumuser", with the Base64 form of
     * "no" as the fallback value, decodes it and reports whether it equals "yes".
     * saveMembership("premiumuser") writes the entry this lookup finds.
     */
    public boolean premiumUser() {

        SharedPreferences sp = getSharedPreferences();

        boolean isItPremiumUser = true;

        try {
            String member = decrypt(sp.getString(encrypt("premiumuser"), encrypt("no")));
            if (member.equals("yes")) {
                isItPremiumUser = true;
            } else {
                isItPremiumUser = false;
            }
        } catch (NullPointerException e) {

            e.printStackTrace();
        }

        return isItPremiumUser;
    }
    /**
     * Base64 with the DEFAULT flag, which adds a trailing line break; keys and values are written
     * and read through the same call, so they match byte for byte.
     */
    public String encrypt(String input) {
        return Base64.encodeToString(input.getBytes(), Base64.DEFAULT);
    }
    /**
     * Inverse of encrypt; both sides use the platform default charset, so a round trip returns the
     * input.
     */
    public String decrypt(String input) {
        return new String(Base64.decode(input, Base64.DEFAULT));
    }
    /**
     * On connect it registers mAudioRecorderListener, which is how service events reach the
     * LiveData fields; on disconnect it detaches that listener before dropping the service
     * reference.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mLantaZoService = ((LantaZoService.LantaZoServiceBinder) service).getService();
            mLantaZoService.setLantaZoListener(mAudioRecorderListener);
            mIsServiceConnect = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            if (mLantaZoService != null) {
                mLantaZoService.setLantaZoListener(null);
                mIsServiceConnect = false;
            }
            mLantaZoService = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // Only the flag is cleared here; the service reference stays until
            // onServiceDisconnected runs.
            mIsServiceConnect = false;
        }
    };
    /**
     * Returns REC_ERROR while unbound, so callers such as pauseAudioRecording always get a state
     * to compare against.
     */
    private WavAudioRecorder.State getRecorderState() {

        if (mLantaZoService == null) {
            return WavAudioRecorder.State.REC_ERROR;
        }

        return mLantaZoService.getRecorderState();
    }

    /**
     * Ignored while the service is not connected, so it must be called after binding completes to
     * take effect.
     */
    public void setAudioDataListener(AudioDataReceivedListener listener) {

        if (mLantaZoService == null) {
            return;
        }

        mLantaZoService.setAudioDataListener(listener);
    }

    /**
     * Posts the playback position every 100 ms while mAudioPlayer is playing; once playback has
     * ended or the player is released, it removes its own pending posts, which ends the loop.
     */
    private Runnable updateSeekBarTime = new Runnable() {
        public void run() {

            if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                int currentPosition = mAudioPlayer.getCurrentPosition();
                updateAudioPlayerProgress(currentPosition);
                mPlayerProgressHandler.postDelayed(updateSeekBarTime, 100);// update interval in milliseconds
            } else {
                mPlayerProgressHandler.removeCallbacks(updateSeekBarTime);
            }
        }
    };



    /**
     * Acts by session state: 0 starts the service with the start action, as a foreground service
     * from API 23 on; 2 resumes the paused recording through the bound service; 1 or any other
     * value does nothing. The state itself changes only when the service calls back.
     */
    public void startAudioRecording() {

        int state = LantazoUtils.getLantaZoSessionState();
        switch (state) {

            case 0: // stopped
                Intent intent = new Intent(getApplication(), LantaZoService.class);
                intent.setAction("ACTION_START_LANTAZO_SERVICE");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ContextCompat.startForegroundService(getApplication(), intent);
                } else {
                    getApplication().startService(intent);
                }
                break;

            case 2: // paused

                if (mLantaZoService == null) {
                    return;
                }

                mLantaZoService.resumeAudioRecording();
                break;

        }

    }

    /**
     * Stops recording and then drops foreground status; the outcome reaches observers only through
     * the listener callbacks.
     */
    public void stopAudioRecording() {
        if (mLantaZoService == null) {
            return;
        }

        mLantaZoService.stopAudioRecording();
        mLantaZoService.stopForegroundService();
    }

    /**
     * Also stops the replay player, which may be playing the file being deleted.
     */
    public void deleteAudioRecording() {
        if (mLantaZoService == null) {
            return;
        } else {
            mLantaZoService.deleteAudioRecording();
            stopAudioPlayer();
        }
    }

    /**
     * Stops recording and foreground status before unbinding, unlike unBindRecordingService, which
     * only unbinds.
     */
    public void disconnectRecordingService() {

        if (mLantaZoService != null) {
            mLantaZoService.stopAudioRecording();
            mLantaZoService.stopForegroundService();
        }

        if (mShouldUnbind) {
            getApplication().unbindService(mServiceConnection);
            mShouldUnbind = false;
        }
    }

    /**
     * Posts error 1 even when no service is bound, so observers hear about the reset in every
     * case.
     */
    public void resetRecordingService() {

        if (mLantaZoService != null) {
            mLantaZoService.deleteAudioRecording();
            mLantaZoService.stopForegroundService();
        }
        mAudioRecorderError.postValue(1);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the listener is attached later in
     * onServiceConnected, not here.
     */
    public void bindRecordingService() {

        Intent intent = new Intent(getApplication(), LantaZoService.class);
        boolean isBinded = getApplication().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (isBinded) {
            mShouldUnbind = true;
        }

    }

    public void unBindRecordingService() {
        if (mShouldUnbind) {
            getApplication().unbindService(mServiceConnection);
            mShouldUnbind = false;
        }
    }

    /**
     * Skips the call when the recorder already reports REC_PAUSED, so a repeated pause never
     * reaches the service.
     */
    public void pauseAudioRecording() {

        if (mLantaZoService == null) {
            return;
        }

        if (getRecorderState() == WavAudioRecorder.State.REC_PAUSED) {
            return;
        }
        mLantaZoService.pauseAudioRecording();
    }


    /**
     * Works as a toggle: a call while playing stops playback instead of restarting it. It plays
     * the service's current recording file, posts status 1 and the start position, and lets
     * completion call stopAudioPlayer. The progress callback is removed and then posted again, so
     * only one copy of updateSeekBarTime is ever queued.
     */
    public void startAudioPlayer() {

        if (mLantaZoService == null) {
            return;
        }

        if (mAudioPlayer!=null && mAudioPlayer.isPlaying()) {
            stopAudioPlayer();
            return;
        }

        File pcmAudioFile = mLantaZoService.getRecordingFile();

        if (pcmAudioFile == null) {
            return;
        }

        mAudioPlayer = new MediaPlayer();
        // The player holds its own copy of the descriptor, so the stream is closed once it is set.
        try (FileInputStream inputStream = new FileInputStream(pcmAudioFile)) {
            mAudioPlayer.setDataSource(inputStream.getFD());
            mAudioPlayer.prepare();
            mAudioPlayer.start();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }

        int currentPosition = mAudioPlayer.getCurrentPosition();
        mAudioPlayerStatus.postValue(1);
        mAudioPlayerProgress.postValue(currentPosition);
        mAudioPlayer.setOnCompletionListener(mediaPlayer -> {
            stopAudioPlayer();
        });

        // restart the progress updates
        mPlayerProgressHandler.removeCallbacks(
                updateSeekBarTime);

        // update the progress of the seekbar playing
        mPlayerProgressHandler.postDelayed(
                updateSeekBarTime, 0);

    }

    /**
     * Releases the player and nulls the field; the next run of updateSeekBarTime then sees null
     * and ends the poll.
     */
    public void stopAudioPlayer() {
        if (mAudioPlayer == null) {
            return;
        }

        mAudioPlayer.stop();
        mAudioPlayer.release();
        mAudioPlayer = null;
        mAudioPlayerStatus.postValue(4);
    }

    /**
     * Progress is a position in milliseconds, as MediaPlayer.seekTo expects; ignored when no
     * player exists.
     */
    public void seekAudioPlayer(int progress) {

        if (mAudioPlayer == null) {
            return;
        }

        mAudioPlayer.seekTo(progress);

    }

    /**
     * Resets the session to stopped before posting the reason, so an observer reading the session
     * state on the error sees 0.
     */
    private void handleAudioRecordingError(int reason) {
        LantazoUtils.setLantaZoSessionState(0);
        mLantaZoService.stopForegroundService();
        mAudioRecorderError.postValue(reason);
    }

    private void updateAudioPlayerProgress(int playerProgress) {
        mAudioPlayerProgress.postValue(playerProgress);
    }
    /**
     * Each handler from here on sets the session state first and then posts its status code; the
     * LantaZo variants also start, pause or resume mLantaZoPlayer so the backing track follows the
     * recording.
     */
    private void updateRecorderOnStart() {
        LantazoUtils.setLantaZoSessionState(1);
        mAudioRecorderStatus.postValue(1);
    }
    private void updateOnLantazoStart() {
        LantazoUtils.setLantaZoSessionState(1);
        startLantaZoPlayer();
        mAudioRecorderStatus.postValue(5);
    }
    private void updateRecorderOnPause() {
        LantazoUtils.setLantaZoSessionState(2);
        mAudioRecorderStatus.postValue(2);
    }
    private void updateLantaZoOnPause() {
        LantazoUtils.setLantaZoSessionState(2);
        pauseLantaZoPlayer();
        mAudioRecorderStatus.postValue(6);
    }
    private void updateRecorderOnResume() {
        LantazoUtils.setLantaZoSessionState(1);
        mAudioRecorderStatus.postValue(4);
    }
    private void updateLantaZoOnResume() {
        LantazoUtils.setLantaZoSessionState(1);
        resumeLantaZoPlayer();
        mAudioRecorderStatus.postValue(8);
    }

    /**
     * Public so the screen can reset directly; stops and releases the LantaZo player and posts 9.
     */
    public void updateRecorderStateOnReset() {
        LantazoUtils.setLantaZoSessionState(0);
        stopLantaZoPlayer();
        mAudioRecorderStatus.postValue(9);
    }

    /**
     * Posts -1 and returns when the recorder produced no file. Otherwise it posts 3, makes the
     * file the mixed-track input with no output yet, and saves its path under "sa_vocal_original"
     * so the editor can be restored.
     */
    private void updateOnAudioRecorderStop() {

        if (AudioRecorderSettings.mRecorderOutputFile == null) {
            mAudioRecorderError.postValue(-1);
            return;
        }

        mAudioRecorderStatus.postValue(3);

        LantaZoSettings.mMixedTrackInput  = AudioRecorderSettings.mRecorderOutputFile;
        LantaZoSettings.mMixedTrackOutput = null;


        // Save file path for editor recovery.
        LantazoUtils.setLantaZoEditorRecoveryInput(getApplication(), "sa_vocal_original",
                AudioRecorderSettings.mRecorderOutputFile.getAbsolutePath());

    }
    /**
     * The LantaZo counterpart: the recording becomes the vocal input, and the headset and LantaZo
     * modes, the original vocal path and the LantaZo file path are saved for recovery, with the
     * edited vocal set to null. Status 7 is posted after the try block, even when a
     * NullPointerException cut it short, but not when the output file was missing.
     */
    private void updateOnLantazoStop() {

        try {
            if (AudioRecorderSettings.mRecorderOutputFile == null) {
                mAudioRecorderError.postValue(-1);
                return;
            }

            LantaZoSettings.mVocalInput = AudioRecorderSettings.mRecorderOutputFile;

            LantaZoSettings.mVocalOutput = null;

            // Save editor modes for editor recovery.
            LantazoUtils.setLantaZoEditorMode(getApplication(), "sa_headset_used", LantaZoSettings.mLantaZoWithHeadset);
            LantazoUtils.setLantaZoEditorMode(getApplication(), "sa_lantazo_on", LantaZoSettings.mLantaZoOn);

            // Save values for editor recovery.
            LantazoUtils.setLantaZoEditorRecoveryInput(getApplication(), "sa_vocal_original",
                    LantaZoSettings.mVocalInput.getAbsolutePath());

            LantazoUtils.setLantaZoEditorRecoveryInput(getApplication(), "sa_vocal_edited",
                    null);

            LantazoUtils.setLantaZoEditorRecoveryInput(getApplication(), "sa_file",
                    LantaZoSettings.mLantaZoFile.getAbsolutePath());

            stopLantaZoPlayer();
        }catch (NullPointerException e) {
            e.printStackTrace();
        }

        mAudioRecorderStatus.postValue(7);
    }
    /**
     * Routes each LantaZoService event to one of the handlers above; player start and stop also
     * post status 1 or 4, and both delete and delete confirmation post 10.
     */
    private final LantaZoService.ILantaZoListener mAudioRecorderListener = new LantaZoService.ILantaZoListener(){
        public void onAudioRecorderStart() {
            updateRecorderOnStart();
        }

        @Override
        public void onAudioRecorderStop() {
            updateOnAudioRecorderStop();
        }

        @Override
        public void onAudioRecorderPause() {
            updateRecorderOnPause();
        }

        @Override
        public void onAudioRecorderResume() {
            updateRecorderOnResume();
        }

        @Override
        public void onLantaZoStart() {
            updateOnLantazoStart();
        }

        @Override
        public void onLantaZoStop() {
            updateOnLantazoStop();
        }

        @Override
        public void onLantaZoReset() {
            updateRecorderStateOnReset();
        }

        @Override
        public void onLantaZoPause() {
            updateLantaZoOnPause();
        }

        @Override
        public void onLantaZoResume() {
            updateLantaZoOnResume();
        }

        @Override
        public void onAudioPlayerStart() {
            startAudioPlayer();
            mAudioPlayerStatus.postValue(1);
        }

        @Override
        public void onAudioPlayerStop() {
            stopAudioPlayer();
            mAudioPlayerStatus.postValue(4);
        }

        @Override
        public void onLantaZoDelete() {
            stopAudioPlayer();
            mAudioRecorderStatus.postValue(10);
        }

        @Override
        public void onLantaZoError(int reason) {
            handleAudioRecordingError(reason);
        }

        @Override
        public void onDeleteConfirmation() {
            mAudioRecorderStatus.postValue(10);
        }
    };
    public SharedPreferences getSharedPreferences() {
        return getApplication().getSharedPreferences(LantazoConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds the file name from the saved FileFormat preference, default 1: 0 adds .m4a, 1 adds
     * .wav, 2 adds .mp3, and any other value returns false. For example "take1" with no saved
     * preference checks for take1.wav in the storage directory.
     */
    public boolean checkGivenFileExist(String filename) {
        File rootFolder = LantazoUtils.getStorageDir(getApplication().getApplicationContext());
        int defFormat = getSharedPreferences().getInt("FileFormat", 1);
        switch (defFormat) {
            case 0:

                File f0 = new File(rootFolder, filename + ".m4a");

                if (f0.exists()) {
                    return true;
                }
                break;

            case 1:
                File f1 = new File(rootFolder, filename + ".wav");

                if (f1.exists()) {
                    return true;
                }
                break;

            case 2:
                File f2 = new File(rootFolder, filename + ".mp3");

                if (f2.exists()) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Opens mLantaZoFile, loops it when mLantaZoLoop is set, and starts it. When playback finishes
     * and mLantaZoStopOnCompletion is set, recording stops and the service is unbound; a looping
     * player does not report completion, so this applies only to single plays.
     */
    private void startLantaZoPlayer() {

        File pcmAudioFile = LantaZoSettings.mLantaZoFile;

        if (pcmAudioFile == null) {
            return;
        }

        mLantaZoPlayer = new MediaPlayer();
        try (FileInputStream inputStream = new FileInputStream(pcmAudioFile)) {
            mLantaZoPlayer.setDataSource(inputStream.getFD());
            mLantaZoPlayer.prepare();
            mLantaZoPlayer.setLooping(LantaZoSettings.mLantaZoLoop);
            mLantaZoPlayer.start();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }

        mLantaZoPlayer.setOnCompletionListener(mediaPlayer -> {

            if (LantaZoSettings.mLantaZoStopOnCompletion) {
                // Immediately stop our service.
                stopAudioRecording();
                // Clear running instance of service.
                unBindRecordingService();
            }

        });
    }

    /**
     * Saves the position only while actually playing, so a second pause keeps the position from
     * the first.
     */
    public void pauseLantaZoPlayer() {
        if (mLantaZoPlayer != null && mLantaZoPlayer.isPlaying()) {
            mLantaZoPlayer.pause();
            mResumeFrom = mLantaZoPlayer.getCurrentPosition();
        }
    }

    /**
     * Starts playback, then jumps to the position saved by the last pause.
     */
    public  void resumeLantaZoPlayer() {
        if (mLantaZoPlayer != null) {
            mLantaZoPlayer.start();
            mLantaZoPlayer.seekTo(mResumeFrom);
        }
    }

    /**
     * The field is nulled in both branches, so later pause and resume calls do nothing until a new
     * session starts the player.
     */
    public void stopLantaZoPlayer() {
        if (mLantaZoPlayer != null) {
            mLantaZoPlayer.stop();
            mLantaZoPlayer.release();
        }
        mLantaZoPlayer = null;
    }

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner;
     * for example 1080 pixels at density 2.75 gives 392.7, which the cast truncates to 392.
     */
    public AdSize getAdSize(Activity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Stores the Base64 form of "yes" under the Base64 form of member; premiumUser reads back only
     * the key built from "premiumuser".
     */
    public void saveMembership(String member) {
        SharedPreferences sp = getSharedPreferences();
        SharedPreferences.Editor Ed=sp.edit();
        Ed.putString(encrypt(member), encrypt("yes"));
        Ed.apply();
    }
}
