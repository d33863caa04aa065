/*
 * Tests HtmlLoadTask against a local HTTP server, recording every callback from its two listeners
 * in one list in the order they arrive. A PLS answer must give a Playlist through the playlist
 * listener and nothing more. An HTML page must give error code -3, and a failed request error code
 * -1, each followed by a null metadata result.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The answers a live stream's URL may give to a track-info lookup. */
@RunWith(RobolectricTestRunner.class)
public class HtmlLoadTaskTest {
    private HttpServer server;
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Built only for its side effects: it resets the shared local broadcast manager and the
        // map of running services before the server starts.
        new TestHost();
        server = TestHost.startServer();
        // No Content-Type is sent, so this answer carries only its path and body.
        TestHost.serve(server, "/list.pls", null, "[playlist]\nFile1=http://127.0.0.1/a\nTitle1=Singer - Song\nNumberOfEntries=1\n");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void lookUp(String path) {
        HtmlLoadTask task = new HtmlLoadTask(new MetadataTaskFinishedListener() {
            @Override
            public void onTaskFinished(IcecastMetadata metadata) {
                // A null result is stored as a string so that the list shows it as its own entry.
                heard.add(metadata == null ? "no metadata" : metadata);
            }
        });
        task.setPlaylistListener(new HtmlLoadTask.PlaylistListener() {
            @Override
            public void onPlaylistLoaded(Playlist playlist) {
                heard.add(playlist);
            }

            @Override
            public void onLoadFailed(String html, int code) {
                heard.add(code);
            }
        });
        task.execute(TestHost.url(server, path));
        // Polls for at most 5 s and stops at the first callback heard; a lookup that never answers
        // leaves the list empty, and the test's later get(0) fails.
        long end = System.currentTimeMillis() + 5000;
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            TestHost.settle(20);
        }
    }

    @Test
    public void aPlsAnswerIsAPlaylistOfItsEntries() {
        lookUp("/list.pls");
        Playlist playlist = (Playlist) heard.get(0);
        assertEquals(1, playlist.size());
        assertEquals("Singer", playlist.getItem(0).artist);
        assertEquals("Song", playlist.getItem(0).title);
        // Only the playlist listener fired; no metadata callback followed.
        assertEquals(1, heard.size());
    }

    @Test
    public void anUnreadablePageAndAFailedRequestAreErrors() {
        lookUp("/page");
        // The server sends /page as 100 bytes of text/html.
        assertEquals(List.of(-3, "no metadata"), heard);

        heard.clear();
        // No context is registered for /missing, so the request gets an error response.
        lookUp("/missing");
        assertEquals(List.of(-1, "no metadata"), heard);
    }
}
