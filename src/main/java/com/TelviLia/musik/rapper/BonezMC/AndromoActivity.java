package com.TelviLia.musik.rapper.BonezMC;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base activity. It sets the subclass's layout, makes the layout's toolbar the action
 * bar (with up navigation when a parent can be reached) and, once the subclass has built its
 * views, hands it the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The subclass's onCreate has run, so its views exist: the toolbar's colours, as its theme
     * gives them, are handed to onToolbarSwatchReady.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            Context toolbarContext = this;
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            }
            onToolbarSwatchReady(ThemeUtils.resolveColor(toolbarContext, R.attr.colorPrimary),
                    ThemeUtils.getForegroundColor(toolbarContext));
        }
    }

    /**
     * Sets the subclass's layout. Called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Shows the title in the toolbar: AppCompat passes the activity's title on to the support
     * action bar.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Receives the toolbar's background and foreground colours once the views exist.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /**
     * Hook for loading ad slots after the screen has settled. The base has no ad slot of its own.
     */
    public void onDelayedAdLoad() {
        // The subclass loads its own ad slots.
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Class names of the activities this one may navigate up to, relative to the app's package.
     */
    public abstract String[] getParentClassNamesArray();

    protected boolean isParentReachable() {
        return new ParentChecker().findParent(this) != null;
    }

    protected abstract boolean isToolbarEnabled();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Ends a subclass's onCreateOptionsMenu, after it has inflated its items with inflater. The
     * menu shows unless hideMenu is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    /**
     * The toolbar's up button leads to the first reachable parent.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        ComponentName parent = new ParentChecker().findParent(this);
        return (parent != null) ? new Intent().setComponent(parent) : null;
    }

    /**
     * Tells whether an activity has a parent to navigate up to: one of its parent class names
     * that is another activity declared in the app's manifest.
     */
    public static class ParentChecker {

        /**
         * style names the navigation style of the caller. The app has only the toolbar's up
         * button ("material"), so it does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        ComponentName findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }

            PackageManager packageManager = activity.getPackageManager();
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, activity.getPackageName() + "." + className);
                if (parent.getClassName().equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    packageManager.getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared in the manifest, so it cannot be started.
                }
            }
            return null;
        }
    }
}
