package com.solnezo.Mp3.Ani.Carera.Offline;

/**
 * One entry of the audio cache: whether its file is downloaded, the file's name in the cache
 * directory, and what is happening to it now.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public boolean cached;
    public String filename;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A new instance on each call: not cached, no file name, state NONE and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
