/*
 * Shows lyric text full-screen as HTML in a WebView and, on Pick, hands the same text back to the
 * host activity through OnCompleteListener; Cancel only closes the dialog.
 */
package com.zalrefen.sing.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

public class ShowLyrics extends DialogFragment {
        private static String TAG = "ShowLyrics";
        private String mLyrics;
        private OnCompleteListener mListener;
        public ShowLyrics() {

        }

        /**
         * Implemented by the host activity, which receives exactly the string that was passed to
         * newInstance.
         */
        public interface OnCompleteListener {
            void onSelectionComplete(String text);
        }

        /**
         * The activity must implement OnCompleteListener, or this cast throws ClassCastException.
         * The text is kept in the arguments, so a dialog that the system recreates still has it.
         */
        public static ShowLyrics newInstance(String text, Activity activity) {
            ShowLyrics dialog = new ShowLyrics();
            dialog.mListener = (OnCompleteListener) activity;
            Bundle args = new Bundle();
            args.putString("lyrics", text);
            dialog.setArguments(args);
            return  dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Read again here: a recreated dialog gets the arguments and its new activity.
            mLyrics = requireArguments().getString("lyrics");
            mListener = (OnCompleteListener) requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setPositiveButton("Pick", (dialog, which) -> {
                        mListener.onSelectionComplete(mLyrics);
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                    });
            View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_show_lyrics, null);
            WebView myWebView = (WebView) v.findViewById(R.id.showlyrics);
            // The text is loaded as HTML, where bare newlines collapse, so each newline becomes
            // <br/>; for example "a\nb" shows on two lines. The lyrics must be non-null or this
            // call throws.
            String formatedText = mLyrics.replaceAll("\\n", "<br/>");
            // Uses an empty base URL and no history URL, with the content declared as UTF-8 HTML.
            myWebView.loadDataWithBaseURL("", formatedText, "text/html", "UTF-8", null);
            builder.setView(v);
            setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            return builder.create();
        }

    }
