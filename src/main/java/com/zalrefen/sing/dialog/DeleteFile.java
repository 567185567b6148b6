/*
 * Asks the user to confirm a deletion and reports a confirmation back to the fragment that opened
 * it. The caller must set a target fragment and request code before showing it, since the Delete
 * button calls onActivityResult on that target.
 */
package com.zalrefen.sing.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

public class DeleteFile extends DialogFragment {

    /**
     * The prompt text is static, so every instance shows whatever the most recent newInstance call
     * stored, not a value of its own.
     */
    public static String message = "  Delete voiceOver ?";
    public DeleteFile() {
    }

    public static DeleteFile newInstance(String message) {
        DeleteFile f = new DeleteFile();
        DeleteFile.message = message;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Delete sends RESULT_OK with the host activity's intent to the target fragment. Cancel
        // only dismisses, so a cancelled dialog sends no result at all.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Delete", (dialogBox, which) ->
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                getActivity().getIntent())
                )
                .setNegativeButton("Cancel",
                        (dialogBox, which) ->
                                dialogBox.dismiss()
                );

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_confirm_deletefile, null);
        TextView textView = view.findViewById(R.id.tvDelete);
        textView.setText(message);
        builder.setView(view);

        return builder.create();
    }

}
