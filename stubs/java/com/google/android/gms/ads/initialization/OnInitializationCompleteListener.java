/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served to this
 * build. It never requests or shows a real ad: ads show a plain placeholder (a grey box with the
 * word "Ad"), and every load succeeds at once, its callback posted to the main thread by a Handler.
 * Only the members the app calls are here.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
