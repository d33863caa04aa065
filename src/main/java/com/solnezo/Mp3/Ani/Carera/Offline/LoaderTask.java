package com.solnezo.Mp3.Ani.Carera.Offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a track's metadata off the main thread and hands it to its listener there.
 */
public abstract class LoaderTask<P> extends AsyncTask<P, Void, IcecastMetadata> {
    /** Bytes of a track that are copied to read its tags: enough for the tags at its start. */
    static final int TAG_BYTES = 256 * 1024;

    public interface LoaderListener {
        /** The metadata, read from the file. */
        void onMetadataDownloaded(File file, IcecastMetadata metadata);

        /** state is -1 for an I/O error and -3 for an answer that could not be read. */
        void onError(int state, String errorMessage);
    }

    private final LoaderListener listener;
    private File file;
    /**
     * Package-private so that subclasses overriding onPostExecute can report them.
     */
    int errorState;
    String errorMessage;

    protected LoaderTask(LoaderListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the start of a track into a temporary file and reads its title and artist tags:
     * "artist - title" becomes the stream title; no tags give empty metadata.
     */
    final IcecastMetadata readTags(InputStream in) throws IOException {
        // Kept in the field so onPostExecute can pass the file to the listener and then delete it.
        file = File.createTempFile("tags", null);
        // The given stream is closed here as well; callers must not use it afterwards.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int count;
            // The last read can pass TAG_BYTES by up to 8191 bytes.
            while (total < TAG_BYTES && (count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
            }
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (title == null && artist == null) {
                return IcecastMetadata.empty();
            }
            IcecastMetadata metadata = new IcecastMetadata();
            // Artist "A" and title "B" give "A - B"; when only one of them is present, it stands
            // alone.
            metadata.streamTitle = artist == null ? title : title == null ? artist : artist + " - " + title;
            return metadata;
        } catch (RuntimeException e) {
            // Not a file whose tags can be read.
            return IcecastMetadata.empty();
        } finally {
            retriever.release();
        }
    }

    /**
     * Returns null so doInBackground can return fail(...) directly; onPostExecute reports a null
     * result as an error.
     */
    final IcecastMetadata fail(int state, Exception e) {
        errorState = state;
        errorMessage = e.getMessage();
        return null;
    }

    @Override
    protected void onPostExecute(IcecastMetadata metadata) {
        if (metadata != null) {
            listener.onMetadataDownloaded(file, metadata);
        } else {
            listener.onError(errorState, errorMessage);
        }
        // Deleted only after the listener has been called, so it can still read the file; file is
        // null when readTags never ran.
        if (file != null) {
            file.delete();
        }
    }
}
