/*
 * Builds the help screen. One entry opens an email chooser for feedback, and two entries swap the
 * activity's main content container to the legal page or back to settings. Each swap reuses a
 * fragment already registered under its tag, or creates a new one when none is found. Each swap is
 * also pushed on the back stack so Back returns here. The shared theme is applied to the root
 * layout every time the screen resumes.
 */
package com.zalrefen.sing.view;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalrefen.sing.R;
import com.zalrefen.sing.LantazoUtils;

/**
 *  This fragment is part of settings category. Implements a User Interface to show legal/copyright information
 *         and feedback etc
 */

public class FragmentHelp extends Fragment {

    /**
     * Log tag for this screen; it is not read anywhere in this class.
     */
    private static final String TAG = "SA_SETTING_HELP";
    /**
     * Root layout, kept so the resume theming and the back-button transition can reach it after
     * onCreateView returns.
     */
    private ConstraintLayout mHelpLayout;

    public FragmentHelp() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_setting_help, container, false);

        mHelpLayout = (ConstraintLayout) view.findViewById(R.id.setting_help_layout);
        ImageButton goBack = (ImageButton) view.findViewById(R.id.go_back_help);
        TextView contact = (TextView) view.findViewById(R.id.contactUs);
        TextView legal = (TextView) view.findViewById(R.id.legal);

        View convertView = inflater.inflate(R.layout.legal, container, false);
        FloatingActionButton backfromLegal = (FloatingActionButton) convertView.findViewById(R.id.backfromLegal);

        contact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto,
                // rather than every app that can share text.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                // Recipient, subject and body are each passed through Uri.encode, so spaces and
                // punctuation in the text cannot break the query string.
                String uriText = "mailto:" + Uri.encode("support@app.example") +
                        "?subject=" + Uri.encode("Feedback") +
                        "&body=" + Uri.encode("Thanks for sending your valuable feedback.");
                Uri uri = Uri.parse(uriText);
                sendIntent.setData(uri);
                // The chooser makes the user pick an app on every click instead of silently using
                // a default one.
                startActivity(Intent.createChooser(sendIntent, "Send Feedback ..."));
            }
        });

        goBack.setOnClickListener(settingBtnClick);
        legal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click can arrive after the fragment has detached, and then getActivity()
                // returns null.
                if(getActivity() == null) return;
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // An existing instance under the same tag is reused, so repeated clicks do not
                // build a new legal page each time.
                Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("FRG_LEGAL");
                if (frag == null) {
                    transaction.replace(R.id.fragmentContent, new FragmentLegal(), "FRG_LEGAL");
                    // Adding the back-stack entry lets the legal page's back button or the system
                    // Back restore this help screen.
                    transaction.addToBackStack("FRG_LEGAL");
                    transaction.commit();
                } else {
                    transaction.replace(R.id.fragmentContent, frag, "FRG_LEGAL");
                    transaction.addToBackStack("FRG_LEGAL");
                    transaction.commit();

                }
            }

        });

        backfromLegal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return view;

    }

    private View.OnClickListener settingBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Layout changes inside mHelpLayout are animated only on devices newer than KitKat;
            // older devices switch without animation.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition(mHelpLayout) ;
            }
            // The id check keeps the listener tied to the go-back button even though it is a
            // shared field.
            if (view.getId() == R.id.go_back_help) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("FRG_SETTINGS");
                if (frag == null) {
                    transaction.replace(R.id.fragmentContent, new FragmentSettings(), "FRG_SETTINGS");
                    transaction.addToBackStack("FRG_SETTINGS");
                    transaction.commit();
                } else {
                    transaction.replace(R.id.fragmentContent, frag, "FRG_SETTINGS");
                    transaction.addToBackStack("FRG_SETTINGS");
                    transaction.commit();

                }
            }

        }
    };

    Dialog dialog;

    @Override
    public void onResume() {
        // The theme is applied before super.onResume, so the layout is already styled when the
        // fragment becomes active.
        LantazoUtils.setTheme(mHelpLayout, getContext()) ;
        super.onResume();
    }

}
