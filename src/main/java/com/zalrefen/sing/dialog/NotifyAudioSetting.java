/*
 * Shows a titled notice about the app's audio settings, using a fixed layout and a single OK
 * button.
 */
package com.zalrefen.sing.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

public class NotifyAudioSetting extends DialogFragment {

    public NotifyAudioSetting() {}


    public static NotifyAudioSetting newInstance() {
        return new NotifyAudioSetting();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title is set in code and the message comes from the layout. OK calls the fragment's
        // dismiss, which also removes the fragment from its manager.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(" VoiceOver Notification ").setPositiveButton("OK",
                        (dialogBox, which) -> dismiss()
                );
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.dialog_notify_audio_setting, null));
        return builder.create();
    }
}
