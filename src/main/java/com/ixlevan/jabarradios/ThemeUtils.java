/*
 * Static helpers around the current theme: resolving attributes, reading a style's primary colour
 * and choosing black or white by luminance.
 */
package com.ixlevan.jabarradios;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Reads colours from the themes and picks colours that stay readable on them. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute (such as R.attr.toolbar_theme) points at, or 0. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colorPrimary of the given theme style, or 0 when it sets none. */
    static int getPrimaryColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        try {
            // The array is recycled in finally, so it goes back even when getColor throws.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Black on light colours, white on dark ones. */
    static int getContrastingColor(int color) {
        // Luminance runs from 0 to 1; a mid grey such as 0xFF808080 comes out near 0.22 and so
        // gets white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** color itself when it reads well on background, else the background's contrasting colour. */
    static int adjustForBackground(int background, int color) {
        // The background's alpha is forced to 255 because calculateContrast rejects a translucent
        // background. For example, white on white has a ratio of 1, so black is returned.
        return ColorUtils.calculateContrast(color, ColorUtils.setAlphaComponent(background, 255)) >= 3.0
                ? color : getContrastingColor(background);
    }
}
