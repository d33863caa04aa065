package com.solnezo.Mp3.Ani.Carera.Offline;

/**
 * The artist, album and year of a playlist entry.
 */
public class PlaylistInfo {
    public String artist = "";
    public String album = "";
    public String year = "";

    /** The entry's info, or null when the entry is missing or tells none of the three. */
    static PlaylistInfo of(AudioItem entry) {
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
