package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link VoiceOverNoticeDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VoiceOverNoticeDialog extends DialogFragment {

    public VoiceOverNoticeDialog() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment.
     */
    public static VoiceOverNoticeDialog newInstance() {
        return new VoiceOverNoticeDialog();
    }

    /**
     * dismiss() is the only action taken on OK.
     */
    private void onOkClicked(DialogInterface d, int id) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(" VoiceOver Notification ")
                .setPositiveButton("OK",
                        (dialog, id) -> onOkClicked(dialog, id));

        @SuppressLint("InflateParams")
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_notify_audio_setting, null);

        builder.setView(layout);
        return builder.create();
    }
}
