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
     * This field is static, so all instances share it. The last newInstance call sets the text,
     * and it is not kept in the fragment arguments.
     */
    private static String mStatus;

    public Notification() {
    }

    public static Notification newInstance(String status) {
        Notification f = new Notification();
        mStatus = status;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The handler does nothing itself, and the AlertDialog still dismisses when the button is
        // clicked.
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
