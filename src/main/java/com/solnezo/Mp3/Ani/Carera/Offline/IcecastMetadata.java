package com.solnezo.Mp3.Ani.Carera.Offline;

/**
 * What a stream's status page or a track's tags tell of it. empty() is the one instance that tells
 * nothing.
 */
public class IcecastMetadata {
    /**
     * Shared by every empty() call, so writing its fields would change what every caller sees.
     */
    private static final IcecastMetadata EMPTY = new IcecastMetadata();

    /** Non-zero while the stream is up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private so that the loaders can set it.
     */
    String streamTitle = "";

    public static IcecastMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
