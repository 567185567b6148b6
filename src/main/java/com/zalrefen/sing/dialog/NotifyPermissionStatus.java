package com.zalrefen.sing.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

public class NotifyPermissionStatus extends DialogFragment {
    /**
     * Default values, replaced on every newInstance call. This field is static and shared by all
     * instances, and this class never reads it.
     */
    static String[] PERMISSIONS = {
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.READ_CALENDAR,
            android.Manifest.permission.WRITE_CALENDAR} ;
    private static String TAG = "NotifyRecordingStatus";
    // The text this dialog shows, kept in its arguments so that a recreated dialog shows it too.
    private String mStatus;

    public NotifyPermissionStatus() {
        // Required empty public constructor
    }

    public static NotifyPermissionStatus newInstance(String status,String[] permissions) {
        NotifyPermissionStatus f = new NotifyPermissionStatus();
        // PERMISSIONS is static, so the last call sets it for every instance. The status text goes
        // into the arguments.
        Bundle args = new Bundle();
        args.putString("status", status);
        f.setArguments(args);
        PERMISSIONS = permissions;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mStatus = requireArguments().getString("status");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setPositiveButton("OK",
                                (dialogBox, which) -> {
                                        dismiss();
                                }
                        );
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_notify_permission, null);
        TextView textView = view.findViewById(R.id.tvPermission);
        textView.setText(mStatus);
        builder.setView(view);
        return builder.create();
    }

}
