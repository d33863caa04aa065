package com.solnezo.Mp3.Ani.Carera.Offline;

import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * Where and whether audio may be cached.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isStorageAvailable() {
        // Only fully mounted storage counts; a read-only mount reports another state and gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued tracks are downloaded by themselves: the "auto_download" setting, off by default. */
    public static boolean isAutoDownloadEnabled() {
        // Read on every call, so a changed setting takes effect without a restart.
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext()).getBoolean("auto_download", false);
    }
}
