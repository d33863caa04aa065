package com.solnezo.Mp3.Ani.Carera.Offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: it places no ad, and the ad layout stays
 * empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void init() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void reset() {
    }
}
