/*
 * Handles one request at a time on IntentService's worker thread. It reads the track, its asset
 * folder and the sound type from extras, then copies the asset under its file name into the
 * matching public directory. It then registers that file as the default sound of the type. The
 * result goes out as a local broadcast that carries the type every time: on success with the
 * file's URI, and on an IOException or runtime failure with the ERROR action and the exception's
 * message.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track's asset to the public folder of its sound type and makes it the device's
 * ringtone, notification or alarm sound; answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type the sound becomes the ringtone. Any type other than alarm or notification
        // is stored in the ringtones directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer = new Intent(PREFIX + "RINGTONE_SET");
        answer.putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), new File(item.uri).getName());
            target.getParentFile().mkdirs();
            // With no folder, the uri itself is the asset path. Example: folder "music" and uri
            // "a.mp3" open "music/a.mp3".
            String asset = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
            try (InputStream in = getAssets().open(asset); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
            answer.putExtra(PREFIX + "URI", Uri.fromFile(target).toString());
        } catch (IOException | RuntimeException e) {
            answer.setAction(PREFIX + "ERROR");
            answer.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.ERROR_MESSAGE", e.getMessage());
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
