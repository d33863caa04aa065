/*
 * Robolectric tests of an audio screen's playlist. The first test opens screen 0, waits for the
 * expanded and saved broadcasts, and checks for three rows and the JSON file. It then reopens the
 * screen and expects the list to load from that file with no new expansion. The second test opens
 * each screen that home_screens names and checks its class by simple name and that it lists
 * tracks.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio317976Test {
    private static final String MANAGER = "Audio317976.PlaylistManager.broadcast.";
    private TestHost host;

    @Before
    public void setUp() {
        host = new TestHost(MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED", MANAGER + "PLAYLIST_LOADED");
        AudioServiceTest.registerMedia();
        TestHost.bind(AudioService.class);
    }

    private static int tracks(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void playlistExpandsIsSavedAndReopensFromItsFile() throws Exception {
        ActivityController<? extends Activity> first = AudioScreenTest.open(0);
        host.await(MANAGER + "PLAYLIST_EXPANDED");
        host.await(MANAGER + "PLAYLIST_SAVED");
        assertEquals(3, tracks(first.get()));
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Audio317976_playlist.json").exists());
        first.pause().stop().destroy();

        // The recorded broadcasts are cleared so that the expansion seen on the first open cannot
        // satisfy the check on the second.
        host.broadcasts.clear();
        ActivityController<? extends Activity> again = AudioScreenTest.open(0);
        host.await(MANAGER + "PLAYLIST_LOADED");
        assertFalse(host.saw(MANAGER + "PLAYLIST_EXPANDED"));
        assertEquals(3, tracks(again.get()));
    }

    @Test
    public void eachScreenThatHomeListsOpensFromIt() throws Exception {
        String[] screens = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.home_screens);
        for (int i = 0; i < screens.length; i++) {
            Activity screen = AudioScreenTest.open(i).get();
            assertEquals(screens[i], screen.getClass().getSimpleName());
            assertTrue(tracks(screen) > 0);
        }
    }
}
