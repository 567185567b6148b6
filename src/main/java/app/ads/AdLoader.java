/*
 * Starts an ad load for a context, ad type and options, either inline or by handing an AdLoadTask
 * to the se0.b executor; instances only wrap a RequestInfo to expose its request id.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.hr;
import com.google.android.gms.internal.ads.se0;
import com.google.android.gms.internal.ads.y70;
import com.google.android.gms.internal.ads.zs;

import adclient.FlagRegistry;
import adclient.RequestInfo;
import adconfig.AdOptions;
import adconfig.AdType;

public class AdLoader {

    private final RequestInfo settings;

    public AdLoader(RequestInfo settings) {
        this.settings = settings;
    }

    public String getRequestId() {
        return this.settings.getRequestId();
    }

    public static void load(Context context, AdType adType, AdOptions options, LoadCallback loadCallback) {
        // hr.a(context) runs before either flag is read, so it happens on both paths.
        hr.a(context);
        if (((Boolean) zs.k.e()).booleanValue() && ((Boolean) FlagRegistry.getInstance().get(hr.A9)).booleanValue()) {
            se0.b.execute(new AdLoadTask(context, adType, options, loadCallback));
        } else
            new y70(context, adType, options == null ? null : options.getData()).b(loadCallback);
    }
}
