/*
 * Confirmation dialog with Revert and Cancel buttons over the dialog_confirm_reset layout. Revert
 * forwards RESULT_OK to the target fragment, and Cancel only dismisses.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.zalrefen.sing.R;

import java.util.Objects;

import ui.viewmodel.PrefsViewModel;

public class RevertDialog extends DialogFragment {

    public static RevertDialog newInstance() {

        return new RevertDialog();
    }

    /**
     * Fetched in onCreateDialog from the activity's ViewModelProvider. It is therefore the same
     * PrefsViewModel instance that the activity and any fragment scoped to it receive. It is null
     * before that call.
     */
    PrefsViewModel viewModel;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(PrefsViewModel.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                // Add action buttons
                .setPositiveButton("Revert", (dialog, id) -> onRevertClicked(dialog, id))
                .setNegativeButton("Cancel", (dialog, id) -> onCancelClicked(dialog, id));

        // Setup the UI
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated with a null root, so layout params on the layout's root view are ignored; the
        // builder frames it with the two buttons.
        View view = inflater.inflate(R.layout.dialog_confirm_reset, null);
        builder.setView(view);

        return builder.create();
    }


    /**
     * The result goes to getTargetFragment() through onActivityResult, with
     * getTargetRequestCode() as the request code, RESULT_OK, and requireActivity()'s intent.
     * requireNonNull throws if getTargetFragment() returns null.
     */
    private void onRevertClicked(DialogInterface dialog, int id) {
        Fragment fragment = getTargetFragment();
        Objects.requireNonNull(fragment);
        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, requireActivity().getIntent());
    }

    private static void onCancelClicked(DialogInterface dialog, int id) {
        dialog.dismiss();
    }


}
