/*
 * Shows the appearance settings screen and keeps two values in the view model's SharedPreferences
 * in step with its widgets: the boolean "Countdown" behind a switch, and the int "Theme" index 0
 * to 4 behind a radio group. onCreateView reads both values to set the initial checked states, the
 * label text and AppUtils.lastIndex, then installs listeners that write each change back with
 * apply(). A theme pick hides the list again and recreates the host activity. onResume paints the
 * theme background and re-syncs the label through applySavedTheme, and the back button asks the
 * host, which must implement HomeActivityInterface, to show the settings fragment.
 */
package app.favorites;

import android.content.Context;
import android.content.SharedPreferences;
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.zalrefen.sing.R;

import com.zalrefen.sing.Interface.HomeActivityInterface;

import app.lantazo.util.AppConstants;
import app.lantazo.util.AppUtils;

import ui.viewmodel.LantaZoViewModel;

public class AppearanceSettingsFragment extends Fragment {

    private Switch countdownSwitch;
    private LantaZoViewModel viewModel;
    /**
     * Host activity, cast in onAttach and cleared in onDetach; the back button calls showFragment
     * on it, so it is usable only while the fragment is attached.
     */
    private HomeActivityInterface listener;
    /**
     * Radio group holding the five themes; it is hidden after each pick and shown again by the
     * setTheme row.
     */
    private RadioGroup themeList;
    private ConstraintLayout layout;
    private TextView selectedThemeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_appearance, container, false);

        // Scoped to the activity, so this is the same LantaZoViewModel instance that other
        // fragments of that activity get; its getPreferences() supplies the store both listeners
        // below write to.
        viewModel =new ViewModelProvider(getActivity()).get(LantaZoViewModel.class);

        layout = view.findViewById(R.id.setting_appearance_layout);

        ImageButton backButton = view.findViewById(R.id.go_back);
        countdownSwitch = view.findViewById(R.id.countdownSwitch);
        selectedThemeText = view.findViewById(R.id.tvSelectedTheme);
        LinearLayout setTheme = view.findViewById(R.id.setTheme);

        // Both views share clickListener, which tells them apart by view id.
        setTheme.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        final SharedPreferences preferences = viewModel.getPreferences();

        // A missing key reads as false, so on first run the switch starts unchecked.
        boolean countdownEnabled = preferences.getBoolean("Countdown", false);
        countdownSwitch.setChecked(countdownEnabled);

        // The string names are the inverse of the state: checked shows countdown_off and unchecked
        // shows countdown_on. The listener applies the same mapping on each toggle.
        countdownSwitch.setText((countdownEnabled ? R.string.countdown_off : R.string.countdown_on));

        // The anonymous listener creates one Editor when it is registered and reuses it for every
        // toggle; apply() updates the in-memory values at once and writes to disk in the
        // background.
        countdownSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            SharedPreferences.Editor editor = preferences.edit();

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("Countdown", true);
                    editor.apply();

                    // setChecked with the state the button already has fires no change callback,
                    // so this call does not re-enter the listener.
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


        RadioButton themeHorizon;
        RadioButton themeVanillaSky;
        RadioButton themeVelvetOrchid;
        RadioButton themeYellowLeaf;
        RadioButton themeFlyingUnicorn;

        themeHorizon = view.findViewById(R.id.themeHorizon);
        themeVanillaSky = view.findViewById(R.id.themeVanillaSky);
        themeVelvetOrchid = view.findViewById(R.id.themeVelvetOrchid);
        themeYellowLeaf = view.findViewById(R.id.themeYellowLeaf);
        themeFlyingUnicorn = view.findViewById(R.id.themeFlyingUnicorn);

        // The group's listener is registered only after the setChecked calls below, so restoring
        // the saved theme neither writes the preference nor recreates the activity.
        themeList = view.findViewById(R.id.themeList);

        // Any stored value other than 1 to 4, including the default 0 for a missing key, takes the
        // default branch and selects Horizon.
        int savedTheme = preferences.getInt("Theme", 0);
        switch (savedTheme) {
            default:
                themeHorizon.setChecked(true);
                selectedThemeText.setText(R.string.theme_horizon);
                // Example: a stored 3 checks Yellow Leaf, shows its label and sets lastIndex to 3.
                AppUtils.lastIndex = 0;
                break;

            case 1:
                themeVanillaSky.setChecked(true);
                selectedThemeText.setText(R.string.theme_vanilla_sky);
                AppUtils.lastIndex = 1;
                break;

            case 2:
                themeVelvetOrchid.setChecked(true);
                selectedThemeText.setText(R.string.theme_velvet_orchid);
                AppUtils.lastIndex = 2;
                break;

            case 3:
                themeYellowLeaf.setChecked(true);
                selectedThemeText.setText(R.string.theme_yellow_leaf);
                AppUtils.lastIndex = 3;
                break;

            case 4:
                themeFlyingUnicorn.setChecked(true);
                selectedThemeText.setText(R.string.theme_flying_unicorn);
                AppUtils.lastIndex = 4;
                break;
        }

        themeList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            SharedPreferences.Editor editor = preferences.edit();

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                TransitionManager.beginDelayedTransition(layout);
                // Radio ids map to the same indices the restore switch reads back: Horizon 0,
                // Vanilla Sky 1, Velvet Orchid 2, Yellow Leaf 3, Flying Unicorn 4.
                switch (checkedId) {
                    case R.id.themeHorizon:
                        selectedThemeText.setText(R.string.theme_horizon);
                        themeList.setVisibility(View.GONE);
                        editor.putInt("Theme", 0);
                        editor.apply();
                        break;

                    case R.id.themeVanillaSky:
                        selectedThemeText.setText(R.string.theme_vanilla_sky);
                        themeList.setVisibility(View.GONE);
                        editor.putInt("Theme", 1);
                        editor.apply();
                        break;

                    case R.id.themeVelvetOrchid:
                        selectedThemeText.setText(R.string.theme_velvet_orchid);
                        themeList.setVisibility(View.GONE);
                        editor.putInt("Theme", 2);
                        editor.apply();
                        break;

                    case R.id.themeYellowLeaf:
                        selectedThemeText.setText(R.string.theme_yellow_leaf);
                        themeList.setVisibility(View.GONE);
                        editor.putInt("Theme", 3);
                        editor.apply();
                        break;

                    case R.id.themeFlyingUnicorn:
                        selectedThemeText.setText(R.string.theme_flying_unicorn);
                        themeList.setVisibility(View.GONE);
                        editor.putInt("Theme", 4);
                        editor.apply();
                        break;
                }
                // Runs after every check change, including an id matched by no case; because
                // apply() has already updated the in-memory preferences, reads made after the
                // recreate see the new index.
                getActivity().recreate();
            }
        });

        return view;
    }

    /**
     * Shared by the back button and the theme row. The transition is started before the detached
     * check, and the method returns without acting when there is no activity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TransitionManager.beginDelayedTransition(layout);
            if (getActivity() == null) { return; }

            int id = v.getId();
            switch (id) {
                case R.id.go_back:
                    // Navigation is delegated to the host by a tag string.
                    listener.showFragment("FRAGMENT_SETTINGS");
                    break;

                case R.id.setTheme:
                    // Reopens the theme list that the last pick hid.
                    themeList.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference taken in onAttach.
        listener = null;
    }

    @Override
    public void onResume() {
        // The background is applied before super.onResume(), and the stored theme is reflected in the
        // views afterwards.
        AppUtils.applyThemeBackground(layout, getContext());
        super.onResume();
        applySavedTheme();
    }

    /**
     * Reads "Theme" from the preferences file named by AppConstants.preferencesName, then updates
     * the label and list visibility. Returns early when getActivity() returns null.
     */
    private void applySavedTheme() {
        Context  context = getActivity();

        if (context == null) return ;

        // Opens the store by name from the activity context rather than through the view model's
        // getPreferences(); both paths see the same values only when that method returns this same
        // file.
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int savedTheme = preferences.getInt("Theme",0);

        // Unlike the restore in onCreateView there is no default branch, so a value outside 0 to 4
        // leaves the label and the list visibility as they were. Each case writes back the value
        // it just read, so the stored index stays the same.
        switch (savedTheme) {
            case 0:
                selectedThemeText.setText(R.string.theme_horizon);
                themeList.setVisibility(View.GONE);
                editor.putInt("Theme", 0);
                editor.apply();
                break;

            case 1:
                selectedThemeText.setText(R.string.theme_vanilla_sky);
                themeList.setVisibility(View.GONE);
                editor.putInt("Theme", 1);
                editor.apply();
                break;

            case 2:
                selectedThemeText.setText(R.string.theme_velvet_orchid);
                themeList.setVisibility(View.GONE);
                editor.putInt("Theme", 2);
                editor.apply();
                break;

            case 3:
                selectedThemeText.setText(R.string.theme_yellow_leaf);
                themeList.setVisibility(View.GONE);
                editor.putInt("Theme", 3);
                editor.apply();
                break;

            case 4:
                selectedThemeText.setText(R.string.theme_flying_unicorn);
                themeList.setVisibility(View.GONE);
                editor.putInt("Theme", 4);
                editor.apply();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement HomeActivityInterface; any other host fails here with a
        // RuntimeException naming it.
        if (context instanceof HomeActivityInterface) {

            listener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException
                    (context.toString() + " must implement HomeActivityInterface");
        }
    }

}
