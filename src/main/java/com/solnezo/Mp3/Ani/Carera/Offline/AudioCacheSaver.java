/*
 * Turns the AudioCacheMap that AudioCacheService holds under the FILENAME extra into JSON and
 * writes it to that private app file. onHandleIntent first enters the foreground, then saves. It
 * then sends a local broadcast ending in SAVED or ERROR with the request's extras, and finally
 * leaves the foreground and removes the notification. AudioCacheUpdater reuses enterForeground,
 * save and broadcast in the same order of steps, and they are final so it cannot change them.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under a file name into that file of the app's files, and
 * answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "SAVED";
        try {
            save(filename, AudioCacheService.getCacheMap(filename));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheSaver.broadcast." + result, intent);
        stopForeground(true);
    }

    /** Started with startForegroundService, so it must go to the foreground before it works. */
    final void enterForeground() {
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    final void save(String filename, AudioCacheMap map) throws IOException, JSONException {
        // A name with no registered map becomes an IOException, so onHandleIntent reports ERROR
        // instead of failing on null.
        if (map == null) {
            throw new IOException("No cache map for " + filename);
        }
        // MODE_PRIVATE truncates an existing file, so the written JSON replaces the whole earlier
        // map rather than adding to it.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
        }
    }

    final void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
