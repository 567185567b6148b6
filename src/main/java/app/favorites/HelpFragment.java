/*
 * Shows the help screen with three actions: a contact row that opens an email composer, a legal
 * row that navigates to LegalFragment, and a back button that returns to the settings fragment.
 * Both navigation paths look for an existing fragment by tag in the activity's support fragment
 * manager and reuse it if found, otherwise create a new one. Either way they replace the content
 * of R.id.fragmentContent and add the step to the back stack. onResume paints the theme background
 * on the root layout.
 */
package app.favorites;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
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

import app.lantazo.util.AppUtils;

public class HelpFragment extends Fragment {

    private ConstraintLayout layout;
    Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_help, container, false);

        layout = view.findViewById(R.id.setting_help_layout);

        ImageButton backButton = view.findViewById(R.id.go_back_help);
        TextView contactUs = view.findViewById(R.id.contactUs);
        final TextView legal = view.findViewById(R.id.legal);
        View legalView = inflater.inflate(R.layout.legal, container, false);

        FloatingActionButton backfromLegal = legalView.findViewById(R.id.backfromLegal);

        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: URI offers only apps that handle that scheme.
                // Recipient, subject and body are each passed through Uri.encode so that spaces
                // and punctuation survive as URI parts.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                String uriText = "mailto:" + Uri.encode("feedback@app.example") +
                        "?subject=" + Uri.encode("Feedback") +
                        "&body=" + Uri.encode("Thanks for sending your valuable feedback.");
                Uri uri = Uri.parse(uriText);
                intent.setData(uri);
                // createChooser shows the app picker each time instead of a remembered default.
                startActivity(Intent.createChooser(intent, "Send Feedback ..."));
            }
        });

        backButton.setOnClickListener(backClickListener);

        legal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment manager is reached through the activity, so a detached fragment
                // does nothing here.
                if (getActivity() == null) { return; }

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("FRG_LEGAL");

                // Reusing the tagged instance avoids building a second LegalFragment. Both
                // branches commit the same replace and back-stack entry, so pressing back returns
                // to this screen.
                if (fragment == null) {
                    transaction.replace(R.id.fragmentContent, new LegalFragment(), "FRG_LEGAL");
                    transaction.addToBackStack("FRG_LEGAL");
                    transaction.commit();

                } else {
                    transaction.replace(R.id.fragmentContent, fragment, "FRG_LEGAL");
                    transaction.addToBackStack("FRG_LEGAL");
                    transaction.commit();
                }
            }
        });

        backfromLegal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return view;
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This listener has no detached check, so getActivity() must be non-null when the
            // button is pressed.
            TransitionManager.beginDelayedTransition(layout);

            int id = v.getId();
            switch (id) {
                case R.id.go_back_help:
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                    // Follows the same pattern for settings: the "FRAGMENT_SETTINGS" fragment is reused
                    // when present, else a new SettingsFragment is created.
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS");

                    if (fragment == null) {
                        transaction.replace(R.id.fragmentContent, new SettingsFragment(), "FRAGMENT_SETTINGS");
                        // The back-stack entry is named FRG_SETTINGS while the fragment tag is
                        // FRAGMENT_SETTINGS; popping the back stack by name needs the former, and
                        // finding the fragment by tag needs the latter.
                        transaction.addToBackStack("FRG_SETTINGS");
                        transaction.commit();

                    } else {
                        transaction.replace(R.id.fragmentContent, fragment, "FRAGMENT_SETTINGS");
                        transaction.addToBackStack("FRG_SETTINGS");
                        transaction.commit();
                    }
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        // The theme background is applied before super.onResume(), as in the other settings screens.
        AppUtils.applyThemeBackground(layout, getContext());
        super.onResume();
    }
}
