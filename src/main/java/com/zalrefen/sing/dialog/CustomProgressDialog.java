/*
 * Shows a dialog whose whole content is one inflated layout, with no buttons or handlers of its
 * own.
 */
package com.zalrefen.sing.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

public class CustomProgressDialog extends DialogFragment {
    public CustomProgressDialog() {
    }

    public static CustomProgressDialog newInstance() {
        return new CustomProgressDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no builder buttons and default cancelability, only a back press, an outside tap or
        // the caller's own dismiss closes this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view =  inflater.inflate(R.layout.vo_dialog_adview, null);
        builder.setView(view);
        return builder.create();
    }
}
