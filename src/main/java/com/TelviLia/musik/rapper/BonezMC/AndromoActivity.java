package com.TelviLia.musik.rapper.BonezMC;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

// SKELETON: issue 3 fills this in.
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        throw new UnsupportedOperationException("TODO");
    }

    protected void onToolbarSwatchReady(int primarySwatchIndex, int accentSwatchIndex) {
        throw new UnsupportedOperationException("TODO");
    }

    public void onDelayedAdLoad() {
        throw new UnsupportedOperationException("TODO");
    }

    protected boolean getHandleCustomWindowColor() {
        throw new UnsupportedOperationException("TODO");
    }

    protected boolean isDetailActivity() {
        throw new UnsupportedOperationException("TODO");
    }

    public String[] getParentClassNamesArray() {
        throw new UnsupportedOperationException("TODO");
    }

    protected boolean isParentReachable() {
        throw new UnsupportedOperationException("TODO");
    }

    protected boolean isToolbarEnabled() {
        throw new UnsupportedOperationException("TODO");
    }

    protected String getActivityTitleForAnalytics() {
        throw new UnsupportedOperationException("TODO");
    }

    protected String getActivityTypeForAnalytics() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean x) {
        throw new UnsupportedOperationException("TODO");
    }

    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            throw new UnsupportedOperationException("TODO");
        }
    }
}
