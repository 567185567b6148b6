/*
 * Tells the user that an error occurred during recovery, and switches LantaZo off when they
 * confirm. The layout supplies the message; the single OK button is the only code path here that
 * changes state.
 */
package com.zalrefen.sing.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;
import com.zalrefen.sing.LantaZoSettings;

public class ErrorRecovery extends DialogFragment {

    private static String TAG = "ErrorRecovery";
    public ErrorRecovery() {}

    public static ErrorRecovery newInstance() {
        return new ErrorRecovery();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK is the only button and turns LantaZo off. Closing with back leaves mLantaZoOn
        // unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).
                setPositiveButton("OK", (dialogBox, which) -> {
                    // The dialog is dismissed first, then the static flag is cleared. Because
                    // mLantaZoOn is a static field, the change is seen by every reader in the
                    // process.
                    dismiss();
                    // Turn off LantaZo
                    LantaZoSettings.mLantaZoOn = false;
                });

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.dialog_error_recovery, null));
        return builder.create();
    }
}
