/*
 * Runs the editor screen shown after a recording. Depending on two global settings flags, it
 * offers either a mix action or a save action, and sends the user's choice to a native mix or to a
 * background encode. Saving goes through a dialog that proposes a unique name and tag values, then
 * checks the chosen name against the preferred file format. It then enqueues a WorkManager request
 * for the matching encoder. When the observed worker reports status -1, the shared success path
 * runs: the progress dialog closes, global settings point at the new file, the library gets an
 * entry and the host activity switches to the showroom fragment.
 */
package app.favorites;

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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.zalrefen.sing.R;
import com.zalrefen.sing.LantazoNatives;
import com.zalrefen.sing.SplashActivity;
import com.zalrefen.sing.worker.AACEncoder;
import com.zalrefen.sing.worker.MP3Encoder;
import com.zalrefen.sing.worker.WAVEncoder;

import app.lantazo.util.AppUtils;
import com.zalrefen.sing.LantaZoSettings;

import app.dialog.DeleteSessionDialog;
import app.dialog.NotifyDialog;
import app.dialog.VoiceOverAdDialog;

import com.zalrefen.sing.Interface.HomeActivityInterface;

import ui.viewmodel.LibraryViewModel;
import ui.viewmodel.PrefsViewModel;

import java.io.File;

public class EditorFragment extends Fragment {
    private Button saveButton;
    private Button mixButton;
    /**
     * Comes from the activity scope, so its live values (selectedTrackLive, editorButtonsLive,
     * stopPlayersLive, mixedFileLive) are shared with other screens of the same activity. Its
     * preferences hold the FileFormat, ScreenOn and SaveCount keys read here.
     */
    private PrefsViewModel editorViewModel;
    private LibraryViewModel libraryViewModel;
    /**
     * Replaced each time encodeRecording starts an encode and dismissed by whichever success
     * callback fires; it stays null until the first encode starts.
     */
    private VoiceOverAdDialog progressDialog;
    /**
     * Set in onAttach and cleared in onDetach; showAd and showFragment are called through it, so
     * those calls assume the fragment is attached.
     */
    private HomeActivityInterface listener;

    // Store metadata temporarily in memory
    private String album, title, artist;

    /**
     * Maps FileFormat 0, 1 and 2 to the extensions .m4a, .wav and .mp3 in the AppUtils.getAppDir
     * directory; any other index reports no file, so the save goes ahead. Example: fileName "Song"
     * with FileFormat 2 checks for Song.mp3.
     */
    private boolean hasExistingFile(String fileName) {
        File directory = AppUtils.getAppDir(getContext());
        // Uses the same key and default as encodeRecording, so the checked extension matches the
        // one the encoder is given.
        int index = editorViewModel.getPreferences().getInt("FileFormat", 0);

        switch (index) {
            case 0:
                File m4a = new File(directory, fileName + ".m4a");
                return m4a.exists();
            case 1:
                File wav = new File(directory, fileName + ".wav");
                return wav.exists();
            case 2:
                File mp3 = new File(directory, fileName + ".mp3");
                return mp3.exists();
            default:
                return false;
        }
    }

    /**
     * The save dialog has already closed when this appears, so the user must press save again to
     * choose another name.
     */
    private void showFileExistsWarning() {
        if (getActivity() == null) { return; }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        String message = getResources().getString(R.string.file_already_exist);

        NotifyDialog.newInstance(message).show(fm, "Warning");
    }

    /**
     * Returns null when getActivity() is null; encodeRecording checks for that before building the request.
     */
    private File getTempRecordingFile() {
        if (getActivity() == null) { return null; }
        // Built from the cache directory path, the separator and the fixed name rec_vocal.wav;
        // whether that file exists is not checked here.
        return new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_editor, container, false);
        // Both view models come from the activity scope, so their values outlive this fragment's
        // view.
        editorViewModel = new ViewModelProvider(getActivity()).get(PrefsViewModel.class);
        libraryViewModel = new ViewModelProvider(getActivity()).get(LibraryViewModel.class);

        saveButton = root.findViewById(R.id.save);
        mixButton = root.findViewById(R.id.editorMix);
        root.findViewById(R.id.back).setOnClickListener(this::onBackClicked);

        // The mix button is shown only when both flags are set; storageMode and selectedTrackLive
        // mirror the same choice, 1 for mix and 0 for save.
        if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
            // postValue delivers the value later on the main thread, while storageMode below is
            // assigned at once.
            editorViewModel.selectedTrackLive.postValue(1);
            AppUtils.storageMode = 1;
            saveButton.setVisibility(View.GONE);
            mixButton.setVisibility(View.VISIBLE);
        } else {
            editorViewModel.selectedTrackLive.postValue(0);
            AppUtils.storageMode = 0;
            saveButton.setVisibility(View.VISIBLE);
            mixButton.setVisibility(View.GONE);
        }

        // ScreenOn defaults to false, so the screen may sleep unless the preference was turned on.
        boolean on = editorViewModel.getPreferences().getBoolean("ScreenOn", false);
        root.setKeepScreenOn(on);

        saveButton.setOnClickListener(this::onSaveClicked);
        mixButton.setOnClickListener(this::onMixClicked);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Asks whatever observes stopPlayersLive to stop playback whenever the editor leaves the
        // foreground.
        editorViewModel.stopPlayersLive.postValue(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.hideKeyboard(getActivity());
        // The recover flag is set on every resume; nothing in this class clears it.
        AppUtils.setRecoverEditor(getContext(), true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // editorButtonsLive drives updateButtons; mixVocals posts 0 here to swap the mix button
        // for the save button once mixing is done.
        editorViewModel.editorButtonsLive.observe(getViewLifecycleOwner(), mode -> updateButtons(mode));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing at attach time fails early, instead of failing later when listener is first
        // used.
        if (context instanceof HomeActivityInterface) {
            listener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement HomeActivityInterface");
        }
    }

    private void onSaveClicked(View view) {
        showSaveDialog();
    }

    private void onMixClicked(View view) {
        mixVocals();
    }

    /*
     * Asks whether the current session should be deleted
     */
    private void onBackClicked(View view) {
        editorViewModel.stopPlayersLive.postValue(true);
        // Playback is stopped before the dialog appears; whether the session is deleted is left
        // entirely to DeleteSessionDialog, shown under the tag "Delete Session".
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DeleteSessionDialog dialog = DeleteSessionDialog.newInstance();
        dialog.show(fm, "Delete Session");
    }

    /**
     * Runs from the save dialog's Save button; newFile arrives as the generated name and is only
     * used as the fallback below.
     */
    private void onSaveConfirmed(EditText input, String newFile,
                                 EditText album, EditText artist, EditText title, DialogInterface dialog, int id) {

        String inputText = input.getText().toString();

        // A cleared name field falls back to the field's hint, or to the generated name when there
        // is no hint.
        if (inputText.isEmpty()) {
            newFile = (input.getHint() != null ? input.getHint().toString() : newFile);
        } else {
            newFile = inputText;
        }

        // A taken name stops here and leaves the stored tags and the save count unchanged.
        if (hasExistingFile(newFile)) {
            showFileExistsWarning();
        } else {
            // Store metadata in memory
            this.album = album.getText().toString();
            this.artist = artist.getText().toString();
            this.title = title.getText().toString();
            // Each saved song counts toward the feedback request; -1 means never ask again.
            int saves = editorViewModel.getPreferences().getInt("SaveCount", 0);
            // Example: a stored 3 becomes 4, while a stored -1 is left as it is; apply writes the
            // change asynchronously.
            if (saves != -1) editorViewModel.getPreferences().edit().putInt("SaveCount", saves + 1).apply();

            // The tag fields assigned above are read later by the success callbacks when they
            // insert into the library, so they must be set before encoding starts.
            encodeRecording(newFile, false);
        }
    }

    /**
     * Called for every WorkInfo update of the AAC request. Only an update whose output data holds
     * key_worker_status -1 takes the success path. Other statuses, including the default 0 when
     * output data has no status yet, change nothing.
     */
    private void onAacEncodeFinished(File output, WorkInfo workInfo) {
        if (workInfo != null && workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
            if (progressDialog != null) { progressDialog.dismissAllowingStateLoss(); }

            AppUtils.setSessionState(4);
            LantaZoSettings.mMixedTrackOutput = null;
            LantaZoSettings.mShowroomFile = output;

            // Inserts the output path together with the artist, title and album kept in fields by
            // onSaveConfirmed.
            libraryViewModel.insertAudio(output.getAbsolutePath(), artist, title, album);

            LantaZoSettings.mLantaZoFile = null;
            // Reached only while the view lifecycle is active, because the observer is bound to
            // getViewLifecycleOwner.
            listener.showFragment("FRAGMENT_TAG_SHOWROOM");
        }
    }

    /**
     * Follows the AAC callback's success rule; here the global file fields are updated before the
     * library insert.
     */
    private void onWavEncodeFinished(File output, WorkInfo workInfo) {
        if (workInfo != null) {
            int workStatus = workInfo.getOutputData().getInt("key_worker_status", 0);

            if (workStatus == -1) {
                if (progressDialog != null) { progressDialog.dismissAllowingStateLoss(); }

                AppUtils.setSessionState(4);
                LantaZoSettings.mMixedTrackOutput = null;
                LantaZoSettings.mShowroomFile = output;
                LantaZoSettings.mLantaZoFile = null;

                libraryViewModel.insertAudio(output.getAbsolutePath(), artist, title, album);
                listener.showFragment("FRAGMENT_TAG_SHOWROOM");
            }
        }
    }

    /**
     * Same success rule as the AAC callback; the state is set here for every status update, not
     * just on success.
     */
    private void onMp3EncodeFinished(File output, WorkInfo workInfo) {
        if (workInfo != null) {
            int workStatus = workInfo.getOutputData().getInt("key_worker_status", 0);

            AppUtils.setSessionState(4);

            if (workStatus == -1) {
                if (progressDialog != null) { progressDialog.dismissAllowingStateLoss(); }

                LantaZoSettings.mMixedTrackOutput = null;
                LantaZoSettings.mShowroomFile = output;
                LantaZoSettings.mLantaZoFile = null;

                libraryViewModel.insertAudio(output.getAbsolutePath(), artist, title, album);
                listener.showFragment("FRAGMENT_TAG_SHOWROOM");
            }
        }
    }

    /**
     * Mixes into sa_mix.wav in the cache directory. Resetting both live values to 0 afterwards
     * switches the editor back to showing the save button, and the mixed file is published through
     * mixedFileLive.
     */
    private void mixVocals() {
        // Playback is stopped first, as it is before every other action on this screen.
        editorViewModel.stopPlayersLive.postValue(true);

        File studioFile = LantaZoSettings.getVocalTrack();
        File effectFile = LantaZoSettings.getKaraokeTrack();
        // The output path is kept globally in mMixedTrackInput, and the same File is posted
        // through mixedFileLive at the end.
        LantaZoSettings.mMixedTrackInput = new File(getActivity().getCacheDir() + "/sa_mix.wav");

        try {
            // Passes the vocal and karaoke paths, the output path, the cache directory path, the
            // global sync sample count and sync factor, and a false flag to the native mixer.
            LantazoNatives.FilterMixer(studioFile.getAbsolutePath(), effectFile.getAbsolutePath(), LantaZoSettings.mMixedTrackInput.getAbsolutePath(), getActivity().getCacheDir().getAbsolutePath(), LantaZoSettings.mMasterSyncSamples, LantaZoSettings.mSyncFactor, false);
        } catch (NullPointerException e){
            // A NullPointerException, for example from a missing vocal or karaoke track, is only
            // logged; the three live values below are still posted.
            Log.e("FragmentEditor", "Mixer error");
        }

        editorViewModel.editorButtonsLive.postValue(0);
        editorViewModel.selectedTrackLive.postValue(0);
        editorViewModel.mixedFileLive.postValue(LantaZoSettings.mMixedTrackInput);
    }

    private void showSaveDialog() {
        // Players are stopped even if the activity check below returns early.
        editorViewModel.stopPlayersLive.postValue(true);

        FragmentActivity activity = getActivity();
        if (activity == null) { return; }

        // The folder is created when absent, so uniqueFileName can inspect it and the encoders can
        // write into it later.
        File storageMusicDir = SplashActivity.getLantaZoFolder(getContext());

        if (!storageMusicDir.exists()) {
            storageMusicDir.mkdirs();
        }

        String text = "My_Creation";
        // The base name My_Creation is checked against the folder, and the returned name prefills
        // both the title field and the file name field.
        String generatedFileName = AppUtils.uniqueFileName(storageMusicDir, text);

        LayoutInflater layout = LayoutInflater.from(activity);
        View dialog = layout.inflate(R.layout.dialog_save_as, null);

        LinearLayout adsContainer = dialog.findViewById(R.id.saveDialogAds);
        EditText editTextTitle = dialog.findViewById(R.id.tagEditorTitle);
        EditText editTextArtist = dialog.findViewById(R.id.tagEditorArtist);
        EditText editTextAlbum = dialog.findViewById(R.id.tagEditorAlbum);

        editTextTitle.setText(generatedFileName);
        editTextAlbum.setText("My LantaZo");
        editTextArtist.setText("LantaZo");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setView(dialog);
        final EditText userInput = dialog.findViewById(R.id.editTextDialogUserInput);
        userInput.setText(generatedFileName);
        // Selecting all on focus lets the first keystroke replace the proposed name.
        userInput.setSelectAllOnFocus(true);

        // Not cancelable, so back or an outside tap leaves the dialog open; only Save or Cancel
        // closes it.
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("Save",
                        (dialog1, id) -> onSaveConfirmed(userInput, generatedFileName, editTextAlbum, editTextArtist, editTextTitle, dialog1, id))
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /*
    Encodes the recording in the background into the chosen file format
    inside the LantaZo folder; a status of -1 from the worker marks success
     */
    private void encodeRecording(String fileName, boolean useRecording) {
        // The only call in this class passes false, so input normally comes from
        // LantaZoSettings.getInputForEncoder(); the cached recording is used only when mLantaZoWithHeadset
        // is set as well.
        if (getContext() == null || getActivity() == null) { return; }

        // The ad and the progress dialog are shown before the input file is resolved, which is why
        // the early return below has to dismiss the dialog.
        listener.showAd();

        progressDialog = VoiceOverAdDialog.newInstance();
        progressDialog.show(getActivity().getSupportFragmentManager(), "CustomProgressDialog");

        WorkManager workManager = WorkManager.getInstance(getContext());

        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        // Built with no conditions set, so the work has no constraints.
        Constraints constraints = constraintsBuilder.build();

        Data.Builder workData = new Data.Builder();

        File fileInput;

        if (useRecording && LantaZoSettings.mLantaZoWithHeadset) {
            fileInput = getTempRecordingFile();
        } else {
            fileInput = LantaZoSettings.getInputForEncoder();
        }

        // With no input to encode, the progress dialog shown above is closed again so the screen
        // is not left blocked.
        if (fileInput == null) { progressDialog.dismissAllowingStateLoss(); return; }

        // Each encoder receives key_input_path here and key_output_path in its case below.
        workData.putString("key_input_path", fileInput.getAbsolutePath());

        // Index 0, 1 and 2 select the AAC encoder with .m4a, the WAV encoder with .wav and the MP3
        // encoder with .mp3. Each case builds its own output File, which is captured by its
        // callback.
        int index = editorViewModel.getPreferences().getInt("FileFormat", 0);

        switch (index) {
            case 0:
                File storageAac = new File(SplashActivity.getLantaZoFolder(getContext()), fileName + ".m4a");
                workData.putString("key_output_path", storageAac.getAbsolutePath());

                WorkRequest aacRequest = new OneTimeWorkRequest.Builder(AACEncoder.class)
                        .setInputData(workData.build())
                        .setConstraints(constraints)
                        .build();

                workManager.enqueue(aacRequest);
                // Observing with getViewLifecycleOwner() ties the callback to that lifecycle; updates after it ends
                // are not delivered.
                workManager.getWorkInfoByIdLiveData(aacRequest.getId()).observe(getViewLifecycleOwner(), workInfo ->
                        onAacEncodeFinished(storageAac, workInfo));
                break;
            case 1:
                File storageWav = new File(SplashActivity.getLantaZoFolder(getContext()), fileName + ".wav");
                workData.putString("key_output_path", storageWav.getAbsolutePath());

                WorkRequest wavRequest = new OneTimeWorkRequest.Builder(WAVEncoder.class)
                        .setInputData(workData.build())
                        .setConstraints(constraints)
                        .build();

                workManager.enqueue(wavRequest);
                // Same pattern as the AAC case, with the WAV callback receiving storageWav.
                workManager.getWorkInfoByIdLiveData(wavRequest.getId()).observe(getViewLifecycleOwner(), workInfo ->
                        onWavEncodeFinished(storageWav, workInfo));
                break;
            case 2:
                File storageMp3 = new File(SplashActivity.getLantaZoFolder(getContext()), fileName + ".mp3");
                workData.putString("key_output_path", storageMp3.getAbsolutePath());

                WorkRequest mp3Request = new OneTimeWorkRequest.Builder(MP3Encoder.class)
                        .setInputData(workData.build())
                        .setConstraints(constraints)
                        .build();

                workManager.enqueue(mp3Request);
                // Same pattern again; the MP3 callback receives storageMp3.
                workManager.getWorkInfoByIdLiveData(mp3Request.getId()).observe(getViewLifecycleOwner(), workInfo ->
                        onMp3EncodeFinished(storageMp3, workInfo));
                break;
        }
    }

    /**
     * Mode 0 shows save and 1 shows mix, matching the values onCreateView chooses; any other mode
     * leaves both buttons as they are.
     */
    private void updateButtons(int mode) {
        switch (mode) {
            case 0:
                saveButton.setVisibility(View.VISIBLE);
                mixButton.setVisibility(View.GONE);
                break;
            case 1:
                saveButton.setVisibility(View.GONE);
                mixButton.setVisibility(View.VISIBLE);
                break;
        }
    }

}
