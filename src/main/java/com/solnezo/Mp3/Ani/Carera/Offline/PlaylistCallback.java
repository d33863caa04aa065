package com.solnezo.Mp3.Ani.Carera.Offline;

/**
 * Told the track info of a live stream's playlist entry; null when it has none.
 */
public interface PlaylistCallback {
    /**
     * PlaylistInfo.answer passes only info that has a field set.
     */
    void onPlaylistInfo(PlaylistInfo info);
}
