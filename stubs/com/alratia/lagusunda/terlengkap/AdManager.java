package com.alratia.lagusunda.terlengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this project. It shows no ads: the banner
 * area is left empty and the interstitial and refresh calls do nothing.
 */
public final class AdManager {
    private AdManager() {}

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void refresh() {
    }

    public static void onInterstitialDone() {
    }
}
