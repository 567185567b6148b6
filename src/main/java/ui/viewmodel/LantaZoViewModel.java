/*
 * Connects the singing screen to a bound LantaZoService and plays audio through two MediaPlayers:
 * mainPlayer plays the service's recorded file, and secondaryPlayer plays
 * LantaZoSettings.mLantaZoFile alongside recording. The service reports events through the
 * callback listener. Those handlers update the session state kept in AppUtils and post integer
 * codes to stepLive, playbackLive and errorLive. Most service calls return early while service is
 * null, so bindService() must connect first. progressUpdater polls mainPlayer every 100 ms while
 * it plays and posts positions to positionLive.
 */
package ui.viewmodel;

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
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.zalrefen.sing.service.LantaZoService;

import app.lantazo.util.AppConstants;
import app.lantazo.util.AppUtils;
import com.zalrefen.sing.AudioRecorderSettings;
import com.zalrefen.sing.LantaZoSettings;
import app.lantazo.util.WavAudioRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LantaZoViewModel extends AndroidViewModel {
    /**
     * Every value is posted with postValue, so posts can come from any thread and reach observers
     * on the main thread; only the latest pending value is delivered.
     */
    public MutableLiveData<Integer> positionLive;
    public MutableLiveData<Integer> errorLive;
    public MutableLiveData<Integer> stepLive;
    public MutableLiveData<Integer> playbackLive;
    public MutableLiveData<File> backgroundTrackLive;

    private LantaZoService service;
    private MediaPlayer mainPlayer;
    private MediaPlayer secondaryPlayer;
    /**
     * Millisecond position captured by pauseVocal and sought back to by resumeVocal.
     */
    private int pausedPosition;
    /**
     * True only after bindService() succeeded; unbindService checks it, so a second unbind call is
     * skipped.
     */
    private boolean bound;
    /**
     * A Handler built without a Looper uses the constructing thread's looper, so this ViewModel
     * must be created on a looper thread such as the main thread.
     */
    private final Handler handler;

    private boolean serviceConnected;

    public LantaZoViewModel(Application application) {
        super(application);

        handler = new Handler();

        stepLive = new MutableLiveData<>();
        errorLive = new MutableLiveData<>();
        positionLive = new MutableLiveData<>();
        playbackLive = new MutableLiveData<>();
        backgroundTrackLive = new MutableLiveData<>();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast expects the binder from LantaZoService in this process. The listener
            // registered next routes every service event to callback.
            LantaZoService.ServiceBinder recorderBinder = (LantaZoService.ServiceBinder) service;
            LantaZoViewModel.this.service = recorderBinder.getService();
            LantaZoViewModel.this.service.setListener(callback);
            serviceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The listener is cleared only when a service was set; otherwise the handler just
            // nulls the field.
            if (LantaZoViewModel.this.service != null) {
                LantaZoViewModel.this.service.setListener(null);
                serviceConnected = false;
            }
            LantaZoViewModel.this.service = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            serviceConnected = false;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 100 ms only while playing. Once the player is paused,
            // stopped or null, the loop ends, and startPlayback must post it again.
            if (mainPlayer != null && mainPlayer.isPlaying()) {
                int position = mainPlayer.getCurrentPosition();

                publishPosition(position);
                handler.postDelayed(progressUpdater, 100);
            } else {
                handler.removeCallbacks(this);
            }
        }
    };

    private final LantaZoService.RecorderListener callback = new LantaZoService.RecorderListener() {
        @Override
        public void onServiceStopped() {
            onStopped();
        }

        @Override
        public void onRecordingError(int msgId) {
            handleError(msgId);
        }

        @Override
        public void onPlaybackPrepared() {
            startPlayback();
            playbackLive.postValue(1);
        }

        @Override
        public void onRecordingStart() {
            onRecordingStarted();
        }

        @Override
        public void onRecordingPaused() {
            LantaZoViewModel.this.onRecordingPaused();
        }

        @Override
        public void onRecordingStartWithSource() {
            // Unlike onRecordingStart, this path also starts the vocal player before posting its
            // step.
            onPlaybackStarted();
        }

        @Override
        public void onRecordingSaved() {
            selectRecordedTrack();
        }

        @Override
        public void onPlaybackStopped() {
            stopPlayback();
            playbackLive.postValue(4);
        }

        @Override
        public void onRecordingDeleted() {
            stepLive.postValue(10);
        }

        @Override
        public void onRecordingPausedWithSource() {
            onPlaybackPaused();
        }

        @Override
        public void onRecordingResumed() {
            onPlaybackResumed();
        }

        @Override
        public void onRecordingCompleted() {
            selectOriginal();
        }

        @Override
        public void onRecordingResumedPlain() {
            LantaZoViewModel.this.onRecordingResumed();
        }
    };

    private WavAudioRecorder.RecorderState getRecorderState() {
        // Without a service the state reads as REC_ERROR, which pauseRecording treats as not
        // paused.
        if (service == null) {
            return WavAudioRecorder.RecorderState.REC_ERROR;
        }
        return service.getRecordingState();
    }

    private void handleError(int msgId) {
        // Session state 0 means stopped, so the next toggleRecording starts the service again.
        AppUtils.setSessionState(0);
        service.stopServiceIfForeground();
        errorLive.postValue(msgId);
    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        stopPlayback();
    }

    private void onRecordCompleted(MediaPlayer mp) {
        // When mLantaZoStopOnCompletion is false, the vocal track ending does nothing here.
        if (!LantaZoSettings.mLantaZoStopOnCompletion) return;

        cancelRecording();
        unbindService();
    }

    private void startVocalPlayer() {

        if (LantaZoSettings.mLantaZoFile == null) return;

        secondaryPlayer = new MediaPlayer();
        // MediaPlayer may have its descriptor closed once setDataSource returns, so closing the
        // stream at the end of the try does not stop playback.
        try (FileInputStream fis = new FileInputStream(LantaZoSettings.mLantaZoFile)) {
            secondaryPlayer.setDataSource(fis.getFD());
            secondaryPlayer.prepare();
            secondaryPlayer.setLooping(LantaZoSettings.mLantaZoLoop);
            secondaryPlayer.setVolume(LantaZoSettings.mLantaZoVolume, LantaZoSettings.mLantaZoVolume);

            secondaryPlayer.start();
        } catch (IOException ioe) {
            Log.e("LantazoViewModel", "prepare() failed");
        }
        // The completion callback fires only for a non-looping player, so with mLantaZoLoop set
        // onRecordCompleted is never reached.
        secondaryPlayer.setOnCompletionListener(mp -> onRecordCompleted(mp));
    }

    private void selectOriginal() {
        // -1 on errorLive signals that there is no recorder output file; selectRecordedTrack posts
        // the same code.
        if (AudioRecorderSettings.mRecorderOutputFile == null) {
            errorLive.postValue(-1);
            return;
        }
        stepLive.postValue(3);
        stopVocalPlayer();

        // The recorded file becomes the mix input, and any earlier mix output is cleared. Its path
        // is then persisted under the "sa_vocal_original" preference key.
        LantaZoSettings.mMixedTrackInput = AudioRecorderSettings.mRecorderOutputFile;
        LantaZoSettings.mMixedTrackOutput = null;

        AppUtils.savePreference(getApplication(), "sa_vocal_original", AudioRecorderSettings.mRecorderOutputFile.getAbsolutePath());
    }

    private void onPlaybackStarted() {
        AppUtils.setSessionState(1);

        startVocalPlayer();

        stepLive.postValue(5);
    }

    private void selectRecordedTrack() {
        // If the output file is null, the return inside the try skips the step post below.
        try {
            if (AudioRecorderSettings.mRecorderOutputFile == null) {
                errorLive.postValue(-1);
                return;
            }
            LantaZoSettings.mVocalInput = AudioRecorderSettings.mRecorderOutputFile;
            LantaZoSettings.mVocalOutput = null;

            stopVocalPlayer();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // Reached after success or after a caught NullPointerException.
        stepLive.postValue(7);
    }

    /**
     * Each of these handlers sets the session state (1 running, 2 paused) before posting its step,
     * so toggleRecording sees the new state.
     */
    private void onRecordingPaused() {
        AppUtils.setSessionState(2);
        stepLive.postValue(2);
    }

    private void onRecordingResumed() {
        AppUtils.setSessionState(1);
        stepLive.postValue(4);
    }

    private void onRecordingStarted() {
        AppUtils.setSessionState(1);
        stepLive.postValue(1);
    }

    public void onStopped() {
        AppUtils.setSessionState(0);
        stopVocalPlayer();

        stepLive.postValue(9);
    }

    private void onPlaybackPaused() {
        AppUtils.setSessionState(2);
        pauseVocal();

        stepLive.postValue(6);
    }

    private void onPlaybackResumed() {
        AppUtils.setSessionState(1);
        resumeVocal();

        stepLive.postValue(8);
    }

    /**
     * Releases the recorder and stops main playback but leaves the service running;
     * cancelRecording instead stops recording and drops the foreground service.
     */
    public void stopRecording() {
        if (service == null) return;

        service.releaseRecorder();
        stopPlayback();
    }

    public void pauseRecording() {
        if (service == null) {
            return;
        }

        // Skips the call when recording is already paused, so pausing twice sends one request.
        if (getRecorderState() == WavAudioRecorder.RecorderState.REC_PAUSED) {
            return;
        }
        service.pauseRecording();
    }

    public void pauseVocal() {
        if (secondaryPlayer != null && secondaryPlayer.isPlaying()) {
            secondaryPlayer.pause();
            // The position is read after pausing, so resumeVocal returns to this point.
            pausedPosition = secondaryPlayer.getCurrentPosition();
        }
    }

    public boolean isPremiumUser() {
        boolean isUserPaid;

        SharedPreferences prefs = getPreferences();

        try {
            // keys and values are stored Base64-encoded
            String encryptedVal = encode("premiumuser");

            // The key and the default are both encoded, so an unset key returns the encoded "no",
            // which decodes to "no" and gives false. Only a value stored by
            // unlockFeature("premiumuser") decodes to "yes".
            isUserPaid = decode(prefs.getString(encryptedVal, encode("no")))
                    .equals("yes");

        } catch (NullPointerException e) {
            e.printStackTrace();
            isUserPaid = false;

        }
        return isUserPaid;
    }

    public void finishRecording() {
        if (service != null) {
            service.releaseRecorder();
            service.stopServiceIfForeground();
        }
        // Posts 1 even when no service is bound.
        errorLive.postValue(1);
    }

    public void resumeVocal() {
        if (secondaryPlayer != null) {
            // Playback starts from the player's current position and then jumps to pausedPosition.
            secondaryPlayer.start();
            secondaryPlayer.seekTo(pausedPosition);
        }
    }

    public void unlockFeature(String featureName) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // Uses the same encode() as isPremiumUser so the stored key matches on lookup; apply()
        // writes to disk asynchronously.
        String key = encode(featureName);
        String value = encode("yes");

        prefsEditor.putString(key, value);
        prefsEditor.apply();
    }

    public void seekTo(int position) {
        if (mainPlayer == null) return;

        mainPlayer.seekTo(position);
    }

    public void startPlayback() {
        if (service == null) return;

        // Acts as a toggle: a call while already playing stops playback instead of restarting it.
        if (mainPlayer != null && mainPlayer.isPlaying()) {
            stopPlayback();
            return;
        }

        // A null file means there is nothing to play, and no LiveData is posted.
        File audioFile = service.getRecordedFile();
        if (audioFile == null) return;

        mainPlayer = new MediaPlayer();
        try (FileInputStream fis = new FileInputStream(audioFile)) {
            mainPlayer.setDataSource(fis.getFD());
            mainPlayer.prepare();
            mainPlayer.start();
        } catch (IOException ioe) {
            Log.e("LantazoViewModel", "prepare() failed");
        }

        int position = mainPlayer.getCurrentPosition();

        playbackLive.postValue(1);
        positionLive.postValue(position);
        mainPlayer.setOnCompletionListener(mp -> onPlaybackCompleted(mp));

        // Removing pending callbacks first keeps two calls from running two polling loops.
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 0);
    }

    // state 0 = stopped, 1 = running, 2 = paused
    public void toggleRecording() {
        // Only states 0 and 2 act; state 1 and any other value fall through with no effect.
        switch (AppUtils.getSessionState()) {
            case 0: {
                Intent intent = new Intent(getApplication(), LantaZoService.class);
                intent.setAction("ACTION_START_LANTAZO_SERVICE");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // ContextCompat.startForegroundService uses startForegroundService on Android
                    // O and later and plain startService below it.
                    ContextCompat.startForegroundService(
                            getApplication(), intent
                    );
                } else {
                    getApplication().startService(intent);
                }
                break;
            }
            case 2: {
                if (service == null) {
                    return;
                }
                service.resumeRecording();
                break;
            }
        }
    }

    public void stopPlayback() {
        // Returns early when no player exists, so repeated stops do nothing.
        if (mainPlayer == null) {
            return;
        }
        Log.e("Morgan", "Stop audio 2");
        mainPlayer.stop();
        mainPlayer.release();
        // Nulling the field lets seekTo, startPlayback and progressUpdater see that no player
        // exists.
        mainPlayer = null;
        playbackLive.postValue(4);
    }

    public void cancelRecording() {
        if (service != null) {
            service.stopRecording();
            service.stopServiceIfForeground();
        }
    }

    public void stopVocalPlayer() {
        if (secondaryPlayer != null) {
            secondaryPlayer.stop();
            secondaryPlayer.release();
        }
        // Nulls the field in every case, so the next startVocalPlayer creates a fresh player.
        secondaryPlayer = null;
    }

    public void unbindService() {
        if (bound) {
            getApplication().unbindService(serviceConnection);
            bound = false;
        }
    }

    private void publishPosition(int position) {
        positionLive.postValue(position);
    }

    public void bindService() {
        Intent intent = new Intent(getApplication(), LantaZoService.class);
        // onServiceConnected arrives asynchronously later, so service stays null for a while even
        // after this returns true.
        if (getApplication().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            bound = true;
        }
    }

    public String decode(String encodedString) {
        // Bytes are turned into text with the platform default charset. Base64.decode throws
        // IllegalArgumentException on malformed input, which isPremiumUser does not catch.
        byte[] decodedBytes = Base64.decode(encodedString, Base64.DEFAULT);
        return new String(decodedBytes);
    }

    public String encode(String input) {
        // DEFAULT flags wrap long output and end it with a newline, so stored keys and values
        // match only other encode() output.
        return Base64.encodeToString(input.getBytes(), Base64.DEFAULT);
    }

    public SharedPreferences getPreferences() {
        // PrefsViewModel opens the same preferences file name, so both see the same values.
        return getApplication().getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
    }
}
