/*
 * Confirms discarding the current session. onAttach casts the host to HomeActivityInterface, and
 * onActivityCreated fetches the activity-scoped LantaZoViewModel; onDeleteClicked uses both
 * without checks, so both must be in place before Delete is clicked. Delete resets editor input
 * and output, clears LantaZoSettings.mLantaZoOn, stops the view model, asks the host to show the
 * recorder fragment and clears the recover-editor flag. Cancel only dismisses.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.zalrefen.sing.R;

import com.zalrefen.sing.Interface.HomeActivityInterface;
import app.lantazo.util.AppUtils;
import com.zalrefen.sing.EditorSettings;
import com.zalrefen.sing.LantaZoSettings;
import ui.viewmodel.LantaZoViewModel;

/**
 * Confirms discarding the current recording session. The host must implement
 * HomeActivityInterface.
 */
public class DeleteSessionDialog extends DialogFragment {
    private HomeActivityInterface listener;
    private LantaZoViewModel viewModel;

    public DeleteSessionDialog() {
        // Required empty public constructor
    }
    public static DeleteSessionDialog newInstance() {
        return new DeleteSessionDialog();
    }

    /**
     * The static settings are reset before viewModel.onStopped() and the fragment switch, so code
     * that reacts to the stop or to the recorder fragment already sees input and output reset and
     * mLantaZoOn false.
     */
    private void onDeleteClicked(DialogInterface d, int id) {
        EditorSettings.resetInputOutput();
        LantaZoSettings.mLantaZoOn = false;
        viewModel.onStopped();
        listener.showFragment("FRAGMENT_TAG_RECORDER");
        // Cleared last; requireContext() works here because the fragment is still attached while
        // its buttons can be clicked.
        AppUtils.setRecoverEditor(requireContext(),false);
    }

    private static void onCancelClicked(DialogInterface d, int id) {
        d.dismiss();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.delete,
                        (dialog, id) -> onDeleteClicked(dialog, id))
                .setNegativeButton(R.string.cancel,
                        (dialog, id) -> onCancelClicked(dialog, id));
        @SuppressLint("InflateParams")
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_deletesession, null);
        builder.setView(layout);
        return builder.create();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keyed by the activity, so every caller using the same owner gets the same LantaZoViewModel.
        // onDeleteClicked needs this to have run first.
        viewModel = new ViewModelProvider(requireActivity()).get(LantaZoViewModel.class);
    }
    @SuppressWarnings("NullableProblems")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails at attach rather than later at a click, so listener
        // is never null once onAttach returns.
        if (context instanceof HomeActivityInterface) {
            this.listener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement HomeActivityInterface");
        }
    }
}
