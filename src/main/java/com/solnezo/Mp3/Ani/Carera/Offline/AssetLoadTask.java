package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset.
 */
public class AssetLoadTask extends LoaderTask<AssetFileDescriptor> {
    public AssetLoadTask(LoaderListener listener) {
        super(listener);
    }

    @Override
    protected IcecastMetadata doInBackground(AssetFileDescriptor... files) {
        try {
            return readTags(files[0].createInputStream());
        } catch (IOException e) {
            return fail(-1, e);
        }
    }
}
