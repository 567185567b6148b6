/*
 * Runs the editor screen that follows a recording, offering either Save or Mix. Which button shows
 * depends on LantaZoSettings flags and later on the mUpdateEditorButton LiveData. Mix calls
 * LantazoNatives.FilterMixer synchronously to write cache file sa_mix.wav, then posts updates that
 * switch to Save and publish the mixed file. Save asks for a file name and tags and checks for an
 * existing file using the "FileFormat" preference (0 m4a, 1 wav, 2 mp3). startEncoding then queues
 * a WorkManager job with the matching encoder and observes it. When the worker reports status -1,
 * it registers the file, resets session state and opens the showroom screen. Playback is stopped
 * through mStopAudioPlayer before each action and on pause.
 */
package com.zalrefen.sing.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zalrefen.sing.Interface.HomeActivityInterface;
import com.zalrefen.sing.R;
import com.zalrefen.sing.LantaZoSettings;
import com.zalrefen.sing.LantazoNatives;
import com.zalrefen.sing.LantazoUtils;
import com.zalrefen.sing.dialog.CustomProgressDialog;
import com.zalrefen.sing.dialog.DeleteSession;
import com.zalrefen.sing.dialog.Notification;
import com.zalrefen.sing.viewmodels.EditorViewModel;
import com.zalrefen.sing.viewmodels.LibraryViewModel;
import com.zalrefen.sing.worker.AACEncoder;
import com.zalrefen.sing.worker.MP3Encoder;
import com.zalrefen.sing.worker.WAVEncoder;

import java.io.File;

public class FragmentEditor extends Fragment {
    private final static String TAG = "FragmentEditor";
    private HomeActivityInterface mListener;
    private Button mSave;
    private Button mMixTrack;
    private EditorViewModel mEditorViewModel;
    private LibraryViewModel mLibraryViewModel;
    /**
     * Shown when encoding starts; dismissed when the worker reports -1 or when there is no input
     * file.
     */
    private CustomProgressDialog customProgressDialog;

    /**
     * The tag fields are captured from the save dialog just before encoding; the work observer
     * later passes them to createMediaStoreEntry.
     */
    private String mAlbum;
    private String mArtist;
    private String mTitle;

    public FragmentEditor() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editor, container, false);
        // Both view models are scoped to the activity, so their LiveData is shared with other
        // screens in the same activity.
        mEditorViewModel = new ViewModelProvider(getActivity()).get(EditorViewModel.class);
        mLibraryViewModel = new ViewModelProvider(getActivity()).get(LibraryViewModel.class);
        mSave = view.findViewById(R.id.save);
        mMixTrack = view.findViewById(R.id.editorMix);
        View mBack = view.findViewById(R.id.back);
        // Back stops playback first, then opens the DeleteSession dialog instead of leaving the
        // screen directly.
        mBack.setOnClickListener(v -> {
            mEditorViewModel.mStopAudioPlayer.postValue(true);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            DialogFragment deleteSessionDialog = DeleteSession.newInstance();
            deleteSessionDialog.show(fragmentManager, "Delete Session");
        });

        // Mix mode is used only when both flags are set: filter 1, track selection 1 and the Mix
        // button shown. Any other combination uses 0, 0 and Save.
        if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
            mEditorViewModel.mFilterUpdated.postValue(1);
            LantazoUtils.AUDIO_TRACK_CURRENT_SELECTION = 1;
            mSave.setVisibility(View.GONE);
            mMixTrack.setVisibility(View.VISIBLE);
        } else {
            mEditorViewModel.mFilterUpdated.postValue(0);
            LantazoUtils.AUDIO_TRACK_CURRENT_SELECTION = 0;
            mSave.setVisibility(View.VISIBLE);
            mMixTrack.setVisibility(View.GONE);
        }
        // Keeps the screen awake while this view is shown if the "ScreenOn" preference is true;
        // the default is false.
        boolean screenOn = mEditorViewModel.getSharedPreferences().getBoolean("ScreenOn", false);
        view.setKeepScreenOn(screenOn);
        mSave.setOnClickListener((v) -> saveAudio());
        mMixTrack.setOnClickListener((v) -> mixAudioTrack());
        return view;
    }

    /**
     * Same host rule as elsewhere: a host without HomeActivityInterface fails fast, so mListener
     * can be used without null checks while attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Observed with the view lifecycle owner, so button updates stop when the view is
        // destroyed and resume with a new view.
        mEditorViewModel.mUpdateEditorButton.observe(getViewLifecycleOwner(), this::updateEditorButton);
    }

    /**
     * 0 shows Save and 1 shows Mix; any other value leaves both buttons as they are.
     */
    private void updateEditorButton(int buttonStyle) {
        switch (buttonStyle) {
            case 0:
                mSave.setVisibility(View.VISIBLE);
                mMixTrack.setVisibility(View.GONE);
                break;
            case 1:
                mSave.setVisibility(View.GONE);
                mMixTrack.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LantazoUtils.hideSoftKeyboard(getActivity());
        // Sets the editor recovery flag while this screen is showing; it is cleared only in a work
        // observer below once the worker reports -1.
        LantazoUtils.setLantaZoEditorRecovery(getContext(), true);
    }

    /**
     * Mixes the vocal and karaoke tracks into a fixed cache file, sa_mix.wav, overwriting it on
     * each mix. quickMix is false. A NullPointerException is only logged, and the updates below
     * are still posted either way.
     */
    private void mixAudioTrack() {
        mEditorViewModel.mStopAudioPlayer.postValue(true);
        File vocalTrack = LantaZoSettings.getVocalTrack();
        File karaokeTrack = LantaZoSettings.getKaraokeTrack();

        LantaZoSettings.mMixedTrackInput = new File(getActivity().getCacheDir() + "/sa_mix.wav");
        boolean quickMix = false;
        try {
            LantazoNatives.FilterMixer(vocalTrack.getAbsolutePath(),
                    karaokeTrack.getAbsolutePath(), LantaZoSettings.mMixedTrackInput.getAbsolutePath(),
                    getActivity().getCacheDir().getAbsolutePath(),
                    LantaZoSettings.mMasterSyncSamples, LantaZoSettings.mSyncFactor, quickMix);
        } catch (NullPointerException e) {
            Log.e(TAG, "Mixer error");
        }
        // Switches the screen to Save, resets the filter to 0 and passes the mixed file to
        // observers such as the player.
        mEditorViewModel.mUpdateEditorButton.postValue(0);
        mEditorViewModel.mFilterUpdated.postValue(0);
        mEditorViewModel.mMixedTrackFileUpdated.postValue(LantaZoSettings.mMixedTrackInput);
    }

    private void saveAudio() {
        mEditorViewModel.mStopAudioPlayer.postValue(true);
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Creates the storage directory if it is missing, so the default-name lookup and the later
        // output paths have a directory to use.
        File saAppDir = LantazoUtils.getStorageDir(getContext());
        if (!saAppDir.exists()) {
            saAppDir.mkdirs();
        }
        final String defaultFileName = LantazoUtils.getDefaultName(saAppDir, "My_Creation");

        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_save_as, null);
        LinearLayout mDialogAdView = dialogView.findViewById(R.id.saveDialogAds);

        final EditText mEditTitle = dialogView.findViewById(R.id.tagEditorTitle);
        final EditText mEditArtist = dialogView.findViewById(R.id.tagEditorArtist);
        final EditText mEditAlbum = dialogView.findViewById(R.id.tagEditorAlbum);

        // The title starts as the default file name; album and artist start with fixed defaults
        // the user can edit.
        mEditTitle.setText(defaultFileName);
        mEditAlbum.setText("My LantaZo");
        mEditArtist.setText("LantaZo");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        final EditText userInput = dialogView.findViewById(R.id.editTextDialogUserInput);
        userInput.setText(defaultFileName);
        userInput.setSelectAllOnFocus(true);
        // Not cancelable by touching outside or pressing back, so the dialog closes only through
        // Save or Cancel.
        builder.setCancelable(false)
                .setPositiveButton("Save",
                        (dialog, id) -> {
                            // Typed text wins. An empty field falls back to the hint if there is
                            // one, otherwise to the default name. For example, an empty field with
                            // hint "Take 2" saves as "Take 2".
                            String fileName = defaultFileName;
                            String name = userInput.getText().toString();
                            if (name.isEmpty()) {
                                if (userInput.getHint() != null) {
                                    fileName = userInput.getHint().toString();
                                }
                            } else {
                                fileName = name;
                            }
                            // For an existing file only a warning is shown and nothing is encoded.
                            // The save dialog has already closed, so the user must press Save
                            // again to retry.
                            if (checkGivenFileExist(fileName)) {
                                fileOverwriteWarning();
                            } else {
                                // The tags are read only on the encoding path, right before
                                // startEncoding, which the work observer relies on.
                                mAlbum = mEditAlbum.getText().toString();
                                mArtist = mEditArtist.getText().toString();
                                mTitle = mEditTitle.getText().toString();
                                // passCheck is false here, so the input always comes from
                                // LantaZoSettings.getInputForEncoder().
                                startEncoding(fileName,false);
                            }
                        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds the extension from "FileFormat" and checks the storage directory. For example, "Song"
     * with format 1 checks "Song.wav". Unknown formats return false.
     */
    private boolean checkGivenFileExist(String fileName) {
        File saAppDir = LantazoUtils.getStorageDir(getContext());
        File file = null;
        switch (mEditorViewModel.getSharedPreferences().getInt("FileFormat", 0)) {
            case 0:
                file = new File(saAppDir, fileName + ".m4a");
                if (file.exists()) {
                    return true;
                }
                break;
            case 1:
                file = new File(saAppDir, fileName + ".wav");
                if (file.exists()) {
                    return true;
                }
                break;
            case 2:
                file = new File(saAppDir, fileName + ".mp3");
                if (file.exists()) {
                    return true;
                }
                break;
        }
        return false;
    }

    private void fileOverwriteWarning() {
        if (getActivity() == null) {
            return;
        }
        // Showing File alreadyExisting dialog
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The warning text comes from the file_already_exist string resource.
        DialogFragment newFragment = Notification.newInstance(getResources().getString(R.string.file_already_exist));
        newFragment.show(fragmentManager, "Warning");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is stopped whenever the screen leaves the foreground, including while the save
        // dialog flow continues.
        mEditorViewModel.mStopAudioPlayer.postValue(true);
    }

    /**
     * Shows an ad and the progress dialog, picks the input file, then queues the encoder chosen by
     * "FileFormat" and reacts when the worker reports status -1.
     */
    private void startEncoding(String fileName, boolean passCheck) {
        if (getContext() == null || getActivity() == null) {
            return;
        }

        mListener.showInterstitialAd();

        customProgressDialog = CustomProgressDialog.newInstance();
        customProgressDialog.show(getActivity().getSupportFragmentManager(), "CustomProgressDialog");

        WorkManager workManager = WorkManager.getInstance(getContext());
        // No constraints are set, so WorkManager can run the job at once.
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder encoderJobBuilder = new Data.Builder();
        File inputFile;

        // The raw vocal file in the cache is used only when passCheck is true and a headset
        // session is active; otherwise LantaZoSettings supplies the input.
        if (passCheck && LantaZoSettings.mLantaZoWithHeadset) {
            inputFile = getVocalAudio();
        } else {
            inputFile = LantaZoSettings.getInputForEncoder();
        }
        // With no input to encode, the progress dialog shown above is closed again so the screen
        // is not left blocked.
        if (inputFile == null) {
            customProgressDialog.dismissAllowingStateLoss();
            return;
        }

        // The encoder workers read their paths from the "key_input_path" and "key_output_path"
        // input keys.
        encoderJobBuilder.putString("key_input_path", inputFile.getAbsolutePath());
        OneTimeWorkRequest encodingJob;

        // Uses the same format-to-extension mapping as checkGivenFileExist, so the file checked
        // there is the file written here. Unknown formats queue no job, and the progress dialog
        // stays open.
        switch (mEditorViewModel.getSharedPreferences().getInt("FileFormat", 0)) {
            case 0:
                File m4aFile = new File(LantazoUtils.getStorageDir(this.getContext()) + File.separator + fileName + ".m4a");
                encoderJobBuilder.putString("key_output_path", m4aFile.getAbsolutePath());

                encodingJob = new OneTimeWorkRequest.Builder(AACEncoder.class)
                        .setInputData(encoderJobBuilder.build())
                        .setConstraints(constraints)
                        .build();
                workManager.enqueue(encodingJob);
                // Observes by job id on the view lifecycle. Only "key_worker_status" -1 acts;
                // other values, or a missing key (read as 0), do nothing.
                workManager.getWorkInfoByIdLiveData(encodingJob.getId()).observe(getViewLifecycleOwner(), workInfo -> {
                    if (workInfo != null) {
                        int status = workInfo.getOutputData().getInt("key_worker_status", 0);
                        if (status == -1) {
                            if (customProgressDialog != null) {
                                customProgressDialog.dismissAllowingStateLoss();
                            }
                            // On success: reset session state, drop the mixed output, set the
                            // showroom file, register it with tags, clear the recovery flag and
                            // navigate.
                            LantazoUtils.setLantaZoSessionState(0);
                            LantaZoSettings.mMixedTrackOutput = null;
                            LantaZoSettings.mShowroomFile = m4aFile;
                            mLibraryViewModel.createMediaStoreEntry(m4aFile.getAbsolutePath(), mArtist, mTitle, mAlbum);
                            LantaZoSettings.mLantaZoFile = null;
                            LantazoUtils.setLantaZoEditorRecovery(getContext(), false);
                            mListener.loadFragmentByTag("FRAGMENT_TAG_SHOWROOM");
                        }
                    }
                });
                break;
            case 1:
                File wavFile = new File(LantazoUtils.getStorageDir(this.getContext()) + File.separator + fileName + ".wav");
                encoderJobBuilder.putString("key_output_path", wavFile.getAbsolutePath());

                encodingJob = new OneTimeWorkRequest.Builder(WAVEncoder.class)
                        .setInputData(encoderJobBuilder.build())
                        .setConstraints(constraints)
                        .build();
                workManager.enqueue(encodingJob);
                workManager.getWorkInfoByIdLiveData(encodingJob.getId()).observe(getViewLifecycleOwner(), workInfo -> {
                    if (workInfo != null) {
                        int status = workInfo.getOutputData().getInt("key_worker_status", 0);
                        if (status == -1) {
                            if (customProgressDialog != null) {
                                customProgressDialog.dismissAllowingStateLoss();
                            }
                            LantazoUtils.setLantaZoSessionState(0);
                            LantaZoSettings.mMixedTrackOutput = null;
                            LantaZoSettings.mShowroomFile = wavFile;
                            LantaZoSettings.mLantaZoFile = null;
                            mLibraryViewModel.createMediaStoreEntry(wavFile.getAbsolutePath(), mArtist, mTitle, mAlbum);
                            LantazoUtils.setLantaZoEditorRecovery(getContext(), false);
                            mListener.loadFragmentByTag("FRAGMENT_TAG_SHOWROOM");
                        }
                    }
                });
                break;
            case 2:
                final File mp3File = new File(LantazoUtils.getStorageDir(this.getContext()) + File.separator + fileName + ".mp3");
                encoderJobBuilder.putString("key_output_path", mp3File.getAbsolutePath());

                encodingJob = new OneTimeWorkRequest.Builder(MP3Encoder.class)
                        .setInputData(encoderJobBuilder.build())
                        .setConstraints(constraints)
                        .build();
                workManager.enqueue(encodingJob);
                workManager.getWorkInfoByIdLiveData(encodingJob.getId()).observe(getViewLifecycleOwner(), workInfo -> {
                    if (workInfo != null) {
                        int status = workInfo.getOutputData().getInt("key_worker_status", 0);
                        // In the MP3 branch the session state is reset on every work update,
                        // before the status is checked.
                        LantazoUtils.setLantaZoSessionState(0);
                        if (status == -1) {
                            if (customProgressDialog != null) {
                                customProgressDialog.dismissAllowingStateLoss();
                            }
                            LantaZoSettings.mMixedTrackOutput = null;
                            LantaZoSettings.mShowroomFile = mp3File;
                            LantaZoSettings.mLantaZoFile = null;
                            mLibraryViewModel.createMediaStoreEntry(mp3File.getAbsolutePath(), mArtist, mTitle, mAlbum);
                            LantazoUtils.setLantaZoEditorRecovery(getContext(), false);
                            mListener.loadFragmentByTag("FRAGMENT_TAG_SHOWROOM");
                        }
                    }
                });
                break;
        }
    }

    /**
     * Returns the fixed cache path rec_vocal.wav without checking that it exists. It returns null
     * when detached, which startEncoding treats as no input.
     */
    private File getVocalAudio() {
        if (getActivity() == null) {
            return null;
        }
        return new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
    }
}
