// Stand-in for androidx.databinding's DataBindingUtil (the data binding runtime is not in the
// build). Only setContentView is used; the app's layouts have no binding classes, so, as the real
// one does for such a layout, it sets the activity's content and returns null.
package androidx.databinding;

import android.app.Activity;

public class DataBindingUtil {

    public static <T> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        return null;
    }
}
