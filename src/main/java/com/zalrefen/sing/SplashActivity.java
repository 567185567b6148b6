/*
 * Entry activity that runs onboarding once, asks for storage and audio permissions, creates the
 * app's media folder and then hands over to HomeActivity. Two flags in the "PREFERENCE" file drive
 * it. Until USER_ONBOARDING_DONE is set, the onboarding pages show, and leaving the last page
 * opens a rationale dialog whose acceptance sets the flag and recreates the activity. After that,
 * missing permissions are requested with code 2, and the result handler always starts
 * HomeActivity.
 */
package com.zalrefen.sing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import app.listeners.RationaleListener;

import app.dialog.PermissionRationaleDialog;

import com.ramotion.paperonboarding.PaperOnboardingEngine;
import com.ramotion.paperonboarding.PaperOnboardingPage;

import app.lantazo.util.AppConstants;
import app.lantazo.util.AppUtils;

import com.zalrefen.sing.view.HomeActivity;

import java.io.File;
import java.util.ArrayList;

/*
    Splash screen and user permission activity
 */

public class SplashActivity extends AppCompatActivity implements RationaleListener {

    /**
     * Below Android 6.0 permissions come with the install, so the home screen opens at once. From
     * 6.0 up it opens here only when the permissions are already held; otherwise the screen waits
     * for onboarding or for the permission result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_main_layout);

        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        boolean onboardDone = sharedPreferences.getBoolean("USER_ONBOARDING_DONE", false);
        boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
        if (!onboardDone) {
            PaperOnboardingEngine ob = new PaperOnboardingEngine(findViewById(R.id.onboardingRootView),
                    buildOnboardingPages(), getApplicationContext());
            ob.setOnRightOutListener(() -> showPermissionRationale());
        }

        // The answer arrives in onRequestPermissionsResult, which moves on to the home screen.
        if (onboardDone && !hasStoragePermissions(getApplicationContext())) {
            ActivityCompat.requestPermissions(this, AppConstants.audioPermissions, 2);
        }

        // isFirstRun is cleared at once, so from Android 6.0 up the folder is made in the
        // permission result handler instead.
        if (isFirstRun) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // In a higher version of Android, the app asks the user for permissions
                getLantaZoFolder(this);
            }
            SharedPreferences.Editor editor = this.getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit();
            editor.putBoolean("isFirstRun", false).apply();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // permissions granted at the install time
            Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
        else if (hasStoragePermissions(getApplicationContext())) {// permission for reading file granted or restored
            Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Matches the request code used in onCreate.
            case 2: {
                // Start the homepage whatever the result
                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(intent);
                getLantaZoFolder(this);// create app folder
                finish();
            }
        }
    }

    /**
     * Returns a LantaZo_File folder: inside the shared Music directory on Android 10 and later, at
     * the root of external storage before that. It is made when missing, but the result of mkdirs
     * is not checked, so callers get the path either way.
     */
    public static File getLantaZoFolder(Context context) {
        File mediaFolder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            mediaFolder = new File(musicDir, "LantaZo_File");
        }
        else
            mediaFolder = new File(Environment.getExternalStorageDirectory(), "LantaZo_File");
        if (!mediaFolder.exists())
            mediaFolder.mkdirs();

        return mediaFolder;
    }

    /**
     * Returns false for a null context and true below Android 6.0. Otherwise it checks
     * recordPermissions, or audioPermissions below Android 10, through AppUtils.
     */
    public static boolean hasStoragePermissions(Context context) {
        if (context  == null)
            return false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String[] permissions = AppConstants.recordPermissions;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permissions = AppConstants.audioPermissions;
            }
            return AppUtils.getInstance().hasPermissions(context, permissions);
        }
        return true;
    }


    /**
     * Three pages in display order, each with a title, text, background color, image and small
     * icon.
     */
    private ArrayList buildOnboardingPages() {

        PaperOnboardingPage page1 = new PaperOnboardingPage("Audio Recorder", "High quality audio recorder",
                Color.parseColor("#FF324D95"), R.drawable.onboard_microphone, R.drawable.ic_mic_black_12dp);
        PaperOnboardingPage page2 = new PaperOnboardingPage("LantaZo", "Sing song along with favorite karaoke",
                Color.parseColor("#FF6A5893"), R.drawable.onboard_sing, R.drawable.ic_audiotrack_white_12dp);
        PaperOnboardingPage page3 = new PaperOnboardingPage("Creative Studio", "Amazing audio filters and effects",
                Color.parseColor("#FF447880"), R.drawable.onboard_studio, R.drawable.onboard_studio_12dp);
        ArrayList onboardPages = new ArrayList();
        onboardPages.add(page1);
        onboardPages.add(page2);
        onboardPages.add(page3);

        return onboardPages;
    }

    /**
     * Marked non-cancelable so back or an outside tap does not dismiss it.
     */
    private void showPermissionRationale() {
        DialogFragment permitDialog = PermissionRationaleDialog.newInstance();
        permitDialog.show(this.getSupportFragmentManager(), "PermissionRational");
        permitDialog.setCancelable(false);
    }


    /**
     * recreate() reruns onCreate with the flag set, so onboarding is skipped and the permission
     * request is made.
     */
    @Override
    public void onRationaleAccepted() {

        SharedPreferences.Editor editor
                = this.getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit();

        editor.putBoolean("USER_ONBOARDING_DONE", true).apply();
        recreate();// restart splash activity
    }
}
