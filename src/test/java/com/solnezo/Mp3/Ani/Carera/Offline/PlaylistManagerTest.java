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

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = TestHost.PREFIX + "PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();

    static Playlist playlist(Context context, String screen, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = screen + "/playlist";
        builder.ownerClassName = TestHost.PREFIX + screen;
        return builder.fromResources(context, files, titles, descriptions, types).build();
    }

    private Intent request(String screen, Class<?> manager, String action, String filename) {
        Intent intent = new Intent(TestHost.PREFIX + screen + ".PlaylistManager.action." + action, null, context, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    @Test
    public void savedPlaylistLoadsBackAndAStaleMissingOrBrokenFileIsNotLoaded() throws Exception {
        TestHost host = new TestHost("Audio318471.PlaylistManager.broadcast.PLAYLIST_SAVED", "Audio318471.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "Audio318471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        Playlist playlist = playlist(context, "Audio318471", R.array.Audio318471_track_files, R.array.Audio318471_track_titles,
                R.array.Audio318471_track_descriptions, R.array.Audio318471_track_types);
        playlist.setCurrentIndex(1);
        Audio318471_PlaylistManager.setCurrentPlaylist(playlist);
        TestHost.start(request("Audio318471", Audio318471_PlaylistManager.class, "SAVE", "list.json"));
        host.await("Audio318471.PlaylistManager.broadcast.PLAYLIST_SAVED");

        Audio318471_PlaylistManager.setCurrentPlaylist(null);
        TestHost.start(request("Audio318471", Audio318471_PlaylistManager.class, "LOAD", "list.json"));
        Intent loaded = host.await("Audio318471.PlaylistManager.broadcast.PLAYLIST_LOADED");
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist back = Audio318471_PlaylistManager.getCurrentPlaylist();
        assertTrue(back.hasSameOrder(playlist));
        assertEquals(1, back.getCurrentIndex());
        assertEquals("Audio318471", back.folder);

        Thread.sleep(5);
        Intent stale = request("Audio318471", Audio318471_PlaylistManager.class, "LOAD", "list.json");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        TestHost.start(stale);
        assertEquals("STALE", host.await("Audio318471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        host.broadcasts.clear();
        TestHost.start(request("Audio318471", Audio318471_PlaylistManager.class, "LOAD", "missing.json"));
        assertEquals("NOT_FOUND", host.await("Audio318471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        host.broadcasts.clear();
        try (java.io.FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"tracks\":".getBytes());
        }
        TestHost.start(request("Audio318471", Audio318471_PlaylistManager.class, "LOAD", "broken.json"));
        assertEquals("ERROR_LOADING", host.await("Audio318471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandTurnsTheM3uEntryIntoItsTracksAndSaves() {
        TestHost host = new TestHost("Audio317976.PlaylistManager.broadcast.PLAYLIST_EXPANDED", "Audio317976.PlaylistManager.broadcast.PLAYLIST_SAVED");
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
        shell.path = "Audio317976/playlist";
        shell.ownerClassName = TestHost.PREFIX + "Audio317976";
        Audio317976_PlaylistManager.setCurrentPlaylist(shell.build());
        Intent expand = request("Audio317976", Audio317976_PlaylistManager.class, "EXPAND", "expanded.json");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio317976_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio317976_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio317976_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio317976_track_types);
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
    public void cancelStopsTheManagerAndEndsItsLoads() {
        TestHost host = new TestHost("Audio370807.PlaylistManager.broadcast.ERROR");
        Audio370807_PlaylistManager manager = Robolectric.buildService(Audio370807_PlaylistManager.class).create().get();
        manager.onStartCommand(request("Audio370807", Audio370807_PlaylistManager.class, "CANCEL", null), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());

        manager.onStartCommand(request("Audio370807", Audio370807_PlaylistManager.class, "LOAD", "any.json"), 0, 2);
        assertEquals("CANCELLED_LOADING", host.await("Audio370807.PlaylistManager.broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }
}
