package app.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

/**
 * Shows a message about permissions. The message is kept in the arguments; the list is static and
 * shared across instances.
 */
public class PermissionNoticeDialog extends DialogFragment {

    private static String tag = "NotifyRecordingStatus";
    private String message = null;

    /**
     * Default list, used until newInstance replaces it.
     */
    static String[] permissions = new String []{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR};

    public PermissionNoticeDialog() {
        // Required empty public constructor
    }
    /**
     * The list replaces the shared static state for every instance, not only the one returned; the
     * text goes into the arguments.
     */
    public static PermissionNoticeDialog newInstance(String text, String[] permList) {
        PermissionNoticeDialog f = new PermissionNoticeDialog();
        Bundle args = new Bundle();
        args.putString("message", text);
        f.setArguments(args);
        PermissionNoticeDialog.permissions = permList;
        return f;
    }

    private void onOkClicked(DialogInterface d, int id) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        message = requireArguments().getString("message");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("OK",
                        (dialog, id) -> onOkClicked(dialog, id));
        // Get the layout inflater
        @SuppressLint("InflateParams")
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_notify_permission, null);
        TextView paragraph = layout.findViewById(R.id.tvPermission);
        paragraph.setText(message);
        builder.setView(layout);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
