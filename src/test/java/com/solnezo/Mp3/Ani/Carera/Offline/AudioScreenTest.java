/*
 * Runs the same checks on each of the three audio screens that the home list opens, with one
 * parameter row per screen: its name, its position in the list and its track titles in order. open
 * goes through the home screen just as a user would. It clicks the row and builds the activity
 * from the intent that was started. setUp installs one-second fake media and binds AudioService
 * before the screen opens, so the tests can check both the views and the service they share. The
 * click, menu and contextMenu helpers let queued work run after each action through
 * TestHost.settle. The tests cover playback, shuffle and repeat modes, sharing, managed track-info
 * dialogs, permission prompts and recreation.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the three audio screens, each opened from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Index of the screen's row in the home list, taken from the parameter row.
     */
    private final int position;
    /**
     * Expected track titles in playlist order; titles[1] is the second row and the second track.
     */
    private final String[] titles;
    private final Context context = RuntimeEnvironment.getApplication();
    private TestHost host;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    /**
     * name is used only to label each run, through "{0}" in the Parameters annotation.
     */
    public AudioScreenTest(String name, int position, String[] titles) {
        this.position = position;
        this.titles = titles;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio317976", 0, new String[] {"Intro", "Dawn", "Dusk"}},
                {"Audio318471", 1, new String[] {"Morning", "Evening"}},
                {"Audio370807", 2, new String[] {"Rain", "Wind", "River"}}});
    }

    /** Opens the screen as the home screen does, with the playback service bound. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> open(int position) throws Exception {
        // Uses the ShellTest helper to bring up the home screen.
        Activity home = ShellTest.launch();
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, position, position);
        // The home list starts the screen itself; the class is read back from the started intent,
        // so each parameter opens whatever activity the list maps to its position.
        Intent intent = shadowOf(home).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the home screen's
        // intent, and settle(300) gives it time to connect and fill its list.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        TestHost.settle(300);
        return controller;
    }

    @Before
    public void setUp() throws Exception {
        // Records the broadcast sent once a sound has been set, which the set-as-sound test waits
        // for.
        host = new TestHost("SetRingtoneService.RINGTONE_SET");
        // Installed before the service and screen exist, so every track reports a duration of 1000
        // ms.
        AudioServiceTest.registerMedia();
        // The test holds the same service the screen controls, which is why the checks on service
        // reflect the screen's taps.
        service = TestHost.bind(AudioService.class);
        controller = open(position);
        screen = controller.get();
    }

    private View row(int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out; the tests
        // only touch rows 0 and 1.
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        TestHost.settle(50);
    }

    private void menu(int id) {
        // Skips inflating the options menu: a RoboMenuItem carrying only the id is handed straight
        // to the activity.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        TestHost.settle(50);
    }

    /** Opens the row's context menu and picks the item of the group. */
    private void contextMenu(int index, int group) {
        // A fresh menu is built each time, and the first item whose group matches is chosen. The
        // tests use groups 2 and 3 for setting a sound, 4 for sharing and 6 for track info.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                TestHost.settle(100);
                return;
            }
        }
        // Reached only when the row's context menu has no item in that group.
        throw new AssertionError("no menu group " + group);
    }

    private String prefs(String key) {
        // Modes are read back as the strings saved under the AudioActivity class name, whichever
        // of the three screens is open.
        return context.getSharedPreferences("com.solnezo.Mp3.Ani.Carera.Offline.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The list has one row per expected title, and the second row shows the second title.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

        row(1).performClick();
        TestHost.settle(100);
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // With every source lasting 1000 ms, the seek bar tops out at 1000 and the total time
        // shows 0:01.
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:01", text(R.id.time_total));
    }

    @Test
    public void controlsPauseBlinkResumeSkipAndStop() {
        row(0).performClick();
        TestHost.settle(100);
        // Pausing swaps the pause button for play; after 600 ms the current-time view has changed
        // visibility, which is the blink.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        TestHost.settle(600);
        assertNotEquals(before, time.getVisibility());

        // Resuming must leave the time visible again whatever phase the blink was in.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        // Next from the first track goes to the second; prev brings it back to the first.
        click(R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);
        // Stop comes from the options menu and leaves the play button showing.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
        // The shuffle indicator turns SHUFFLE on, and the menu item turns it back to SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

        // Starting from OFF, each tap on the repeat indicator moves one step: ONE_TRACK, then
        // ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", prefs("REPEAT_MODE"));
        // The menu change reaches both the saved preference and the service's playlist.
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        row(1).performClick();
        TestHost.settle(100);
        // The menu's share uses the track now playing, the second one, and the text of the send
        // intent names it.
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));

        // The context menu shares its own row, the first track, whatever is playing.
        contextMenu(0, 4);
        Intent chosen = shadowOf(screen).getNextStartedActivity();
        // The started intent may be a chooser that wraps the send intent, so the inner intent is
        // unwrapped when present.
        Intent sent = chosen.hasExtra(Intent.EXTRA_INTENT) ? chosen.getParcelableExtra(Intent.EXTRA_INTENT) : chosen;
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
    }

    /**
     * Asks for a track's info. Robolectric prepares a managed dialog only when it creates it, where
     * the device prepares it at each showing: the last info dialog goes first.
     */
    private Dialog trackInfo(int index) {
        // Dialog 2 is the info dialog; removing it makes Robolectric build and prepare a new one
        // for this track.
        screen.removeDialog(2);
        contextMenu(index, 6);
        // The lookup first shows a progress dialog, and the info dialog replaces it once the 500
        // ms settle lets the lookup finish.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        TestHost.settle(500);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOfAnAssetAStreamAndALiveStream() throws Exception {
        // The first track is a packaged asset, and its info shows the playlist title.
        Dialog asset = trackInfo(0);
        assertTrue(asset.isShowing());
        assertEquals(titles[0], ((TextView) asset.findViewById(R.id.title_text)).getText().toString());

        // The server gives a status page with a table of stream fields, a playlist with one named
        // entry and a playlist with no entries.
        HttpServer server = TestHost.startServer();
        TestHost.serve(server, "/status", "text/html", "<table><tr><td>Stream Status:</td><td>Stream is up at 128 kbps</td></tr>"
                + "<tr><td>Current Listeners:</td><td>3 (2 unique)</td></tr><tr><td>Current Song:</td><td>Night Song</td></tr></table>");
        TestHost.serve(server, "/live.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,The Band - On Air\nhttp://127.0.0.1/stream\n");
        TestHost.serve(server, "/empty.m3u", "audio/x-mpegurl", "#EXTM3U\n");
        try {
            AudioItem item = service.getPlaylist().getItem(1);
            // The playlist item is changed in place, so the next lookup treats row 1 as a plain
            // stream; its title still comes from the playlist.
            item.type = AudioItem.ItemType.STREAM;
            item.uri = TestHost.url(server, "/song.mp3");
            Dialog stream = trackInfo(1);
            assertEquals(titles[1], ((TextView) stream.findViewById(R.id.title_text)).getText().toString());

            // For a live stream the status page is read: the title ends with the Current Song cell
            // and the extra text quotes the listener count.
            item.type = AudioItem.ItemType.LIVE_STREAM;
            item.uri = TestHost.url(server, "/status");
            Dialog live = trackInfo(1);
            assertTrue(((TextView) live.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
            assertTrue(((TextView) live.findViewById(R.id.shoutcast_text)).getText().toString().contains("Current listeners: 3 (2 unique)"));

            // An m3u entry "The Band - On Air" yields the artist before the dash.
            item.uri = TestHost.url(server, "/live.m3u");
            Dialog list = trackInfo(1);
            assertEquals("The Band", ((TextView) list.findViewById(R.id.artist_text)).getText().toString());

            // A playlist with no entries gives no info, only the unable_to_get_track_info toast.
            item.uri = TestHost.url(server, "/empty.m3u");
            contextMenu(1, 6);
            TestHost.settle(500);
            assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

            // A status page that can't be fetched ends the lookup too.
            item.uri = TestHost.url(server, "/gone");
            // /gone is not served, so the fetch fails and progress dialog 3 must not stay open.
            contextMenu(1, 6);
            TestHost.settle(500);
            assertNull(shadowOf(screen).getDialogById(3));
        } finally {
            // Stopped in finally so that a failed assertion still frees the server.
            server.stop(0);
        }
    }

    @Test
    public void aLookupLeftPendingByRecreationEndsWhileThePlaylistLoads() {
        // The screen's playlist status is saved as LOADING, and the saved state holds a pending
        // lookup for the first track under the key GettingTrackInfo; the new activity is built
        // from both.
        context.getSharedPreferences(screen.getClass().getName() + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        Bundle saved = new Bundle();
        saved.putParcelable("GettingTrackInfo", service.getPlaylist().getItem(0));
        Activity again = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(saved).get();
        // The device shows the managed progress dialog again.
        again.showDialog(3);
        TestHost.settle(300);
        // The lookup ends: the progress dialog is taken down.
        assertNull(shadowOf(again).getDialogById(3));
    }

    /** The user's answer on the system's write-settings screen. */
    private void writeSettings(int mode) {
        // Sets the app-op that decides whether this app may change system settings, for this uid
        // and package.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(), mode);
    }

    @Test
    public void setAsSoundAsksForItsPermissionsFirst() {
        // Storage is mounted and write-settings leave refused before the sound item in group 2 is
        // picked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, 2);
        // Without leave to write the settings, the user is asked, then sent to the settings screen.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.write_settings_permission_request), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle(50);
        // The settings screen is started for a result, which the test answers by hand.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the leave allowed, the returned result moves the flow on to asking for external
        // storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Back with that leave, the app asks for the storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted, the group 3 item sets the sound; the alarm ringtone then points at
        // a .wav file.
        contextMenu(0, 3);
        host.await("SetRingtoneService.RINGTONE_SET");
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM).getPath().endsWith(".wav"));
    }

    @Test
    public void trackInfoAndStatusSurviveRecreation() {
        Dialog before = trackInfo(0);
        assertTrue(before.isShowing());
        // recreate destroys the activity and builds a new one from its saved state, so screen must
        // be fetched again.
        controller.recreate();
        screen = controller.get();
        TestHost.settle(200);
        // The device shows the managed dialog again; Robolectric leaves that to the host.
        screen.showDialog(2);
        // The dialog is a new instance, but it still shows the first track's title, so the
        // looked-up info survived recreation.
        Dialog after = ShadowDialog.getLatestDialog();
        assertNotEquals(before, after);
        assertEquals(titles[0], ((TextView) after.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void menuOpensSettingsAndUpLeavesTheScreen() {
        // Settings opens SettingsActivity; the Up item opens HomeActivity and finishes the screen.
        menu(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        MenuItem up = new RoboMenuItem(android.R.id.home);
        screen.onOptionsItemSelected(up);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
