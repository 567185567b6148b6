/*
 * Sets up the application once per process, before any activity runs. MultiDex is installed as the
 * base context attaches. onCreate then creates the notification channel on Android 8.0 and later,
 * starts the Mobile Ads SDK and builds the AppOpenManager kept in a static field.
 */
package com.zalrefen.sing;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.zalrefen.sing.adsManager.AppOpenManager;

public class LantaZoApplication extends Application {


    private NotificationManager notificationManager;
    private static AppOpenManager appOpenManager;

    /**
     * Creates the channel only when no channel with this id exists yet, so repeated calls leave an
     * existing channel untouched. Importance is high, but sound, vibration and lights are off, so
     * notifications appear prominently but silently.
     */
    private void ensureNotificationChannel(String channelId, String title) {
        if (notificationManager.getNotificationChannel(channelId) == null) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, title, importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing this before onCreate lets classes from secondary dex files load during
        // startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();


        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26, so the call is guarded by the version
        // check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "com.zalrefen.sing.NotificationId";
            ensureNotificationChannel(channelId, "Default");
        }


        // Initialize the AdMob SDK.
        MobileAds.initialize(this, LantaZoApplication::onAdsInitialized);
        appOpenManager = new AppOpenManager(this);
    }

    private static void onAdsInitialized(final InitializationStatus initializationStatus) {
        // Nothing to do once the Mobile Ads SDK has initialized.
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        if (null != notificationManager)
            notificationManager.cancelAll();
    }
}
