/*
 * Tells the user that this build does not run on their device and offers two exits, with no way to
 * simply close the notice. One button drafts an email carrying the device's system information and
 * then finishes the host activity. The other asks the system to uninstall the app.
 */
package com.zalrefen.sing.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;
import com.zalrefen.sing.LantazoUtils;

public class ContactUs extends DialogFragment {


    public static ContactUs newInstance() {
        return new ContactUs();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builder buttons dismiss the dialog automatically after their handler runs, so neither
        // handler needs to close it itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Contact us",
                    (dialogBox, which) -> {
                            // The email draft is started before finish(), so the chooser is
                            // launched while the activity still exists.
                            composeEmail("App not supported",  LantazoUtils.getSystemInformation());
                            requireActivity().finish();
                    })
                .setNegativeButton("Uninstall", (dialogBox, which) -> {
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        // A "package:" URI with ACTION_DELETE makes the system show its uninstall
                        // prompt for this app's own package.
                        intent.setData(Uri.parse("package:" + requireActivity().getPackageName()));
                        startActivity(intent);
                        dialogBox.dismiss();
                });

        // With cancel turned off, back presses and outside taps do nothing, so the user must pick
        // one of the two buttons.
        setCancelable(false);
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_notify, null);
        TextView textView = view.findViewById(R.id.status);
        textView.setText("Opps! this version not supported on your phone");
        builder.setView(view);
        return builder.create();
    }

    /**
     * Builds a mailto URI whose subject and body are URI-encoded. The URI is opened through a
     * chooser limited to email apps.
     */
    private void composeEmail(String subject, String body) {
        Intent emailIntent= new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"+ Uri.encode("feedback@mail.example")+"?subject="
                + Uri.encode(subject)+"&body="+Uri.encode(body)));
        startActivity(Intent.createChooser(emailIntent,"Send Feedback ..."));
    }

}
