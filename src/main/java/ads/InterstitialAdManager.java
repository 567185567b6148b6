package ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Keeps one interstitial loaded and shows it on request. An ad is used once: after it is shown
 * the next one is loaded.
 */
public final class InterstitialAdManager {
    static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private static InterstitialAdManager instance;
    private InterstitialAd interstitialAd;
    private boolean loading;

    private InterstitialAdManager() {
    }

    public static synchronized InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    /** Loads an interstitial unless one is already loaded or loading. */
    public void load(Context context) {
        if (interstitialAd != null || loading) {
            return;
        }
        loading = true;
        InterstitialAd.load(context.getApplicationContext(), INTERSTITIAL_AD_UNIT_ID,
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        loading = false;
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        loading = false;
                    }
                });
    }

    /**
     * Shows the loaded interstitial in the activity. With no ad loaded it starts a load and shows
     * nothing.
     */
    public void show(Activity activity) {
        if (interstitialAd == null) {
            load(activity);
            return;
        }
        final Context appContext = activity.getApplicationContext();
        InterstitialAd ad = interstitialAd;
        interstitialAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                load(appContext);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                load(appContext);
            }
        });
        ad.show(activity);
    }
}
