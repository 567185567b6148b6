/*
 * Settings menu that sends each entry to another screen or dialog, shows the app version, and
 * offers recursive deletion of the app's cache directories. A single click listener dispatches on
 * the clicked view's id. Audio and system settings open only when HomeActivity.isNormalMode() is
 * true, and otherwise show a Notification dialog. System settings, help and appearance are swapped
 * into fragmentContent and pushed on the back stack, reusing any fragment already registered under
 * their tag. The audio settings and inventory entries are handed to the host activity through
 * HomeActivityInterface.
 */
package com.zalrefen.sing.view;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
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

import com.zalrefen.sing.Interface.HomeActivityInterface;
import com.zalrefen.sing.R;
import com.zalrefen.sing.LantazoUtils;
import com.zalrefen.sing.dialog.Notification;
import com.zalrefen.sing.dialog.UserFeedback;

import java.io.File;

public class FragmentSettings extends Fragment {

    private static final String TAG = "SA_SETTING";
    private HomeActivityInterface mListener;
    public LinearLayout voPremiumUser;
    /**
     * Opens the premium screen through the host when clicked.
     */
    public TextView voInventory;
    Dialog dialog;
    /**
     * Root layout that LantazoUtils themes on every resume.
     */
    ConstraintLayout mSettingLayout;

    /**
     * Root of the layout transition started on each menu click.
     */
    private ScrollView mLantaZoScrollView;

    public FragmentSettings() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        mSettingLayout = view.findViewById(R.id.mSettingLayout);
        mLantaZoScrollView =  view.findViewById(R.id.sv_settings);

        TextView mRateAppBtn = view.findViewById(R.id.rateApp);
        TextView mHelpBtn = view.findViewById(R.id.help);
        TextView mSettingBtn = view.findViewById(R.id.audioSettings);
        TextView mSystemSettingsBtn = view.findViewById(R.id.systemSettings);
        TextView mAppearanceSettingsBtn = view.findViewById(R.id.appearance);
        voInventory = view.findViewById(R.id.voInventory);
        voPremiumUser = view.findViewById(R.id.voPremium);

        TextView tvAppVersion = view.findViewById(R.id.tvAppVersion);

        mSettingBtn.setOnClickListener(settingBtnClick);
        mSystemSettingsBtn.setOnClickListener(settingBtnClick);
        mRateAppBtn.setOnClickListener(settingBtnClick);
        mHelpBtn.setOnClickListener(settingBtnClick);
        mAppearanceSettingsBtn.setOnClickListener(settingBtnClick);
        voInventory.setOnClickListener(settingBtnClick);

        // Shows the app name followed by the cleaned version, for example "<app name> 1.4.2"; the
        // version part is empty when no context is attached.
        tvAppVersion.setText(getResources().getString(R.string.app_name) + " " + getAppVersion());
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement HomeActivityInterface, because the audio settings and inventory
        // clicks call it; any other host fails here.
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the listener is gone, but clicks return early anyway because getActivity()
        // is null.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, so the layout follows whatever theme LantazoUtils resolves at
        // that moment.
        LantazoUtils.setTheme(mSettingLayout, this.getContext());
    }


    // Return your apps current version name.
    private String getAppVersion() {
        Context context = getContext();
        if (context == null) return "";

        // Stays empty if the package lookup throws.
        String appVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            appVersion = packageInfo.versionName;
            // Removes every ASCII letter and every hyphen; for example, "1.4.2-beta" becomes
            // "1.4.2". Digits, dots and other characters remain.
            appVersion = appVersion.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SA_SETTING", e.getMessage());
        }
        return appVersion;
    }

    /**
     * Deletes the internal cache directory and then the external one, each including the directory
     * itself. Any exception is logged rather than thrown.
     */
    public void clearCache() {
        if (getActivity() == null) return;

        try {
            File dir = getActivity().getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }

            // getExternalCacheDir can return null when external storage is unavailable, hence the
            // null check.
            File extDir = getActivity().getExternalCacheDir();
            if (extDir != null && extDir.isDirectory()) {
                deleteDir(extDir);
            }
        } catch (Exception e) {
            Log.e("SA_SETTING", "Clear Cache " + e);
        }
    }

    /**
     * Depth-first deletion: children are removed before their parent, because File.delete fails on
     * a non-empty directory. It stops at the first failure and returns false, leaving the
     * remaining entries in place. A plain file skips the loop and is deleted directly.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }


    private View.OnClickListener settingBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Animates the layout changes that follow inside the scroll view; it runs only on API
            // levels above KITKAT.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                // 19
                TransitionManager.beginDelayedTransition(mLantaZoScrollView);
            }

            // Every branch below needs the activity's fragment manager.
            if (getActivity() == null) return;

            FragmentTransaction ft;
            Fragment fragment;
            switch (view.getId()) {
                case R.id.audioSettings:

                    // Outside normal mode, this entry and system settings show a
                    // settings-not-available notification instead of opening.
                    if (HomeActivity.isNormalMode()) {
                        mListener.loadFragmentByTag("FRAGMENT_AUDIO_SETTINGS");
                    } else {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Notification notification = Notification.newInstance(getString(R.string.settings_not_available));
                        notification.show(fm, "SessionValidity");
                    }
                    break;

                case R.id.systemSettings:

                    if (HomeActivity.isNormalMode()) {
                        ft = getActivity().getSupportFragmentManager().beginTransaction();
                        fragment = getActivity().getSupportFragmentManager().findFragmentByTag("FRG_SYS_SETTINGS");
                        // An existing fragment under the tag is reused, otherwise a new one is
                        // created. Either way it replaces fragmentContent and is pushed on the
                        // back stack under the same tag, so Back returns to this screen.
                        if (fragment == null) {
                            ft.replace(R.id.fragmentContent, new FragmentSystemSettings(), "FRG_SYS_SETTINGS");
                            ft.addToBackStack("FRG_SYS_SETTINGS");
                            ft.commit();
                        } else {
                            ft.replace(R.id.fragmentContent, fragment, "FRG_SYS_SETTINGS");
                            ft.addToBackStack("FRG_SYS_SETTINGS");
                            ft.commit();
                        }
                    } else {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Notification notification = Notification.newInstance(getString(R.string.settings_not_available));
                        notification.show(fm, "SessionValidity");
                    }

                    break;
                case R.id.rateApp:
                    Resources resources = getResources();
                    // Feedback dialog built from a prompt string and two answer strings taken from
                    // resources.
                    UserFeedback userFeedback = UserFeedback.newInstance(
                            resources.getString(R.string.enjoying_vo),
                            resources.getString(R.string.enjoying_vo_no),
                            resources.getString(R.string.enjoying_vo_yes)
                    );

                    userFeedback.show(getActivity().getSupportFragmentManager(), "User Feedback");
                    break;

                case R.id.help:
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    fragment = getActivity().getSupportFragmentManager().findFragmentByTag("FRG_HELP_SETTINGS");
                    if (fragment == null) {
                        ft.replace(R.id.fragmentContent, new FragmentHelp(), "FRG_HELP_SETTINGS");
                        ft.addToBackStack("FRG_HELP_SETTINGS");
                        ft.commit();
                    } else {
                        ft.replace(R.id.fragmentContent, fragment, "FRG_HELP_SETTINGS");
                        ft.addToBackStack("FRG_HELP_SETTINGS");
                        ft.commit();
                    }
                    break;

                case R.id.appearance:
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    fragment = getActivity().getSupportFragmentManager().findFragmentByTag("FRG_APPEARANCE");
                    if (fragment == null) {
                        ft.replace(R.id.fragmentContent, new FragmentAppearance(), "FRG_APPEARANCE");
                        ft.addToBackStack("FRG_APPEARANCE");
                        ft.commit();
                    } else {
                        ft.replace(R.id.fragmentContent, fragment, "FRG_APPEARANCE");
                        ft.addToBackStack("FRG_APPEARANCE");
                        ft.commit();
                    }
                    break;
                case R.id.voInventory:
                    // The host resolves the tag to the premium screen.
                    mListener.loadFragmentByTag("FRG_TAG_PREMIUM");
                    break;
            }
        }
    };
}
