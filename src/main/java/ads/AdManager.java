package ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Puts a banner into a container.
 */
public final class AdManager {
    static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private static AdManager instance;

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /** Nothing is left to set up: LantaZoApplication initializes the SDK once per process. */
    public void init(Context context) {
    }

    /**
     * Replaces whatever the container holds with a new banner and loads it. The banner is not
     * kept here, so it goes with the container's activity.
     */
    public void showBanner(Context context, FrameLayout container) {
        AdView adView = new AdView(context);
        adView.setAdUnitId(BANNER_AD_UNIT_ID);
        adView.setAdSize(AdSize.BANNER);
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
