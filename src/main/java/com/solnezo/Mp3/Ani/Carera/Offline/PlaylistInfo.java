package com.solnezo.Mp3.Ani.Carera.Offline;

/**
 * The artist, album and year of a playlist entry.
 */
public class PlaylistInfo {
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * What a screen shows for the playlist that a live stream's URL served: the error without a
     * playlist, the fallback when its first entry tells none of the three, else that entry's info.
     */
    static Runnable answer(Playlist playlist, Runnable error, Runnable fallback, final PlaylistCallback callback) {
        // Only the first entry is consulted.
        final PlaylistInfo info = of(playlist != null ? playlist.getItem(0) : null);
        if (playlist == null) {
            return error;
        }
        // Nothing is called here. The callback runs only when the caller runs the returned
        // Runnable.
        return info == null ? fallback : new Runnable() {
            @Override
            public void run() {
                callback.onPlaylistInfo(info);
            }
        };
    }

    private static PlaylistInfo of(AudioItem entry) {
        // The entry's artist, album and year must be non-null.
        if (entry == null || (entry.artist.isEmpty() && entry.album.isEmpty() && entry.year.isEmpty())) {
            return null;
        }
        PlaylistInfo info = new PlaylistInfo();
        info.artist = entry.artist;
        info.album = entry.album;
        info.year = entry.year;
        return info;
    }
}
