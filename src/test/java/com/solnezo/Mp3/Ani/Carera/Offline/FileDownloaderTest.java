package com.solnezo.Mp3.Ani.Carera.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Every extra key shares this prefix, such as EXTRA + "TO_PATH".
     */
    private static final String EXTRA = TestHost.PREFIX + "extra.";
    private HttpServer server;
    private TestHost host;
    private File target;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        host = new TestHost("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED");
        // The target sits in the app's cache directory, and only the existing-file test creates it
        // beforehand.
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent request(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", TestHost.url(server, path));
        intent.putExtra(EXTRA + "TO_PATH", target.getPath());
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        // Responses of these MIME types are to be treated as errors rather than saved.
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    @Test
    public void downloadWritesTheFileAndReportsEachStep() {
        TestHost.start(request("/song.mp3"));
        Intent done = host.await("FileDownloader.broadcast.DOWNLOADED");
        // The DOWNLOADED broadcast gives the absolute target path, and the file holds the 20000
        // bytes the server sends for /song.mp3.
        assertEquals(target.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(20000, target.length());
        // The Accept header that the server last received must be the one the request carried.
        assertEquals("audio/*", TestHost.lastAccept);
        assertTrue(host.saw("FileDownloader.broadcast.DOWNLOADING"));
        // Awaited after DOWNLOADED, so it can only match a PROGRESS already recorded; that one
        // reports 20000 of 20000 bytes.
        Intent progress = host.await("FileDownloader.broadcast.PROGRESS");
        assertEquals(20000, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(20000, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
    }

    @Test
    public void htmlAnswerAndMissingParametersAreErrors() {
        // /page is answered with a type from the refused list, so only ERROR follows.
        TestHost.start(request("/page"));
        host.await("FileDownloader.broadcast.ERROR");
        assertFalse(host.saw("FileDownloader.broadcast.DOWNLOADED"));

        host.broadcasts.clear();
        Intent missing = request("/song.mp3");
        // Without TO_PATH the request fails with the error_invalid_parameters text.
        missing.removeExtra(EXTRA + "TO_PATH");
        TestHost.start(missing);
        Intent error = host.await("FileDownloader.broadcast.ERROR");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void existingFileWithoutOverwriteCountsAsDone() throws Exception {
        // With OVERWRITE false and the file already present, the downloader reports DOWNLOADED
        // without fetching: the file stays empty and no DOWNLOADING is sent.
        assertTrue(target.createNewFile());
        Intent intent = request("/song.mp3");
        intent.putExtra(EXTRA + "OVERWRITE", false);
        TestHost.start(intent);
        host.await("FileDownloader.broadcast.DOWNLOADED");
        assertEquals(0, target.length());
        assertFalse(host.saw("FileDownloader.broadcast.DOWNLOADING"));
    }

    @Test
    public void cancelForTheRunningUriIsReportedAndQueuedDownloadsGoOn() {
        // The slow transfer runs first and the second request, aimed at next.mp3, waits behind it;
        // the cancel is sent only once DOWNLOADING shows the slow one has begun.
        FileDownloader downloader = TestHost.start(request("/slow"));
        File next = new File(target.getParent(), "next.mp3");
        TestHost.start(request("/song.mp3").putExtra(EXTRA + "TO_PATH", next.getPath()));
        host.await("FileDownloader.broadcast.DOWNLOADING");
        // A template for cancels: each send copies it and adds the URI to cancel.
        Intent cancel = new Intent(TestHost.PREFIX + "FileDownloader.action.CANCEL", null, RuntimeEnvironment.getApplication(), FileDownloader.class);
        TestHost.start(new Intent(cancel).putExtra(EXTRA + "FROM_URI", TestHost.url(server, "/slow")));
        // A cancel for a URI that is not running changes nothing.
        TestHost.start(new Intent(cancel).putExtra(EXTRA + "FROM_URI", TestHost.url(server, "/other")));
        // The service stays for the requests queued behind the cancelled one.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        host.await("FileDownloader.broadcast.CANCELLED");
        // The transfer stops at its next report and leaves no partial file; the queued one follows.
        Intent done = host.await("FileDownloader.broadcast.DOWNLOADED");
        assertEquals(next.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        TestHost.settle(200);
        // After a short settle the cancelled target is absent and no ERROR was reported.
        assertFalse(target.exists());
        assertFalse(host.saw("FileDownloader.broadcast.ERROR"));
    }
}
