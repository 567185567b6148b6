/*
 * Explains the need for permissions and offers two actions. OK reports acceptance to the host
 * through RationaleListener and then dismisses, and Contact us opens an email chooser whose body
 * carries the device info from AppUtils. onAttach fails fast unless the host implements
 * RationaleListener, so listener is set before any button can fire.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

import app.listeners.RationaleListener;
import app.lantazo.util.AppUtils;

public class PermissionRationaleDialog extends DialogFragment {
    private RationaleListener listener;

    public PermissionRationaleDialog() {
        // Required empty public constructor
    }
    public static PermissionRationaleDialog newInstance() {
        return new PermissionRationaleDialog();
    }
    private void sendFeedbackEmail(String message) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // Each part goes through Uri.encode so that spaces, line breaks or ampersands in the
        // device info cannot break the mailto query.
        emailIntent.setData(Uri.parse("mailto:" + Uri.encode("support@mail.example")
                + "?subject=" + Uri.encode("Permission Rationale")
                + "&body=" + Uri.encode(message)));
        Intent intent = Intent.createChooser(emailIntent, "Send Feedback ...");
        startActivity(intent);
    }

    private void onOkClicked(DialogInterface d, int id) {
        // The listener is told first, then the dialog is dismissed.
        this.listener.onRationaleAccepted();
        // Unlike dismiss(), this does not throw when the host's state has already been saved.
        dismissAllowingStateLoss();
    }

    private void onContactClicked(DialogInterface d, int id) {
        // AlertDialog closes itself after any button click, so this button needs no dismiss call
        // of its own.
        sendFeedbackEmail(AppUtils.getDeviceInfo());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setPositiveButton(R.string.ok,
                        (dialog, id) -> onOkClicked(dialog, id))
                 .setNegativeButton(R.string.contact_us, (dialog, id) -> onContactClicked(dialog, id));

        @SuppressLint("InflateParams")
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_permission_rationale, null);
         builder.setView(layout);
        return builder.create();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RationaleListener) {
            this.listener = (RationaleListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RationaleListener");
        }
    }
}
