// Stand-in for the image-search client's list banner view (the client library itself can't be
// had). It is a plain one-line banner naming where the search results come from; release drops its
// content; pause and resume have nothing to do for plain text.
package widget;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import config.ApiConfig;

public class ItemView extends FrameLayout {

    public ItemView(Context context) {
        super(context);
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.DKGRAY);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        label.setText("Images from " + Uri.parse(ApiConfig.getInstance().getBaseUrl()).getHost());
        addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** A text banner has nothing running, so pausing has nothing to stop. */
    public void pause() {
    }

    public void resume() {
    }

    public void release() {
        removeAllViews();
    }
}
