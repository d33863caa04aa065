/*
 * Folds both metadata callbacks and the error callback into one onTaskFinished method. The file or
 * description is dropped, and an error of any state or message arrives as null.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import java.io.File;

/**
 * A metadata listener told only the metadata: null when the lookup failed.
 */
public interface MetadataTaskFinishedListener extends LoaderTask.LoaderListener, HtmlLoadTask.MetadataListener {
    void onTaskFinished(IcecastMetadata metadata);

    @Override
    default void onMetadataDownloaded(File file, IcecastMetadata metadata) {
        onTaskFinished(metadata);
    }

    @Override
    default void onMetadataDownloaded(String description, IcecastMetadata metadata) {
        onTaskFinished(metadata);
    }

    @Override
    default void onError(int state, String errorMessage) {
        onTaskFinished(null);
    }
}
