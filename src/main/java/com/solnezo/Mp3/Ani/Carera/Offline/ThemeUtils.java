package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource that a theme attribute points at, or 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Follows references to the final resource. An attribute that does not resolve gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // An attribute that is not set gives black.
        int color = array.getColor(0, Color.BLACK);
        // The array is recycled and must not be read after this.
        array.recycle();
        return color;
    }

    /** The theme's primary text colour: that of the icons of a control that is on. */
    public static int getActiveColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour at half its opacity: that of a control that is off. */
    public static int getInactiveColor(Context context, int activeColor) {
        // Keeps the RGB and sets alpha to 0x80 (128 of 255). For example, 0xFF202020 becomes
        // 0x80202020.
        return (activeColor & 0x00FFFFFF) | 0x80000000;
    }
}
