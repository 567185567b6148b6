package app.lantazo.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values out of the current theme.
 */
public class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The text size, in pixels, of the text appearance that the theme attribute textAppearanceAttr
     * (for example android.R.attr.textAppearanceSmall) points to; 0 when the theme has none.
     */
    public static float getThemeTextSize(Context context, int textAppearanceAttr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(textAppearanceAttr, value, true)) {
            return 0;
        }
        int style = value.resourceId != 0 ? value.resourceId : value.data;
        TypedArray appearance = context.obtainStyledAttributes(style, new int[]{android.R.attr.textSize});
        try {
            return appearance.getDimension(0, 0);
        } finally {
            appearance.recycle();
        }
    }
}
