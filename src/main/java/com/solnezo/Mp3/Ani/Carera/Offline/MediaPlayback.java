/*
 * Wraps one MediaPlayer for one AudioItem: the constructor sets the data source, either an asset
 * under the given folder or the item's URI, then starts preparing asynchronously. When preparation
 * ends the track starts at once and the service is told; the service also gets completion and
 * error callbacks. Until then every control call is ignored and position and duration read 0.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One track played by a MediaPlayer for the audio service: prepared asynchronously, started when
 * ready, and told to the service when it is ready, ends or fails.
 */
public class MediaPlayback {
    public enum PlaybackAction { SEEK_TO }

    private final MediaPlayer player = new MediaPlayer();
    private final AudioItem item;
    /**
     * Set only in onPrepared and cleared by release(); it gates every call that MediaPlayer
     * rejects before preparation.
     */
    private boolean prepared;

    MediaPlayback(final AudioService service, AudioItem item, String folder) throws IOException {
        this.item = item;
        player.setAudioAttributes(service.getAudioAttributes());
        if (item.isAsset()) {
            // Assets are opened as folder + "/" + uri; the descriptor is closed as soon as the
            // player has taken it.
            try (AssetFileDescriptor fd = service.getAssets().openFd(folder + "/" + item.uri)) {
                player.setDataSource(fd);
            }
        } else {
            player.setDataSource(item.uri);
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Set before start() and the service callback, so the service already sees the
                // track as prepared.
                prepared = true;
                mediaPlayer.start();
                service.onPrepared(mediaPlayer);
            }
        });
        player.setOnCompletionListener(service);
        player.setOnErrorListener(service);
        // All listeners are set before prepareAsync, so the prepared callback cannot be missed.
        player.prepareAsync();
    }

    /** A live stream cannot be sought. */
    public boolean isActionSupported(PlaybackAction action) {
        // Every action but SEEK_TO is supported; SEEK_TO is refused only for a live stream.
        return action != PlaybackAction.SEEK_TO || !item.type.isLiveStream();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        }
    }

    void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    void resume() {
        if (prepared) {
            player.start();
        }
    }

    boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    int getPosition() {
        // Before preparation the position reads 0 rather than a value from the player.
        return prepared ? player.getCurrentPosition() : 0;
    }

    int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    AudioItem getItem() {
        return item;
    }

    void release() {
        player.release();
        // After release the flag is cleared, so later calls become no-ops or return 0.
        prepared = false;
    }
}
