/*
 * Builds a Delete/Cancel dialog from the dialog_confirm_delete layout. Delete passes the target
 * request code, RESULT_OK and the host activity's own launch intent to the target fragment's
 * onActivityResult, and Cancel only dismisses.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zalrefen.sing.R;

import java.util.Objects;

/**
 * Asks for confirmation and reports RESULT_OK to the fragment returned by getTargetFragment().
 */
public class DeleteConfirmDialog extends DialogFragment {

    public DeleteConfirmDialog() {
        // Required empty public constructor
    }
    public static DeleteConfirmDialog newInstance() {
        return new DeleteConfirmDialog();
    }

    private void onDeleteClicked(DialogInterface d, int id) {
        Fragment targetFragment = getTargetFragment();
        // requireNonNull makes a missing target fragment fail with a NullPointerException at click
        // time, so setTargetFragment must be called before show(). The intent handed back is the
        // activity's own, not one built here.
        Objects.requireNonNull(targetFragment).onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                requireActivity().getIntent());
    }

    private static void onCancelClicked(DialogInterface d, int id) {
        d.dismiss();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Delete",
                        (dialog, id) -> onDeleteClicked(dialog, id))
                .setNegativeButton("Cancel",
                        (dialog, id) -> onCancelClicked(dialog, id));
        // A null parent is used because the AlertDialog hosts the view, and the lint warning about
        // it is suppressed.
        @SuppressLint("InflateParams")
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_delete, null);
        builder.setView(layout);
        return builder.create();
    }
}
