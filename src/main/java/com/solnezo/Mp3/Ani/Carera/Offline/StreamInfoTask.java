package com.solnezo.Mp3.Ani.Carera.Offline;

import java.io.IOException;
import java.net.URL;

/**
 * Reads the tags at the start of a track on the web.
 */
public class StreamInfoTask extends LoaderTask<String> {
    public StreamInfoTask(LoaderListener listener) {
        super(listener);
    }

    @Override
    protected IcecastMetadata doInBackground(String... urls) {
        try {
            // Only the first URL is used.
            return readTags(new URL(urls[0]).openStream());
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URL also ends here with state -1.
            return fail(-1, e);
        }
    }
}
