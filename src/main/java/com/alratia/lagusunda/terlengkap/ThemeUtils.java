package com.alratia.lagusunda.terlengkap;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Static helpers that read values from a context's theme; not instantiable.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points to (for example a style), or 0
     * when the theme does not set it.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are resolved. resourceId is also 0 when the attribute holds a plain value
        // rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the given theme applied over its own.
     */
    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text color (the default color of a color state list).
     */
    public static int getTextColor(Context context) {
        // The array is recycled in finally even when reading it throws.
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            ColorStateList colors = a.getColorStateList(0);
            // The default color is the one used when no state matches.
            return (colors != null) ? colors.getDefaultColor() : Color.BLACK;
        } finally {
            a.recycle();
        }
    }

    /**
     * The color with its alpha scaled by the theme's disabledAlpha (0.5 when not set).
     */
    public static int getDimmedColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float factor;
        try {
            // For example, factor 0.3 with alpha 255 gives round(76.5) = 77.
            factor = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        int alpha = Math.round(Color.alpha(color) * factor);
        // Keeps the red, green and blue bits and replaces only the top alpha byte.
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /**
     * The color a theme attribute holds (black when it is not set).
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // Black is returned when the attribute is unset or holds no color.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }
}
