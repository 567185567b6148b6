package com.zalrefen.sing.adsManager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.lantazo.util.AppConstants;

import com.zalrefen.sing.LantaZoApplication;

import ads.AdState;

import java.util.Date;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Shows an app open ad whenever the process comes to the foreground, unless the user is premium.
 * The latest started or resumed activity is tracked so the ad has an activity to show in.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private AppOpenAd appOpenAd = null;
    private final LantaZoApplication application;
    private long loadTime = 0;
    private Activity currentActivity;
    /**
     * This is static, so it is shared by every instance.
     */
    private static boolean showingAd = false;

    public AppOpenManager(LantaZoApplication application) {

        this.application = application;

        // Tracks the current activity through the activity lifecycle callbacks.
        this.application.registerActivityLifecycleCallbacks(this);

        // Registers this class with the process lifecycle, so it can respond to the onStart event.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void loadAd()
    {
        // With no current activity isPremiumUser returns true, so nothing loads.
        if( this.isPremiumUser() ) return;
        // A still-fresh loaded ad is kept instead of requesting another.
        if( this.isAdAvailable() ) return;

        loadCallback = new AppOpenAd.AppOpenAdLoadCallback()
        {
            @Override
            public void onAdLoaded(AppOpenAd ad)
            {
                appOpenAd = ad;
                // This starts the four hour freshness window checked by isAdAvailable.
                loadTime = new Date().getTime();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError)
            {
            }
        };

        AdRequest request = createAdRequest();
        AppOpenAd.load(this.application, "ca-app-pub-0000000000000000/0000000000", request, 1, this.loadCallback);
    }

    public boolean isPremiumUser()
    {
        // Skip ads if there's no activity
        if( currentActivity == null ) return true;

        // Load Preferences
        SharedPreferences prefs = currentActivity.getSharedPreferences(
                AppConstants.preferencesName,
                Context.MODE_PRIVATE
        );

        // Obtain value
        boolean isPremiumUser = true;
        try {
            // Both the key and the value are Base64 encoded. A missing key yields the encoded
            // "no", and any value other than "yes" means not premium.
            isPremiumUser = decodeBase64(prefs.getString(encodeBase64("premiumuser"), encodeBase64("no"))).equals("yes");
        } catch ( NullPointerException npe ) {
            // Keeps the default (premium) so no ads are shown
            npe.printStackTrace();
        }

        return isPremiumUser;
    }

    public void showAdIfAvailable()
    {
        // Skip ads for premium users
        if( isPremiumUser() ) return;

        // Only show ad if there isn't
        // already another ad being shown and when an ad is available.
        if( !showingAd && isAdAvailable() ) {

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        /** Called when dismissed. Set the reference to null so isAdAvailable()
                         ** returns false, and start loading a new one. */
                        @Override
                        public void onAdDismissedFullScreenContent() {

                            // Clearing the reference makes isAdAvailable false, so loadAd below
                            // requests a new ad.
                            appOpenAd = null;
                            showingAd = false;
                            // lastShownTime is set both when the ad shows and when it is dismissed.
                            AdState.lastShownTime = System.currentTimeMillis();

                            loadAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError)
                        {
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            showingAd = true;
                            AdState.lastShownTime = System.currentTimeMillis();
                        }
                    };

            // The callback is attached before showing so the show and dismiss events reach it.
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(this.currentActivity);

        } else {

            Log.d("AppOpenManager", "Can not show ad.");
            // loadAd returns early if a fresh ad already exists.
            loadAd();

        }
    }

    /** Checks whether the ad was loaded less than numHours hours ago. */
    private boolean wasLoadedRecently(long numHours)
    {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        // For example, 4 hours is 14400000 ms. Since loadTime starts at 0, this is false until an
        // ad loads.
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /** Check if ad exists and was loaded within the last four hours. */
    public boolean isAdAvailable()
    {
        return (appOpenAd != null && wasLoadedRecently( 4 ));
    }

    /** Creates and returns ad request. */
    private AdRequest createAdRequest()
    {
        return new AdRequest.Builder().build();
    }

    public String decodeBase64( String encodedString )
    {
        byte[] data = Base64.decode(encodedString, Base64.DEFAULT);
        return new String(data);
    }

    public String encodeBase64( String decodedString )
    {
        return Base64.encodeToString( decodedString.getBytes() , Base64.DEFAULT);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle b)
    {
        // - - Nothing here - -
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        // Destroying any activity clears the reference, and isPremiumUser then returns true until
        // the next start or resume.
        currentActivity = null;
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // - - Nothing here - -
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outstate)
    {
        // - - Nothing here - -
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // - - Nothing here - -
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart()
    {
        // ProcessLifecycleOwner sends ON_START when the app as a whole comes to the foreground,
        // not for each activity.
        this.showAdIfAvailable();
    }
}
