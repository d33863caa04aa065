/*
 * Marks one finished download in the cache file named by AUDIO_CACHE_FILENAME. It loads that file,
 * sets the KEY entry's file name to the last segment of PATH, flags the entry as downloaded with
 * state DOWNLOADED, and writes the map back. It reuses AudioCacheSaver's foreground, save and
 * broadcast steps and answers with an AudioCacheUpdater action ending in SAVED or ERROR.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records one finished download (KEY, PATH) in an older cache file (AUDIO_CACHE_FILENAME) than the
 * current one, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground();
        String filename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.KEY");
        String path = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map;
            try {
                map = AudioCacheLoader.load(this, filename);
            } catch (FileNotFoundException e) {
                // When the file does not exist yet, the update starts from an empty map, so the
                // first download recorded creates the file.
                map = new AudioCacheMap(null);
            }
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            save(filename, map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheUpdater.broadcast." + result, intent);
        stopForeground(true);
    }
}
