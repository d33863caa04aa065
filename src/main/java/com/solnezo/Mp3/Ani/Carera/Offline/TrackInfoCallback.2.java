package com.solnezo.Mp3.Ani.Carera.Offline;

/**
 * Fills the activity's track-info fields from the playlist result and opens dialog 2 after closing
 * dialog 3.
 */
final class TrackInfoCallback implements PlaylistCallback {
    final Audio318471 activity;
    final AudioItem item;

    TrackInfoCallback(Audio318471 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void a(PlaylistInfo playlistInfo) {
        this.activity.removeDialog(3);
        Audio318471.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null result still shows the dialog, with empty artist, album and year rather than
        // values from an earlier track.
        if (playlistInfo != null) {
            this.activity.trackArtist = playlistInfo.artist;
            this.activity.trackAlbum = playlistInfo.album;
            this.activity.trackYear = playlistInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio318471.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio318471.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
