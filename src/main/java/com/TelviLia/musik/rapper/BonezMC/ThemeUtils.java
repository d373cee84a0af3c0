package com.TelviLia.musik.rapper.BonezMC;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute refers to (for example a style for R.attr.toolbar_theme),
     * or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * A context whose theme is the context's own theme with themeResId laid over it, as a view
     * with android:theme gets.
     */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the theme, the colour a toolbar draws its title in.
     */
    public static int getForegroundColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * activeColor dimmed to the theme's disabled alpha, for an indicator that is off.
     */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha;
        try {
            alpha = values.getFloat(0, 0.5f);
        } finally {
            values.recycle();
        }
        int dimmedAlpha = Math.round(Color.alpha(activeColor) * alpha);
        return Color.argb(dimmedAlpha, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /**
     * The colour the theme attribute gives (the default colour of a colour state list), or 0 when
     * the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }
}
