/*
 * Declares the operations the audio screens call on the audio cache, each keyed by the audio's
 * URI, and a callback for entry state changes. It holds no state or logic of its own, so what each
 * boolean result means and how downloads, progress and the current cache file are kept is set by
 * the implementation.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.app.PendingIntent;

/**
 * What the audio screens ask of the audio cache.
 */
public interface AudioCacheListener {
    /**
     * Told of every change of an entry's state.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    void setAutoplay(String fromUri, boolean autoplay);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.CacheState state);

    CacheItem getItem(String fromUri);

    boolean isReady(String fromUri);

    boolean isInCache(String fromUri);

    String getCachePath(String fromUri);

    void changeCurrent(String filename);

    void mergeAndDelete(String filename);
}
