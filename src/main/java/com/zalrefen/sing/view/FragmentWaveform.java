/*
 * Shows audio waveforms for either one mixed track or a separate vocal and karaoke pair, plays
 * each track through its own MediaPlayer, and sends edit and reset actions to the right track.
 * AppUtils.storageMode is the shared selector. It is set by the layout switches, by loading the
 * mixed waveform and at view creation, and onActivityResult reads it to decide which
 * LantaZoSettings field and which PrefsViewModel LiveData receive a trimmed or reverted file. The
 * observers registered in onActivityCreated then reload the matching waveform. Mixed previews are
 * rendered by a WorkManager job and played only when its output status equals WORKER_SUCCESS.
 */
package com.zalrefen.sing.view;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalrefen.sing.R;
import com.zalrefen.sing.WaveformSeekBar;
import com.zalrefen.sing.activity_trimmer;
import com.zalrefen.sing.worker.LantaZoFilterProcessor;

import app.lantazo.util.AppUtils;
import com.zalrefen.sing.AudioRecorderSettings;
import com.zalrefen.sing.LantaZoSettings;

import app.dialog.RevertDialog;

import com.zalrefen.sing.Interface.HomeActivityInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import ui.viewmodel.PrefsViewModel;

/**
 * The host activity must implement HomeActivityInterface. Every vocal play tap stops the karaoke
 * player first and every karaoke play tap stops the vocal player first, so at most one of those
 * two plays at a time; the mixed player is not stopped by either.
 */
public class FragmentWaveform extends Fragment {

    /**
     * Log tag for the prepare failures and preview messages below.
     */
    private static final String TAG = "FragmentWaveform";
    /**
     * This request code must differ from RECORD_EDIT_REQUEST, because onActivityResult chooses
     * its branch by this value.
     */
    private static final int RESET_REQUEST = 0;
    /**
     * All three trim buttons use this one code, so the returned file is routed by
     * AppUtils.storageMode and not by which button opened the trimmer.
     */
    private static final int RECORD_EDIT_REQUEST = 1;
    /**
     * These values are stored in AppUtils.storageMode and compared in onActivityResult, so they
     * must stay distinct.
     */
    private static final int MASTER_MIX_FILE = 0;
    private static final int STORE_COMPACT_VOCAL_FILE = 1;
    private static final int STORE_COMPACT_KARAOKE_FILE = 2;
    /**
     * Extra key read from the trimmer's result intent; its value is the absolute path of the
     * edited file.
     */
    private static final String TRIM_AUDIO_FILE = "trim_audio_file";
    /**
     * Preference keys under which the absolute path of an edited vocal or karaoke file is saved
     * after a trim.
     */
    private static final String SA_VOCAL_EDITED = "sa_vocal_edited";
    private static final String SA_KARAOKE_EDITED = "sa_karaoke_edited";
    /**
     * Tag passed to interactionListener.showFragment once a trim result has been stored.
     */
    private static final String FRAGMENT_TAG_EDITOR = "FRAGMENT_TAG_EDITOR";
    /**
     * Output key of the filter worker's status. It is read with a default of 0, so a finished job
     * without this key never counts as success.
     */
    private static final String KEY_WORKER_STATUS = "key_worker_status";
    /**
     * Only this status starts preview playback. Any other value, including the default 0, leaves
     * the dialog open with nothing playing.
     */
    private static final int WORKER_SUCCESS = -1;

    /**
     * Each progress loop has its own Handler, so removing callbacks for one track never cancels
     * another track's updates.
     */
    private final Handler mixedHandler = new Handler();
    private final Handler vocalHandler = new Handler();
    private final Handler karaokeHandler = new Handler();
    private PrefsViewModel viewModel;
    /**
     * Each player is null whenever its track is not playing. The toggle methods create a new one
     * and the stop methods release it and set it back to null.
     */
    private MediaPlayer mixedPlayer, vocalPlayer, karaokePlayer;
    /**
     * Holds the preview render while it plays; stopPreview releases it and deletes the rendered
     * file.
     */
    private MediaPlayer previewPlayer;
    private CardView karaokeCompactCard, vocalCompactCard;
    private ViewFlipper trackFlipper;
    private Group karaokeControls, vocalControls;
    private Guideline waveformGuideline;
    private WaveformSeekBar mixedWaveform, vocalWaveform, karaokeWaveform;
    private ImageButton karaokePlayButton, vocalPlayButton, mixedPlayButton;
    /**
     * Built once in onCreateView and shown again on each sync_track tap, so its seek bars keep
     * their positions between openings.
     */
    private BottomSheetDialog syncDialog;

    /**
     * Runs every 100 ms while the mixed player plays. It copies the position in milliseconds into
     * the waveform, whose max is the duration in milliseconds, so 2,500 ms into a 60,000 ms track
     * draws 2500 of 60000. Once the player is gone or paused, the loop ends itself on its next
     * tick.
     */
    private Runnable mixedProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mixedPlayer == null || !mixedPlayer.isPlaying()) {
                mixedHandler.removeCallbacks(mixedProgressUpdater);
                return;
            }
            int mCurrentPosition = mixedPlayer.getCurrentPosition(); // In milliseconds
            mixedWaveform.setProgress(mCurrentPosition);
            mixedHandler.postDelayed(mixedProgressUpdater, 100);
        }
    };

    /**
     * Same polling loop as the mixed one, driving the vocal waveform from vocalPlayer.
     */
    private Runnable vocalProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (vocalPlayer == null || !vocalPlayer.isPlaying()) {
                vocalHandler.removeCallbacks(vocalProgressUpdater);
                return;
            }
            int mCurrentPosition = vocalPlayer.getCurrentPosition(); // In milliseconds
            vocalWaveform.setProgress(mCurrentPosition);
            vocalHandler.postDelayed(vocalProgressUpdater, 100);
        }
    };

    /**
     * Same polling loop, driving the karaoke waveform from karaokePlayer.
     */
    private Runnable karaokeProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (karaokePlayer == null || !karaokePlayer.isPlaying()) {
                karaokeHandler.removeCallbacks(karaokeProgressUpdater);
                return;
            }
            int mCurrentPosition = karaokePlayer.getCurrentPosition(); // In milliseconds
            karaokeWaveform.setProgress(mCurrentPosition);
            karaokeHandler.postDelayed(karaokeProgressUpdater, 100);
        }
    };

    /**
     * One listener serves every button of the screen and of the sync sheet and branches on the
     * view id. The delayed transition begins before the action runs, so guideline moves and
     * visibility changes made by the chosen branch are animated inside trackFlipper.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TransitionManager.beginDelayedTransition(trackFlipper);
            switch (v.getId()) {
                case R.id.voEditorPlay:
                    toggleMixedPlayback();
                    break;
                case R.id.voEditorTrim:
                    // All playback is stopped before the trimmer opens. Its result is routed by
                    // AppUtils.storageMode in onActivityResult.
                    stopAllPlayers(true);
                    startActivityForResult(new Intent(getContext(),
                                    activity_trimmer.class),
                            RECORD_EDIT_REQUEST);
                    break;
                case R.id.voEditorReset:
                    stopAllPlayers(true);
                    showResetDialog();
                    break;
                // Only opens the sync sheet; players keep running.
                case R.id.sync_track:
                    syncDialog.show();
                    break;
                // Vocal is stopped first, so the karaoke toggle never overlaps the vocal track.
                case R.id.karaoke_audio_player:
                    stopVocalPlayer();
                    toggleKaraokePlayback();
                    break;
                case R.id.karaoke_audio_trimmer:
                    stopAllPlayers(true);
                    startActivityForResult(new Intent(getContext(),
                                    activity_trimmer.class),
                            RECORD_EDIT_REQUEST);
                    break;
                case R.id.karaoke_audio_revert:
                    stopAllPlayers(true);
                    showResetDialog();
                    break;
                // Tapping the compact card selects the karaoke track, which also retargets later
                // trims and resets through storageMode.
                case R.id.karaoke_compact_waveform:
                    stopVocalPlayer();
                    showKaraokeLayout();
                    break;
                // This button and the sheet's sync_preview both stop playback and start the same
                // preview render.
                case R.id.mixed_track_preview:
                    stopAllPlayers(true);
                    showMixedPreview();
                    break;
                case R.id.sync_preview:
                    stopAllPlayers(true);
                    showMixedPreview();
                    break;
                case R.id.vocal_audio_player:
                    stopKaraokePlayer();
                    toggleVocalPlayback();
                    break;
                case R.id.vocal_audio_revert:
                    stopAllPlayers(true);
                    showResetDialog();
                    break;
                case R.id.vocal_audio_trimmer:
                    stopAllPlayers(true);
                    startActivityForResult(new Intent(getContext(),
                                    activity_trimmer.class),
                            RECORD_EDIT_REQUEST);
                    break;
                case R.id.vocal_compact_waveform:
                    stopKaraokePlayer();
                    showVocalLayout();
                    break;
            }
        }
    };

    /**
     * Shared by both bars in the sync sheet; the view id decides which setting changes.
     */
    private SeekBar.OnSeekBarChangeListener syncSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags write the shared sync values. Calls to setProgress from
            // code are ignored here.
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.autoSyncBar:
                        // Progress is scaled by ten, so a bar position of 25 stores 250 samples.
                        LantaZoSettings.mMasterSyncSamples = seekBar.getProgress() * 10;
                        autoSyncText.setText(String.format("%s audio samples", LantaZoSettings.mMasterSyncSamples));
                        break;
                    case R.id.syncBar:
                        // Progress is offset by 2000, so position 1500 stores -500 and shows
                        // "early by 500 ms", and 2300 stores 300 and shows "late by 300 ms". Zero
                        // falls into the late branch as "late by 0 ms".
                        LantaZoSettings.mSyncFactor = seekBar.getProgress() - 2000;
                        syncSelectionText.setText(String.format("%s ms", LantaZoSettings.mSyncFactor));
                        if (LantaZoSettings.mSyncFactor < 0) {
                            syncExplainText.setText(String.format("Karaoke start early by %s ms", Math.abs(LantaZoSettings.mSyncFactor)));
                        } else {
                            syncExplainText.setText(String.format("Karaoke start late by %s ms", LantaZoSettings.mSyncFactor));
                        }
                        break;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Labels inside the sync sheet, bound in onCreateView before the seek listener can write to
     * them.
     */
    private TextView autoSyncText, syncSelectionText, syncExplainText;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private HomeActivityInterface interactionListener;

    /**
     * Child 1 of the sync flipper is the auto-sync panel, opened by open_auto_sync. masterSyncOK
     * returns to child 0 through showSyncPanel.
     */
    private static void showAutoSyncPanel(ViewFlipper flipper, View view) {
        flipper.setDisplayedChild(1);
    }

    private static void showSyncPanel(ViewFlipper flipper, View view) {
        flipper.setDisplayedChild(0);
    }

    /**
     * Shows a blocking dialog, enqueues a filter job that renders the mixed preview, and watches
     * the job so playback starts when it finishes. The dialog stays open during rendering and
     * playback and closes on STOP PREVIEW or when playback completes.
     */
    private void showMixedPreview() {
        Context context = getActivity();
        // A detached fragment has no activity, so nothing is shown or enqueued.
        if (context == null) return;
        final WorkManager workManager = WorkManager.getInstance(context);
        // The constraints are empty, so the job is not held back by any device condition.
        Constraints constraints = new Constraints.Builder()
                .build();
        Data.Builder filterData = new Data.Builder();
        final File previewFile = new File(context.getCacheDir() + File.separator + "mix_preview.wav");
        View dialogView = LayoutInflater.from(getActivity()).inflate
                (R.layout.dialog_filter_preview, null);
        // The dialog is not cancelable, so back presses and outside taps do not close it and only
        // the STOP PREVIEW button or playback completion does.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(dialogView)
                .setCancelable(false)
                .setNegativeButton("STOP PREVIEW", (dialog, which) ->
                        onStopPreviewClicked(dialog, which)).create();
        alertDialog.show();
        alertDialog.setOnCancelListener(dialog -> onPreviewDismissed(alertDialog, dialog));
        // These three input keys tell the worker where to write, that this is a preview render,
        // and which filter to run.
        filterData.putString("key_output_path", previewFile.getAbsolutePath());
        filterData.putBoolean("key_generate_preview", true);
        filterData.putInt("key_filter_id", 12); // ID for Mixed Preview
        final WorkRequest filterRequest =
                new OneTimeWorkRequest.Builder(LantaZoFilterProcessor.class)
                        .setInputData(filterData.build())
                        .setConstraints(constraints)
                        .build();
        workManager.enqueue(filterRequest);
        // The observer is tied to the view lifecycle and is called for each state change of the
        // job. Output data stays empty until the job ends, so the status check in
        // onPreviewWorkFinished only passes when the job finishes.
        workManager.getWorkInfoByIdLiveData(filterRequest.getId())
                .observe(getViewLifecycleOwner(), workInfo -> {
                    onPreviewWorkFinished(alertDialog, workInfo);
                });
    }

    /**
     * The AlertDialog button closes the dialog on its own; this only releases the preview player
     * and deletes its file.
     */
    private void onStopPreviewClicked(DialogInterface dialog, int buttonId) {
        stopPreview();

    }

    /**
     * Dismisses only if still showing, so a dialog already closed by another path is not dismissed
     * twice.
     */
    private void onPreviewDismissed(AlertDialog alertDialog, DialogInterface dialog) {
        stopPreview();
        if (alertDialog.isShowing()) alertDialog.dismiss();
    }

    /**
     * Runs when the preview reaches its end: it frees the player, deletes the file and closes the
     * dialog.
     */
    private void onPreviewPlaybackComplete(AlertDialog alertDialog, MediaPlayer mediaPlayer) {
        stopPreview();
        if (alertDialog.isShowing()) alertDialog.dismiss();
    }

    /**
     * Replaces the cancel handler once playback has started; it does the same cleanup as
     * onPreviewDismissed.
     */
    private void onPreviewCancelled(AlertDialog alertDialog, DialogInterface dialog) {
        stopPreview();
        if (alertDialog.isShowing()) alertDialog.dismiss();
    }

    private void onPreviewWorkFinished(AlertDialog alertDialog, WorkInfo workInfo) {
        // STOP PREVIEW closes the dialog, so a preview stopped while it rendered is not played.
        if (workInfo != null && alertDialog.isShowing()) {
            int workStatus = workInfo.getOutputData().getInt(
                    KEY_WORKER_STATUS, 0);
            if (workStatus == WORKER_SUCCESS) {
                // playPreview leaves previewPlayer null when mPreviewFile is null or prepare
                // fails, so the listeners are attached only to a player that really started.
                playPreview();
                if (previewPlayer != null) {
                    previewPlayer.setOnCompletionListener(mp ->
                            onPreviewPlaybackComplete(alertDialog, mp));
                    alertDialog.setOnCancelListener(
                            dialog -> onPreviewCancelled(alertDialog, dialog));
                }
            }
        }
    }

    /**
     * The stop methods already restore the play icon and reset progress; these handlers run them
     * when a track ends on its own.
     */
    private void onMixedPlaybackComplete(MediaPlayer mp) {
        stopMixedPlayer();
        mixedPlayButton.setBackgroundResource(R.drawable.ic_play_arrow_32dp);
    }

    private void onKaraokePlaybackComplete(MediaPlayer mp) {
        stopKaraokePlayer();
        karaokePlayButton.setBackgroundResource(R.drawable.ic_play_arrow_36dp);
    }

    private void onVocalPlaybackComplete(MediaPlayer mp) {
        stopVocalPlayer();
        vocalPlayButton.setBackgroundResource(R.drawable.ic_play_arrow_36dp);
    }

    /**
     * Moves the guideline to 30% of its parent; showVocalLayout uses 70%. Only karaoke's waveform
     * and play button are left enabled, and storageMode points at the karaoke file so the next
     * trim or reset changes that track. The selection is also posted to selectedTrackLive for
     * other observers.
     */
    private void showKaraokeLayout() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)
                waveformGuideline.getLayoutParams();
        layoutParams.guidePercent = 0.3F;
        waveformGuideline.setLayoutParams(layoutParams);
        vocalWaveform.setEnabled(false);
        vocalPlayButton.setEnabled(false);
        karaokeWaveform.setEnabled(true);
        karaokePlayButton.setEnabled(true);
        vocalCompactCard.setCardBackgroundColor(getResources().getColor(R.color.opaque));
        karaokeCompactCard.setCardBackgroundColor(getResources().getColor(R.color.white));
        viewModel.selectedTrackLive.postValue(STORE_COMPACT_KARAOKE_FILE);
        AppUtils.storageMode = STORE_COMPACT_KARAOKE_FILE;
        karaokeControls.setVisibility(View.VISIBLE);
        vocalControls.setVisibility(View.GONE);
    }

    /**
     * Mirror of showKaraokeLayout: it selects the vocal track, enables only its controls and sets
     * storageMode so trims and resets target the vocal file.
     */
    private void showVocalLayout() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)
                waveformGuideline.getLayoutParams();
        layoutParams.guidePercent = 0.7F;
        waveformGuideline.setLayoutParams(layoutParams);
        karaokeWaveform.setEnabled(false);
        karaokePlayButton.setEnabled(false);
        vocalWaveform.setEnabled(true);
        vocalPlayButton.setEnabled(true);
        karaokeCompactCard.setCardBackgroundColor(getResources().getColor(R.color.opaque));
        vocalCompactCard.setCardBackgroundColor(getResources().getColor(R.color.white));
        viewModel.selectedTrackLive.postValue(STORE_COMPACT_VOCAL_FILE);
        AppUtils.storageMode = STORE_COMPACT_VOCAL_FILE;
        karaokeControls.setVisibility(View.GONE);
        vocalControls.setVisibility(View.VISIBLE);
    }

    /**
     * Which track a confirmed reset reverts is decided later by AppUtils.storageMode, not by which
     * revert button was tapped.
     */
    private void showResetDialog() {
        RevertDialog revertDialog = RevertDialog.newInstance();
        // RESET_REQUEST is the code that onActivityResult handles for a confirmed reset.
        revertDialog.setTargetFragment(this, RESET_REQUEST);
        revertDialog.show(getParentFragmentManager(), "Reset Session");
    }

    /**
     * A tap while the mixed track plays stops it. Otherwise a new player is built from
     * LantaZoSettings.getMixTrack(); with no mix file the tap does nothing.
     */
    private void toggleMixedPlayback() {
        if (mixedPlayer != null && mixedPlayer.isPlaying()) {
            stopMixedPlayer();
            return;
        }
        File file = LantaZoSettings.getMixTrack();
        if (file == null) return;
        mixedPlayer = new MediaPlayer();
        try {
            // A missing file raises FileNotFoundException, which the IOException catch also
            // handles. prepare() is synchronous and returns only when the player is ready.
            FileInputStream fis = new FileInputStream(file);
            mixedPlayer.setDataSource(fis.getFD());
            fis.close();
            mixedPlayer.prepare();
            mixedPlayer.start();
            mixedPlayButton.setBackgroundResource(R.drawable.ic_stop_black_32dp);
        } catch (IOException ex) {
            Log.e(TAG, "prepare() failed");
            // The unprepared player is let go, so a later stop or tap finds none.
            mixedPlayer.release();
            mixedPlayer = null;
            return;
        }

        mixedPlayer.setOnCompletionListener(mp ->
                onMixedPlaybackComplete(mp));

        // Pending callbacks are removed before posting so only one update loop runs per track. The
        // zero delay draws the first position at once.
        mixedHandler.removeCallbacks(mixedProgressUpdater);
        mixedHandler.postDelayed(mixedProgressUpdater, 0);

        // The seek listener is attached on every start. Only user drags seek, so the updater's own
        // setProgress calls never move the player.
        mixedWaveform.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean userInput) {
                if (userInput && mixedPlayer != null) mixedPlayer.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Same flow as toggleMixedPlayback, using the karaoke file, player, button and waveform.
     */
    private void toggleKaraokePlayback() {
        if (karaokePlayer != null && karaokePlayer.isPlaying()) {
            stopKaraokePlayer();
            return;
        }
        File file = LantaZoSettings.getKaraokeTrack();
        if (file == null) return;
        karaokePlayer = new MediaPlayer();
        try {
            FileInputStream fis = new FileInputStream(file);
            karaokePlayer.setDataSource(fis.getFD());
            fis.close();
            karaokePlayer.prepare();
            karaokePlayer.start();
            karaokePlayButton.setBackgroundResource(R.drawable.ic_stop_gray_36dp);
        } catch (IOException ex) {
            Log.e(TAG, "prepare() failed");
            // The unprepared player is let go, so a later stop or tap finds none.
            karaokePlayer.release();
            karaokePlayer = null;
            return;
        }

        karaokePlayer.setOnCompletionListener(mp ->
                onKaraokePlaybackComplete(mp));

        karaokeHandler.removeCallbacks(karaokeProgressUpdater);
        karaokeHandler.postDelayed(karaokeProgressUpdater, 0);

        karaokeWaveform.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean userInput) {
                if (userInput && karaokePlayer != null) karaokePlayer.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Acts as a toggle. If a preview player exists, playing or not, it is stopped and its file
     * deleted; only when none exists is a new one started from LantaZoSettings.mPreviewFile.
     */
    private void playPreview() {
        File file = LantaZoSettings.mPreviewFile;
        Log.e(TAG, "Preview file 1" + file);
        if (file == null) return;
        Log.e(TAG, "Preview file 2" + file);
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            stopPreview();
        } else if (previewPlayer != null) {
            stopPreview();
        } else {
            previewPlayer = new MediaPlayer();
            try {
                FileInputStream fis = new FileInputStream(file);
                previewPlayer.setDataSource(fis.getFD());
                fis.close();
                previewPlayer.prepare();
                previewPlayer.start();
                Log.e(TAG, "Preview file 2" + file);
            } catch (IOException ex) {
                Log.e(TAG, "prepare() failed");
                // The unprepared player is let go, so a later stop finds none.
                previewPlayer.release();
                previewPlayer = null;
            }
        }
    }

    /**
     * Same flow as toggleMixedPlayback, using the vocal file, player, button and waveform.
     */
    private void toggleVocalPlayback() {
        if (vocalPlayer != null && vocalPlayer.isPlaying()) {
            stopVocalPlayer();
            return;
        }
        File file = LantaZoSettings.getVocalTrack();
        if (file == null) return;
        vocalPlayer = new MediaPlayer();
        try {
            FileInputStream fis = new FileInputStream(file);
            vocalPlayer.setDataSource(fis.getFD());
            fis.close();
            vocalPlayer.prepare();
            vocalPlayer.start();
            vocalPlayButton.setBackgroundResource(R.drawable.ic_stop_gray_36dp);
        } catch (IOException ex) {
            Log.e(TAG, "prepare() failed");
            // The unprepared player is let go, so a later stop or tap finds none.
            vocalPlayer.release();
            vocalPlayer = null;
            return;
        }

        vocalPlayer.setOnCompletionListener(mp ->
                onVocalPlaybackComplete(mp));

        vocalHandler.removeCallbacks(vocalProgressUpdater);
        vocalHandler.postDelayed(vocalProgressUpdater, 0);

        vocalWaveform.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean userInput) {
                if (userInput && vocalPlayer != null) vocalPlayer.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Stops the three track players only; a running preview is left to its own dialog.
     */
    private void stopAllPlayers(Boolean killService) {
        stopMixedPlayer();
        stopKaraokePlayer();
        stopVocalPlayer();
    }

    /**
     * Does nothing when no player exists, so callers can call it without checking. It restores the
     * play icon, releases the player and moves the waveform back to 0, and the progress loop then
     * ends on its next tick.
     */
    private void stopMixedPlayer() {
        if (mixedPlayer == null) return;
        mixedPlayButton.setBackgroundResource(R.drawable.ic_play_arrow_32dp);
        mixedPlayer.stop();
        mixedPlayer.release();
        mixedPlayer = null;
        if (mixedWaveform != null) mixedWaveform.setProgress(0);
    }

    private void stopKaraokePlayer() {
        if (karaokePlayer == null) return;
        karaokePlayButton.setBackgroundResource(R.drawable.ic_play_arrow_36dp);
        karaokePlayer.stop();
        karaokePlayer.release();
        karaokePlayer = null;
        if (karaokeWaveform != null) karaokeWaveform.setProgress(0);
    }

    /**
     * Runs only when a preview player exists. FileUtils.deleteQuietly ignores a null or missing
     * file and throws nothing.
     */
    private void stopPreview() {
        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer.reset();
            previewPlayer.release();
            previewPlayer = null;
            FileUtils.deleteQuietly(LantaZoSettings.mPreviewFile);
        }
    }

    private void stopVocalPlayer() {
        if (vocalPlayer == null) return;
        vocalPlayButton.setBackgroundResource(R.drawable.ic_play_arrow_36dp);
        vocalPlayer.stop();
        vocalPlayer.release();
        vocalPlayer = null;
        if (vocalWaveform != null) vocalWaveform.setProgress(0);
    }

    /**
     * The duration is read before the stream is opened and becomes the seek bar max in
     * milliseconds, the same unit as getCurrentPosition; a 185,000 ms file gives a max of 185000.
     * Errors are printed and never reach the caller.
     */
    private void loadKaraokeWaveform(File file) {
        if (karaokeWaveform == null) return;
        if (file == null) return;
        long audioDuration = AppUtils.getAudioDurationMs(file);
        try {
            karaokeWaveform.setAudio(new FileInputStream(file));
            karaokeWaveform.setShowTimeLabels(false);
            karaokeWaveform.setAudioDuration(audioDuration);
            karaokeWaveform.resetWaveform();
            karaokeWaveform.setMax((int) audioDuration);
        } catch (IOException | NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same loading steps as the karaoke waveform, with time labels shown. After the try block,
     * even when loading threw, it shows the mixed child of the flipper and points storageMode at
     * the mix. A null file returns before either change.
     */
    private void loadMixedWaveform(File file) {
        if (mixedWaveform == null) return;
        if (file == null) return;
        long audioDuration = AppUtils.getAudioDurationMs(file);
        try {
            mixedWaveform.setAudio(new FileInputStream(file));
            mixedWaveform.setShowTimeLabels(true);
            mixedWaveform.setAudioDuration(audioDuration);
            mixedWaveform.resetWaveform();
            mixedWaveform.setMax((int) audioDuration);
        } catch (IOException | NullPointerException ex) {
            ex.printStackTrace();
        }
        trackFlipper.setDisplayedChild(1);
        AppUtils.storageMode = MASTER_MIX_FILE;
    }

    /**
     * Same loading steps as the karaoke waveform, without time labels.
     */
    private void loadVocalWaveform(File file) {
        if (vocalWaveform == null) return;
        if (file == null) return;
        long audioDuration = AppUtils.getAudioDurationMs(file);
        try {
            vocalWaveform.setAudio(new FileInputStream(file));
            vocalWaveform.setShowTimeLabels(false);
            vocalWaveform.setAudioDuration(audioDuration);
            vocalWaveform.resetWaveform();
            vocalWaveform.setMax((int) audioDuration);
        } catch (IOException | NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds the views, builds the sync sheet once, wires every button to clickListener and then
     * picks the starting track selection.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waveform, container, false);
        // Scoped to the activity, so the same PrefsViewModel instance is shared with the
        // activity's other fragments.
        viewModel = new ViewModelProvider(requireActivity()).get(PrefsViewModel.class);
        trackFlipper = view.findViewById(R.id.waveform_flipper_layout);
        vocalWaveform = view.findViewById(R.id.vocal_track_waveform);
        karaokeWaveform = view.findViewById(R.id.karaoke_track_waveform);
        mixedWaveform = view.findViewById(R.id.mixed_track_waveform);
        waveformGuideline = view.findViewById(R.id.waveform_guidline);
        karaokePlayButton = view.findViewById(R.id.karaoke_audio_player);
        vocalPlayButton = view.findViewById(R.id.vocal_audio_player);
        mixedPlayButton = view.findViewById(R.id.voEditorPlay);
        vocalCompactCard = view.findViewById(R.id.vocal_compact_waveform);
        karaokeCompactCard = view.findViewById(R.id.karaoke_compact_waveform);
        TextView mixedPreviewButton = view.findViewById(R.id.mixed_track_preview);
        vocalControls = view.findViewById(R.id.vocal_track_control);
        karaokeControls = view.findViewById(R.id.karaoke_track_control);
        ImageButton vocalEditButton = view.findViewById(R.id.vocal_audio_trimmer);
        ImageButton vocalRevertButton = view.findViewById(R.id.vocal_audio_revert);
        ImageButton karaokeEditButton = view.findViewById(R.id.karaoke_audio_trimmer);
        ImageButton karaokeRevertButton = view.findViewById(R.id.karaoke_audio_revert);
        syncDialog = new BottomSheetDialog(requireContext());
        View sheetView = inflater.inflate(R.layout.filter_sync, null);
        autoSyncText = sheetView.findViewById(R.id.tvAutoSync);
        syncSelectionText = sheetView.findViewById(R.id.tvSyncSelection);
        syncExplainText = sheetView.findViewById(R.id.tvSyncExplain);
        SeekBar autoSyncBar = sheetView.findViewById(R.id.autoSyncBar);
        SeekBar syncBar = sheetView.findViewById(R.id.syncBar);
        autoSyncBar.setOnSeekBarChangeListener(syncSeekListener);
        syncBar.setOnSeekBarChangeListener(syncSeekListener);
        syncDialog.setContentView(sheetView);
        ViewFlipper viewFlipper = sheetView.findViewById(R.id.sync_flipper);
        View showAutoSyncPanelButton = sheetView.findViewById(R.id.open_auto_sync);
        showAutoSyncPanelButton.setOnClickListener(view1 ->
                showAutoSyncPanel(viewFlipper, view1));
        sheetView.findViewById(R.id.masterSyncOK).setOnClickListener(view2 ->
                showSyncPanel(viewFlipper, view2));
        sheetView.findViewById(R.id.sync_preview).setOnClickListener(clickListener);
        view.findViewById(R.id.voEditorPlay).setOnClickListener(clickListener);
        view.findViewById(R.id.voEditorReset).setOnClickListener(clickListener);
        view.findViewById(R.id.voEditorTrim).setOnClickListener(clickListener);
        view.findViewById(R.id.sync_track).setOnClickListener(clickListener);
        mixedPreviewButton.setOnClickListener(clickListener);
        vocalEditButton.setOnClickListener(clickListener);
        vocalRevertButton.setOnClickListener(clickListener);
        karaokeEditButton.setOnClickListener(clickListener);
        karaokeRevertButton.setOnClickListener(clickListener);
        vocalCompactCard.setOnClickListener(clickListener);
        karaokeCompactCard.setOnClickListener(clickListener);
        vocalPlayButton.setOnClickListener(clickListener);
        mixedPlayButton.setOnClickListener(clickListener);
        karaokePlayButton.setOnClickListener(clickListener);
        // With LantaZo on and a headset, the vocal track starts selected. Otherwise storageMode
        // points at the mix, so a trim result always has a target from the start.
        if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
            showVocalLayout();
        } else {
            AppUtils.storageMode = MASTER_MIX_FILE;
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared here, so onActivityResult must not run after this point.
        interactionListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A track still playing when the screen goes is stopped and released; its progress loop
        // then ends on its next tick.
        stopAllPlayers(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This uses the same condition as onCreateView. Child 0 holds the separate vocal and
        // karaoke tracks, and child 1 holds the mixed track.
        if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
            trackFlipper.setDisplayedChild(0);
        } else {
            trackFlipper.setDisplayedChild(1);
        }
    }

    /**
     * Observers use the view lifecycle, so they stop when the view is destroyed. LiveData delivers
     * its latest value on registration, so a file posted earlier loads into the new view right
     * away.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each LiveData feeds one action: stopPlayersLive stops all players, vocalFileLive reloads
        // the vocal waveform, karaokeFileLive the karaoke waveform and mixedFileLive the mixed
        // waveform. The trim and reset results post to these.
        viewModel.stopPlayersLive.observe(getViewLifecycleOwner(), aBoolean ->
                stopAllPlayers(aBoolean));
        viewModel.vocalFileLive.observe(getViewLifecycleOwner(), editedFile ->
                loadVocalWaveform(editedFile));
        viewModel.karaokeFileLive.observe(getViewLifecycleOwner(), editedFile ->
                loadKaraokeWaveform(editedFile));
        viewModel.mixedFileLive.observe(getViewLifecycleOwner(), editedFile ->
                loadMixedWaveform(editedFile));
    }

    /**
     * Results other than RESULT_OK are ignored for both request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RECORD_EDIT_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing intent or path leaves every setting unchanged and skips the
                    // fragment switch.
                    if (data == null) return;
                    String path = data.getStringExtra(TRIM_AUDIO_FILE);
                    if (path == null) return;
                    File editedFile = new File(path);
                    // The LantaZoSettings field is set before the LiveData post, so the reloaded
                    // waveform and the stored output name the same file. A storageMode outside the
                    // three values stores nothing, but the editor is still shown.
                    switch (AppUtils.storageMode) {
                        case MASTER_MIX_FILE:
                            LantaZoSettings.mMixedTrackOutput = editedFile;
                            viewModel.mixedFileLive.postValue(editedFile);
                            break;
                        case STORE_COMPACT_VOCAL_FILE:
                            LantaZoSettings.mVocalOutput = editedFile;
                            viewModel.vocalFileLive.postValue(editedFile);
                            AppUtils.savePreference(getContext(), SA_VOCAL_EDITED,
                                    editedFile.getAbsolutePath());
                            break;
                        case STORE_COMPACT_KARAOKE_FILE:
                            LantaZoSettings.mKaraokeOutput = editedFile;
                            viewModel.karaokeFileLive.postValue(editedFile);
                            AppUtils.savePreference(getContext(), SA_KARAOKE_EDITED,
                                    editedFile.getAbsolutePath());
                            break;
                    }
                    // This relies on interactionListener having been set in onAttach.
                    interactionListener.showFragment(FRAGMENT_TAG_EDITOR);
                    // Runs after the setting points at the edited file.
                    AppUtils.deleteUnusedFiles(getContext());
                }
                break;
            // A reset posts the track's input file back to its observer, deletes the edited output
            // and clears the output field, so the track falls back to its unedited source.
            case RESET_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    switch (AppUtils.storageMode) {
                        case MASTER_MIX_FILE:
                            viewModel.mixedFileLive.postValue(LantaZoSettings.mMixedTrackInput);
                            FileUtils.deleteQuietly(LantaZoSettings.mMixedTrackOutput);
                            LantaZoSettings.mMixedTrackOutput = null;
                            break;
                        case STORE_COMPACT_VOCAL_FILE:
                            // This branch alone also resets mVocalInput, taking the value from
                            // AudioRecorderSettings before the observer is notified.
                            File defaultSyncFile = AudioRecorderSettings.mRecorderOutputFile;
                            LantaZoSettings.mVocalInput = defaultSyncFile;
                            viewModel.vocalFileLive.postValue(defaultSyncFile);
                            FileUtils.deleteQuietly(LantaZoSettings.mVocalOutput);
                            LantaZoSettings.mVocalOutput = null;
                            break;
                        case STORE_COMPACT_KARAOKE_FILE:
                            viewModel.karaokeFileLive.postValue(LantaZoSettings.mKaraokeInput);
                            FileUtils.deleteQuietly(LantaZoSettings.mKaraokeOutput);
                            LantaZoSettings.mKaraokeOutput = null;
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement HomeActivityInterface is rejected with a
        // RuntimeException. This guarantees that the listener used in onActivityResult is
        // non-null while attached.
        if (context instanceof HomeActivityInterface) {
            interactionListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context + " must implement HomeActivityInterface");
        }
        super.onAttach(context);
    }
}
