/*
 * Asks the package manager for this app's own package. If that lookup fails, an empty string is
 * returned as the version name.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version as the manifest gives it.
 */
public final class VersionInfo {
    private VersionInfo() {
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
