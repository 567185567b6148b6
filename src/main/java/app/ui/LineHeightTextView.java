/*
 * Text view that sets its line height from its text appearance whenever the theme's
 * lineHeightEnabled boolean allows it. At construction the context is first wrapped by
 * ThemeOverlays.wrap. applyStyle then uses the textAppearance's line height, but only when the
 * view's own attributes set neither line-height attribute. Each lookup tries a primary attribute,
 * then a fallback.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import material.Attrs;
import material.Styleables;
import overlay.ThemeOverlays;
import resources.ResourceValues;
import resources.ThemeValues;

public class LineHeightTextView extends AppCompatTextView {

    public LineHeightTextView(Context context, AttributeSet attrs) {
        // The two-argument path uses the platform textViewStyle as the default style attribute,
        // with no default style resource.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(ThemeOverlays.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        applyStyle(attrs, defStyleAttr, 0);
    }

    private void applyStyle(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (useLineHeight(context)) {
            Resources.Theme theme = context.getTheme();
            if (!hasAppearanceOverride(context, theme, attrs, defStyleAttr, defStyleRes)) {
                int appearanceResId = readStyleId(theme, attrs, defStyleAttr, defStyleRes);
                // -1 is what readStyleId returns when no textAppearance is set.
                if (appearanceResId != -1) {
                    applyLineHeight(theme, appearanceResId);
                }
            }
        }
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        if (useLineHeight(context)) {
            Resources.Theme theme = context.getTheme();
            // Unlike construction, no override check runs here, so the new appearance's line
            // height replaces any set earlier.
            applyLineHeight(theme, resId);
        }
    }

    private void applyLineHeight(Resources.Theme theme, int styleResId) {
        final TypedArray array = theme.obtainStyledAttributes(styleResId, Styleables.LineHeightAppearance);
        final int lineHeight = findFirstResourceValue(getContext(), array,
                Styleables.LineHeightAppearance_lineHeightPrimary, Styleables.LineHeightAppearance_lineHeightFallback);
        array.recycle();
        // A negative result means neither appearance attribute gave a value, so the current line
        // height is kept.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    private static int readStyleId(Resources.Theme theme, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        final TypedArray array = theme.obtainStyledAttributes(attributeSet, Styleables.LineHeightTextView, defStyleAttr, defStyleRes);
        final int appearanceResId = array.getResourceId(Styleables.LineHeightTextView_textAppearance, -1);
        array.recycle();
        return appearanceResId;
    }

    private static boolean hasAppearanceOverride(Context context, Resources.Theme theme, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        final TypedArray array = theme.obtainStyledAttributes(attributeSet, Styleables.LineHeightTextView, defStyleAttr, defStyleRes);
        final int lineHeight = findFirstResourceValue(context, array,
                Styleables.LineHeightTextView_lineHeightPrimary, Styleables.LineHeightTextView_lineHeightFallback);
        array.recycle();
        // True when the view's own attributes or default style set a line height, which then takes
        // precedence over the appearance's.
        return lineHeight != -1;
    }

    // Returns the first non-negative value found among the given indices, or -1.
    private static int findFirstResourceValue(Context context, TypedArray array, int... fallbackIndices) {
        // Example: primary absent (-1) and fallback 24 gives 24; primary 20 ends the loop before
        // the fallback is read.
        int value = -1;
        for (int i = 0; i < fallbackIndices.length && value < 0; i++) {
            value = ResourceValues.readDimension(context, array, fallbackIndices[i], -1);
        }
        return value;
    }

    private static boolean useLineHeight(Context context) {
        return ThemeValues.resolveBoolean(context, Attrs.lineHeightEnabled, true);
    }
}
