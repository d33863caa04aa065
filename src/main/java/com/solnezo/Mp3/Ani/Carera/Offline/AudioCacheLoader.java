/*
 * Runs on the IntentService worker thread. It reads the JSON cache file named by the FILENAME
 * extra from the app's private files, parses it into an AudioCacheMap and registers that map with
 * AudioCacheService under the same name. The outcome goes out as a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries every extra of the request, so a
 * receiver can match it to its own request. AudioCacheUpdater also uses load on its own.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file of the app's files and registers its map under the file's name; answers
 * LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        try (FileInputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(new String(text.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
