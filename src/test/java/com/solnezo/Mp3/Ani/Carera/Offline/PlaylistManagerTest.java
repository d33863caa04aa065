/*
 * Drives the per-screen PlaylistManager services with intents and checks the local broadcasts they
 * send. The tests cover a save and load round trip, refusals for stale, missing and broken files
 * (reported in a STATUS extra), expansion of a screen's resource arrays into tracks, cancellation,
 * and handing an expanded playlist to a waiting AudioService. Action and extra names are built as
 * strings from PREFIX and the screen name, so they must match what the managers read. Each manager
 * class holds a static current playlist: a test sets it before a request and reads it afterwards.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this prefix plus a name, e.g. PREFIX + "PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA = TestHost.PREFIX + "PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a screen's playlist from four array resource IDs, with the path "<screen>/playlist"
     * and the screen's fully qualified class name as owner.
     */
    static Playlist playlist(Context context, String screen, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = screen + "/playlist";
        builder.ownerClassName = TestHost.PREFIX + screen;
        return builder.fromResources(context, files, titles, descriptions, types).build();
    }

    private Intent request(String screen, Class<?> manager, String action, String filename) {
        // For screen Audio318471 and action SAVE this gives PREFIX +
        // "Audio318471.PlaylistManager.action.SAVE"; the explicit class is required because
        // TestHost.start finds the service through the intent's component.
        Intent intent = new Intent(TestHost.PREFIX + screen + ".PlaylistManager.action." + action, null, context, manager);
        // The filename may be null, as in the cancel and expand requests.
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** An expand of the screen's playlist from its own arrays. */
    private Intent expand(String screen, Class<?> manager, String filename) {
        Intent expand = request(screen, manager, "EXPAND", filename);
        // Array names are looked up at runtime, e.g. "Audio317976_track_files", and TRACK_TYPES
        // maps to "_track_types"; getIdentifier returns 0 when no such array exists.
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            String name = screen + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
            expand.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(name, "array", context.getPackageName()));
        }
        return expand;
    }

    @Test
    public void savedPlaylistLoadsBackAndAStaleMissingOrBrokenFileIsNotLoaded() throws Exception {
        // The receiver is registered before any start, so broadcasts sent while the service runs
        // are recorded.
        TestHost host = new TestHost("Audio318471.PlaylistManager.broadcast.PLAYLIST_SAVED", "Audio318471.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "Audio318471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        Playlist playlist = playlist(context, "Audio318471", R.array.Audio318471_track_files, R.array.Audio318471_track_titles,
                R.array.Audio318471_track_descriptions, R.array.Audio318471_track_types);
        // Index 1 is set so that the check after loading shows the current position was saved and
        // read back.
        playlist.setCurrentIndex(1);
        Audio318471_PlaylistManager.setCurrentPlaylist(playlist);
        TestHost.start(request("Audio318471", Audio318471_PlaylistManager.class, "SAVE", "list.json"));
        host.await("Audio318471.PlaylistManager.broadcast.PLAYLIST_SAVED");

        // Clearing the current playlist makes sure the loaded one comes from the file.
        Audio318471_PlaylistManager.setCurrentPlaylist(null);
        TestHost.start(request("Audio318471", Audio318471_PlaylistManager.class, "LOAD", "list.json"));
        Intent loaded = host.await("Audio318471.PlaylistManager.broadcast.PLAYLIST_LOADED");
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist back = Audio318471_PlaylistManager.getCurrentPlaylist();
        assertTrue(back.hasSameOrder(playlist));
        assertEquals(1, back.getCurrentIndex());
        assertEquals("Audio318471", back.folder);

        // The sleep makes the file older than the 1 ms maximum age set below, so the load is
        // refused as STALE.
        Thread.sleep(5);
        Intent stale = request("Audio318471", Audio318471_PlaylistManager.class, "LOAD", "list.json");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        TestHost.start(stale);
        assertEquals("STALE", host.await("Audio318471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // await returns the first matching broadcast in the list, so without clearing it would
        // find the STALE refusal again.
        host.broadcasts.clear();
        TestHost.start(request("Audio318471", Audio318471_PlaylistManager.class, "LOAD", "missing.json"));
        assertEquals("NOT_FOUND", host.await("Audio318471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        host.broadcasts.clear();
        // Truncated JSON is written to the app's private files, the same place getFileStreamPath
        // checks for saved lists.
        try (java.io.FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"tracks\":".getBytes());
        }
        TestHost.start(request("Audio318471", Audio318471_PlaylistManager.class, "LOAD", "broken.json"));
        assertEquals("ERROR_LOADING", host.await("Audio318471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandTurnsTheM3uEntryIntoItsTracksAndSaves() {
        TestHost host = new TestHost("Audio317976.PlaylistManager.broadcast.PLAYLIST_EXPANDED", "Audio317976.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // A shell with a path and an owner but no tracks; the expand fills it from the screen's
        // arrays.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
        shell.path = "Audio317976/playlist";
        shell.ownerClassName = TestHost.PREFIX + "Audio317976";
        Audio317976_PlaylistManager.setCurrentPlaylist(shell.build());
        Intent expand = expand("Audio317976", Audio317976_PlaylistManager.class, "expanded.json");
        // With saving requested, the test waits for both EXPANDED and SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        TestHost.start(expand);
        host.await("Audio317976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        host.await("Audio317976.PlaylistManager.broadcast.PLAYLIST_SAVED");

        Playlist expanded = Audio317976_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Intro", expanded.getItem(0).title);
        assertEquals("dawn.wav", expanded.getItem(1).uri);
        assertEquals("Dusk", expanded.getItem(2).title);
        assertTrue(context.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void cancelStopsTheManagerAndEndsItsLoadsAndExpands() {
        TestHost host = new TestHost("Audio370807.PlaylistManager.broadcast.ERROR");
        // Built directly rather than through TestHost.start, which would create a new instance
        // once this one has stopped itself; the same stopped instance must handle every command
        // here.
        Audio370807_PlaylistManager manager = Robolectric.buildService(Audio370807_PlaylistManager.class).create().get();
        manager.onStartCommand(request("Audio370807", Audio370807_PlaylistManager.class, "CANCEL", null), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());

        // A load sent after the cancel is answered on the ERROR action with CANCELLED_LOADING.
        manager.onStartCommand(request("Audio370807", Audio370807_PlaylistManager.class, "LOAD", "any.json"), 0, 2);
        assertEquals("CANCELLED_LOADING", host.await("Audio370807.PlaylistManager.broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        // An expand asked for after the cancel ends as cancelled, with one error.
        host.broadcasts.clear();
        Audio370807_PlaylistManager.setCurrentPlaylist(playlist(context, "Audio370807", R.array.Audio370807_track_files,
                R.array.Audio370807_track_titles, R.array.Audio370807_track_descriptions, R.array.Audio370807_track_types));
        manager.onStartCommand(expand("Audio370807", Audio370807_PlaylistManager.class, null), 0, 3);
        assertEquals("CANCELLED_EXPANDING", host.await("Audio370807.PlaylistManager.broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // The pause gives any late broadcast time to arrive before the count is checked.
        TestHost.settle(100);
        assertEquals(1, host.broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio370807_PlaylistManager.readStatus(manager));
    }

    /** Each manager hands its expanded playlist to a playback service that waits for one. */
    @Test
    public void expandedPlaylistReachesTheWaitingService() throws Exception {
        AudioServiceTest.registerMedia();
        // Each pair is a screen name and the title expected for the service's current item once
        // that screen's playlist has expanded.
        String[][] screens = {{"Audio317976", "Dawn"}, {"Audio318471", "Evening"}, {"Audio370807", "Wind"}};
        for (String[] screen : screens) {
            Class<?> manager = Class.forName(TestHost.PREFIX + screen[0] + "_PlaylistManager");
            TestHost host = new TestHost(screen[0] + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
            AudioService service = controller.get();
            // The play request asks for track index 1 before this screen's playlist exists.
            service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
            Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
            shell.path = screen[0] + "/playlist";
            // The manager class is known only by name here, so its static setter is called by
            // reflection with a null target.
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, shell.build());
            TestHost.start(expand(screen[0], manager, null));
            host.await(screen[0] + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            assertTrue(screen[0], service.isPlaying());
            assertEquals(screen[1], service.getCurrentItem().title);
            // Each screen's service is destroyed before the next screen builds its own.
            controller.destroy();
        }
    }
}
