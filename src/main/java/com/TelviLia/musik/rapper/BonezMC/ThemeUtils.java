package com.TelviLia.musik.rapper.BonezMC;

import android.content.Context;

// SKELETON: issue 3 fills this in.
public final class ThemeUtils {
    public static int resolveResourceId(Context context, int attr) { throw new UnsupportedOperationException("TODO"); }
    public static Context createThemedContext(Context context, int themeResId) { throw new UnsupportedOperationException("TODO"); }
    public static int getForegroundColor(Context themedContext) { throw new UnsupportedOperationException("TODO"); }
    public static int getInactiveColor(Context themedContext, int activeColor) { throw new UnsupportedOperationException("TODO"); }
    public static int resolveColor(Context context, int attr) { throw new UnsupportedOperationException("TODO"); }
}
