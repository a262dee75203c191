/*
 * Each lookup builds a one-entry TypedArray for a single attribute against the context's theme,
 * reads index 0 and recycles the array. getThemeResId finds a style, getThemedContext wraps a
 * context in it, and the colour getters then read from that wrapped context.
 */
package com.fenvevio.ostkokikokicilik;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style the theme attribute points to (e.g. R.attr.toolbar_theme), or 0 if the theme sets none. */
    static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        // Recycling returns the array to a shared pool, so it must come after the value has been
        // read.
        a.recycle();
        return resId;
    }

    static Context getThemedContext(Context context, int themeResId) {
        // The style is applied over the base context's theme, and resources still come from
        // context.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    static int getTextColor(Context themedContext) {
        // With no primary text colour in the theme, this gives 0.
        return getColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The accent colour of the context's theme, or defaultColor if the theme sets none. */
    static int getAccentColor(Context themedContext, int defaultColor) {
        return resolveColor(themedContext, R.attr.colorAccent, defaultColor);
    }

    /** The colour a theme attribute holds, or 0 (transparent) if the theme sets none. */
    static int getColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    // A colour state list gives its default colour
    private static int resolveColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // A missing attribute yields defaultColor. An attribute set to something other than a
        // colour makes getColor throw.
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
