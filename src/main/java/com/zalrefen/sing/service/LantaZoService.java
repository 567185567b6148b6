/*
 * Records a vocal track to a WAV file in the cache as a foreground service, and drives a
 * media-style notification whose buttons control it. onStartCommand dispatches on the intent
 * action. Notification buttons send broadcasts to LantaZoBroadCastReceiver, which starts this
 * service again with the same action. A bound client gets the instance through ServiceBinder and
 * sets a RecorderListener, which learns of each step; most steps call the listener without a null
 * check, so it must be set first. The recorder is held in a static field shared by all instances.
 */
package com.zalrefen.sing.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import app.lantazo.util.AppConstants;
import com.zalrefen.sing.AudioRecorderSettings;
import com.zalrefen.sing.LantaZoSettings;
import app.lantazo.util.WavAudioRecorder;

import com.zalrefen.sing.R;
import com.zalrefen.sing.broadcast.LantaZoBroadCastReceiver;
import com.zalrefen.sing.view.HomeActivity;

import java.io.File;

public class LantaZoService extends Service{

    /**
     * Set by startForegroundRecording and cleared by stopServiceIfForeground; it gates stopSelf,
     * so only a service that went foreground stops itself.
     */
    private boolean foreground = false;
    NotificationCompat.Builder notificationBuilder;
    private Notification notification;
    /**
     * Built in onCreate because the pending intents they carry need the application context.
     */
    private static NotificationCompat.Action playAction, stopPlayAction,resumeAction, pauseAction, stopRecordAction, deleteAction;
    private NotificationManager notificationManager;

    /**
     * Null means no recording exists; startRecording creates it, and stopRecording or
     * releaseRecorder sets it back to null.
     */
    private static WavAudioRecorder recorder = null;
    private ServiceBinder binder=new ServiceBinder();
    /**
     * startRecording returns at once while this is null.
     */
    private RecorderListener listener=null;


    public LantaZoService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Each action gets a distinct request code, so its broadcast PendingIntent stays separate
        // from the others.
        playAction = new NotificationCompat.Action(R.drawable.ic_notification_play, "Play", createActionIntent("ACTION_AUDIOPLAYER_PLAY", 106));
        stopPlayAction = new NotificationCompat.Action(R.drawable.ic_notification_pause, "Stop",createActionIntent("ACTION_AUDIOPLAYER_STOP",107));
        resumeAction =  new NotificationCompat.Action(R.drawable.ic_notificaton_resume, "Record", createActionIntent("ACTION_RESUME_LANTAZO_SERVICE", 104));
        pauseAction =  new NotificationCompat.Action(R.drawable.ic_notification_pause, "Pause", createActionIntent("ACTION_PAUSE_LANTAZO_SERVICE", 103));
        stopRecordAction =  new NotificationCompat.Action(R.drawable.ic_notification_stop, "Stop", createActionIntent("ACTION_STOP_LANTAZO_SERVICE", 102));
        deleteAction =  new NotificationCompat.Action(R.drawable.ic_delete_black_20dp, "Delete", createActionIntent("ACTION_DELETE_LANTAZO", 105));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            String action = intent.getAction();
            if (action != null && !action.isEmpty()) {
                // Actions not listed here are ignored.
                switch (action) {
                    case "ACTION_START_LANTAZO_SERVICE":
                        // The service goes foreground with the Recording notification before the
                        // recorder starts.
                        startForegroundRecording();
                        startRecording();
                        break;
                    case "ACTION_STOP_LANTAZO_SERVICE":
                        stopRecording();
                        stopServiceIfForeground();

                    break;
                    case "ACTION_PAUSE_LANTAZO_SERVICE":
                        pauseRecording();


                        break;
                    case "ACTION_RESUME_LANTAZO_SERVICE":
                        resumeRecording();

                        break;
                case "ACTION_DELETE_LANTAZO":
                    deleteRecording();

                    break;
                    case "ACTION_AUDIOPLAYER_PLAY":
                    startPlayback();
                    break;

                case "ACTION_AUDIOPLAYER_STOP":
                    // Stopping playback only restores the paused notification and tells the
                    // listener; the recorder is left as it is.
                    startForegroundRecordingPaused();
                    break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopRecording();

        if (listener!=null) {
            listener.onServiceStopped();
        }

        releaseRecorder();
        stopServiceIfForeground();
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Does nothing without a recorder. Otherwise it stops and releases the recorder, deletes its
     * output file, drops it and stops the service.
     */
    public void releaseRecorder() {
        if (recorder!=null) {
            recorder.stop();
            recorder.release();
            recorder.reset();
            recorder.deleteOutputFile();
            recorder=null;
            listener.onServiceStopped();
            stopServiceIfForeground();
        }
    }
    private void startForegroundRecording() {
        // startForeground is called only on API 23 and up, but foreground is set on every version,
        // so stopServiceIfForeground still calls stopSelf.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showNotification("Recording...", pauseAction, stopRecordAction);
            startForeground(100, notification);
        }
        foreground = true;
    }


    public void startForegroundRecordingPaused() {
        // The listener is told playback ended before the notification swaps back to the paused
        // button set.
        listener.onPlaybackStopped();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showNotification("Recording paused...", resumeAction, stopRecordAction, playAction, deleteAction);
        }
    }

    /**
     * Wraps a broadcast to LantaZoBroadCastReceiver carrying the action; the intent is immutable
     * since the receiver only reads its action.
     */
    protected PendingIntent createActionIntent(String action, int requestCode) {
        Intent actionIntent = new Intent(getApplicationContext(), LantaZoBroadCastReceiver.class);
        actionIntent.setAction(action);
        return PendingIntent.getBroadcast(getApplicationContext(), requestCode, actionIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds a fresh notification on each call, with the actions in the order given. The compact
     * view shows actions 0 and 1, so the first two passed (Pause and Stop, or Record and Stop)
     * stay visible when collapsed.
     */
    private void showNotification(String title, NotificationCompat.Action... actions) {

        Intent activityIntent = new Intent(getApplicationContext(), HomeActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        // Tapping the notification body opens HomeActivity.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);

        // Get Notification Channel
        String channelID = "com.zalrefen.sing.NotificationId";

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelID)
                .setSmallIcon(R.drawable.lantazo_about)
                .setContentTitle(title)
                .setContentIntent(activityPendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new MediaStyle().setShowActionsInCompactView(0, 1));
        for (NotificationCompat.Action action : actions)

            notificationBuilder.addAction(action);

        notification = notificationBuilder.build();

        // Id 100 is the id given to startForeground, so this replaces the foreground notification
        // rather than adding one.
        notificationManager.notify(100, notification);
    }

    public void stopServiceIfForeground() {

        if (foreground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // true removes the notification along with the foreground state.
                stopForeground(true);
            }

            stopSelf(); // otherwise service is still running
            foreground = false;
        }
    }

    public WavAudioRecorder.RecorderState getRecordingState() {
        // No recorder is reported as REC_RELEASED, so callers never get null.
        if (recorder==null)
            return WavAudioRecorder.RecorderState.REC_RELEASED;
        return recorder.getState();
    }


    /**
     * Lets a client bound in the same process reach this instance, to call setListener and the
     * recording methods.
     */
    public class ServiceBinder extends Binder {
        public LantaZoService getService() {
            return(LantaZoService.this);

        }

    }

    /**
     * Returns null once stopRecording or releaseRecorder has dropped the recorder.
     */
    public File getRecordedFile() {

        if (recorder!=null)
            return recorder.getOutputFile();
        else
            return null;

    }


    /**
     * Each step has a plain form and a with-source form; the service picks between them from
     * LantaZoSettings.mLantaZoOn at call time.
     */
    public interface RecorderListener {
        void onRecordingStart();

       void onRecordingStartWithSource();

       void onRecordingError(int what);

        void onRecordingPausedWithSource();

        void onRecordingResumed();

        void onRecordingPaused();

        void onRecordingCompleted();

        void onRecordingSaved();

        void onPlaybackStopped();

        void onRecordingResumedPlain();

        void onRecordingDeleted();

        void onPlaybackPrepared();

        void onServiceStopped();
    }
    public void startRecording(){
        if (listener==null){
            return;
        }
        if (recorder == null) {
            recorder = WavAudioRecorder.create();
        }

        // A recorder in any state other than REC_INITIALIZED makes the listener get error -3, and
        // no file is set up.
        if (WavAudioRecorder.RecorderState.REC_INITIALIZED!= recorder.getState()) {
            listener.onRecordingError(-3);
            return;
        }


        // The file name is fixed, so each recording overwrites the last one. The path is published
        // to AudioRecorderSettings and LantaZoSettings, and the headset state is captured here, at
        // the start.
        File file = new File(getApplication().getCacheDir() + File.separator + "rec_vocal.wav");
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.preferencesName,Context.MODE_PRIVATE);
        // The audio source comes from preferences, 0 when unset, and is passed to prepare.
        int source = sharedPreferences.getInt("key_audio_source", 0);

        AudioRecorderSettings.mRecorderOutputFile = file;
        LantaZoSettings.mVocalInput = file;
        LantaZoSettings.mLantaZoWithHeadset = HomeActivity.headsetConnected;
        recorder.setOutputFile(file);

        switch (recorder.getState()) {
            // An errored recorder is reset, then falls through to prepare like a fresh one.
            case REC_ERROR:
                recorder.reset();
                // fall to initialized
            case REC_RELEASED:
            case REC_INITIALIZED:
                int what = recorder.prepare(source);
                // prepare returns 0 on success; any other value is passed on to onRecordingError.
                if (what == 0) {
                    recorder.start(); // recording is now started
                    if (LantaZoSettings.mLantaZoOn){
                        listener.onRecordingStartWithSource();
                    } else {
                        listener.onRecordingStart();
                    }
                    break;
                }
                listener.onRecordingError(what);

                break;
        }
    }



    /**
     * Does nothing without a recorder. Otherwise it restores the recording buttons, resumes, and
     * tells the listener playback stopped too.
     */
    public void resumeRecording(){
        if (recorder == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showNotification("Recording...", pauseAction, stopRecordAction);
        }
        recorder.resume();
        if (LantaZoSettings.mLantaZoOn) {
            listener.onRecordingResumed();
        } else {
            listener.onRecordingResumedPlain();
        }
        listener.onPlaybackStopped();
    }
    /**
     * Does nothing without a recorder. Otherwise it shows the paused button set, which adds Play
     * and Delete, before pausing.
     */
    public void pauseRecording(){
        if (recorder == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showNotification("Recording paused...", resumeAction, stopRecordAction, playAction, deleteAction);
        }
        recorder.pause();
        if (LantaZoSettings.mLantaZoOn){
            listener.onRecordingPausedWithSource();
        } else {
            listener.onRecordingPaused();
        }
    }
    /**
     * Deletion is left to the listener; the service keeps its recorder.
     */
    private void deleteRecording(){
        listener.onRecordingDeleted();
    }
    /**
     * The listener prepares playback first, then the notification swaps Play for the Stop playback
     * button.
     */
    private void startPlayback(){
        listener.onPlaybackPrepared();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showNotification("Audio playing...", resumeAction,stopRecordAction,stopPlayAction,deleteAction);
        }

    }

    /**
     * Does nothing without a recorder. Otherwise the recorder is dropped on every path. For
     * example, 1500 ms gives error -4, while 5000 ms calls onRecordingSaved only when mLantaZoOn
     * is on and a headset was connected at the start, and onRecordingCompleted in any other case.
     */
    public void stopRecording() {

        if (recorder == null) {
            return;
        }


        recorder.stop();
        recorder.release();
        recorder.reset();

        // The duration is read after stop and reset, in ms, so a
        // recording under 2 s is reported as error -4, and onRecordingSaved and
        // onRecordingCompleted are not called.
        if (recorder.getDurationMs()<2000){ // less than 2 s
            listener.onRecordingError(-4);
            recorder = null;
            return;

        }

        recorder = null;

        if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
            listener.onRecordingSaved();
        } else {
            listener.onRecordingCompleted();
        }
    }
    /**
     * Must be called before any action that reaches the listener.
     */
    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }
}
