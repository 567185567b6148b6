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
import androidx.fragment.app.m_2;
import androidx.fragment.app.u_2;

import app.dialog.FeedbackDialog2;
import app.dialog.NotifyDialog;
import app.listener.OnFragmentInteractionListener;
import app.lantazo.util.AppUtils;

import com.zalrefen.sing.R;
import com.zalrefen.sing.view.HomeActivity;

public class SettingsFragment extends Fragment {

    public LinearLayout premiumLayout;
    public TextView inventoryView;
    ConstraintLayout rootLayout;
    private OnFragmentInteractionListener fragmentInteractionListener;
    private ScrollView scrollView;

    private String getAppVersion() {

        if (y() == null)
            return "";

        String version = "";

        try {
            version = y().getPackageManager()
                    .getPackageInfo(y().getPackageName(), 0).versionName;
            // Strips letters and hyphens from the version name, so "2.3.1-beta" becomes "2.3.1".
            // Returns "" when y() is null or the package lookup fails.
            version = version.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SA_SETTING", e.getMessage());
        }

        return version;
    }

    @Override
    public View E0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        rootLayout = (ConstraintLayout) view.findViewById(R.id.mSettingLayout);
        scrollView = (ScrollView) view.findViewById(R.id.sv_settings);
        TextView audioSettingsView = (TextView) view.findViewById(R.id.audioSettings);
        TextView systemSettingsView = (TextView) view.findViewById(R.id.systemSettings);
        TextView appearanceView = (TextView) view.findViewById(R.id.appearance);
        TextView rateAppView = (TextView) view.findViewById(R.id.rateApp);
        TextView help = (TextView) view.findViewById(R.id.help);
        inventoryView = (TextView) view.findViewById(R.id.voInventory);
        premiumLayout = (LinearLayout) view.findViewById(R.id.voPremium);
        TextView versionView = (TextView) view.findViewById(R.id.tvAppVersion);

        audioSettingsView.setOnClickListener(clickListener);
        systemSettingsView.setOnClickListener(clickListener);
        rateAppView.setOnClickListener(clickListener);
        help.setOnClickListener(clickListener);
        appearanceView.setOnClickListener(clickListener);
        inventoryView.setOnClickListener(clickListener);

        versionView.setText(U().getString(R.string.app_name) + " " + getAppVersion());

        view.findViewById(R.id.back).setOnClickListener(view1 -> navigateToRecorder(view1));
        return view;
    }

    @Override
    public void I0() {
        super.I0();
        fragmentInteractionListener = null;
    }

    @Override
    public void V0() {
        super.V0();
        // The theme background is applied each time this runs, so changes made in appearance
        // settings show on return. rootLayout comes from E0.
        AppUtils.applyThemeBackground(rootLayout, y());
    }

    @Override
    public void x0(Context context) {
        super.x0(context);

        // The host must implement OnFragmentInteractionListener; navigation to the recorder and
        // premium screens depends on it.
        if (context instanceof OnFragmentInteractionListener) {
            fragmentInteractionListener = (OnFragmentInteractionListener) context;
        } else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        super.x0(context);
    }

    private void navigateToRecorder(View view) {
        fragmentInteractionListener.showFragment("FRAGMENT_TAG_RECORDER");
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The transition is started before the null check, so it still begins on the scroll
            // view even when the click is then ignored.
            TransitionManager.beginDelayedTransition(scrollView);

            if (p() == null)
                return;

            u_2 fragTrans;
            Fragment fragment;
            m_2 mFragManager;

            switch (view.getId()) {

                case R.id.appearance:
                    fragTrans = p().S().l();
                    fragment = p().S().g0("FRG_APPEARANCE");

                    // An existing fragment with this tag is reused instead of creating a new one.
                    // Adding the transaction to the back stack under the same tag lets back return
                    // to settings.
                    if (fragment == null) {
                        fragTrans.o(R.id.fragmentContent, new AppearanceSettingsFragment(), "FRG_APPEARANCE");
                        fragTrans.f("FRG_APPEARANCE");
                        fragTrans.g();
                    } else {
                        fragTrans.o(R.id.fragmentContent, fragment, "FRG_APPEARANCE");
                        fragTrans.f("FRG_APPEARANCE");
                        fragTrans.g();
                    }
                    break;

                case R.id.audioSettings:
                    if (HomeActivity.isNormalMode())
                        fragmentInteractionListener.showFragment("FRAGMENT_AUDIO_SETTINGS");
                    else {
                        // Tell the user that these settings are not available
                        mFragManager = p().S();
                        NotifyDialog sessionValidityDialog = NotifyDialog.newInstance(a0(R.string.settings_not_available));
                        sessionValidityDialog.m2(mFragManager, "SessionValidity");
                    }
                    break;

                case R.id.systemSettings:

                    // System settings, like audio settings, open only in normal mode; otherwise a
                    // notice dialog appears and no fragment is shown.
                    if (HomeActivity.isNormalMode()) {
                        fragTrans = p().S().l();
                        fragment = p().S().g0("FRG_SYS_SETTINGS");

                        if (fragment == null) {
                            fragTrans.o(R.id.fragmentContent, new SystemSettingsFragment(), "FRG_SYS_SETTINGS");
                            fragTrans.f("FRG_SYS_SETTINGS");
                            fragTrans.g();
                        } else {
                            fragTrans.o(R.id.fragmentContent, fragment, "FRG_SYS_SETTINGS");
                            fragTrans.f("FRG_SYS_SETTINGS");
                            fragTrans.g();
                        }
                    } else {
                        // Tell the user that these settings are not available
                        mFragManager = p().S();
                        NotifyDialog sessionValidityDialog = NotifyDialog.newInstance(a0(R.string.settings_not_available));
                        sessionValidityDialog.m2(mFragManager, "SessionValidity");
                    }

                    break;

                case R.id.rateApp:
                    //Prompt User Feedback dialog
                    FeedbackDialog2 userFeedbackDialog2 = FeedbackDialog2.newInstance(
                            U().getString(R.string.enjoying_vo),
                            U().getString(R.string.enjoying_vo_no),
                            U().getString(R.string.enjoying_vo_yes)
                    );
                    userFeedbackDialog2.m2(p().S(), "User Feedback");

                    break;

                case R.id.help:
                    fragTrans = p().S().l();
                    fragment = p().S().g0("FRG_HELP_SETTINGS");

                    if (fragment == null) {
                        fragTrans.o(R.id.fragmentContent, new HelpFragment(), "FRG_HELP_SETTINGS");
                        fragTrans.f("FRG_HELP_SETTINGS");
                        fragTrans.g();
                    } else {
                        fragTrans.o(R.id.fragmentContent, fragment, "FRG_HELP_SETTINGS");
                        fragTrans.f("FRG_HELP_SETTINGS");
                        fragTrans.g();
                    }
                    break;

                case R.id.voInventory:

                    // The premium screen is reached through the host listener, not through a
                    // fragment transaction like the other entries.
                    fragmentInteractionListener.showFragment("FRG_TAG_PREMIUM");
                    break;

                default:
                    break;
            }
        }
    };

}
