/*
 * Runs a rating prompt as a chain of dialogs in which each step's button labels decide the next
 * step, so the label strings also act as state. Yes on the first prompt leads to a rating prompt
 * and No leads to a feedback prompt. From there the positive answers open the store page or
 * CollectFeedback, and the others just close. The current step's texts are held in static fields
 * written by newInstance and read in onCreateDialog.
 */
package com.zalrefen.sing.dialog;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

public class UserFeedback extends DialogFragment {

    private static String TAG = "UserFeedback";

    /**
     * Static and overwritten by each newInstance call. The click listener compares these exact
     * strings, ignoring case, to choose the next step.
     */
    private static String mFeedBack = "";
    private static String mNegative = "";
    private static String mPositive = "";

    TextView tvFeedback;
    Button btnNegative, btnPositive;

    /**
     * Writes the shared texts and returns a bare fragment; the texts are applied only when
     * onCreateDialog runs.
     */
    public static UserFeedback newInstance(String inputFeedback, String inputNegative, String inputPositive) {
        UserFeedback userFeedback = new UserFeedback();
        mFeedBack = inputFeedback;
        mNegative = inputNegative;
        mPositive = inputPositive;
        return userFeedback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_user_feedback, null);
        tvFeedback = v.findViewById(R.id.inputFeedback);
        btnNegative = v.findViewById(R.id.userNegative);
        btnPositive = v.findViewById(R.id.userPositive);

        tvFeedback.setText(mFeedBack);
        btnNegative.setText(mNegative);
        btnPositive.setText(mPositive);

        btnNegative.setOnClickListener(btnListener);
        btnPositive.setOnClickListener(btnListener);
        builder.setView(v);
        return builder.create();
    }

    private View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.userNegative:
                    // No on the first step, whose label comes from R.string.enjoying_vo_no, chains
                    // to the feedback prompt, whose labels "Not now" and "Ok, why not" are matched
                    // on its clicks. A label that matches no branch does nothing and leaves the
                    // dialog open.
                    if (mNegative.equalsIgnoreCase(getResources().getString(R.string.enjoying_vo_no))) {
                        dismiss();
                        UserFeedback userFeedback = UserFeedback.newInstance("Would you mind giving us some feedback?",
                                "Not now",
                                "Ok, why not");
                        userFeedback.show(getParentFragmentManager(), "User Feedback");
                    } else if (mNegative.equalsIgnoreCase("No, thanks")) {
                        dismiss();
                    } else if (mNegative.equalsIgnoreCase("Not now")) {
                        dismiss();
                    }
                    break;
                case R.id.userPositive:
                    // Yes on the first step chains to the rating prompt, whose labels "No, thanks"
                    // and "Ok, sure" drive its next click.
                    if (mPositive.equalsIgnoreCase(getResources().getString(R.string.enjoying_vo_yes))) {
                        dismiss();
                        UserFeedback userFeedback = UserFeedback.newInstance("How about a rating on the Play Store, then?",
                                "No, thanks",
                                "Ok, sure");
                        userFeedback.show(getParentFragmentManager(), "User Feedback");
                    } else if (mPositive.equalsIgnoreCase("Ok, sure")) {
                        dismiss();
                        // Opens the store listing, then records the review as done.
                        rateVoiceOver();
                    } else if (mPositive.equalsIgnoreCase("Ok, why not")) {
                        dismiss();
                        // Hands over to CollectFeedback on the same fragment manager.
                        CollectFeedback cf = CollectFeedback.newInstance();
                        cf.show(getParentFragmentManager(), "Collect Feedback");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void rateVoiceOver() {
        // Tries the store-app URI scheme first and, if no activity handles it, falls back to the
        // store's web page for the same package id.
        Uri uri = Uri.parse("market://details?id=" + requireActivity().getPackageName());
        Intent i = new Intent(Intent.ACTION_VIEW, uri);

        // NEW_DOCUMENT combined with MULTIPLE_TASK opens the store in its own task instead of on
        // this app's back stack.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(i);
        } catch (ActivityNotFoundException theException) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + requireActivity().getPackageName())));
        }

        // Runs after either the direct launch or the fallback launch.
        appReviewDone();
    }

    private void appReviewDone() {
        // Writes -1 to SaveCount in the private PREFERENCE file; apply() commits the change to
        // disk asynchronously.
        SharedPreferences prefs = requireActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SaveCount", -1);
        editor.apply();
    }
}
