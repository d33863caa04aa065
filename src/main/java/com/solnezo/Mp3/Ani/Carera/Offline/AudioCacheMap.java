package com.solnezo.Mp3.Ani.Carera.Offline;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, keyed by the audio's URI, with the directory that holds their files.
 * Written to and read from a cache file as JSON by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap {
    /**
     * Told when the map deleted a file that another entry made redundant.
     */
    public interface DeleteCallback {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * This is one shared instance. Anything set on it is seen by every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteCallback deleteCallback;
    public AudioCacheListener.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public String getDirectory() {
        // Recomputed on each call; every entry's file name is resolved against it.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.solnezo.Mp3.Ani.Carera.Offline/cache/audio").getAbsolutePath();
    }

    /** A name of the URI's own file name behind its hash, so two URIs never share a file. */
    public String createFilename(String fromUri) {
        // The hash may be negative and then prints as eight hex digits. For example, a hashCode of
        // -1 gives "ffffffff_" followed by the guessed name.
        return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
    }

    /** The file's path, or null while the entry has no file name. */
    public String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item == null || item.filename == null ? null : new File(getDirectory(), item.filename).getAbsolutePath();
    }

    public boolean hasItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri == null ? null : items.get(fromUri);
        // Never null. A null or unknown URI gives CacheItem.empty(), and nothing is stored.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isInCache(String fromUri) {
        return getItem(fromUri).cached;
    }

    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    /**
     * Creates and stores an entry for an unknown URI, so the setters work on new URIs. A null URI
     * throws NullPointerException, because ConcurrentHashMap takes no null keys.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public void setStatus(String fromUri, CacheItem.CacheState state) {
        // The state is stored before the listener hears of it, so a listener that reads the map
        // sees the new state.
        obtain(fromUri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, state);
        }
    }

    public void setFilename(String fromUri, String filename) {
        obtain(fromUri).filename = filename;
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).cached = downloaded;
    }

    public void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    /**
     * Takes the other map's entries that this one lacks or holds without a file. Where both hold
     * a file for the same URI under different names, the other's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Takes the other map's entry object itself, not a copy, so later changes through
            // either map show in both. When both entries are downloaded under the same name, or
            // this one alone is downloaded, this map's entry stays.
            if (mine == null || (!mine.cached && theirs.cached)) {
                items.put(entry.getKey(), theirs);
            } else if (mine.cached && theirs.cached && theirs.filename != null && !theirs.filename.equals(mine.filename)) {
                File file = new File(getDirectory(), theirs.filename);
                // A file that does not exist reports false to the callback. This map's entry is
                // left as it was.
                boolean deleted = file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleted(entry.getKey(), file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    /** The entries as JSON: the file name and whether it is downloaded, by URI. */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("cached", entry.getValue().cached);
            // putOpt leaves the key out when the file name is null, and fromJson reads a missing
            // key back as null.
            item.putOpt("filename", entry.getValue().filename);
            json.put(entry.getKey(), item);
        }
        return json.toString();
    }

    /** Reads the entries that toJson wrote; each starts READY. */
    public static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject item = json.getJSONObject(key);
            CacheItem cacheItem = map.obtain(key);
            // A missing "cached" reads as false.
            cacheItem.cached = item.optBoolean("cached");
            cacheItem.filename = item.optString("filename", null);
            // The state is never saved, so an entry that was mid-download when written comes back
            // as READY.
            cacheItem.state = CacheItem.CacheState.READY;
        }
        return map;
    }
}
