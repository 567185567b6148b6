/*
 * Hosts the app's screens as fragments in one container and picks which to show from AppUtils'
 * session state. Loading the class first loads the native audio libraries. onCreate then applies
 * the stored theme and end-of-track choice, sets up the view model and, for non-premium users, the
 * banner and interstitial ads. Each onResume registers the headset receiver, which keeps the
 * static headsetConnected flag current, and shows the fragment for the session state again;
 * onPause unregisters the receiver. The back key shows an exit or delete-session dialog instead of
 * popping fragments.
 */
package com.zalrefen.sing.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.zalrefen.sing.LantaZoSettings;
import com.zalrefen.sing.R;

import ads.AdManager;
import ads.AdState;
import ads.InterstitialAdManager;
import app.dialog.DeleteSessionDialog;
import app.dialog.ExitAppDialog;
import app.favorites.AudioDetailsFragment;
import app.favorites.AudioSettingsFragment;
import app.favorites.EditorFragment;
import app.favorites.LibraryFragment;
import app.favorites.PremiumFragment;
import app.favorites.RecorderFragment;
import app.favorites.SettingsFragment;
import app.favorites.TrackSelectionFragment;
import app.favorites.VoiceResultFragment;
import com.zalrefen.sing.Interface.HomeActivityInterface;
import app.lantazo.util.AppConstants;
import app.lantazo.util.AppUtils;
import ui.viewmodel.LantaZoViewModel;

public class HomeActivity extends AppCompatActivity implements HomeActivityInterface {
    /**
     * HeadsetReceiver writes this flag, and it is static so other classes can read it without an
     * activity reference. volatile makes a new value visible to readers on other threads.
     */
    public volatile static boolean headsetConnected;
    /**
     * Only the static block sets this, when SuperpoweredLibrary fails to load; otherwise it stays
     * false.
     */
    public static boolean nativeLibraryMissing;
    private FrameLayout adContainer;
    private LantaZoViewModel viewModel;
    private HeadsetReceiver headsetReceiver;

    static {
        // Both libraries share one try, so if SuperpoweredLibrary fails, mp3lame is not attempted.
        // A failure whose message names SuperpoweredLibrary only sets the flag; any other link
        // error is rethrown and class loading fails.
        try {
            System.loadLibrary("SuperpoweredLibrary");
            System.loadLibrary("mp3lame");
        } catch (UnsatisfiedLinkError exception) {
            if (exception.getMessage().contains("SuperpoweredLibrary")) {
                nativeLibraryMissing = true;
            } else {
                throw exception;
            }
        }
        //enable support for vector drawable animation
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Session states 1 (recording) and 3 (editor) count as not normal. onBackPressed makes the
     * same test to choose its dialog.
     */
    public static boolean isNormalMode() {
        return AppUtils.getSessionState() != 1 && AppUtils.getSessionState() != 3;
    }

    /**
     * Called from every onResume, so the fragment for the current session state is shown again
     * each time the activity comes back.
     */
    private void showFragmentForState() {
        if (AppUtils.getSessionState() == 3) {
            showFragment("FRAGMENT_TAG_EDITOR");
        } else if (AppUtils.getSessionState() == 4) {
            showFragment("FRAGMENT_TAG_SHOWROOM");
        } else {
            showFragment("FRAGMENT_TAG_RECORDER");
        }
    }

    @Override
    public void showFragment(String tag) {
        Fragment fragment;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // An existing fragment with this tag, such as one kept on the back stack, is reused
        // instead of being built again.
        Fragment f = fm.findFragmentByTag(tag);
        if (f == null) {
            //do not create new fragment for existing fragment
            switch (tag) {
                case "FRAGMENT_SETTINGS":
                    fragment = new SettingsFragment();
                    break;
                case "FRG_TAG_PREMIUM":
                    fragment = new PremiumFragment();
                    break;
                case "FRAGMENT_AUDIO_SETTINGS":
                    fragment = new AudioSettingsFragment();
                    break;
                case "FRAGMENT_TAG_RECORDER":
                    fragment = new RecorderFragment();
                    break;
                case "FRAGMENT_TAG_EDITOR":
                    fragment = new EditorFragment();
                    break;
                case "FRAGMENT_TAG_LIBRARY":
                    fragment = new LibraryFragment();
                    break;
                case "FRAGMENT_TAG_LIBRARY_AUDIO":
                    fragment = new AudioDetailsFragment();
                    break;
                case "FRAGMENT_TAG_SHOWROOM":
                    fragment = new VoiceResultFragment();
                    break;
                case "FRAGMENT_TAG_SA_IMPORT":
                    fragment = new TrackSelectionFragment();
                    break;
                default:
                    fragment = null;
            }
            // An unknown tag logs and returns without committing the transaction, so the screen
            // stays as it was.
            if (fragment == null) {
                Log.e("HomeActivity", "Failed to create fragment");
                return;
            }
            // The tag is both the fragment tag and the back-stack name, so a later
            // findFragmentByTag with the same tag finds this fragment. The fade is set before
            // the replace, as animations apply only to the operations added after them.
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.replace(R.id.fragmentContent, fragment, tag);
            fragmentTransaction.addToBackStack(tag);
            // commitAllowingStateLoss lets the commit run even after the activity has saved its
            // state, but the change can then be lost if the activity is restored from that state.
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            // Reusing a fragment still adds another back-stack entry on every call.
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.replace(R.id.fragmentContent, f, tag);
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // Same test as isNormalMode(): other states ask whether to exit, while session states 1 and
        // 3 ask about deleting the session.
        if (AppUtils.getSessionState() != 3 && AppUtils.getSessionState() != 1) {
            FragmentManager fm = getSupportFragmentManager();
            // super.onBackPressed is not called, so the back key never pops the fragment back
            // stack; leaving goes through one of the two dialogs.
            ExitAppDialog.newInstance().show(fm, "Exit LantaZo");
        } else {
            FragmentManager fm = getSupportFragmentManager();
            DeleteSessionDialog.newInstance().show(fm, "Delete Session");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(AppConstants.preferencesName, MODE_PRIVATE);
        // The theme index defaults to 0 when none is stored. It is set before applyCurrentTheme
        // and setContentView so the layout inflates with that theme.
        AppUtils.themeIndex = prefs.getInt("Theme", 0);
        // The stored end-of-track choice (0 continue, 1 stop, 2 loop) sets the recorder's flags.
        LantaZoSettings.setKaraokeOnStop(prefs.getInt("key_karaoke_on_stop", 2));
        AppUtils.applyCurrentTheme(this);
        setContentView(R.layout.activity_main);
        // The view model is scoped to this activity, so the same instance comes back after a
        // configuration change.
        viewModel = new ViewModelProvider(this).get(LantaZoViewModel.class);
        adContainer = findViewById(R.id.ad_view_container);
        // Premium status is read once here to decide whether the ad managers are set up at all;
        // onResume can only hide the container.
        if (!viewModel.isPremiumUser()) {
            AdManager.getInstance().init(this);
            AdManager.getInstance().showBanner(this, adContainer);
            InterstitialAdManager.getInstance().load(this);
        } else {
            adContainer.setVisibility(View.GONE);
        }
        AdState.lastShownTime = 0;
        // An empty builder enables no checks, so this replaces any earlier VM policy with one that
        // detects nothing.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // Created once per activity; it is registered in onResume and unregistered in onPause.
        headsetReceiver = new HeadsetReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is swallowed here.
        try {
            unregisterReceiver(headsetReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered on every resume and removed on every pause, so headsetConnected is updated
        // only while the activity is in the foreground.
        registerReceiver(headsetReceiver, filter);
        showFragmentForState();
        // Hides the banner if the user has become premium. A user who stops being premium gets no
        // ads until onCreate runs again.
        if (viewModel.isPremiumUser()) {
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAd() {
        // Premium users never see an interstitial; for others, InterstitialAdManager decides what
        // is shown.
        if (viewModel.isPremiumUser()) {
            return;
        }
        InterstitialAdManager.getInstance().show(this);
    }

    /**
     * A static nested class holds no reference to the activity and writes only the static flag.
     */
    private static class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The state extra is 1 when a headset is plugged in and 0 when it is unplugged. A
                // missing extra reads as -1, so anything but 1 counts as not connected.
                headsetConnected = intent.getIntExtra("state", -1) == 1;
            }
        }
    }
}
