/*
 * Confirms leaving the app and also offers a tappable rating animation. Confirming clears the
 * editor recovery flag, empties the cache directory and finishes the host activity. Tapping the
 * animation opens the app's store listing without closing the dialog.
 */
package com.zalrefen.sing.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrefen.sing.R;
import com.zalrefen.sing.LantazoUtils;

public class ExitApp extends DialogFragment {

    public ExitApp() {}

    public static ExitApp newInstance() {
        return new ExitApp();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recovery is cleared and the cache cleaned before finish(), while requireContext() and
        // requireActivity() can still return the attached host.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Exit", (dialogBox, which) -> {
                    LantazoUtils.setLantaZoEditorRecovery(requireContext(), false);
                    // clean cache
                    LantazoUtils.cleanCacheDir(requireContext());
                    requireActivity().finish();
                })
                .setNegativeButton("Cancel",
                        (dialogBox, which) -> dialogBox.dismiss()
                );
        // The rating view is looked up by id in this inflated layout and cast to
        // LottieAnimationView, so the layout must contain a view of that type under R.id.rating.
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_exit_app, null);
        ((LottieAnimationView) dialog.findViewById(R.id.rating)).setOnClickListener(v -> {
            rateVoiceOver();
        });
        builder.setView(dialog);
        return builder.create();
    }

    /**
     * Tries the store app's market URI for this package first. If no activity can handle it,
     * ActivityNotFoundException is caught and the same listing is opened as a web page.
     */
    private void rateVoiceOver() {
        Uri uri = Uri.parse("market://details?id=" + requireActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags open the store page as a separate document task rather than stacking it on
        // top of this app's task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + requireActivity().
                    getPackageName())));
        }
    }
}
