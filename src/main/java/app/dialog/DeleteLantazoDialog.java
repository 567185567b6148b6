package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zalrefen.sing.R;

/**
 * Confirms deleting a sing-along and reports RESULT_OK to the fragment from getTargetFragment().
 */
public class DeleteLantazoDialog extends DialogFragment {

    public DeleteLantazoDialog() {
        // Required empty public constructor
    }
    public static DeleteLantazoDialog newInstance() {
        return new DeleteLantazoDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Delete",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int id) {
                                // No null check, so a target fragment must be set before the
                                // dialog is shown. The intent passed on comes from requireActivity(). Cancel
                                // only closes the dialog.
                                Fragment targetFragment = getTargetFragment();
                                targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                        requireActivity().getIntent());
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int id) {
                                d.dismiss();
                            }
                        });

        @SuppressLint("InflateParams")
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_confirm_delete_lantazo, null);
        builder.setView(layout);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
