/*
 * Builds the settings menu. onCreateView wires six entries to one click listener, which either
 * swaps a child settings fragment into R.id.fragmentContent, shows a dialog, or asks the host
 * through HomeActivityInterface to show another screen. Audio and system settings open only when
 * HomeActivity.isNormalMode() is true; otherwise a NotifyDialog says they are not available. The
 * version label joins the app name and the cleaned version name, and onResume reapplies the theme
 * background each time the screen comes back.
 */
package app.favorites;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.UserFeedbackDialog;
import app.dialog.NotifyDialog;
import com.zalrefen.sing.Interface.HomeActivityInterface;
import app.lantazo.util.AppUtils;

import com.zalrefen.sing.R;
import com.zalrefen.sing.view.HomeActivity;

public class SettingsFragment extends Fragment {

    public LinearLayout premiumLayout;
    public TextView inventoryView;
    /**
     * Kept as a field because onResume paints the theme background onto it.
     */
    ConstraintLayout rootLayout;
    private HomeActivityInterface fragmentInteractionListener;
    private ScrollView scrollView;

    private String getAppVersion() {

        if (getContext() == null)
            return "";

        String version = "";

        try {
            version = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
            // Strips letters and hyphens from the version name, so "2.3.1-beta" becomes "2.3.1".
            // Returns "" when getContext() is null or the package lookup fails.
            version = version.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            // On a failed lookup the error is logged and the method returns the empty version.
            Log.e("SA_SETTING", e.getMessage());
        }

        return version;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        rootLayout = view.findViewById(R.id.mSettingLayout);
        scrollView = view.findViewById(R.id.sv_settings);
        TextView audioSettingsView = view.findViewById(R.id.audioSettings);
        TextView systemSettingsView = view.findViewById(R.id.systemSettings);
        TextView appearanceView = view.findViewById(R.id.appearance);
        TextView rateAppView = view.findViewById(R.id.rateApp);
        TextView help = view.findViewById(R.id.help);
        inventoryView = view.findViewById(R.id.voInventory);
        premiumLayout = view.findViewById(R.id.voPremium);
        TextView versionView = view.findViewById(R.id.tvAppVersion);

        audioSettingsView.setOnClickListener(clickListener);
        systemSettingsView.setOnClickListener(clickListener);
        rateAppView.setOnClickListener(clickListener);
        help.setOnClickListener(clickListener);
        appearanceView.setOnClickListener(clickListener);
        inventoryView.setOnClickListener(clickListener);

        // For version name "2.3.1-beta" this shows the app name, a space and "2.3.1". An empty
        // version leaves only the name and a trailing space.
        versionView.setText(getResources().getString(R.string.app_name) + " " + getAppVersion());

        // Back does not pop the stack; it asks the host to show the recorder screen.
        view.findViewById(R.id.back).setOnClickListener(view1 -> navigateToRecorder(view1));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference on detach stops this fragment from holding onto the
        // activity.
        fragmentInteractionListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The theme background is applied each time this runs, so changes made in appearance
        // settings show on return. rootLayout comes from onCreateView.
        AppUtils.applyThemeBackground(rootLayout, getContext());
    }

    /**
     * Sets the host reference before any click can use it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement HomeActivityInterface; navigation to the recorder and
        // premium screens depends on it.
        if (context instanceof HomeActivityInterface) {
            fragmentInteractionListener = (HomeActivityInterface) context;
        } else
            throw new RuntimeException(context.toString() + " must implement HomeActivityInterface");
    }

    /**
     * The clicked view is ignored; only the host call matters.
     */
    private void navigateToRecorder(View view) {
        fragmentInteractionListener.showFragment("FRAGMENT_TAG_RECORDER");
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The transition begins before the null-activity check, so layout changes in
            // scrollView animate on every click.
            TransitionManager.beginDelayedTransition(scrollView);

            if (getActivity() == null)
                return;

            FragmentTransaction transaction;
            Fragment fragment;
            FragmentManager fragmentManager;

            switch (view.getId()) {

                case R.id.appearance:
                    transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // An existing fragment found by its tag is reused instead of creating a new
                    // one. Both branches replace the content and add to the back stack under the
                    // same name, so Back returns to this menu.
                    fragment = getActivity().getSupportFragmentManager().findFragmentByTag("FRG_APPEARANCE");

                    if (fragment == null) {
                        transaction.replace(R.id.fragmentContent, new AppearanceSettingsFragment(), "FRG_APPEARANCE");
                        transaction.addToBackStack("FRG_APPEARANCE");
                        transaction.commit();
                    } else {
                        transaction.replace(R.id.fragmentContent, fragment, "FRG_APPEARANCE");
                        transaction.addToBackStack("FRG_APPEARANCE");
                        transaction.commit();
                    }
                    break;

                case R.id.audioSettings:
                    // Audio settings are shown by the host in normal mode; any other mode gets the
                    // notice dialog.
                    if (HomeActivity.isNormalMode())
                        fragmentInteractionListener.showFragment("FRAGMENT_AUDIO_SETTINGS");
                    else {
                        // Tell the user that these settings are not available
                        fragmentManager = getActivity().getSupportFragmentManager();
                        NotifyDialog sessionValidityDialog = NotifyDialog.newInstance(getString(R.string.settings_not_available));
                        // The same dialog tag is used for both blocked entries, so the two notices
                        // share one tag in the fragment manager.
                        sessionValidityDialog.show(fragmentManager, "SessionValidity");
                    }
                    break;

                case R.id.systemSettings:

                    // System settings follow the appearance pattern, but only in normal mode.
                    if (HomeActivity.isNormalMode()) {
                        transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragment = getActivity().getSupportFragmentManager().findFragmentByTag("FRG_SYS_SETTINGS");

                        if (fragment == null) {
                            transaction.replace(R.id.fragmentContent, new SystemSettingsFragment(), "FRG_SYS_SETTINGS");
                            transaction.addToBackStack("FRG_SYS_SETTINGS");
                            transaction.commit();
                        } else {
                            transaction.replace(R.id.fragmentContent, fragment, "FRG_SYS_SETTINGS");
                            transaction.addToBackStack("FRG_SYS_SETTINGS");
                            transaction.commit();
                        }
                    } else {
                        // Tell the user that these settings are not available
                        fragmentManager = getActivity().getSupportFragmentManager();
                        NotifyDialog sessionValidityDialog = NotifyDialog.newInstance(getString(R.string.settings_not_available));
                        sessionValidityDialog.show(fragmentManager, "SessionValidity");
                    }

                    break;

                case R.id.rateApp:
                    //Prompt User Feedback dialog
                    UserFeedbackDialog userFeedbackDialog = UserFeedbackDialog.newInstance(
                            getResources().getString(R.string.enjoying_vo),
                            getResources().getString(R.string.enjoying_vo_no),
                            getResources().getString(R.string.enjoying_vo_yes)
                    );
                    // The three strings are the prompt and its no and yes labels, shown from the
                    // activity's fragment manager.
                    userFeedbackDialog.show(getActivity().getSupportFragmentManager(), "User Feedback");

                    break;

                case R.id.help:
                    transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragment = getActivity().getSupportFragmentManager().findFragmentByTag("FRG_HELP_SETTINGS");

                    // Help uses the same reuse-or-create pattern under its own tag.
                    if (fragment == null) {
                        transaction.replace(R.id.fragmentContent, new HelpFragment(), "FRG_HELP_SETTINGS");
                        transaction.addToBackStack("FRG_HELP_SETTINGS");
                        transaction.commit();
                    } else {
                        transaction.replace(R.id.fragmentContent, fragment, "FRG_HELP_SETTINGS");
                        transaction.addToBackStack("FRG_HELP_SETTINGS");
                        transaction.commit();
                    }
                    break;

                case R.id.voInventory:

                    // The inventory entry goes to the premium screen through the host, not through
                    // a transaction here.
                    fragmentInteractionListener.showFragment("FRG_TAG_PREMIUM");
                    break;

                default:
                    break;
            }
        }
    };

}
