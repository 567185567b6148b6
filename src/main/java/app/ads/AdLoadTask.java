/*
 * Runnable that carries a context, ad type, options and load callback, and when run builds a y70
 * from the first three and calls b with the callback. Null options pass null instead of their
 * data. AdLoader.load submits it to the se0.b executor, so the same work runs there instead of on
 * the caller's thread.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.y70;

import adconfig.AdOptions;
import adconfig.AdType;

public final class AdLoadTask implements Runnable {
        public final Context context;
        public final AdType callback;
        public final AdOptions options;
        public final LoadCallback loadCallback;

        public AdLoadTask(final Context context, final AdType callback, final AdOptions options,
                   final LoadCallback loadCallback) {
            this.context = context;
            this.callback = callback;
            this.options = options;
            this.loadCallback = loadCallback;
        }

        @Override
        public final void run() {
            final Context context = this.context;
            final AdType callback = this.callback;
            final AdOptions options = this.options;
            final LoadCallback loadCallback = this.loadCallback;
            new y70(context, callback, options == null ? null : options.getData()).b(loadCallback);
        }
    }
