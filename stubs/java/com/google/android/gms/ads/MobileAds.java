/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served to this
 * build. It never requests or shows a real ad: ads show a plain placeholder (a grey box with the
 * word "Ad"), and every load succeeds at once, its callback posted to the main thread by a Handler.
 * Only the members the app calls are here.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    /** There is nothing to set up: the listener is told on the main thread that initialization is done. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationComplete(new InitializationStatus() {
                }));
    }
}
