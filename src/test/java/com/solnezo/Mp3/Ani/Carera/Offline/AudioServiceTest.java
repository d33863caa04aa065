/*
 * Drives AudioService and SoundboardService through onStartCommand with their play, pause, stop,
 * skip and rewind actions, then runs the main looper so that queued work finishes before each
 * check. registerMedia gives every data source a duration of one second, and the tests use that to
 * cross a track's end by idling 1100 ms. The service reports each state in a STATE_CHANGED
 * broadcast; states reads those in order and clears them. The playlist is built from the
 * Audio370807 resources, whose tracks are Rain, Wind and River.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TestHost host;
    private AudioService service;
    private Playlist playlist;

    /** The device's part: every data source plays for one second. */
    static void registerMedia() {
        // ShadowMediaPlayer.MediaInfo takes a duration and a preparation delay: every source lasts
        // 1000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Before
    public void setUp() {
        registerMedia();
        // Records every STATE_CHANGED broadcast; states turns them into the list of state names.
        host = new TestHost("broadcast.STATE_CHANGED");
        service = Robolectric.buildService(AudioService.class).create().get();
        // Built by PlaylistManagerTest from the Audio370807 arrays, so index 0 is Rain, 1 is Wind
        // and 2 is River.
        playlist = PlaylistManagerTest.playlist(context, "Audio370807", R.array.Audio370807_track_files, R.array.Audio370807_track_titles,
                R.array.Audio370807_track_descriptions, R.array.Audio370807_track_types);
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Actions that don't name a track are sent with index -1.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        // Runs the work the command posted, so the state change and its broadcast happen before
        // the next line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clears the recorded broadcasts after reading them, so each call returns only the states
     * since the last call.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            states.add(intent.getStringExtra(TestHost.PREFIX + "extra.STATE"));
        }
        host.broadcasts.clear();
        return states;
    }

    @Test
    public void playsATrackThenPausesResumesAndStops() {
        // Play at index 1 gives Preparing then Playing; pause, play and stop add Paused, Playing
        // and Stopped. After the stop no item is current.
        send(service.getPlayAction(), 1);
        assertEquals("Wind", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void skipsRewindsAndRepeatsAtTheEndOfATrack() {
        // Skip moves from 0 to 1. Two rewinds from 1 are expected to leave index 2, which needs a
        // step back to 0 and a wrap from the first track to the last.
        send(service.getPlayAction(), 0);
        send(service.getSkipAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getRewindAction(), -1);
        send(service.getRewindAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Idling 1100 ms passes the 1000 ms end of track 2: ONE_TRACK keeps index 2 and keeps
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the last track is started again and its end stops playback.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
    }

    @Test
    public void focusGainResumesOnlyWhatFocusLossPaused() {
        send(service.getPlayAction(), 0);
        // A transient loss pauses playback, and the gain that follows resumes it.
        service.focusManager.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusManager.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        service.focusManager.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // The user acts while the focus is away: the gain leaves the track paused.
        service.setAutoResume(false);
        service.focusManager.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void soundboardRestartsAPlayingClipAndPlaysAUrl() {
        // The soundboard gets the same playlist and plays River at index 2.
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.setPlaylist(playlist);
        Intent play = new Intent(soundboard.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        soundboard.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After 600 ms the clip is at least 500 ms in; starting the same index again restarts it
        // at position 0 and keeps it playing.
        assertTrue(soundboard.getPosition() >= 500);
        soundboard.onStartCommand(play, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, soundboard.getPosition());
        assertTrue(soundboard.isPlaying());
        assertEquals("River", soundboard.getTrackTitle());

        // The URL action plays a path that is not in the playlist, and the title comes from the
        // TITLE extra.
        Intent url = new Intent(TestHost.PREFIX + "soundboard.action.URL").putExtra(TestHost.PREFIX + "extra.URL", "/sdcard/clip.wav")
                .putExtra(TestHost.PREFIX + "extra.TITLE", "Clip");
        soundboard.onStartCommand(url, 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(soundboard.isPlaying());
        assertEquals("Clip", soundboard.getTrackTitle());
    }
}
