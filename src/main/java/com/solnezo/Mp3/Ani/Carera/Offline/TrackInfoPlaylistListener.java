/*
 * Two HtmlLoadTask.PlaylistListener implementations, for Audio317976 and Audio318471. Each passes
 * a loaded playlist, together with its stored item, to the owner's showTrackInfo. On failure it
 * stores the HTML in the owner's lastBadHtml only for error codes -3 and -1.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

final class TrackInfoPlaylistListener implements HtmlLoadTask.PlaylistListener {
    final Audio317976 owner;
    final AudioItem item;

    TrackInfoPlaylistListener(Audio317976 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onPlaylistLoaded(Playlist playlist) {
        owner.showTrackInfo(item, playlist);
    }

    @Override
    public final void onLoadFailed(String html, int errorCode) {
        // Any other error code leaves lastBadHtml holding its earlier value.
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.lastBadHtml = html;
        }
    }
}

final class TrackInfoResultListener implements HtmlLoadTask.PlaylistListener {
    final Audio318471 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio318471 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPlaylistLoaded(Playlist parsedPlaylist) {
        this.activity.showTrackInfo(this.item, parsedPlaylist);
    }

    @Override
    public final void onLoadFailed(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
