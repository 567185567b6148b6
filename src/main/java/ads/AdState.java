package ads;

/**
 * Ad state: AppOpenManager records its full-screen ads here; HomeActivity resets it when created.
 */
public final class AdState {
    /**
     * When an app-open ad was last shown or dismissed, in milliseconds since the epoch; 0 when
     * none has been shown since HomeActivity was created.
     */
    public static long lastShownTime = 0;

    private AdState() {
    }
}
