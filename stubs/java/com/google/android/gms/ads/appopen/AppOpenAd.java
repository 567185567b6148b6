/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served to this
 * build. It never requests or shows a real ad: ads show a plain placeholder (a grey box with the
 * word "Ad"), and every load succeeds at once, its callback posted to the main thread by a Handler.
 * Only the members the app calls are here.
 */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.FullScreenPlaceholder;

/**
 * A full-screen ad: shown as a full-screen grey dialog with the word "Ad", closed by a tap or the
 * back key.
 */
public final class AppOpenAd {
    private FullScreenContentCallback fullScreenContentCallback;

    private AppOpenAd() {
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }

    /** Succeeds at once: the callback gets a new ad on the main thread. */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            int orientation, AppOpenAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new AppOpenAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    public void show(Activity activity) {
        FullScreenPlaceholder.show(activity, fullScreenContentCallback);
    }
}
