/*
 * A soundboard service built on AudioService. onStartCommand matches each intent's action against
 * fixed strings and calls the base class's play, pause, skip, stop, rewind, URL and conditional
 * pause or play handlers. A play request that arrives while a clip is playing first seeks to zero,
 * so the clip restarts. Audio focus is requested as transient gain, and focusState changes only
 * when a request or abandon succeeds. The progress and state hooks deliberately do nothing.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Background service that plays soundboard clips.
 */
public class SoundboardService extends AudioService {


    /**
     * Focus request used on API 26 or greater; built on first use.
     */
    protected AudioFocusRequest focusRequest;

    @Override
    final void playFromIntent(Intent intent) {
        // rewind to the beginning before we restart
        if (playerState == PlaybackState.Playing) {
            // Seeking happens only when a playback exists and supports SEEK_TO; otherwise the base
            // class handles the intent without rewinding.
            if (playback != null && playback.isActionSupported(MediaPlayback.PlaybackAction.SEEK_TO)) {
                playback.seekTo(0);
            }
        }

        super.playFromIntent(intent);
    }

    @Override
    protected final void onUrlChanged(String url) {
        // don't need to do anything here
    }

    @Override
    protected final void onTrackProgress(String url, long timestamp) {
        // do nothing
    }

    @Override
    protected final void onPlaybackPaused() {}

    @Override
    protected final void onPlaybackStopped() {}

    @Override
    protected final void onPlaybackSkipped() {}

    @Override
    protected final void onPlaybackRewound() {}


    /**
     * These strings must match the actions that onStartCommand compares, or the intents are
     * ignored.
     */
    @Override
    public final String getPlayAction() {
        return "com.solnezo.Mp3.Ani.Carera.Offline.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.solnezo.Mp3.Ani.Carera.Offline.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.solnezo.Mp3.Ani.Carera.Offline.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.solnezo.Mp3.Ani.Carera.Offline.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.solnezo.Mp3.Ani.Carera.Offline.soundboard.action.REWIND";
    }

    @Override
    final int getStreamType() {
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getFocusGainType() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        // The request is built once and reused, so abandoning focus passes the same object that
        // was used to request it. It asks for transient may-duck gain, accepts delayed gain and
        // asks to be paused instead of ducked.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusManager).build();
        }
        return focusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        // API 26 and above use the AudioFocusRequest object; older versions use the legacy calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUSED && focusManager != null) {
                // If abandoning fails, the state stays FOCUSED, so a later call tries again.
                if (focusManager.abandonFocus(getFocusRequest())) {
                    focusState = FocusState.NO_FOCUS;
                }
            }
        } else {
            if (focusState == FocusState.FOCUSED && focusManager != null) {
                if (focusManager.abandonFocusLegacy()) {
                    focusState = FocusState.NO_FOCUS;
                }
            }
        }
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Already being FOCUSED skips the request, so repeated plays don't stack focus
            // requests.
            if (focusState != FocusState.FOCUSED && focusManager != null) {
                if (focusManager.requestFocus(getFocusRequest())) {
                    focusState = FocusState.FOCUSED;
                }
            }
        } else {
            if (focusState != FocusState.FOCUSED && focusManager != null) {
                if (focusManager.requestFocusLegacy(AudioManager.STREAM_MUSIC)) {
                    focusState = FocusState.FOCUSED;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind receive a binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Runs once the player is ready. It marks the state Playing, then shows a notification of
        // the track title followed by the localized playing text in parentheses.
        setPlayerState(PlaybackState.Playing);

        setNotificationText(getTrackTitle() + " (" +
                getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent dispatches nothing.
        if (intent != null) {
            final String action = intent.getAction();

            // Calling equals on the constant side means a null action simply matches no branch.
            if (getPlayAction().equals(action)) {
                playFromIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.solnezo.Mp3.Ani.Carera.Offline.soundboard.action.URL".equals(action)) {
                handleUrlIntent(intent);
            } else if ("com.solnezo.Mp3.Ani.Carera.Offline.soundboard.action.PAUSE_IF_PLAYING"
                    .equals(action)) {
                pauseIfPlaying();
            } else if ("com.solnezo.Mp3.Ani.Carera.Offline.soundboard.action.PLAY_IF_PAUSED"
                    .equals(action)) {
                playIfPaused(intent);
            }
        }
        // NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

}
