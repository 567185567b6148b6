package ads;

/**
 * Ad state shared by the app open ads (AppOpenManager) and the interstitials
 * (InterstitialAdManager).
 */
public final class AdState {
    /**
     * When a full-screen ad was last shown or dismissed, in milliseconds since the epoch; 0 when
     * none has been shown since HomeActivity was created. InterstitialAdManager waits
     * InterstitialAdManager.MIN_INTERVAL_MS after it before showing another.
     */
    public static long lastShownTime = 0;

    private AdState() {
    }
}
