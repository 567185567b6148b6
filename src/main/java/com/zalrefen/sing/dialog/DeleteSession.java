/*
 * Reset of the editing session runs through the Delete button, which works on static settings, the
 * shared view model and the host activity in turn. The host is captured in onAttach and the view
 * model in onActivityCreated; both fire before any button can be pressed, so the click handler can
 * use them. Attaching to a host that does not implement HomeActivityInterface throws at once.
 */
package com.zalrefen.sing.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.zalrefen.sing.EditorSettings;
import com.zalrefen.sing.Interface.HomeActivityInterface;
import com.zalrefen.sing.R;
import com.zalrefen.sing.LantaZoSettings;
import com.zalrefen.sing.LantazoUtils;
import com.zalrefen.sing.viewmodels.LantazoViewModel;

import java.io.File;

/**
 * Confirms a session reset. Delete resets editor settings, turns LantaZo off, resets the
 * recorder state and sends the user to the recorder.
 */
public class DeleteSession extends DialogFragment {

    private static String TAG = "DELETE_SESSION";
    /**
     * Comes from the activity-scoped ViewModelProvider, so it is the same instance that other
     * fragments of this activity obtain for LantazoViewModel.
     */
    private LantazoViewModel mLantazoViewModel;
    /**
     * The host activity, used to switch the visible fragment once the reset is done.
     */
    private HomeActivityInterface mListener;

    public DeleteSession() {}

    public static DeleteSession newInstance() {
        return new DeleteSession();
    }

    /**
     * The view model is fetched here rather than in onCreateDialog. The click handler below relies
     * on this field being set by the time a button is pressed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLantazoViewModel = new ViewModelProvider(getActivity())
                .get(LantazoViewModel.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order matters: static settings are reset and LantaZo is switched off before the view
        // model's recorder state is reset. Then the recorder fragment is shown, and finally the
        // editor recovery flag is cleared.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.delete, (dialogBox, which) -> {
                    // Restore default settings for Recorder and Audio editor.
                    EditorSettings.resetInputOutput();
                    // Turn off LantaZo
                    LantaZoSettings.mLantaZoOn = false;
                    mLantazoViewModel.updateRecorderStateOnReset();
                    //navigate the user to the recorder
                    mListener.showFragment("FRAGMENT_TAG_RECORDER");
                    LantazoUtils.setLantaZoEditorRecovery(requireContext(), false);
                })
                .setNegativeButton(R.string.cancel, (dialogBox, which) -> dialogBox.dismiss()
                );

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.dialog_confirm_deletesession, null));
        return builder.create();
    }

    /**
     * Fails fast with a RuntimeException if the host activity cannot show fragments, instead of
     * failing later on a button press.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Empties the internal cache and then the external cache, each only when it exists as a
     * directory. Any exception is logged under TAG rather than thrown.
     */
    private void clearCache() {
        try {
            File cacheDir = requireActivity().getCacheDir();
            if (cacheDir != null && cacheDir.isDirectory()) {
                deleteDir(cacheDir);
            }
            File externalCacheDir = requireActivity().getExternalCacheDir();
            if (externalCacheDir != null && externalCacheDir.isDirectory()) {
                deleteDir(externalCacheDir);
            }
        } catch (Exception e) {
            Log.e(TAG, "Clear Cache " + e);
        }
    }

    /**
     * Deletes depth first: for a folder holding files a and b, it deletes a, then b, then the
     * folder. It stops and returns false on the first child that cannot be deleted, which leaves
     * the rest in place. A plain file is deleted directly.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }
}
