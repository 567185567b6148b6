/*
 * Drives the app from the launcher's splash screen to the home screen as a user would, printing a
 * numbered line for each step and saving a PNG of each screen drawn. Two local HTTP servers start
 * first on ports the system picks, and system properties point the HTTP proxy and the image search
 * base URL at them; the finally block clears those properties and stops both servers, even when a
 * step fails. The step counter ties the printed numbers to the PNG names, so the files sort in the
 * order the screens appeared.
 */
package com.zalrefen.sing;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.zalrefen.sing.view.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import chartlyrics.ChartLyricsServer;
import imagesearch.ImageSearchServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the app started as a user would, from the launcher to the home
 * screen, printing each step and writing a PNG of each screen under target/screens/.
 * Run by `mvn -B test -Dtest=AppWalkthrough`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppWalkthrough {
    private static final File SCREENS = new File("target/screens");
    /**
     * Starts at 0 for each test, because JUnit makes a new instance per test method; show and the
     * permission-request line both advance it, so the first PNG is numbered 01.
     */
    private int step;

    @Test
    public void startTheApp() throws IOException {
        ChartLyricsServer lyrics = new ChartLyricsServer();
        ImageSearchServer images = new ImageSearchServer();
        // The ports returned by start(0) are the ones the properties below point to, so two runs
        // never need the same fixed port.
        int lyricsPort = lyrics.start(0);
        int imagesPort = images.start(0);
        // The standard Java proxy properties send plain-HTTP URL connections through the lyrics
        // server on this machine, whatever host the request names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(lyricsPort));
        System.setProperty("imagesearch.baseUrl", "http://127.0.0.1:" + imagesPort + "/api/");
        System.out.println("ChartLyrics stand-in on port " + lyricsPort + ", image search on port " + imagesPort);
        try {
            // Animations off, as in the developer settings: under native graphics Robolectric's
            // vsync never lets the onboarding transitions end.
            ValueAnimator.setDurationScale(0f);
            AppStart.startProcess();
            ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
            SplashActivity splash = controller.get();
            // Three onboarding pages are captured, each before the swipe that leaves it; after the
            // third swipe the permission rationale dialog is expected under the tag
            // "PermissionRational".
            for (int page = 1; page <= 3; page++) {
                show(splash, null, "onboarding page " + page + " \"" + StartTest.pageTitle(splash) + "\"", "onboarding-" + page);
                StartTest.swipeLeft(splash);
            }
            AlertDialog rationale = AppStart.dialog(splash, "PermissionRational");
            show(splash, rationale, "permission rationale dialog", "rationale");

            rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppStart.idle();
            splash = controller.get();
            String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
            // Prefix ++step numbers this line like a screen, though no PNG is written for the
            // system dialog.
            System.out.println("step " + ++step + ": SplashActivity, permission request (code "
                    + shadowOf(splash).getLastRequestedPermission().requestCode + ") for " + String.join(", ", asked)
                    + " (the system's dialog, which Robolectric does not draw)");

            AppStart.grantPermissions();
            int[] granted = new int[asked.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // Robolectric delivers no permission result by itself, so the test grants the
            // permissions on the shadow application and then calls the callback with request code
            // 2. Every entry of granted is PERMISSION_GRANTED, so three asked permissions give
            // three grants.
            splash.onRequestPermissionsResult(2, asked, granted);
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("permissions granted; opening " + next.getComponent().getShortClassName()
                    + "; folder " + SplashActivity.getLantaZoFolder(splash) + " made: " + SplashActivity.getLantaZoFolder(splash).isDirectory());

            // HomeActivity is built from the very intent the splash screen started, so any extras
            // it set arrive as they would on a device.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
            AppStart.idle();
            show(home, null, "screen " + AppStart.shown(home).getTag(), "home");
            assertEquals("FRAGMENT_TAG_RECORDER", AppStart.shown(home).getTag());
        } finally {
            // Clearing the properties keeps later tests in the same JVM from routing HTTP through
            // a server that has stopped.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("imagesearch.baseUrl");
            lyrics.stop();
            images.stop();
        }
    }

    /** Prints the step and draws the activity's window (and the dialog over it) to a PNG. */
    private void show(Activity activity, Dialog dialog, String screen, String name) throws IOException {
        step++;
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; with w360dp-h640dp at xhdpi's scale of
        // 2, the width is 720 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // A black wash at alpha 150 of 255 dims the screen the way a dialog's backdrop does.
            // The translate then centres the dialog's window: a 600-pixel-wide dialog on a
            // 720-pixel screen is drawn from x = 60.
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        SCREENS.mkdirs();
        // Zero padding keeps the files in step order when sorted by name, for example
        // 03-onboarding-3.png ahead of 10-home.png.
        File png = new File(SCREENS, String.format("%02d-%s.png", step, name));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("step " + step + ": " + activity.getClass().getSimpleName() + ", " + screen + " -> " + png.getPath());
    }
}
