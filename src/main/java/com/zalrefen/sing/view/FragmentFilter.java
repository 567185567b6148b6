/*
 * Drives an audio filter screen. A card first shows a horizontal grid of filter names for the
 * current track type; tapping one swaps the card to that filter's panel in a ViewFlipper, and each
 * panel's home button flips it back. Sliders on each panel turn their progress into values written
 * to static FilterSettings fields, which this class only writes and formats for labels. Preview
 * and Apply buttons both enqueue a one-time LantaZoFilterProcessor job through WorkManager with an
 * output path, a filter id and a preview flag, then observe its WorkInfo until the output data
 * reports status -1. A finished preview plays through the single previewPlayer field and is torn
 * down by stopPreview, while a finished apply hands the new file to the activity-scoped
 * PrefsViewModel according to AppUtils.storageMode.
 */
package com.zalrefen.sing.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalrefen.sing.R;
import com.zalrefen.sing.worker.LantaZoFilterProcessor;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import com.zalrefen.sing.Interface.HomeActivityInterface;

import app.lantazo.util.AppUtils;
import com.zalrefen.sing.Equalizer;
import com.zalrefen.sing.FilterSettings;
import com.zalrefen.sing.Reverb;
import com.zalrefen.sing.LantaZoSettings;

import ui.viewmodel.PrefsViewModel;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class FragmentFilter extends Fragment {

    /**
     * Host activity, cast in onAttach and cleared in onDetach. The adapter's row click calls
     * showAd on it, so rows can only be handled while the fragment is attached.
     */
    private HomeActivityInterface interactionListener;
    private FilterAdapter effectAdapter;
    /**
     * Single player shared by every preview; null means none exists. Only playPreview and
     * stopPreview create or release it, and onPreviewReady only attaches a completion listener to
     * it.
     */
    private MediaPlayer previewPlayer;

    // UI elements
    private CardView filterCard;
    /**
     * Activity-scoped view model, fetched in onCreateView. It is used to stop other players, to
     * receive filtered files and to pick the track type.
     */
    private PrefsViewModel viewModel;
    private TextView filterNameLabel;
    /**
     * Holds one panel per filter. The child shown is indexed by the filter id itself, so the panel
     * order in the layout has to follow the id numbers.
     */
    private ViewFlipper effectFlipper;
    /**
     * Container of the filter grid. It is visible while the list is shown and hidden while a panel
     * is shown, always the opposite of effectFlipper.
     */
    private ConstraintLayout filterListHolder;
    /**
     * Bottom sheets holding the manual reverb and eq layouts, opened by the reverbManual and
     * eqTune buttons.
     */
    private BottomSheetDialog reverbSheet, eqSheet;
    private View reverbManualView, eqManualView;
    private Button autotune1Button, autotune2Button, popButton, rockButton, jazzButton, acousticButton;
    private TextView decayLabel, echoDelayLabel, echoBpmLabel, pitchFactorLabel, volumeLabel, chorusFactorLabel, inputGainLabel, outputGainLabel, wetLabel, attackLabel, releaseLabel, thresholdLabel,
    thresholdDbLabel, ceilingDbLabel, releaseSecLabel, clipperThresholdLabel, clipperMaxLabel;
    private SeekBar speedFactorBar;

    // Filter id
    private int[] karaokeFilterIds = { 0, 2, 6, 4, 9, 10};
    /**
     * Filter ids per track type, with the karaoke list above a shorter set of the same ids. Each
     * number is the key into AppUtils.effectNames for the row label and the effectFlipper child to
     * show. It also matches the id the panel buttons pass to applyFilter and previewFilter: 0
     * studio, 2 eq, 3 echo, 4 reverb, 5 pitch, 6 volume, 8 speed, 9 comp, 10 limiter, 11 clipper.
     */
    private int[] vocalFilterIds = {0, 2, 6, 3, 4, 5, 8, 9, 10, 11};
    private int[] monoFilterIds = {0, 2, 3, 6, 4, 5, 8, 9, 10, 11};

    /**
     * Flips the card back to the filter list. It squeezes the card's width to zero in 300 ms,
     * swaps visibility while the card is edge-on so the switch is hidden, then grows it back in
     * another 300 ms, 600 ms in all.
     */
    private void flipCard() {
        ObjectAnimator toSmall = ObjectAnimator.ofFloat(filterCard,"scaleX", 1.0f, 0.0f);
        // Declared final so the end listener of the first animator can start it.
        final ObjectAnimator toBig =ObjectAnimator.ofFloat(filterCard,"scaleX", 0.0f, 1.0f);

        toSmall.setInterpolator(new DecelerateInterpolator());
        toBig.setInterpolator(new AccelerateDecelerateInterpolator());

        toSmall.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Visibility changes here rather than before the animation starts, so the panel
                // stays on screen until the card has fully collapsed.
                filterListHolder.setVisibility(View.VISIBLE);
                effectFlipper.setVisibility(View.GONE);
                toBig.setDuration(300);
                toBig.start();
            }
        });

        toSmall.setDuration(300);

        toSmall.start();
    }

    /**
     * Adapter over the current filterIds array. It is its own click listener for every row, and it
     * keeps selectedIndex so the chosen row is highlighted and repainted when the choice changes.
     */
    public class FilterAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private int[] filterIds;
        /**
         * Adapter position of the last row bound.
         */
        int boundPosition = 0;
        /**
         * Position of the highlighted row, where -1 means no row has been chosen yet. It is a
         * position, not a filter id, and setFilterIds does not reset it, so the highlight stays at
         * the same position when the list changes.
         */
        private int selectedIndex = -1;

        public FilterAdapter() {
        }

        @NonNull
        @Override
        public FilterAdapter.FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_effect, parent, false);
            FilterViewHolder filterViewHolder = new FilterViewHolder(row);
            // One listener serves all rows. The holder is stored as the row's tag so onClick can
            // find which position was tapped.
            filterViewHolder.itemView.setOnClickListener(this);
            filterViewHolder.itemView.setTag(filterViewHolder);
            return filterViewHolder;
        }

        public void bindView(@NonNull FilterViewHolder viewHolder, int position) {
            // The label comes from AppUtils.effectNames, keyed by the filter id at this position.
            // For example, position 1 of vocalFilterIds gives id 2.
            viewHolder.nameText.setText(AppUtils.effectNames.get(filterIds[viewHolder.getAdapterPosition()]));
            boundPosition = viewHolder.getAdapterPosition();
            // The selected row is drawn white at 17 dip and every other row black at 14 dip. Both
            // branches set colour and size because the RecyclerView reuses rows and a reused row
            // would otherwise keep the old style.
            viewHolder.itemView.setSelected(selectedIndex == position);

            if (selectedIndex == position) {
                viewHolder.nameText.setTextColor(Color.WHITE);
                viewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            } else {
                viewHolder.nameText.setTextColor(Color.BLACK);
                viewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
        }

        public void setFilterIds(int[] filterIds) {
            // Replaces the list and redraws every row. getItemCount reads the new length, so
            // passing null empties the grid.
            this.filterIds = filterIds;
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            // Calls the host first on every row tap, before the panel opens.
            interactionListener.showAd();
            // Animates the layout changes made below within filterCard.
            TransitionManager.beginDelayedTransition(filterCard);
            FilterViewHolder holder = ((FilterViewHolder) v.getTag());
            // Repaints the previously highlighted row as unselected. The next call then stores the
            // new position and repaints that row, all in one expression.
            notifyItemChanged(selectedIndex);
            notifyItemChanged(selectedIndex = holder.getAdapterPosition());
            // Hides the grid and shows the flipper child whose index is the tapped filter id. For
            // example, tapping position 3 of vocalFilterIds shows child 3.
            filterListHolder.setVisibility(View.GONE);
            effectFlipper.setVisibility(View.VISIBLE);
            effectFlipper.setDisplayedChild(filterIds[holder.getAdapterPosition()]);
        }

        @Override
        public int getItemCount() {
            // Zero until setFilterIds has run, so the grid stays empty until the first track type
            // arrives.
            return filterIds == null ? 0: filterIds.length;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindView((FilterViewHolder) holder, position);
        }

        class FilterViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;

            FilterViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.filter_name);
            }
        }
    }

    /**
     * Renders a preview of one filter in the background and plays it once the worker reports back.
     * It returns before any dialog or work exists when getContext() gives null.
     */
    private void previewFilter(int filterId) {
        // Asks other players to stop through the view model before anything else, so this happens
        // even when the context check below returns early.
        viewModel.stopPlayersLive.postValue(true);

        if (getContext() == null) return;

        WorkManager workScheduler = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder inputDataBuilder = new Data.Builder();

        // Every preview renders to the same cache file, so a new preview overwrites the previous
        // one.
        File destinationFile = new File(getContext().getCacheDir() + File.separator + "filter.wav");

//        Preview progress dialog
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filter_preview, null);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        // Not cancelable, so the back key or an outside tap cannot close it. Only the STOP PREVIEW
        // button or the completion and cancel handlers close it.
        dialogBuilder.setCancelable(false).setNegativeButton("STOP PREVIEW", this::onStopPreviewClick);
        final AlertDialog progressDialog = dialogBuilder.create();
        // The title is the filter's name from AppUtils.effectNames.
        progressDialog.setTitle(AppUtils.effectNames.get(filterId));
        progressDialog.show();

        // These three keys are the job's input. applyFilter sends the same keys, with
        // key_generate_preview set to false and a unique output name.
        inputDataBuilder.putString("key_output_path", destinationFile.getAbsolutePath());
        inputDataBuilder.putInt("key_filter_id", filterId);
        inputDataBuilder.putBoolean("key_generate_preview", true);
        // The job has no constraints, so it is eligible to run at once. The observer below is
        // bound to the view lifecycle and fires on each state change of the job, not only at the
        // end, and onPreviewReady filters those calls.
        WorkRequest filterRequest = new OneTimeWorkRequest.Builder(LantaZoFilterProcessor.class)
                .setInputData(inputDataBuilder.build())
                .setConstraints(constraints)
                .build();
        // Enqueue filter work
        workScheduler.enqueue(filterRequest);

        // Observe filter work
        workScheduler.getWorkInfoByIdLiveData(filterRequest.getId()).observe(this.getViewLifecycleOwner(),
                (workInfo) -> onPreviewReady(progressDialog, workInfo));
    }

    private void onPreviewCompleted(AlertDialog progressDialog, MediaPlayer mediaPlayer) {
        //        Release the player resource
        stopPreview();
        // By this point stopPreview has already released the player and deleted the preview file.
        // The showing check makes a second close do nothing.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    private void onPreviewCancelled(AlertDialog progressDialog, DialogInterface dialogInterface) {
        //        Release the player resource
        stopPreview();
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    private void onPreviewReady(AlertDialog progressDialog, WorkInfo workInfo) {
        // STOP PREVIEW closes the dialog, so a preview stopped while it rendered is not played.
        if (workInfo == null || !progressDialog.isShowing()) return;

        // Status -1 in the output data marks a finished render. Until the job ends, its output
        // data is empty and the default 0 is read, so earlier state changes fall through.
        if (workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
            playPreview();
            // The player is null when prepare failed in playPreview. In that case no completion
            // listener is set, and the dialog stays up until STOP PREVIEW is pressed.
            if (previewPlayer != null) previewPlayer.setOnCompletionListener((mediaPlayer) -> onPreviewCompleted(progressDialog, mediaPlayer));

            progressDialog.setOnCancelListener((dialogInterface) -> onPreviewCancelled(progressDialog, dialogInterface));
        }
    }

    /*
        Listen to filter button clicks
     */

    private void onStopPreviewClick(DialogInterface dialogInterface, int i) {
        // Releases the player and deletes the preview file, but only if playback has started.
        // During rendering no player exists yet, so this does nothing and the job keeps running;
        // the closed dialog then keeps onPreviewReady from playing the result.
        stopPreview();
    }

    /**
     * Echo panel buttons run filter 3, and any other view id is ignored. The handlers below follow
     * the same pattern with their own ids.
     */
    private void onEchoClick(View v) {
        switch (v.getId()) {
            case R.id.echoApply:
                applyFilter(3);
                break;

            case R.id.echoPreview:
                previewFilter(3);
                break;
        }
    }

    /**
     * Speed panel buttons map to filter 8.
     */
    private void onSpeedClick(View v){
        switch (v.getId()){
            case R.id.speedApply:
                applyFilter(8);
                break;
            case R.id.speedPreview:
                previewFilter(8);
                break;
        }
    }

    /**
     * Pitch panel buttons map to filter 5.
     */
    private void onPitchClick(View v) {
        switch (v.getId()) {
            case R.id.PitchApply:
                applyFilter(5);
                break;

            case R.id.PitchPreview:
                previewFilter(5);
                break;
        }
    }

    /**
     * Volume panel buttons map to filter 6.
     */
    private void onVolumeClick(View v) {
        switch (v.getId()) {
            case R.id.VolumeApply:
                applyFilter(6);
                break;

            case R.id.VolumePreview:
                previewFilter(6);
                break;
        }
    }

    /**
     * Chorus panel buttons map to filter 7.
     */
    private void onChorusClick(View v) {
        switch (v.getId()) {
            case R.id.ChorusApply:
                applyFilter(7);
                break;

            case R.id.ChorusPreview:
                previewFilter(7);
                break;
        }
    }

    /**
     * Comp panel buttons map to filter 9.
     */
    private void onCompClick(View v) {
        switch (v.getId()) {
            case R.id.compApply:
                applyFilter(9);
                break;

            case R.id.compPreview:
                previewFilter(9);
                break;
        }
    }

    /**
     * Limiter panel buttons map to filter 10.
     */
    private void onLimiterClick(View v) {
        switch (v.getId()) {
            case R.id.limiterApply:
                applyFilter(10);
                break;

            case R.id.limiterPreview:
                previewFilter(10);
                break;
        }
    }

    /**
     * Clipper panel buttons map to filter 11.
     */
    private void onClipperClick(View v) {
        switch (v.getId()) {
            case R.id.clipperApply:
                applyFilter(11);
                break;

            case R.id.clipperPreview:
                previewFilter(11);
                break;
        }
    }

    /**
     * Runs when the apply dialog is cancelled, for example by the back key. It only closes the
     * dialog; the job keeps running, and its result is still routed when it reports status -1.
     */
    private static void onProgressCancel(ProgressDialog progressDialog, DialogInterface dialogInterface) {
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    private static void onProcessCancel(WorkManager workScheduler, OneTimeWorkRequest filterRequest,
                                        ProgressDialog progressDialog,
                                        DialogInterface dialogInterface, int which) {
        // Cancels using the id of the request built in applyFilter, which the lambda captured, so
        // only that apply job is stopped.
        workScheduler.cancelWorkById(filterRequest.getId());
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    private void onProcessingDone(ProgressDialog progressDialog, File playbackFile, int filterId,
                                  WorkInfo workInfo) {
        // Called for every state change of the job. Only a status of -1 in the output data acts;
        // every other call does nothing.
        if (workInfo != null) {
            if (workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
                progressDialog.dismiss();

                // Mode 0 only updates LantaZoSettings.mMixedTrackOutput and the view model. Modes 1 and 2
                // also persist the path under their own preference key. Any other mode skips
                // routing, but the toast and cleanup below still run.
                switch (AppUtils.storageMode) {
                    case 0:
                        // Mode 0 also keeps the file in the static LantaZoSettings field besides
                        // posting it to the view model.
                        LantaZoSettings.mMixedTrackOutput = playbackFile;
                        viewModel.mixedFileLive.postValue(playbackFile);
                        break;

                    case 1:
                        viewModel.vocalFileLive.postValue(playbackFile);
                        AppUtils.savePreference(getContext(),"sa_vocal_edited", playbackFile.getAbsolutePath());
                        break;

                    case 2:
                        viewModel.karaokeFileLive.postValue(playbackFile);
                        AppUtils.savePreference(getContext(),"sa_karaoke_edited", playbackFile.getAbsolutePath());
                        break;
                }
                // The toast and deleteUnusedFiles run only after a -1 status, once the new file
                // has been handed on.
                Toast.makeText(getActivity(), AppUtils.effectNames.get(filterId) + " applied",
                        Toast.LENGTH_SHORT).show();
                AppUtils.deleteUnusedFiles(getContext());
            }
        }
    }

    private void applyFilter(int filterId) {
        // Stops other players first, as previewFilter does, before the context check.
        viewModel.stopPlayersLive.postValue(true);

        if (getContext() == null) return;

//        1. Generate the work request.
        WorkManager workScheduler = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder inputDataBuilder = new Data.Builder();

//        Output file to cache directory.
        File destinationFile = new File(getContext().getCacheDir() + File.separator +
                System.currentTimeMillis() + "_sa_filter_temp.wav");
        // The output name starts with the current time in milliseconds, for example
        // 12345_sa_filter_temp.wav. Successive applies therefore write separate files, instead of
        // sharing one path as previews do.
        inputDataBuilder.putString("key_output_path", destinationFile.getAbsolutePath());
        inputDataBuilder.putInt("key_filter_id", filterId);
        inputDataBuilder.putBoolean("key_generate_preview", false);

        // Enqueued before the dialog exists. The dialog only reflects the job, and STOP cancels it
        // by this request's id.
        OneTimeWorkRequest filterRequest = new OneTimeWorkRequest.Builder(LantaZoFilterProcessor.class)
                .setInputData(inputDataBuilder.build())
                .setConstraints(constraints)
                .build();

//        Enqueue filter work
        workScheduler.enqueue(filterRequest);

//        2. Initiate progress dialog
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // Spinner dialog titled with the filter's name.
        progressDialog.setTitle(AppUtils.effectNames.get(filterId));
        progressDialog.setMessage("Processing ...");
        progressDialog.setIndeterminate(true);
        progressDialog.isIndeterminate();

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "STOP",
                (dialogInterface, which) -> onProcessCancel(workScheduler, filterRequest, progressDialog, dialogInterface, which));
        // STOP cancels the job, while cancelling the dialog itself only closes it.
        progressDialog.setOnCancelListener((dialogInterface) -> onProgressCancel(progressDialog, dialogInterface));
        progressDialog.show();
        // Outside taps are turned off after show, but the back key can still cancel the dialog
        // through the listener above. The observer that follows is bound to the view lifecycle and
        // passes the output file and filter id on to onProcessingDone.
        progressDialog.setCanceledOnTouchOutside(false);

//        3. Observe filter work
        workScheduler.getWorkInfoByIdLiveData(filterRequest.getId()).observe(this.getViewLifecycleOwner(),
                (workInfo) -> onProcessingDone(progressDialog, destinationFile, filterId, workInfo));

    }

    /*
        Handle preview player
     */
    private void playPreview() {
        // Plays whatever LantaZoSettings.mPreviewFile points to; when it is null, nothing happens.
        File previewFile = LantaZoSettings.mPreviewFile;
        // With a null preview file the call returns at once and leaves any existing player as it
        // is.
        if (previewFile == null) return;

        // Acts as a toggle: a playing player is paused and a paused one resumes. Only when no
        // player exists is a new one built from the file.
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            previewPlayer.pause();
        } else {

            if (previewPlayer != null) {
                previewPlayer.start();
            } else {
                previewPlayer = new MediaPlayer();
                // A prepare failure is logged and the player let go; no exception reaches the
                // caller.
                try {
                    Log.e("FragmentFilter", "Preview file" + previewFile);
                    // The stream is closed right after setDataSource because the player no longer
                    // needs the caller's descriptor. prepare then reads the file synchronously on
                    // the calling thread.
                    final FileInputStream fis = new FileInputStream(previewFile);
                    previewPlayer.setDataSource(fis.getFD());
                    fis.close();
                    previewPlayer.prepare();
                    previewPlayer.start();
                } catch (IOException e) {
                    Log.e("FragmentFilter", "prepare() failed");
                    // Releasing the player and nulling the field means the next call tries a fresh
                    // player.
                    previewPlayer.release();
                    previewPlayer = null;
                }
            }
        }
    }

    /**
     * Acts only if a player exists. It then stops, resets and releases the player, clears the
     * field so playPreview builds a new one next time, and deletes LantaZoSettings.mPreviewFile.
     * With no player, the file is left in place.
     */
    private void stopPreview() {
        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer.reset();
            previewPlayer.release();
            previewPlayer = null;

            // deleteQuietly throws nothing when the file is missing or null.
            FileUtils.deleteQuietly(LantaZoSettings.mPreviewFile);
        }
    }

    /**
     * Resets the flipper to child 0, then loads the id list and heading for the track type: 0
     * mono, 1 vocal, 2 karaoke. Any other value leaves the grid and heading unchanged. This 0/1/2
     * order is the same as the storage modes routed in onProcessingDone.
     */
    private void showFilterList(int typeIndex) {
        effectFlipper.setDisplayedChild(0);

        switch (typeIndex) {
            case 0:
                effectAdapter.setFilterIds(monoFilterIds);
                filterNameLabel.setText(R.string.mono_mixed_track_filters);
                break;

            case 2:
                effectAdapter.setFilterIds(karaokeFilterIds);
                filterNameLabel.setText(R.string.karaoke_track_filters);
                break;

            case 1:
                effectAdapter.setFilterIds(vocalFilterIds);
                filterNameLabel.setText(R.string.vocal_track_filters);
                break;
        }
    }

    /**
     * Clears the selected state and returns all six preset buttons to 14 dip. The click handler
     * then enlarges only the chosen one to 17 dip.
     */
    private void resetStudioButtons() {
        autotune1Button.setSelected(false);
        autotune1Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        autotune2Button.setSelected(false);
        autotune2Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        popButton.setSelected(false);
        popButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        rockButton.setSelected(false);
        rockButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        jazzButton.setSelected(false);
        jazzButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        acousticButton.setSelected(false);
        acousticButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }

    private void onCardClick(View view) {
        flipCard();
    }

    /**
     * Shared by every panel's home button wired in onCreateView; each runs flipCard to return to
     * the grid.
     */
    private View.OnClickListener onBackClickListener = (view) -> onCardClick(view);

    /**
     * Each echo bar maps its progress to a FilterSettings value and shows it in a label. Only user
     * moves count, so setting progress in code changes nothing.
     */
    private SeekBar.OnSeekBarChangeListener echoSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.EchoDecayBar:
                        // Progress is divided by ten, so progress 5 gives a decay of 0.50.
                        FilterSettings.mEchoDecay = i / 10F;
                        decayLabel.setText(String.format(Locale.US, "%.2f", FilterSettings.mEchoDecay));
                        break;

                    case R.id.EchoDelayBar:
                        // Offset by 125, then divided by 1000: progress 0 gives 0.125 and progress
                        // 375 gives 0.500.
                        FilterSettings.mEchoBeats = (i + 125) / 1000F;
                        echoDelayLabel.setText(String.format(Locale.US, "%.3f", FilterSettings.mEchoBeats));
                        break;

                    case R.id.EchoBPMBar:
                        // Offset by 60, so progress 60 gives 120.0.
                        FilterSettings.mEchoBPM = i + 60;
                        echoBpmLabel.setText(String.format(Locale.US, "%.1f", FilterSettings.mEchoBPM));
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

    private View.OnClickListener echoClickListener = (view) -> onEchoClick(view);

    /**
     * Both eq Apply buttons, on the panel and in the sheet, run filter 2, and both Preview buttons
     * preview it. eqTune only opens the sheet.
     */
    private View.OnClickListener eqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.eqApply:
                case R.id.eqManualApply:
                    applyFilter(2);
                    break;

                case R.id.eqPreview:
                case R.id.eqManualPreview:
                    previewFilter(2);
                    break;
                case R.id.eqTune:
                    eqSheet.show();
                    break;
            }
        }
    };

    /**
     * Same pattern as eq with filter 4; reverbManual only opens the reverb sheet.
     */
    private View.OnClickListener reverbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.reverbPreview:
                case R.id.reverbManualPreview:
                    previewFilter(4);
                    break;

                case R.id.reverbApply:
                case R.id.reverbManualApply:
                    applyFilter(4);
                    break;

                case R.id.reverbManual:
                    reverbSheet.show();
                    break;
            }
        }
    };

    private View.OnClickListener studioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Runs for every click, including preview and apply, so those also clear the preset
            // highlight. FilterSettings.mStudioFilter keeps its last value.
            resetStudioButtons();
            // Each preset button selects itself, grows to 17 dip and stores its number, 0 to 5, in
            // FilterSettings.mStudioFilter. studioPreview and studioApply run filter 0 with
            // whatever preset number was stored last.
            switch (view.getId()) {
                case R.id.studio_autotune_1:
                    view.setSelected(true);
                    autotune1Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    FilterSettings.mStudioFilter = 0;
                    break;

                case R.id.studio_autotune_2:
                    autotune2Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    FilterSettings.mStudioFilter = 1;
                    break;

                case R.id.studio_pop:
                    popButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    FilterSettings.mStudioFilter = 2;
                    break;

                case R.id.studio_rock:
                    rockButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    FilterSettings.mStudioFilter = 3;
                    break;

                case R.id.studio_jazz:
                    jazzButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    FilterSettings.mStudioFilter = 4;
                    break;

                case R.id.studio_acoustic:
                    acousticButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    FilterSettings.mStudioFilter = 5;
                    break;

                case R.id.studioPreview:
                    previewFilter(0);
                    break;

                case R.id.studioApply:
                    applyFilter(0);
                    break;
            }
        }
    };

    private View.OnClickListener speedClickListener = (view) -> onSpeedClick(view);

    private SeekBar.OnSeekBarChangeListener speedSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int factor, boolean fromUser) {
            if (fromUser) {
                if (seekBar.getId() == R.id.speedFactorBar) {
                    // Speed is (progress + 1) × 0.1: progress 0 gives 0.1, 9 gives 1.0 and 19
                    // gives 2.0. The offset keeps the factor above zero, and no label is updated.
                    FilterSettings.mSpeedFactor = ((float) (factor + 1)) * 0.1F ;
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

    private View.OnClickListener pitchClickListener = (view) -> onPitchClick(view);

    private SeekBar.OnSeekBarChangeListener pitchSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int factor, boolean fromUser) {
            if (fromUser) {
                // Centred on 12: progress 0 gives -12, 12 gives 0 and 24 gives +12.
                FilterSettings.mPitchFactor = (factor - 12) ;
                pitchFactorLabel.setText(String.format(Locale.US, "%s", FilterSettings.mPitchFactor));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private View.OnClickListener volumeClickListener = (view) -> onVolumeClick(view);

    private SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int dB, boolean fromUser) {
            if (fromUser) {
                if (seekBar.getId() == R.id.volume) {
                    // The label shows progress plus one, so progress 0 reads 1 while mGain is 0.
                    volumeLabel.setText(String.format(Locale.US, "%s", dB + 1));
                    // The gain follows the bar as the user moves it.
                    FilterSettings.mGain = dB;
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

    private SeekBar.OnSeekBarChangeListener chorusSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int factor, boolean fromUser) {
            if (fromUser) {
                // Offset by one so the factor starts at 1: progress 0 gives 1.
                FilterSettings.mChorusFactor = factor + 1;
                chorusFactorLabel.setText(String.format(Locale.US, "%s", FilterSettings.mChorusFactor));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private View.OnClickListener chorusClickListener = (view) -> onChorusClick(view);

    private View.OnClickListener compClickListener = (view) -> onCompClick(view);

    /**
     * Maps each dynamics bar to its setting. Where i is incremented first, the label shows the
     * same offset value that is stored, in milliseconds where the setting is in seconds.
     */
    private SeekBar.OnSeekBarChangeListener dynamicsSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            if (fromUser) {
                switch (seekBar.getId()) {

                    case R.id.sbAttack:
                        // Attack in milliseconds is progress + 1, stored in seconds: progress 0
                        // gives 1 ms and 0.001.
                        i += 1;
                        FilterSettings.mCompAttack = (float) i / 1000F;
                        attackLabel.setText(String.format(Locale.US, "%d", i));
                        break;

                    case R.id.sbRelease:
                        // Release starts at 100 ms: progress 0 gives 0.1 s and progress 400 gives
                        // 0.5 s.
                        i += 100;
                        FilterSettings.mCompRelease = (float) i / 1000F;
                        releaseLabel.setText(String.format(Locale.US, "%d", i));
                        break;

                    case R.id.sbThreshold:
                        // Offset by -40: progress 0 gives -40 and 40 gives 0.
                        FilterSettings.mCompThreshold = i - 40F;
                        thresholdLabel.setText(String.format(Locale.US, "%d", (int)FilterSettings.mCompThreshold));
                        break;

                    case R.id.sbInputGain:
                        // Both gains are offset by -24, so progress 24 gives 0 and progress 0
                        // gives -24.
                        FilterSettings.mCompInputGain = i -24F;
                        inputGainLabel.setText(String.format(Locale.US, "%d", (int)FilterSettings.mCompInputGain));
                        break;

                    case R.id.sbOuptputGain:
                        FilterSettings.mCompOutputGain = i -24F;
                        outputGainLabel.setText(String.format(Locale.US, "%d", (int)FilterSettings.mCompOutputGain));
                        break;

                    case R.id.sbWet:
                        // Wet is (progress + 1) / 10: progress 0 gives 0.1 and 9 gives 1.0.
                        i += 1;
                        FilterSettings.mCompWet = (float) i / 10F;
                        wetLabel.setText(String.format(Locale.US, "%.1f", FilterSettings.mCompWet) );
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

    private SeekBar.OnSeekBarChangeListener limiterSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            if (fromUser) {
                switch (seekBar.getId()) {

                    case R.id.ceilingDbBar:
                        // Ceiling and threshold share the -40 offset, so progress 40 gives 0.
                        FilterSettings.mLimiterCeiling = i - 40F;
                        ceilingDbLabel.setText(String.format(Locale.US, "%d", (int)FilterSettings.mLimiterCeiling));
                        break;

                    case R.id.releaseSecBar:
                        // Release starts at 50 ms: progress 0 gives 0.05 s, while the label shows
                        // milliseconds.
                        i += 50;
                        FilterSettings.mLimiterRelease = (float) i / 1000F;
                        releaseSecLabel.setText(String.format(Locale.US, "%d", i));
                        break;

                    case R.id.thresholdDbBar:
                        FilterSettings.mLimiterThreshold = i - 40F;
                        thresholdDbLabel.setText(String.format(Locale.US, "%d", (int)FilterSettings.mLimiterThreshold));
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

    private View.OnClickListener limiterClickListener = (view) -> onLimiterClick(view);

    private SeekBar.OnSeekBarChangeListener clipperSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            if (fromUser) {
                switch (seekBar.getId()) {

                    case R.id.clipperMaximumDbBar:
                        // Offset by -48: progress 48 gives 0.
                        FilterSettings.mClipperMax = i - 48F;
                        clipperMaxLabel.setText(String.format(Locale.US, "%d", (int)FilterSettings.mClipperMax));
                        break;

                    case R.id.clipperThresholdBar:
                        // Offset by -100: progress 100 gives 0 and progress 0 gives -100.
                        FilterSettings.mClipperThreshold = i - 100F;
                        clipperThresholdLabel.setText(String.format(Locale.US, "%d", (int)FilterSettings.mClipperThreshold));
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

    private View.OnClickListener clipperClickListener = (view) -> onClipperClick(view);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View parent = inflater.inflate(R.layout.fragment_filter, container, false);

        // Scoped to the activity, so the same PrefsViewModel instance is shared with anything else
        // that asks the activity for it.
        viewModel = new ViewModelProvider(getActivity()).get(PrefsViewModel.class);
        filterCard = parent.findViewById(R.id.filter_layout);
        effectFlipper = parent.findViewById(R.id.lantazoFilterFlipper);
        filterListHolder = parent.findViewById(R.id.filter_list_holder);
        // The sheets use the activity as context, and their content views are set further down.
        reverbSheet = new BottomSheetDialog(getActivity());
        eqSheet = new BottomSheetDialog(getActivity());

        filterNameLabel = parent.findViewById(R.id.filter_list);
        RecyclerView recyclerView = parent.findViewById(R.id.rvFilter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(effectAdapter = new FilterAdapter());
        // A span count of 2 with horizontal orientation lays the filters out in two rows that
        // scroll sideways.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2,
                GridLayoutManager.HORIZONTAL, false));
        // Plays the fall-down animation when the grid's rows are first laid out.
        LayoutAnimationController layoutAnimationController = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_fall_down);
        recyclerView.setLayoutAnimation(layoutAnimationController);

        // Studio layout
        autotune1Button = parent.findViewById(R.id.studio_autotune_1);
        autotune2Button = parent.findViewById(R.id.studio_autotune_2);
        popButton = parent.findViewById(R.id.studio_pop);
        rockButton = parent.findViewById(R.id.studio_rock);
        jazzButton = parent.findViewById(R.id.studio_jazz);
        acousticButton = parent.findViewById(R.id.studio_acoustic);

        // All six preset buttons, plus the studio preview and apply buttons, share
        // studioClickListener, which tells them apart by view id.
        autotune1Button.setOnClickListener(studioClickListener);
        autotune2Button.setOnClickListener(studioClickListener);
        popButton.setOnClickListener(studioClickListener);
        rockButton.setOnClickListener(studioClickListener);
        jazzButton.setOnClickListener(studioClickListener);
        acousticButton.setOnClickListener(studioClickListener);
        parent.findViewById(R.id.studioPreview).setOnClickListener(studioClickListener);
        parent.findViewById(R.id.studioApply).setOnClickListener(studioClickListener);

        // Volume
        Button VolumeApply = parent.findViewById(R.id.VolumeApply);
        Button VolumePreview = parent.findViewById(R.id.VolumePreview);
        SeekBar volumeFactorBar = parent.findViewById(R.id.volume);
        volumeLabel = parent.findViewById(R.id.tvSyncVocalVolume);


        // EQ
        eqManualView = inflater.inflate(R.layout.filter_eq_manual, null);
        // The manual eq layout is inflated without a parent because it becomes the bottom sheet's
        // content. Its own Apply and Preview buttons go to the same eqClickListener as the
        // panel's.
        Button eqManualApply = eqManualView.findViewById(R.id.eqManualApply);
        Button eqManualPreview = eqManualView.findViewById(R.id.eqManualPreview);

        eqSheet.setContentView(eqManualView);
        eqManualApply.setOnClickListener(eqClickListener);
        eqManualPreview.setOnClickListener(eqClickListener);

        // Delay
        SeekBar echoDecayBar = parent.findViewById(R.id.EchoDecayBar);
        SeekBar echoDelayBar = parent.findViewById(R.id.EchoDelayBar);
        SeekBar echoBpmBar = parent.findViewById(R.id.EchoBPMBar);
        decayLabel = parent.findViewById(R.id.tvDecaySelection);
        echoDelayLabel = parent.findViewById(R.id.tvEchoDelaySelection);
        echoBpmLabel = parent.findViewById(R.id.tvBPMSelection);

        // Pitch
        SeekBar pitchShiftFactorBar = parent.findViewById(R.id.PitchShiftFactorBar);
        pitchFactorLabel = parent.findViewById(R.id.tvFactorSelection);

        // Reverb
        reverbManualView = inflater.inflate(R.layout.filter_reverb_manual, null);
        // The manual reverb layout is built the same way and its buttons share
        // reverbClickListener.
        Button reverbManualApply = reverbManualView.findViewById(R.id.reverbManualApply);
        Button reverbManualPreview = reverbManualView.findViewById(R.id.reverbManualPreview);

        reverbSheet.setContentView(reverbManualView);
        reverbManualApply.setOnClickListener(reverbClickListener);
        reverbManualPreview.setOnClickListener(reverbClickListener);

        // Chorus
        Button ChorusApply = parent.findViewById((R.id.ChorusApply));
        Button ChorusPreview = parent.findViewById((R.id.ChorusPreview));
        SeekBar chorusFactorBar = parent.findViewById(R.id.chorusFactorBar);
        chorusFactorLabel = parent.findViewById(R.id.tvChorusFactorSelection);


        // Tempo

        Button speedFactorapply = parent.findViewById(R.id.speedApply);
        Button speedFactorPrev = parent.findViewById(R.id.speedPreview);
        speedFactorBar = parent.findViewById(R.id.speedFactorBar);

        // Dynamics

        SeekBar inputGain = parent.findViewById(R.id.sbInputGain);
        SeekBar outputGain = parent.findViewById(R.id.sbOuptputGain);
        SeekBar wet = parent.findViewById(R.id.sbWet);
        SeekBar attack = parent.findViewById(R.id.sbAttack);
        SeekBar release = parent.findViewById(R.id.sbRelease);
        SeekBar threshold = parent.findViewById(R.id.sbThreshold);
        inputGainLabel = parent.findViewById(R.id.tvInputGain);
        outputGainLabel = parent.findViewById(R.id.tvOutputGain);
        wetLabel = parent.findViewById(R.id.tvWet);
        attackLabel = parent.findViewById(R.id.tvAttack);
        releaseLabel = parent.findViewById(R.id.tvRelease);
        thresholdLabel = parent.findViewById(R.id.tvThreshold);

        parent.findViewById(R.id.compPreview).setOnClickListener(compClickListener);
        parent.findViewById(R.id.compApply).setOnClickListener(compClickListener);

        // Seek listeners are attached only after the label fields are found, since the listeners
        // write to those labels.
        inputGain.setOnSeekBarChangeListener(dynamicsSeekListener);
        outputGain.setOnSeekBarChangeListener(dynamicsSeekListener);
        wet.setOnSeekBarChangeListener(dynamicsSeekListener);
        attack.setOnSeekBarChangeListener(dynamicsSeekListener);
        release.setOnSeekBarChangeListener(dynamicsSeekListener);
        threshold.setOnSeekBarChangeListener(dynamicsSeekListener);

        /* Limiter controls */
        SeekBar thresholdDb = parent.findViewById(R.id.thresholdDbBar);
        SeekBar ceilingDb = parent.findViewById(R.id.ceilingDbBar);
        SeekBar releaseSec = parent.findViewById(R.id.releaseSecBar);

        ceilingDbLabel = parent.findViewById(R.id.tvCeilingDbSelection);
        thresholdDbLabel = parent.findViewById(R.id.tvThresholdDbSelection);
        releaseSecLabel = parent.findViewById(R.id.tvReleaseSecSelection);

        /* Clipper controls */
        SeekBar clipperThreshold = parent.findViewById(R.id.clipperThresholdBar);
        SeekBar clipperMax = parent.findViewById(R.id.clipperMaximumDbBar);
        clipperThresholdLabel = parent.findViewById(R.id.tvClipperThresholdSelect);
        clipperMaxLabel = parent.findViewById(R.id.tvClipperMaxBarSelect);


        parent.findViewById(R.id.eqPreview).setOnClickListener(eqClickListener);
        parent.findViewById(R.id.eqApply).setOnClickListener(eqClickListener);
        parent.findViewById(R.id.eqTune).setOnClickListener(eqClickListener);

        parent.findViewById(R.id.echoPreview).setOnClickListener(echoClickListener);
        parent.findViewById(R.id.echoApply).setOnClickListener(echoClickListener);
        echoDecayBar.setOnSeekBarChangeListener(echoSeekListener);
        echoDelayBar.setOnSeekBarChangeListener(echoSeekListener);
        echoBpmBar.setOnSeekBarChangeListener(echoSeekListener);

        parent.findViewById(R.id.PitchPreview).setOnClickListener(pitchClickListener);
        parent.findViewById(R.id.PitchApply).setOnClickListener(pitchClickListener);
        pitchShiftFactorBar.setOnSeekBarChangeListener(pitchSeekListener);

        parent.findViewById(R.id.reverbPreview).setOnClickListener(reverbClickListener);
        parent.findViewById(R.id.reverbApply).setOnClickListener(reverbClickListener);
        parent.findViewById(R.id.reverbManual).setOnClickListener(reverbClickListener);
        VolumeApply.setOnClickListener(volumeClickListener);
        VolumePreview.setOnClickListener(volumeClickListener);
        volumeFactorBar.setOnSeekBarChangeListener(volumeSeekListener);
        ChorusApply.setOnClickListener(chorusClickListener);
        ChorusPreview.setOnClickListener(chorusClickListener);
        chorusFactorBar.setOnSeekBarChangeListener(chorusSeekListener);
        speedFactorapply.setOnClickListener(speedClickListener);
        speedFactorPrev.setOnClickListener(speedClickListener);
        speedFactorBar.setOnSeekBarChangeListener(speedSeekListener);

        parent.findViewById(R.id.limiterPreview).setOnClickListener(limiterClickListener);
        parent.findViewById(R.id.limiterApply).setOnClickListener(limiterClickListener);
        thresholdDb.setOnSeekBarChangeListener(limiterSeekListener);
        ceilingDb.setOnSeekBarChangeListener(limiterSeekListener);
        releaseSec.setOnSeekBarChangeListener(limiterSeekListener);

        parent.findViewById(R.id.clipperPreview).setOnClickListener(clipperClickListener);
        parent.findViewById(R.id.clipperApply).setOnClickListener(clipperClickListener);
        clipperThreshold.setOnSeekBarChangeListener(clipperSeekListener);
        clipperMax.setOnSeekBarChangeListener(clipperSeekListener);

        // End controls mapping

        new Equalizer(parent, eqManualView);
        // Equalizer and Reverb receive both the panel view and the manual sheet view; the
        // instances are not kept in fields.
        new Reverb(parent, reverbManualView);

        // Every panel's home button flips the card back to the grid.
        parent.findViewById(R.id.studioToHome).setOnClickListener(onBackClickListener);
        parent.findViewById(R.id.chorusToHome).setOnClickListener(onBackClickListener);
        parent.findViewById(R.id.echoToHome).setOnClickListener(onBackClickListener);
        parent.findViewById(R.id.eqToHome).setOnClickListener(onBackClickListener);
        parent.findViewById(R.id.pitchToHome).setOnClickListener(onBackClickListener);
        parent.findViewById(R.id.reverbToHome).setOnClickListener(onBackClickListener);
        parent.findViewById(R.id.volumeToHome).setOnClickListener(onBackClickListener);
        parent.findViewById(R.id.speedToHome).setOnClickListener(onBackClickListener);
        parent.findViewById(R.id.compToHome).setOnClickListener(onBackClickListener);
        parent.findViewById(R.id.limiterToHome).setOnClickListener(onBackClickListener);
        parent.findViewById(R.id.clipperToHome).setOnClickListener(onBackClickListener);

        return parent;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference taken in onAttach.
        interactionListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The observer is bound to the view lifecycle, and LiveData hands over its current value
        // on observe. The grid therefore fills as soon as a track type has been set.
        super.onActivityCreated(savedInstanceState);
        // showFilterList is fed from selectedTrackLive, so its value must be non-null; a null fails
        // the unboxing.
        viewModel.selectedTrackLive.observe(getViewLifecycleOwner(),
                (trackType) -> showFilterList(trackType));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A host that doesn't implement HomeActivityInterface fails here, at attach time, rather
        // than at the first row tap.
        if (context instanceof HomeActivityInterface) {
            interactionListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement HomeActivityInterface");
        }
        super.onAttach(context);
    }

}
