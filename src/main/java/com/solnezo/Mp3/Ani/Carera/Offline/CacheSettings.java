package com.solnezo.Mp3.Ani.Carera.Offline;

import android.os.Environment;

/**
 * Where and whether audio may be cached.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
