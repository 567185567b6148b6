/*
 * Offers to resume an interrupted editor session. Edit rebuilds the session from stored recovery
 * paths and mode flags, posts the resulting files to the activity-scoped EditorViewModel, and then
 * asks the host activity to show the editor. Discard clears the stored recovery flag, the cache
 * and both stored mode flags, then nulls the static file fields. The host activity must implement
 * HomeActivityInterface, which is checked when the fragment attaches.
 */
package com.zalrefen.sing.dialog;

import static com.zalrefen.sing.LantaZoSettings.mKaraokeInput;
import static com.zalrefen.sing.LantaZoSettings.mKaraokeOutput;
import static com.zalrefen.sing.LantaZoSettings.mMixedTrackInput;
import static com.zalrefen.sing.LantaZoSettings.mMixedTrackOutput;
import static com.zalrefen.sing.LantaZoSettings.mLantaZoOn;
import static com.zalrefen.sing.LantaZoSettings.mLantaZoWithHeadset;
import static com.zalrefen.sing.LantaZoSettings.mVocalInput;
import static com.zalrefen.sing.LantaZoSettings.mVocalOutput;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.zalrefen.sing.Interface.HomeActivityInterface;
import com.zalrefen.sing.R;
import com.zalrefen.sing.LantazoUtils;
import com.zalrefen.sing.viewmodels.EditorViewModel;

import java.io.File;

/**
 * Asks whether to resume an interrupted editor session. Both answers rewrite the shared static
 * file fields in LantaZoSettings, so later readers see either the recovered files or nulls.
 */
public class RecoverSession extends DialogFragment {
    /**
     * Host callback, set in onAttach and cleared in onDetach, so it can be used only while the
     * fragment is attached.
     */
    private HomeActivityInterface mListener;
    /**
     * Assigned in onCreateDialog, so recoverLantaZoEditor depends on the dialog having been built
     * first; the Edit button only exists after that.
     */
    private EditorViewModel mEditorViewModel;
    public RecoverSession() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, because everything needed for recovery is read from LantazoUtils storage
     * when the user picks Edit.
     */
    public static RecoverSession newInstance() {
        RecoverSession fragment = new RecoverSession();
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time with a RuntimeException if the host cannot receive showFragment,
        // instead of failing later on a button press.
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Scoping to the activity gives this dialog and the editor fragment the same ViewModel
        // instance, and that shared instance is how the posted files reach the editor.
        mEditorViewModel = new ViewModelProvider(requireActivity()).get(EditorViewModel.class);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.edit, (dialog, which) -> recoverLantaZoEditor())
                .setNegativeButton(R.string.discard, (dialog, which) -> {
                    // Persisted state is cleared first, then every static file field is set to
                    // null, so neither storage nor memory keeps the old session's files.
                    LantazoUtils.setLantaZoEditorRecovery(requireActivity(), false);
                    LantazoUtils.cleanCacheDir(requireContext());
                    LantazoUtils.setLantaZoEditorMode(requireContext(), "sa_headset_used", false);
                    LantazoUtils.setLantaZoEditorMode(requireContext(), "sa_lantazo_on", false);
                    mVocalInput = null; mVocalOutput =null; mKaraokeInput = null; mKaraokeOutput = null;
                    mMixedTrackInput = null; mMixedTrackOutput = null;
                    LantazoUtils.setLantaZoSessionState(0);
                });
        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_recover, null);
        builder.setView(v);
        return builder.create();
    }

    private void recoverLantaZoEditor() {
        // Any of these paths may be null. Below, a null input counts as a failed recovery and a
        // null output means the original file is used.
        String inputVocal = LantazoUtils.getLantaZoEditorRecoveryInput(requireContext(), "sa_vocal_original");
        String outputVocal = LantazoUtils.getLantaZoEditorRecoveryInput(requireContext(), "sa_vocal_edited");
        String inputKaraoke = LantazoUtils.getLantaZoEditorRecoveryInput(requireContext(), "sa_karaoke_original");
        String outputKaraoke = LantazoUtils.getLantaZoEditorRecoveryInput(requireContext(), "sa_karaoke_edited");
        String inputMixedTrack = LantazoUtils.getLantaZoEditorRecoveryInput(requireContext(), "sa_mixed_original");
        String outputMixedTrack = LantazoUtils.getLantaZoEditorRecoveryInput(requireContext(), "sa_mixed_edited");
        // The stored flags choose the branch: both true means a two-track vocal-plus-karaoke
        // session, and any other combination is handled as single-track.
        mLantaZoOn = LantazoUtils.getLantaZoEditorMode(requireContext(), "sa_lantazo_on");
        mLantaZoWithHeadset = LantazoUtils.getLantaZoEditorMode(requireContext(), "sa_headset_used");

        if(mLantaZoOn && mLantaZoWithHeadset) { // Recovering session with two tracks
            // Both originals are required. On failure the method shows a toast and dismisses,
            // without changing session state or showing the editor, and the two mode flags keep
            // the values just read.
            if(inputVocal == null || inputKaraoke == null) {
                Toast.makeText(getContext(), R.string.recovery_failed, Toast.LENGTH_SHORT).show();
                dismiss(); return;
            }

            mVocalInput = new File(inputVocal);
            mKaraokeInput = new File(inputKaraoke);
            // An edited output takes precedence over the original, so the editor opens on the
            // latest version; for example, a null outputVocal means mVocalInput is posted instead.
            if(outputVocal != null) {
                mVocalOutput = new File(outputVocal);
                mEditorViewModel.mVocalFileUpdated.postValue(mVocalOutput);
            } else
                mEditorViewModel.mVocalFileUpdated.postValue(mVocalInput);

            if(outputKaraoke != null) {
                mKaraokeOutput = new File(outputKaraoke);
                mEditorViewModel.mKaraokeFileUpdated.postValue(mKaraokeOutput);
            } else
                mEditorViewModel.mKaraokeFileUpdated.postValue(mKaraokeInput);
        } else { // Recovering session with single track
            Log.e("TAG", "Recover Mono");
            if(inputVocal == null) {
                Toast.makeText(getContext(), R.string.recovery_failed, Toast.LENGTH_SHORT).show();
                dismiss(); return;
            }

            // In single-track mode the source is read from the vocal key, used as the mixed-track
            // input and also aliased as mVocalInput.
            mMixedTrackInput = new File(inputVocal);
            mVocalInput = mMixedTrackInput;
            if(outputMixedTrack != null) {
                mMixedTrackOutput = new File(outputMixedTrack);
                mEditorViewModel.mMixedTrackFileUpdated.postValue(mMixedTrackOutput);
            } else
                mEditorViewModel.mMixedTrackFileUpdated.postValue(mMixedTrackInput);

            // Both flags are forced off so that later readers see single-track mode even when just
            // one of the stored flags was true.
            mLantaZoWithHeadset = false;
            mLantaZoOn = false;
        }
        // Reached only when recovery succeeds, because both failure paths return earlier; the
        // state is set before the editor fragment is requested.
        LantazoUtils.setLantaZoSessionState(3);
        mListener.showFragment("FRAGMENT_TAG_EDITOR");
    }

}
