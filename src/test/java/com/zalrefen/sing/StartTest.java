/*
 * Robolectric tests of the app's start. They cover what the Application sets up, the splash
 * screen's onboarding swipes and permission rationale, and how HomeActivity handles the stored
 * theme, the session state, headset broadcasts, ads, the back button and the app-open ad. The
 * static helpers swipeLeft, pageTitle, firstRunToRationale and adShowingOver are package-visible
 * so other tests can reuse them. Going to the background and back is simulated by sending events
 * to ProcessLifecycleOwner's LifecycleRegistry. Before the app-open ad test relies on those
 * events, onlyThisAppsManager removes managers left over from earlier tests' Applications.
 */
package com.zalrefen.sing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.AdView;
import com.zalrefen.sing.adsManager.AppOpenManager;
import com.zalrefen.sing.view.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.favorites.EditorFragment;
import app.favorites.RecorderFragment;
import app.favorites.VoiceResultFragment;
import app.lantazo.util.AppUtils;
import ui.viewmodel.LantaZoViewModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void newProcess() {
        AppStart.newProcess();
    }

    @Test
    public void applicationMakesTheSilentChannelAndTheAppOpenManager() {
        // The channel with this id must exist once the Application is created, with high
        // importance, no sound and no vibration.
        NotificationChannel channel = AppStart.app().getSystemService(NotificationManager.class)
                .getNotificationChannel("com.zalrefen.sing.NotificationId");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
        // The static field is read by reflection and must already hold an AppOpenManager.
        assertTrue(ReflectionHelpers.getStaticField(LantaZoApplication.class, "appOpenManager") instanceof AppOpenManager);
    }

    /** A user's left swipe across the onboarding screen. */
    static void swipeLeft(SplashActivity splash) {
        View root = splash.findViewById(R.id.onboardingRootView);
        long t = SystemClock.uptimeMillis();
        // The gesture starts at 90% of the width at mid-height and moves left by 150, 300 and 450
        // pixels at 10 ms steps, lifting at 40 ms: a fast 450-pixel fling to the left.
        float y = root.getHeight() / 2f, x = root.getWidth() * 0.9f;
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - 150 * i, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - 450, y, 0));
        // Two seconds of main-looper time let the page change and any work it posts finish before
        // the caller looks at the page.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** The title of the onboarding page on screen. */
    static CharSequence pageTitle(SplashActivity splash) {
        ViewGroup texts = splash.findViewById(R.id.onboardingContentTextContainer);
        // The last child of the text container is taken as the page on screen, and its first child
        // as the title.
        ViewGroup page = (ViewGroup) texts.getChildAt(texts.getChildCount() - 1);
        return ((TextView) page.getChildAt(0)).getText();
    }

    /** The first run up to the rationale dialog: the three onboarding pages, swiped through. */
    static SplashActivity firstRunToRationale(ActivityController<SplashActivity> splash) {
        SplashActivity activity = splash.get();
        // There is one pager icon per onboarding page.
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.onboardingPagerIconsContainer)).getChildCount());
        for (String title : new String[]{"Audio Recorder", "LantaZo", "Creative Studio"}) {
            assertEquals(title, pageTitle(activity).toString());
            // The rationale must not appear before the third swipe, and it must be showing right
            // after it.
            assertNull(AppStart.dialog(activity, "PermissionRational"));
            swipeLeft(activity);
        }
        assertTrue(AppStart.dialog(activity, "PermissionRational").isShowing());
        return activity;
    }

    @Test
    public void firstRunOnboardsAsksAndOpensHomeWhateverTheAnswer() {
        AppStart.startProcess();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = firstRunToRationale(controller);

        // Accepting the rationale leads to a permission request with code 2, read from the
        // activity the controller holds after idling.
        AppStart.dialog(splash, "PermissionRational").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        splash = controller.get();
        assertEquals(2, shadowOf(splash).getLastRequestedPermission().requestCode);

        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // Every permission is answered as denied, yet Home still opens, the splash finishes and
        // the app folder is created.
        splash.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(SplashActivity.getLantaZoFolder(splash).isDirectory());
        // The folder's name is fixed, whatever the permission answers were.
        assertEquals("LantaZo_File", SplashActivity.getLantaZoFolder(splash).getName());
    }

    @Test
    public void rationaleContactUsWritesAnEmail() {
        AppStart.startProcess();
        SplashActivity splash = firstRunToRationale(Robolectric.buildActivity(SplashActivity.class).setup());
        // The rationale's negative button is the contact button: it starts a chooser around a
        // SENDTO mailto intent.
        AppStart.dialog(splash, "PermissionRational").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        Intent chooser = shadowOf(splash).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:"));
    }

    @Test
    public void laterRunWithPermissionsGoesStraightHome() {
        AppStart.startProcess();
        AppStart.grantPermissions();
        // commit, not apply, writes the flags synchronously, so they are in place before the
        // splash activity is built. With permissions granted and onboarding done, no permission is
        // requested.
        AppStart.app().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putBoolean("USER_ONBOARDING_DONE", true).putBoolean("isFirstRun", false).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void homeAppliesTheStoredTheme() {
        // Theme 2 maps to the VelvetOrchid style; it is committed before Home is launched.
        AppStart.app().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("Theme", 2).commit();
        HomeActivity home = AppStart.launchHome().get();
        assertEquals(R.style.AppTheme_VelvetOrchid, (int) shadowOf(home).callGetThemeResId());
    }

    @Test
    public void homeShowsTheScreenOfTheSessionState() {
        // With no session state set, Home shows the recorder. State 3 shows the editor and state 4
        // the voice result screen, each checked in a freshly launched Home.
        assertTrue(AppStart.shown(AppStart.launchHome().get()) instanceof RecorderFragment);
        AppUtils.setSessionState(3);
        assertTrue(AppStart.shown(AppStart.launchHome().get()) instanceof EditorFragment);
        AppUtils.setSessionState(4);
        assertTrue(AppStart.shown(AppStart.launchHome().get()) instanceof VoiceResultFragment);
    }

    @Test
    public void homeTracksTheHeadsetPlug() {
        AppStart.launchHome();
        // The "state" extra drives the static flag: 1 sets headsetConnected and 0 clears it, and
        // idling lets the broadcast be delivered.
        AppStart.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppStart.idle();
        assertTrue(HomeActivity.headsetConnected);
        AppStart.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppStart.idle();
        assertFalse(HomeActivity.headsetConnected);
    }

    static boolean adShowingOver(HomeActivity home) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && c != home) c = ((ContextWrapper) c).getBaseContext();
            // Only a dialog that is showing and tied to this activity counts, so dismissed dialogs
            // and those of other activities are ignored.
            if (d.isShowing() && c == home) return true;
        }
        return false;
    }

    @Test
    public void nonPremiumUserGetsTheBannerAndAPreloadedInterstitial() {
        ActivityController<HomeActivity> controller = AppStart.launchHome();
        HomeActivity home = controller.get();
        FrameLayout container = home.findViewById(R.id.ad_view_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(container.getChildAt(0) instanceof AdView);
        // The banner is an AdView placed as the container's first child; the text of its own first
        // child is checked.
        assertEquals("Ad", ((TextView) ((AdView) container.getChildAt(0)).getChildAt(0)).getText().toString());
        // For a user who is not premium, an interstitial is already loaded, so showAd puts a
        // dialog over Home at once.
        home.showAd();
        assertTrue(adShowingOver(home));
        ShadowDialog.getLatestDialog().dismiss();
        AppStart.idle();

        // Premium is unlocked through the activity's view model, and the old Home is destroyed
        // before a new one is launched. The new one leaves the container hidden and empty and
        // shows no ad.
        new ViewModelProvider(home).get(LantaZoViewModel.class).unlockFeature("premiumuser");
        controller.pause().stop().destroy();
        HomeActivity premium = AppStart.launchHome().get();
        container = premium.findViewById(R.id.ad_view_container);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        premium.showAd();
        assertFalse(adShowingOver(premium));
    }

    @Test
    public void backAsksToExitAndExitClearsTheRecoverFlagAndCache() throws Exception {
        HomeActivity home = AppStart.launchHome().get();
        SharedPreferences prefs = home.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("RecoverEditor", true).commit();
        assertTrue(new File(home.getCacheDir(), "take.wav").createNewFile());

        home.onBackPressed();
        AppStart.idle();
        AlertDialog exit = AppStart.dialog(home, "Exit LantaZo");
        // The rating view starts the store listing by its market URL and leaves the exit dialog
        // open.
        exit.findViewById(R.id.rating).performClick();
        assertEquals("market://details?id=com.zalrefen.sing", shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(exit.isShowing());

        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // The flag is read with a default of true, so it must be stored as false, not merely
        // absent.
        assertFalse(prefs.getBoolean("RecoverEditor", true));
        // Exit empties the cache directory, including the file created above.
        assertEquals(0, home.getCacheDir().listFiles().length);
        assertTrue(home.isFinishing());
    }

    @Test
    public void backInTheEditorAsksToDeleteTheSessionAndReturnsToTheRecorder() {
        AppUtils.setSessionState(3);
        HomeActivity home = AppStart.launchHome().get();
        home.onBackPressed();
        AppStart.idle();
        // In the editor, back offers to delete the session instead of asking to exit.
        assertNull(AppStart.dialog(home, "Exit LantaZo"));
        AppStart.dialog(home, "Delete Session").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // Deleting resets the session state to 0 and shows the recorder while Home stays open.
        assertEquals(0, AppUtils.getSessionState());
        assertTrue(AppStart.shown(home) instanceof RecorderFragment);
        assertFalse(home.isFinishing());
    }

    /** The whole app goes to the background and comes back (what ProcessLifecycleOwner tells). */
    private static void backgroundAndForeground() {
        // The process lifecycle is cast to LifecycleRegistry, and ON_STOP then ON_START are sent
        // directly, standing for a trip to the background and back.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        AppStart.idle();
    }

    /**
     * The tests share one process but each has its own Application: drop the app-open managers
     * of earlier tests' Applications from ProcessLifecycleOwner, and their showing flag.
     */
    @SuppressWarnings("unchecked")
    private static AppOpenManager onlyThisAppsManager() {
        AppOpenManager manager = ReflectionHelpers.getStaticField(LantaZoApplication.class, "appOpenManager");
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        List<LifecycleObserver> stale = new ArrayList<>();
        // observerMap is read from the registry by reflection, and every AppOpenManager in it
        // other than the current static one is collected.
        for (Map.Entry<LifecycleObserver, ?> e : (Iterable<Map.Entry<LifecycleObserver, ?>>) ReflectionHelpers.getField(process, "observerMap")) {
            if (e.getKey() instanceof AppOpenManager && e.getKey() != manager) stale.add(e.getKey());
        }
        // Removal happens after the loop, so the map is not changed while it is being walked.
        stale.forEach(process::removeObserver);
        // The static showingAd flag is reset so this test starts with no ad counted as showing.
        ReflectionHelpers.setStaticField(AppOpenManager.class, "showingAd", false);
        return manager;
    }

    @Test
    public void appOpenAdShowsOnReturnToTheForegroundOnceLoadedButNeverForPremium() {
        HomeActivity home = AppStart.launchHome().get();
        AppOpenManager manager = onlyThisAppsManager();
        assertFalse(adShowingOver(home)); // the first start only loads one
        // (in a later test ProcessLifecycleOwner, a process singleton, missed this start)
        if (!manager.isAdAvailable()) backgroundAndForeground();
        assertFalse(adShowingOver(home));

        backgroundAndForeground();
        // The next return to the foreground shows the ad loaded earlier.
        assertTrue(adShowingOver(home));
        int shown = ShadowDialog.getShownDialogs().size();
        backgroundAndForeground();
        assertEquals(shown, ShadowDialog.getShownDialogs().size()); // none over the one showing
        ShadowDialog.getLatestDialog().dismiss();
        AppStart.idle();
        assertTrue(manager.isAdAvailable()); // the next is loaded

        // Once the user is premium, returning to the foreground shows no app-open ad.
        new ViewModelProvider(home).get(LantaZoViewModel.class).unlockFeature("premiumuser");
        backgroundAndForeground();
        assertFalse(adShowingOver(home));
    }
}
