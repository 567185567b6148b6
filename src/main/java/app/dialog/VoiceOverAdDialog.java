/*
 * Shows the vo_dialog_adview layout as the only content of an AlertDialog, with no buttons or
 * arguments; newInstance just calls the constructor.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

import java.util.Objects;

public class VoiceOverAdDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Setup the UI
        LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();
        View view = inflater.inflate(R.layout.vo_dialog_adview, null);
        builder.setView(view);

        return builder.create();
    }
    public static VoiceOverAdDialog newInstance() {

        return new VoiceOverAdDialog();
    }

}
