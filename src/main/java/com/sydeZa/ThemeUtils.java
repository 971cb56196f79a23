package com.sydeZa;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * True on large and extra-large screens.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The resource id that attr holds in the context's theme, or 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The context's theme with the style themeResId applied on top.
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The colour of controls that are on: the theme's primary text colour, 87 % white without one.
     */
    public static int getControlColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /**
     * The colour of controls that are off: the theme's secondary text colour, or the active colour
     * at half its opacity.
     */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        int halfAlpha = ((activeColor >>> 24) / 2) << 24;
        return getColor(theme, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | halfAlpha);
    }

    /**
     * The colour attr holds in the context's theme, 0 when it is not set.
     */
    public static int getAttributeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
