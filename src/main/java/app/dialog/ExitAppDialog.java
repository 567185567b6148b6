/*
 * Shows an exit prompt whose layout includes a Lottie animation view that opens the app's Play
 * Store page when tapped. Exit clears the recover-editor flag and the cache through AppUtils and
 * then finishes the host activity. Cancel only dismisses.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrefen.sing.R;

import app.lantazo.util.AppUtils;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link ExitAppDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ExitAppDialog extends DialogFragment {

    public ExitAppDialog() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment.
     */
    public static ExitAppDialog newInstance() {
        return new ExitAppDialog();
    }

    private void openPlayStore() {
        // The package name is read at run time, so the store page is always the one for the
        // installed package.
        Uri uri = Uri.parse("market://details?id=" + requireActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags start the store in a new task of its own instead of stacking it on this one.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + requireActivity().getPackageName())));
        }
    }

    private void onExitClicked(DialogInterface d, int id) {
        // Both cleanup calls run before finish(), while requireContext() still returns the host.
        AppUtils.setRecoverEditor(requireContext(),false);
        AppUtils.clearCache(requireContext());
        requireActivity().finish();
    }

    private static void onCancelClicked(DialogInterface d, int id) {
        d.dismiss();
    }

    private void onRateClicked(View v) {
        openPlayStore();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Exit",
                        (dialog, id) -> onExitClicked(dialog, id))
                .setNegativeButton("Cancel",
                        (dialog, id) -> onCancelClicked(dialog, id));

        @SuppressLint("InflateParams")
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_exit_app, null);

        LottieAnimationView rateButton = layout.findViewById(R.id.rating);
        // Tapping the animation only launches the store; it does not dismiss the dialog.
        rateButton.setOnClickListener(v -> onRateClicked(v));
        builder.setView(layout);
        return builder.create();
    }
}
