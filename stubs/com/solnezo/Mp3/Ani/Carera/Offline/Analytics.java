package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.Context;

/**
 * Stand-in for the analytics service, which can't be had here: an on/off switch that sends
 * nothing.
 */
public final class Analytics {
    private static boolean enabled;

    private Analytics() {
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable(Context context) {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
