package com.TelviLia.musik.rapper.BonezMC;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad network, which is not rebuilt here: it shows no ad. The content ad
 * slot is left empty and hidden; with no ad showing there is nothing to resume.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(android.view.View.GONE);
        }
    }

    public static void resumeAds() {
        // No ad is ever shown, so none is paused.
    }
}
