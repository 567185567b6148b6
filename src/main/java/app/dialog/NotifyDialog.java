package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

/**
 * One-button dialog that shows a single text message.
 */
public class NotifyDialog extends DialogFragment {

    /**
     * The text this dialog shows, kept in its arguments so that a recreated dialog shows it too.
     */
    private String message;

    public NotifyDialog() {
        // Required empty public constructor
    }

    public static NotifyDialog newInstance(String sMessage) {
        NotifyDialog f = new NotifyDialog();
        Bundle args = new Bundle();
        args.putString("message", sMessage);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        message = requireArguments().getString("message");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                    // Left empty on purpose: a builder button closes the dialog on its own.
                    @Override
                    public void onClick(DialogInterface d, int id) {

                    }
                });
        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.dialog_notify, null);
        TextView paragraph = layout.findViewById(R.id.status);
        paragraph.setText(message);
        builder.setView(layout);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
