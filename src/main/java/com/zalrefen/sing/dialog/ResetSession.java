/*
 * Confirms reverting the current edit. Revert reports RESULT_OK to the target fragment through
 * onActivityResult, and Cancel only closes the dialog.
 */
package com.zalrefen.sing.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.zalrefen.sing.R;
import com.zalrefen.sing.viewmodels.EditorViewModel;

public class ResetSession extends DialogFragment {

    EditorViewModel mEditorViewModel;

    public ResetSession() {
        // Required empty public constructor
    }

    public static ResetSession newInstance() {
        return new ResetSession();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        mEditorViewModel = new ViewModelProvider(requireActivity()).get(EditorViewModel.class);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Revert", (dialog, which) -> {
                    // The caller must set a target fragment and request code before showing this
                    // dialog. The activity's intent is passed as the result data, and the target
                    // decides what a revert does.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, requireActivity().getIntent());
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    dialog.dismiss();
                });
        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_reset, null);
        builder.setView(v);
        return builder.create();
    }

}
