/*
 * Confirmation dialog for deleting a voice-over. It inflates a layout whose text view shows the
 * shared message and offers Delete and Cancel buttons. Delete reports RESULT_OK to the target
 * fragment and leaves the action to it.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

public class DeleteVoiceOverDialog extends DialogFragment {


    /**
     * Static, so newInstance overwrites it for every instance. The text is not stored in the
     * arguments, so a recreated dialog shows whatever the field holds at that moment, which is the
     * default in a fresh process.
     */
    public static String message="  Delete voiceOver ?";

    public static DeleteVoiceOverDialog newInstance(String msg) {
        DeleteVoiceOverDialog dialog = new DeleteVoiceOverDialog();
        message =msg;
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                // Add action buttons
                .setPositiveButton("Delete", (dialog, id) -> onDeleteClicked(dialog, id))
                .setNegativeButton("Cancel", (dialog, id) -> onCancelClicked(dialog, id));

        // Setup the UI
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_confirm_deletefile, null);
        TextView textView = (TextView) view.findViewById(R.id.tvDelete);
        textView.setText(message);

        builder.setView(view);

        return builder.create();
    }




    private void onDeleteClicked(DialogInterface dialog, int id) {
        // Nothing is deleted here; the confirmation is reported to getTargetFragment() through
        // onActivityResult, with getTargetRequestCode() as the request code and RESULT_OK.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
    }

    /**
     * Cancel only dismisses; no result reaches the target fragment.
     */
    private static void onCancelClicked(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
