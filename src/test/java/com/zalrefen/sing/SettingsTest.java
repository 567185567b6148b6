/*
 * Robolectric tests that drive the Settings screens of HomeActivity by clicking views and checking
 * the fragment, dialog, preference or system effect that follows. Each test opens Settings from
 * the recorder through openSettings, then moves on with click, which clicks inside the fragment
 * AppStart.shown reports and returns the fragment shown once AppStart.idle has let pending work
 * run. Stored values are read back from the private "PREFERENCE" file. Billing results are handed
 * straight to PremiumFragment.onPurchasesUpdated with Purchase objects built by purchase. Dialogs
 * are dismissed and idled before the next click, because click finds its id only in the shown
 * fragment.
 */
package com.zalrefen.sing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zalrefen.sing.view.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Collections;

import app.dialog.UserFeedbackDialog;
import app.dialog.NotifyDialog;
import app.favorites.AppearanceSettingsFragment;
import app.favorites.AudioSettingsFragment;
import app.favorites.HelpFragment;
import app.favorites.LegalFragment;
import app.favorites.PremiumFragment;
import app.favorites.RecorderFragment;
import app.favorites.SettingsFragment;
import app.favorites.SystemSettingsFragment;
import app.lantazo.util.AppUtils;
import ui.viewmodel.LantaZoViewModel;

import static com.zalrefen.sing.AppStart.idle;
import static com.zalrefen.sing.AppStart.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void newProcess() {
        AppStart.newProcess();
    }

    /** Clicks a view of the screen shown and lets the fragment transactions run. */
    private static Fragment click(HomeActivity home, int id) {
        // The id is looked up under the shown fragment's view, not the activity's, so it must
        // belong to that screen; otherwise findViewById returns null and the click throws.
        shown(home).requireView().findViewById(id).performClick();
        idle();
        // Read after idling, so a click that replaces the fragment returns the new screen rather
        // than the one clicked.
        return shown(home);
    }

    /** The app's start, then the recorder's Settings button. */
    private static HomeActivity openSettings(ActivityController<HomeActivity> controller) {
        HomeActivity home = controller.get();
        // This needs the recorder on screen, because R.id.setting is looked up in the shown
        // fragment.
        click(home, R.id.setting);
        assertTrue(shown(home) instanceof SettingsFragment);
        return home;
    }

    private static SharedPreferences prefs() {
        // This is the same private file StartTest writes before launching Home; the screens'
        // stored values are read back through it.
        return AppStart.app().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    }

    @Test
    public void menuOpensEachScreenAndComesBack() throws Exception {
        HomeActivity home = openSettings(AppStart.launchHome());
        Fragment settings = shown(home);
        // The label is the app name followed by the installed package's versionName, read from
        // PackageManager rather than written into the test.
        String version = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName;
        assertEquals("LantaZo " + version, ((TextView) home.findViewById(R.id.tvAppVersion)).getText().toString());

        assertTrue(click(home, R.id.systemSettings) instanceof SystemSettingsFragment);
        // assertSame rather than instanceof: each back button must return to the very Settings
        // instance opened first, not to a new one.
        assertSame(settings, click(home, R.id.go_back_system_settings));
        assertTrue(click(home, R.id.appearance) instanceof AppearanceSettingsFragment);
        assertSame(settings, click(home, R.id.go_back));
        assertTrue(click(home, R.id.help) instanceof HelpFragment);
        assertSame(settings, click(home, R.id.go_back_help));

        // Rating opens a dialog, not a screen, and it is found by its "User Feedback" tag. It is
        // dismissed and idled so the next click again finds Settings shown.
        click(home, R.id.rateApp);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("User Feedback") instanceof UserFeedbackDialog);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("User Feedback")).dismiss();
        idle();

        // Premium, Audio settings and Settings itself all leave through a view with id back, so
        // the last back lands on the recorder.
        assertTrue(click(home, R.id.voInventory) instanceof PremiumFragment);
        assertSame(settings, click(home, R.id.back));
        assertTrue(click(home, R.id.audioSettings) instanceof AudioSettingsFragment);
        assertSame(settings, click(home, R.id.back));
        assertTrue(click(home, R.id.back) instanceof RecorderFragment);
    }

    @Test
    public void audioAndSystemSettingsAreClosedWhileRecordingOrEditing() {
        HomeActivity home = openSettings(AppStart.launchHome());
        // Each pair is a session state and the button tried while that state is set; state 3 is
        // the one that makes Home show the editor in StartTest.
        int[][] cases = {{1, R.id.audioSettings}, {3, R.id.systemSettings}};
        for (int[] c : cases) {
            AppUtils.setSessionState(c[0]);
            click(home, c[1]);
            // The refusal arrives as a NotifyDialog tagged "SessionValidity", whose status text is
            // read from its dialog while Settings stays the shown fragment.
            NotifyDialog notice = (NotifyDialog) home.getSupportFragmentManager().findFragmentByTag("SessionValidity");
            TextView text = notice.getDialog().findViewById(R.id.status);
            assertEquals(home.getString(R.string.settings_not_available), text.getText().toString());
            assertTrue(shown(home) instanceof SettingsFragment);
            // The notice is dismissed and idled so the next pair starts with none left open.
            notice.dismiss();
            idle();
        }
    }

    @Test
    public void systemSettingsKeepTheScreenOnClearTheCacheAndShowStorage() throws Exception {
        File external = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With Robolectric's 4096-byte blocks, 250 available blocks are 1,024,000 bytes, shown as
        // 1000.00 KB. The 1000 blocks are 4,096,000 bytes, about 3.906 MiB, shown as 3.91 MB.
        ShadowStatFs.registerStats(external, 1000, 250, 250);
        HomeActivity home = openSettings(AppStart.launchHome());
        // The file sits in a subfolder of the cache, so clearing must remove nested content and
        // not only top-level files.
        File cached = new File(home.getCacheDir(), "old/take.wav");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());

        click(home, R.id.systemSettings);
        assertEquals("1000.00 KB is available of 3.91 MB",
                ((TextView) home.findViewById(R.id.memoryStat)).getText().toString());
        click(home, R.id.screenOnOff);
        // The toggle stores "ScreenOn" as true; the default of false makes this fail if nothing
        // was stored.
        assertTrue(prefs().getBoolean("ScreenOn", false));
        click(home, R.id.clearCache);
        assertFalse(cached.exists());

        click(home, R.id.go_back_system_settings);
        Fragment recorder = click(home, R.id.back);
        // The recorder reached by going back applies the stored flag as keepScreenOn on its root
        // view.
        assertTrue(recorder.requireView().getKeepScreenOn());
    }

    @Test
    public void appearanceStoresCountdownAndThemeWhichHomeApplies() {
        ActivityController<HomeActivity> controller = AppStart.launchHome();
        HomeActivity home = openSettings(controller);
        // A new user's screen names the theme in use, and opening it keeps that theme at the next start
        assertEquals(R.style.AppTheme_Horizon, (int) shadowOf(home).callGetThemeResId());
        click(home, R.id.appearance);
        assertEquals(home.getString(R.string.theme_horizon), ((TextView) home.findViewById(R.id.tvSelectedTheme)).getText().toString());
        assertEquals(ContextCompat.getColor(home, R.color.theme_horizon),
                ((ColorDrawable) home.findViewById(R.id.setting_appearance_layout).getBackground()).getColor());
        click(home, R.id.go_back);
        AppStart.newProcess();
        controller = AppStart.launchHome();
        home = openSettings(controller);
        assertEquals(R.style.AppTheme_Horizon, (int) shadowOf(home).callGetThemeResId());
        click(home, R.id.appearance);
        TextView countdown = home.findViewById(R.id.countdownSwitch);
        // Countdown starts off, and one click both stores "Countdown" as true and relabels the
        // switch.
        assertEquals("Countdown is off", countdown.getText().toString());
        click(home, R.id.countdownSwitch);
        assertTrue(prefs().getBoolean("Countdown", false));
        assertEquals("Countdown is on", countdown.getText().toString());

        click(home, R.id.setTheme);
        click(home, R.id.themeVelvetOrchid);
        // Choosing VelvetOrchid stores 2 under "Theme", the same number StartTest writes to make
        // Home start with that style.
        assertEquals(2, prefs().getInt("Theme", -1));
        // The activity is taken from the controller again, so the theme check reads whatever
        // instance the controller holds after the choice.
        home = controller.get();
        idle();
        assertEquals(R.style.AppTheme_VelvetOrchid, (int) shadowOf(home).callGetThemeResId());

        // Settings is reopened, and the chosen theme's radio button must come back checked from
        // the stored value.
        openSettings(controller);
        click(home, R.id.appearance);
        assertTrue(((RadioButton) home.findViewById(R.id.themeVelvetOrchid)).isChecked());
    }

    @Test
    public void helpSendsFeedbackMailAndShowsTheLegalPage() {
        HomeActivity home = openSettings(AppStart.launchHome());
        Fragment help = click(home, R.id.help);
        click(home, R.id.contactUs);
        // The mail is wrapped in a chooser; the actual SENDTO intent travels as its EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The at sign of the address is percent-encoded as %40 in the data string, and the subject
        // travels as a query parameter.
        assertTrue(mail.getDataString().startsWith("mailto:feedback%40app.example?subject=Feedback"));

        Fragment legal = click(home, R.id.legal);
        assertTrue(legal instanceof LegalFragment);
        // The legal text is loaded into the WebView as data, not from a URL, so it is checked
        // through the shadow's last loaded data.
        WebView page = legal.requireView().findViewById(R.id.webViewCopyrightInfo);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Legal and Copyright"));
        // Back from Legal returns to the same Help instance, not to Settings.
        assertSame(help, click(home, R.id.backfromLegal));
    }

    @Test
    public void premiumBuysNothingWithoutPlayButAPurchaseFoundUnlocksIt() throws Exception {
        ActivityController<HomeActivity> controller = AppStart.launchHome();
        HomeActivity home = openSettings(controller);
        PremiumFragment premium = (PremiumFragment) click(home, R.id.voInventory);
        // All four payment buttons are clicked; none of them leads to premium state, and the
        // banner container stays visible.
        for (int id : new int[]{R.id.payment_button_remove_ads, R.id.payment_button_be_premium,
                R.id.payment_button_lifelong, R.id.payment_button_restore}) {
            click(home, id);
        }
        LantaZoViewModel viewModel = new ViewModelProvider(home).get(LantaZoViewModel.class);
        assertFalse(viewModel.isPremiumUser());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ad_view_container).getVisibility());

        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // A pending purchase, state 4, must not unlock premium even with an OK result.
        premium.onPurchasesUpdated(ok, Collections.singletonList(purchase("lantazo_premium", 4)));
        idle();
        assertFalse(viewModel.isPremiumUser());

        // Purchased state 0 unlocks premium: Home hides the banner, and Premium no longer shows
        // the be-premium and remove-ads items.
        premium.onPurchasesUpdated(ok, Collections.singletonList(purchase("lantazo_premium", 0)));
        idle();
        home = controller.get();
        assertEquals(View.GONE, home.findViewById(R.id.ad_view_container).getVisibility());
        openSettings(controller);
        click(home, R.id.voInventory);
        assertEquals(View.GONE, home.findViewById(R.id.inventory_be_premium).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.inventory_remove_ads).getVisibility());
    }

    /** A Play purchase as the billing library hands it over (state 0 purchased, 4 pending). */
    private static Purchase purchase(String sku, int state) throws Exception {
        // The Purchase is built from JSON and a signature through the billing library's public
        // constructor. Only productId and purchaseState vary, and acknowledged is always true.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.zalrefen.sing\",\"productId\":\""
                + sku + "\",\"purchaseTime\":1,\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
    }
}
