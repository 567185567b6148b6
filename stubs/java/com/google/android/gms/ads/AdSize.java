/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served to this
 * build. It never requests or shows a real ad: ads show a plain placeholder (a grey box with the
 * word "Ad"), and every load succeeds at once, its callback posted to the main thread by a Handler.
 * Only the members the app calls are here.
 */
package com.google.android.gms.ads;

/** A banner size in density-independent pixels. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
