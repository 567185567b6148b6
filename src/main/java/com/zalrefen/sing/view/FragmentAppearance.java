/*
 * Shows the appearance settings screen: a countdown switch and a theme picker, both stored in
 * shared preferences. onCreateView reads the stored "Countdown" boolean and "Theme" index and sets
 * the widgets and the static LantazoUtils.mAppNewThemeId to match. It then adds listeners that
 * write changes back with apply(). Picking a theme hides the list, stores its index 0–4 and
 * recreates the activity. onResume applies the theme to the layout and refreshes the label from
 * the activity's preferences file. The host activity must implement HomeActivityInterface, which
 * is used for navigating back.
 */
package com.zalrefen.sing.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.zalrefen.sing.Interface.HomeActivityInterface;
import com.zalrefen.sing.R;
import com.zalrefen.sing.LantazoConstants;
import com.zalrefen.sing.LantazoUtils;
import com.zalrefen.sing.viewmodels.LantazoViewModel;

public class FragmentAppearance extends Fragment {
    private final static String TAG = "FragmentAppearance";
    /**
     * Host activity, set in onAttach and cleared in onDetach; only used to navigate back to the
     * settings screen.
     */
    private HomeActivityInterface mListener;
    private Switch countdownSwitch;
    private TextView tvSelectedTheme;
    /**
     * Stays hidden until the theme row is tapped, and is hidden again after any theme is picked.
     */
    private RadioGroup themeSelectionList;
    private ConstraintLayout mAppearanceLayout;
    private LantazoViewModel mLantazoViewModel;

    public FragmentAppearance() {}

    /**
     * Throws a RuntimeException for hosts that don't implement HomeActivityInterface, so mListener
     * is non-null while the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    /**
     * Handles clicks for both the back button and the theme row, choosing the action by the
     * clicked view's id.
     */
    private View.OnClickListener settingBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On API levels above 19 the next layout change animates, such as the theme list
            // appearing.
            if (Build.VERSION.SDK_INT > 19) {
                TransitionManager.beginDelayedTransition(mAppearanceLayout);
            }
            // When the fragment is detached, neither navigation nor showing the list happens.
            if (getActivity() == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.go_back:
                    mListener.loadFragmentByTag("FRAGMENT_SETTINGS");
                    break;
                case R.id.setTheme:
                    themeSelectionList.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting_appearance, container, false);
        // The view model is scoped to the activity, so its preferences are the same object other
        // screens of that activity use.
        mLantazoViewModel = new ViewModelProvider(getActivity()).get(LantazoViewModel.class);
        mAppearanceLayout = view.findViewById(R.id.setting_appearance_layout);
        ImageButton goBack = view.findViewById(R.id.go_back);
        countdownSwitch = view.findViewById(R.id.countdownSwitch);
        tvSelectedTheme = view.findViewById(R.id.tvSelectedTheme);
        LinearLayout setTheme = view.findViewById(R.id.setTheme);

        setTheme.setOnClickListener(settingBtnClick);
        goBack.setOnClickListener(settingBtnClick);

        SharedPreferences sharedPreferences = mLantazoViewModel.getSharedPreferences();

        // A missing key reads as false, so a fresh install starts with the countdown off.
        boolean countdownOn = sharedPreferences.getBoolean("Countdown", false);
        countdownSwitch.setChecked(countdownOn);
        // The text follows the checked state: checked shows countdown_off, unchecked shows
        // countdown_on; the listener below keeps the same pairing.
        countdownSwitch.setText(countdownOn ? R.string.countdown_off : R.string.countdown_on);
        countdownSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // One editor is created when the listener is built and reused for every toggle;
            // apply() queues the write without blocking the UI thread.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("Countdown", true);
                    editor.apply();
                    buttonView.setChecked(true);
                    countdownSwitch.setText(R.string.countdown_off);
                } else {
                    editor.putBoolean("Countdown", false);
                    editor.apply();
                    buttonView.setChecked(false);
                    countdownSwitch.setText(R.string.countdown_on);
                }
            }
        });

        RadioButton horizonButton = view.findViewById(R.id.themeHorizon);
        RadioButton vanillaSkyButton = view.findViewById(R.id.themeVanillaSky);
        RadioButton velvetOrchidButton = view.findViewById(R.id.themeVelvetOrchid);
        RadioButton yellowLeafButton = view.findViewById(R.id.themeYellowLeaf);
        RadioButton flyingUnicornButton = view.findViewById(R.id.themeFlyingUnicorn);
        themeSelectionList = view.findViewById(R.id.themeList);
        // A missing key gives 0, and any value outside 1–4 also lands in the default branch. For
        // example, a stored 7 checks Horizon and sets mAppNewThemeId to 0.
        int theme = sharedPreferences.getInt("Theme", 0);
        switch (theme) {
            case 4:
                flyingUnicornButton.setChecked(true);
                tvSelectedTheme.setText(R.string.theme_flying_unicorn);
                // Records the active theme index in a static field shared through LantazoUtils.
                LantazoUtils.mAppNewThemeId = 4;
                break;
            default:
                horizonButton.setChecked(true);
                tvSelectedTheme.setText(R.string.theme_horizon);
                LantazoUtils.mAppNewThemeId = 0;
                break;
            case 1:
                vanillaSkyButton.setChecked(true);
                tvSelectedTheme.setText(R.string.theme_vanilla_sky);
                LantazoUtils.mAppNewThemeId = 1;
                break;
            case 2:
                velvetOrchidButton.setChecked(true);
                tvSelectedTheme.setText(R.string.theme_velvet_orchid);
                LantazoUtils.mAppNewThemeId = 2;
                break;
            case 3:
                yellowLeafButton.setChecked(true);
                tvSelectedTheme.setText(R.string.theme_yellow_leaf);
                LantazoUtils.mAppNewThemeId = 3;
                break;
        }

        // This listener is registered only after the stored choice has been checked above, so
        // restoring the saved theme does not cause a write or a recreate.
        themeSelectionList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (Build.VERSION.SDK_INT > 19) {
                    TransitionManager.beginDelayedTransition(mAppearanceLayout);
                }
                // Each radio id maps to the same index 0–4 that the read switch above uses. For
                // example, Yellow Leaf stores 3.
                switch (checkedId) {
                    case R.id.themeHorizon:
                        tvSelectedTheme.setText(R.string.theme_horizon);
                        themeSelectionList.setVisibility(View.GONE);
                        editor.putInt("Theme", 0);
                        editor.apply();
                        break;
                    case R.id.themeVanillaSky:
                        tvSelectedTheme.setText(R.string.theme_vanilla_sky);
                        themeSelectionList.setVisibility(View.GONE);
                        editor.putInt("Theme", 1);
                        editor.apply();
                        break;
                    case R.id.themeVelvetOrchid:
                        tvSelectedTheme.setText(R.string.theme_velvet_orchid);
                        themeSelectionList.setVisibility(View.GONE);
                        editor.putInt("Theme", 2);
                        editor.apply();
                        break;
                    case R.id.themeYellowLeaf:
                        tvSelectedTheme.setText(R.string.theme_yellow_leaf);
                        themeSelectionList.setVisibility(View.GONE);
                        editor.putInt("Theme", 3);
                        editor.apply();
                        break;
                    case R.id.themeFlyingUnicorn:
                        tvSelectedTheme.setText(R.string.theme_flying_unicorn);
                        themeSelectionList.setVisibility(View.GONE);
                        editor.putInt("Theme", 4);
                        editor.apply();
                        break;
                }
                // Runs after every checked change, even for an id not in the switch. It rebuilds
                // the activity, and with it this fragment, which then reads the newly stored
                // index.
                getActivity().recreate();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // The theme is applied to the layout before super.onResume, and the label is refreshed
        // afterwards.
        LantazoUtils.setTheme(mAppearanceLayout, getContext());
        super.onResume();
        updateThemeSelection();
    }

    /**
     * Reads preferences through the activity by LantazoConstants.SHARED_PREF_NAME rather than
     * through the view model. It sets the label, hides the list and writes back the same index it
     * read. A stored value outside 0–4 leaves the label and list untouched.
     */
    private void updateThemeSelection() {
        final FragmentActivity activity = getActivity();
        // Without an activity there are no preferences to read, so nothing is updated.
        if (activity == null) {
            return;
        }
        SharedPreferences sharedPreferences = activity.getSharedPreferences(LantazoConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int theme = sharedPreferences.getInt("Theme", 0);

        switch (theme) {
            case 0:
                tvSelectedTheme.setText(R.string.theme_horizon);
                themeSelectionList.setVisibility(View.GONE);
                editor.putInt("Theme", 0);
                editor.apply();
                break;
            case 1:
                tvSelectedTheme.setText(R.string.theme_vanilla_sky);
                themeSelectionList.setVisibility(View.GONE);
                editor.putInt("Theme", 1);
                editor.apply();
                break;
            case 2:
                tvSelectedTheme.setText(R.string.theme_velvet_orchid);
                themeSelectionList.setVisibility(View.GONE);
                editor.putInt("Theme", 2);
                editor.apply();
                break;
            case 3:
                tvSelectedTheme.setText(R.string.theme_yellow_leaf);
                themeSelectionList.setVisibility(View.GONE);
                editor.putInt("Theme", 3);
                editor.apply();
                break;
            case 4:
                tvSelectedTheme.setText(R.string.theme_flying_unicorn);
                themeSelectionList.setVisibility(View.GONE);
                editor.putInt("Theme", 4);
                editor.apply();
                break;
        }
    }
}
