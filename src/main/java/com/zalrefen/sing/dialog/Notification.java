/*
 * Shows one line of status text with a single OK button. The text travels through the fragment
 * arguments, so a dialog recreated after a configuration change shows the same text.
 */
package com.zalrefen.sing.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

public class Notification extends DialogFragment {

    /**
     * The text this dialog shows, kept in its arguments so that a recreated dialog shows it too.
     */
    private String mStatus;

    public Notification() {
    }

    /**
     * Always use this factory: onCreateDialog calls requireArguments, which throws
     * IllegalStateException if the fragment was built without arguments.
     */
    public static Notification newInstance(String status) {
        Notification f = new Notification();
        Bundle args = new Bundle();
        args.putString("status", status);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null status passed to newInstance comes back as null here and leaves the TextView with
        // no text.
        mStatus = requireArguments().getString("status");
        // The OK handler is empty because builder buttons dismiss the dialog by themselves after
        // the handler returns.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("OK",
                        (dialogBox, which) -> {
                            // do nothing
                        });
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_notify, null);
        TextView textView = view.findViewById(R.id.status);
        textView.setText(mStatus);
        builder.setView(view);
        return builder.create();
    }

}
