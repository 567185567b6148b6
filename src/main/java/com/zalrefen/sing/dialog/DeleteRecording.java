/*
 * Asks the user to confirm deleting a recording, using a fixed layout with no text set in code.
 */
package com.zalrefen.sing.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

public class DeleteRecording extends DialogFragment {

    public DeleteRecording() {
        // Required empty public constructor
    }

    public static DeleteRecording newInstance() {
        return new DeleteRecording();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Delete passes RESULT_OK and the host activity's intent straight to the target fragment's
        // onActivityResult. This needs setTargetFragment to have been called before the dialog is
        // shown. Cancel dismisses without sending any result.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Delete",
                        (dialogBox, which) ->
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                        requireActivity().getIntent()))
                .setNegativeButton("Cancel", (dialogBox, which) -> dialogBox.dismiss());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.dialog_confirm_delete, null));
        return builder.create();

    }
}
