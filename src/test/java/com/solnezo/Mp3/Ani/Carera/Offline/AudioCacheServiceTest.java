/*
 * Checks the audio cache service under Robolectric against a local HTTP server: downloading,
 * deleting, failing, saving and loading cache files, and folding an older cache file into the
 * current one. Each test sends commands by calling onStartCommand directly through the command
 * helper. It then waits on broadcasts recorded by the TestHost and checks the files on disk and
 * the item states the service reports. The states helper rebuilds the order of status changes from
 * the STATUS_CHANGE broadcasts. setUp must mount external storage before the service is created,
 * and tearDown stops the server that every test starts.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * One prefix serves two kinds of name: the command actions (CACHE + "action.") and the
     * broadcast actions the states helper filters on (CACHE + "broadcast.").
     */
    private static final String CACHE = TestHost.PREFIX + "AudioCache.";
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private TestHost host;
    private AudioCacheService service;
    private String song;

    @Before
    public void setUp() throws Exception {
        // Marked mounted before the service is created, since the first test expects the cached
        // file to land under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestHost.startServer();
        song = TestHost.url(server, "/song.mp3");
        // The host is given each broadcast suffix that these tests await or inspect.
        host = new TestHost("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED");
        // The service is only created, never started; commands reach it through onStartCommand, so
        // each test drives the instance it holds.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Both extras are put even when null, so a command with no URI or file name still carries the
     * keys. The action "DOWNLOAD", for example, becomes CACHE + "action.DOWNLOAD". Every call
     * passes start id 1.
     */
    private void command(String action, String fromUri, String filename) {
        Intent intent = new Intent(CACHE + "action." + action);
        intent.putExtra(TestHost.PREFIX + "extra.FROM_URI", fromUri);
        intent.putExtra(TestHost.PREFIX + "extra.FILENAME", filename);
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Keeps only STATUS_CHANGE broadcasts, in the order the host recorded them, and reads their
     * STATUS extra; every other broadcast is skipped.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if ((CACHE + "broadcast.STATUS_CHANGE").equals(intent.getAction())) {
                states.add(intent.getStringExtra(TestHost.PREFIX + "extra.STATUS"));
            }
        }
        return states;
    }

    @Test
    public void downloadCachesTheFileOnceAndDeleteRemovesIt() {
        // The first download of the song is expected to produce a 20000-byte file, the size the
        // test server sends for /song.mp3.
        command("DOWNLOAD", song, null);
        host.await("AudioCache.broadcast.DOWNLOADED");
        File file = new File(service.getCachePath(song));
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(20000, file.length());
        assertTrue(service.isInCache(song));
        // A fresh download passes through exactly three statuses, in this order; a repeat of any
        // of them would fail the list comparison.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
        assertTrue(host.saw("AudioCache.broadcast.DOWNLOADING"));

        // A second download of the same URI is answered with ALREADY_IN_CACHE instead of a new
        // transfer.
        command("DOWNLOAD", song, null);
        host.await("AudioCache.broadcast.ALREADY_IN_CACHE");
        // Nothing is downloaded, so the service stays out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // After the delete, the file is gone but the service still keeps an item for the URI, with
        // its state back at READY rather than removed.
        command("DELETE", song, null);
        host.await("AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(service.isInCache(song));
        assertEquals(CacheItem.CacheState.READY, service.getItem(song).state);
    }

    @Test
    public void failedDownloadSetsError() {
        // /page answers with content the service refuses, so the download ends in ERROR and the
        // item keeps that state.
        String page = TestHost.url(server, "/page");
        command("DOWNLOAD", page, null);
        host.await("AudioCache.broadcast.ERROR");
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
    }

    @Test
    public void savedCacheLoadsBackFromItsFile() throws Exception {
        // Switching from other.dat to saved.dat is followed by a SAVED broadcast, and the test
        // waits for it before it gives the song an entry through setAutoplay.
        service.changeCurrent("other.dat");
        service.changeCurrent("saved.dat");
        host.await("AudioCache.broadcast.SAVED");
        service.setAutoplay(song, true);
        // Cleared first, so the next await can only be met by the SAVED that this command sends.
        host.broadcasts.clear();
        command("SAVE_CACHE", null, null);
        host.await("AudioCache.broadcast.SAVED");
        assertTrue(context.getFileStreamPath("saved.dat").exists());
        // A save that names another file writes that file's own entries.
        host.broadcasts.clear();
        command("SAVE_CACHE", null, "other.dat");
        host.await("AudioCache.broadcast.SAVED");
        // other.dat is read back from disk and must not report the song, which was marked only
        // while saved.dat was current.
        assertFalse(AudioCacheLoader.load(context, "other.dat").isInCache(song));

        // Registering null under saved.dat leaves no map held for that name, so the load below has
        // to come from the file written above.
        AudioCacheService.registerCacheMap("saved.dat", null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.changeCurrent("saved.dat");
        // LOAD_CACHE goes to the first service, yet the check is made on the second one, whose
        // current file is also saved.dat; the test expects the loaded entries to be visible
        // through it.
        command("LOAD_CACHE", null, "saved.dat");
        host.await("AudioCache.broadcast.LOADED");
        assertTrue(other.isInCache(song));
    }

    @Test
    public void olderCacheFilesFoldIntoTheCurrentOne() throws Exception {
        // /slow keeps the transfer running long enough for the current file to change before it
        // ends.
        song = TestHost.url(server, "/slow");
        service.changeCurrent("old.dat");
        command("DOWNLOAD", song, null);
        // The user moves on before the download ends: it is recorded in the older file.
        service.changeCurrent("new.dat");
        host.await("AudioCache.broadcast.DOWNLOADED");
        // The finished download is written to the file that was current when it started, so
        // old.dat has the song and new.dat does not.
        assertTrue(AudioCacheLoader.load(context, "old.dat").isInCache(song));
        assertFalse(service.isInCache(song));

        // The merge is expected to copy old.dat's entries into the current cache, announce LOADED
        // and remove old.dat.
        service.mergeAndDelete("old.dat");
        host.broadcasts.clear();
        host.await("AudioCache.broadcast.LOADED");
        assertTrue(service.isInCache(song));
        assertTrue(new File(service.getCachePath(song)).exists());
        // The merged entry still points at a file that exists, and the older cache file itself is
        // deleted.
        assertFalse(context.getFileStreamPath("old.dat").exists());
    }
}
