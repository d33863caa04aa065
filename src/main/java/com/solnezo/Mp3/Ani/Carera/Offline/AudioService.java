/*
 * Plays a Playlist one track at a time, with one MediaPlayback per track, and reports state
 * changes, track changes, positions and errors to the screens by local broadcast. Commands arrive
 * as start intents or through the binder. playFromIntent, skip and rewind set the playlist's index
 * and then call play. play releases the old player, requests audio focus and builds a new one.
 * After that, the MediaPlayer callbacks this class implements drive the state. A static reference
 * to the created instance lets a playlist manager hand over a playlist that was loaded after PLAY
 * arrived.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist that a screen hands it, one MediaPlayback a track, in the foreground while it
 * plays; holds audio focus and tells the screens of each change by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    /**
     * setPlayerState copies each value into the playlist's playbackState and broadcasts it by
     * name.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Kept locally so focus is requested only while it is not held and abandoned only while it is.
     */
    enum FocusState { NO_FOCUS, FOCUSED }

    static final String PREFIX = "com.solnezo.Mp3.Ani.Carera.Offline.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * Every showNotification call passes this same id, so each call replaces the one foreground
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /** Errors of one track that are retried before playback stops. */
    private static final int MAX_RETRIES = 2;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance.
     * onPlaylistLoaded reads it to reach the live service without a binding.
     */
    private static AudioService running;

    /** The number of times the current track was retried after an error; the screens reset it. */
    public int retryCount;
    /**
     * Null while nothing is loaded; playUrl replaces it for each track, and releasePlayback
     * releases it and sets it to null.
     */
    MediaPlayback playback;
    PlaybackState playerState = PlaybackState.Stopped;
    FocusManager focusManager;
    FocusState focusState = FocusState.NO_FOCUS;
    private Playlist playlist;
    /**
     * True only after a focus loss paused playback. User pauses, play requests and stop clear it,
     * so regaining focus never restarts a pause the user chose.
     */
    private boolean autoResume;
    /**
     * The track PLAY asked for while no playlist existed, or -1 for none; play consumes it and
     * onPlaylistLoaded plays it.
     */
    private int pendingIndex = -1;
    private String notificationText = "";
    /**
     * Built once and reused, so the request passed to abandonAudioFocusRequest is the same object
     * that was requested.
     */
    private AudioFocusRequest focusRequest;

    /**
     * Asks for and gives up audio focus, and pauses or resumes the service as focus comes and goes.
     */
    class FocusManager implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Looked up when the FocusManager is created in onCreate, when the service's system
         * services are available.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocusLegacy(int streamType) {
            // Before API 26, focus is requested per stream type with this object as the listener,
            // using the same gain type as the request builder.
            return audioManager.requestAudioFocus(this, streamType, getFocusGainType()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusLegacy() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /** A loss pauses what plays and marks it for resuming; a gain resumes it only if still marked. */
        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                // Example: a call comes in while Playing, so pause(false) sets Paused and
                // autoResume true, and on GAIN resume() runs. If the user paused in between,
                // pause(true) cleared autoResume and playback stays paused.
                if (autoResume && playerState == PlaybackState.Paused) {
                    resume();
                }
                autoResume = false;
            } else {
                // Only a permanent loss drops focusState. After a transient loss it stays FOCUSED,
                // so requestAudioFocus does not ask again when playback resumes.
                if (change == AudioManager.AUDIOFOCUS_LOSS) {
                    focusState = FocusState.NO_FOCUS;
                }
                if (playerState == PlaybackState.Playing) {
                    pause(false);
                    autoResume = true;
                }
            }
        }
    }

    /** A playlist that a manager loaded is played by a running service that waits for one. */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = running;
        // Ignored when the service already has a playlist or the new one is empty. Otherwise a
        // pending index is played at once; with no pending index the playlist is only stored.
        if (service != null && service.playlist == null && playlist != null && playlist.size() > 0) {
            service.playlist = playlist;
            if (service.pendingIndex >= 0) {
                service.play(service.pendingIndex);
            }
        }
    }

    /**
     * An expanded playlist goes through the same path as a loaded one.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    int getFocusGainType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(getFocusGainType()).setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusManager).build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // Uses AudioFocusRequest from API 26 and the stream-type call before that. focusState
        // becomes FOCUSED only on a granted answer, but a refusal does not stop playUrl from
        // playing.
        if (focusState != FocusState.FOCUSED && focusManager != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusManager.requestFocus(getFocusRequest())
                : focusManager.requestFocusLegacy(getStreamType()))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        // Mirrors requestAudioFocus, and must use the same AudioFocusRequest, which is why
        // getFocusRequest caches it.
        if (focusState == FocusState.FOCUSED && focusManager != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusManager.abandonFocus(getFocusRequest())
                : focusManager.abandonFocusLegacy())) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    public PlaybackState getState() {
        return playerState;
    }

    void setPlayerState(PlaybackState state) {
        playerState = state;
        // The playlist keeps its own copy of the state. The broadcast always sends PLAYER_TYPE 0.
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public boolean isPlaying() {
        return playerState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return playback != null && playback.isPrepared();
    }

    /** Playing a track from the web rather than from the assets. */
    public boolean isStreaming() {
        return isPlaying() && !playback.getItem().isAsset();
    }

    public AudioItem getCurrentItem() {
        return playback != null ? playback.getItem() : null;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        // Falls back to the URI when the title is null or empty, and gives "" when there is no
        // current item.
        return item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public String getNowPlayingText() {
        return getTrackTitle();
    }

    public int getPosition() {
        return playback != null ? playback.getPosition() : 0;
    }

    public int getDuration() {
        return playback != null ? playback.getDuration() : 0;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Plays the TRACK_INDEX track, or resumes it when it is the paused one; keeps playing it when it
     * plays. Without a playlist the intent's PLAYLIST_LOAD_INTENT has a manager load one.
     */
    void playFromIntent(Intent intent) {
        // An explicit play request cancels any pending resume after focus loss.
        setAutoResume(false);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlist == null) {
            // The index is kept for onPlaylistLoaded, which plays it once a manager supplies the
            // playlist. Without a load intent, the service simply waits.
            pendingIndex = index;
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // Example: for index -1, or for the current index while the playback still holds that same
        // item object, Paused resumes, Preparing or Playing does nothing, and Stopped falls
        // through and restarts the current track. Any other index starts that track.
        if (index < 0 || playlist.isCurrent(index) && playback != null && playback.getItem() == playlist.getItem(index)) {
            if (playerState == PlaybackState.Paused) {
                resume();
                return;
            }
            if (playerState != PlaybackState.Stopped) {
                return;
            }
        }
        play(index < 0 ? playlist.getCurrentIndex() : index);
    }

    /** Plays the URL extra as a playlist of its own. */
    void handleUrlIntent(Intent intent) {
        String url = intent.getStringExtra(PREFIX + "extra.URL");
        if (url != null) {
            String title = intent.getStringExtra(PREFIX + "extra.TITLE");
            // Builds a one-track STREAM playlist whose title defaults to the URL, replaces any
            // earlier playlist, and starts index 0.
            setPlaylist(new Playlist.PlaylistExpander(url, url).addTracks(new String[] {url}, new String[] {title != null ? title : url},
                    new String[] {""}, new String[] {AudioItem.ItemType.STREAM.name()}).build());
            play(0);
        }
    }

    private void play(int index) {
        // An invalid index or a missing playlist stops playback, which releases the player and
        // focus instead of leaving a stale track.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // Clears the pending request, because an explicit index now takes its place.
        pendingIndex = -1;
        playlist.setCurrentIndex(index);
        playUrl(playlist.getItem(index));
    }

    private void playUrl(AudioItem item) {
        // The previous player is released first, so at most one MediaPlayback exists at a time.
        releasePlayback();
        requestAudioFocus();
        try {
            // A construction IOException goes to onError as MEDIA_ERROR_IO, so it uses the same
            // retries as a player error. If construction keeps failing, the track is tried three
            // times in all before ERROR, and no Preparing or track broadcasts are sent for those
            // attempts.
            playback = new MediaPlayback(this, item, playlist.folder);
        } catch (IOException e) {
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        setPlayerState(PlaybackState.Preparing);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(text);
        send(broadcast("TRACK_CHANGED"));
        onUrlChanged(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The foreground notification goes up only once a track is prepared, and its text names
        // that track.
        setPlayerState(PlaybackState.Playing);
        setNotificationText(getString(R.string.listening_to, getTrackTitle()));
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A finished track resets the retry count. next(COMPLETED) then decides whether another
        // track follows; if none does, playback stops.
        retryCount = 0;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Retries the track a few times, then stops and tells the screens. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // A retry needs a playlist with a current index. Returning true tells MediaPlayer the
        // error was handled, so it does not also call onCompletion.
        if (retryCount < MAX_RETRIES && playlist != null && playlist.getCurrentIndex() >= 0) {
            retryCount++;
            play(playlist.getCurrentIndex());
            return true;
        }
        // Once the retries are used up, stop releases the player and focus, and the screens get
        // ERROR with a fixed message.
        stop();
        Intent error = broadcast("ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_start_audio_service));
        send(error);
        return true;
    }

    void pause(boolean byUser) {
        if (byUser) {
            setAutoResume(false);
        }
        // Only the Playing state pauses; Preparing and Stopped are left as they are.
        if (playerState == PlaybackState.Playing) {
            // The position is broadcast before pausing, so the screens show where playback
            // stopped.
            onTrackProgress(playback.getItem().uri, playback.getPosition());
            playback.pause();
            setPlayerState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            playFromIntent(intent);
        }
    }

    private void resume() {
        requestAudioFocus();
        // Only called while Paused, and only pause sets that state, so playback is still set here.
        playback.resume();
        setPlayerState(PlaybackState.Playing);
    }

    void stop() {
        setAutoResume(false);
        releasePlayback();
        // Stopped is broadcast only on a real change, but focus and the foreground are released
        // every time.
        if (playerState != PlaybackState.Stopped) {
            setPlayerState(PlaybackState.Stopped);
        }
        abandonAudioFocus();
        onPlaybackStopped();
    }

    void skip() {
        // When next(MANUAL) returns false, the current track keeps playing and nothing is
        // broadcast.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
            onPlaybackSkipped();
        }
    }

    void rewind() {
        setAutoResume(false);
        if (playlist != null && playlist.size() > 0) {
            // Unlike skip, rewind always plays whatever index previous() leaves current, even if
            // that is the same track.
            playlist.previous();
            play(playlist.getCurrentIndex());
            onPlaybackRewound();
        }
    }

    public void seekTo(int millis) {
        // Seeks only when the playback reports SEEK_TO as supported, then broadcasts the new
        // position.
        if (playback != null && playback.isActionSupported(MediaPlayback.PlaybackAction.SEEK_TO)) {
            playback.seekTo(millis);
            onTrackProgress(playback.getItem().uri, millis);
        }
    }

    private void releasePlayback() {
        if (playback != null) {
            playback.release();
            playback = null;
        }
    }

    /** Tells the screens the track's position. */
    protected void onTrackProgress(String url, long position) {
        Intent intent = broadcast("POSITION_CHANGED");
        // The long position is cast to int for the extra.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", (int) position);
        send(intent);
    }

    /**
     * These protected hooks let subclasses react to playback events. Here the URL, skip and rewind
     * hooks only reset retryCount.
     */
    protected void onUrlChanged(String url) {
        retryCount = 0;
    }

    /**
     * stopForeground(false) leaves the foreground but keeps the notification visible while paused;
     * onPlaybackStopped passes true to remove it.
     */
    protected void onPlaybackPaused() {
        stopForeground(false);
    }

    protected void onPlaybackStopped() {
        stopForeground(true);
    }

    protected void onPlaybackSkipped() {
        retryCount = 0;
    }

    protected void onPlaybackRewound() {
        retryCount = 0;
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    void showNotification() {
        // startForeground with the same id both enters the foreground and refreshes the text for
        // each prepared track. On API 26 and later it relies on the audio_playback channel that
        // onCreate creates.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so onPlaylistLoaded can reach this instance as soon as it exists.
        running = this;
        focusManager = new FocusManager();
        // Notification channels exist only from API 26. On older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY keeps the system from
        // recreating the service with a null intent after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playFromIntent(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop releases the player, focus and foreground first. The static reference is then
        // cleared only if no newer instance has replaced it.
        stop();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }
}
