/*
 * Runs a chain of feedback prompts, each step a fresh UserFeedbackDialog. newInstance stores the
 * message and button texts in static fields, onCreateDialog copies them into the layout's own
 * buttons, and the shared click listener picks the next step by comparing those texts. Yes on the
 * first prompt leads to a rating prompt whose Ok, sure opens the Play Store and writes SaveCount;
 * No leads to a feedback prompt whose Ok, why not shows FeedbackDialog. The answers No, thanks and
 * Not now only dismiss.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

public class UserFeedbackDialog extends DialogFragment {

    /**
     * These fields are static, so the texts set by the latest newInstance call are what any
     * instance shows when its dialog is built, including one rebuilt after recreation.
     */
    private static String feedbackMessage = "";
    private static String positiveText = "";
    private static String negativeText = "";

    TextView feedbackInput;
    Button positiveButton, negativeButton;

    private void resetSaveCount() {
        SharedPreferences prefs =
                requireActivity().getSharedPreferences("PREFERENCE",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores -1 under SaveCount in the PREFERENCE file; apply() writes in the background and
        // returns no result.
        editor.putInt("SaveCount", -1).apply();
    }

    public static UserFeedbackDialog newInstance(String message, String negativeText, String positiveText) {
        UserFeedbackDialog f = new UserFeedbackDialog();
        feedbackMessage = message;
        UserFeedbackDialog.negativeText = negativeText;
        UserFeedbackDialog.positiveText = positiveText;
        return f;
    }

    private void openPlayStore() {
        Uri uri = Uri.parse("market://details?id=" + requireActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + requireActivity().getPackageName())));
        }
        // Runs whether the market link or the web fallback was started.
        resetSaveCount();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogFragment dialog;
            switch (view.getId()) {
                case R.id.userPositive:
                    // Matching is by case-insensitive text, so the literals in the follow-up
                    // newInstance calls must stay identical to the ones tested here. A text that
                    // matches no branch makes the click do nothing.
                    if (UserFeedbackDialog.positiveText.equalsIgnoreCase(getResources().getString(R.string.enjoying_vo_yes))) {
                        // The layout's buttons are plain views, not AlertDialog buttons, so each
                        // branch dismisses explicitly. This happens before newInstance overwrites
                        // the static texts for the next prompt.
                        dismiss();
                        UserFeedbackDialog.newInstance("How about a rating on the Play Store, then?",
                                "No, thanks",
                                "Ok, sure")
                                .show(getParentFragmentManager(), "User Feedback");
                    }else if (UserFeedbackDialog.positiveText.equalsIgnoreCase("Ok, sure")) {
                        dismiss();
                        openPlayStore();
                    }else if (UserFeedbackDialog.positiveText.equalsIgnoreCase("Ok, why not")) {
                        dismiss();
                        dialog = FeedbackDialog.newInstance();
                        dialog.show(getParentFragmentManager(), "Collect Feedback");
                    }
                    break;
                case R.id.userNegative:
                    if (UserFeedbackDialog.negativeText.equalsIgnoreCase(getResources().getString(R.string.enjoying_vo_no))) {
                        dismiss();
                        UserFeedbackDialog.newInstance("Would you mind giving us some feedback?",
                                "Not now",
                                "Ok, why not")
                                .show(getParentFragmentManager(), "User Feedback");
                    } else if (UserFeedbackDialog.negativeText.equalsIgnoreCase("No, thanks")) {
                        dismiss();
                    } else if (UserFeedbackDialog.negativeText.equalsIgnoreCase("Not now")) {
                        dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams")
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_user_feedback, null);

        // These ids must exist in dialog_user_feedback. The builder gets no buttons of its own, so
        // these views carry all the actions.
        feedbackInput = (TextView) layout.findViewById(R.id.inputFeedback);
        negativeButton =  (Button) layout.findViewById(R.id.userNegative);
        positiveButton =  (Button) layout.findViewById(R.id.userPositive);

        feedbackInput.setText(feedbackMessage);
        negativeButton.setText(negativeText);
        positiveButton.setText(positiveText);
        negativeButton.setOnClickListener(clickListener);
        positiveButton.setOnClickListener(clickListener);
        builder.setView(layout);
        return builder.create();
    }
}
