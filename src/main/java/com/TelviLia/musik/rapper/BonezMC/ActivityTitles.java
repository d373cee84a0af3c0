package com.TelviLia.musik.rapper.BonezMC;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their position in R.array.activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity at that index, or the app's label for an index outside
     * the array.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index >= 0) && (index < classNames.length)) {
            try {
                ActivityInfo info = context.getPackageManager().getActivityInfo(
                        new ComponentName(context, context.getPackageName() + "." + classNames[index]), 0);
                return info.loadLabel(context.getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
