package com.solnezo.Mp3.Ani.Carera.Offline;

/**
 * Forwards playlist load results for one track to its owner.
 */
final class TrackInfoPlaylistListener implements HtmlLoadTask.PlaylistListener {
    final Audio317976 owner;
    final AudioItem item;

    TrackInfoPlaylistListener(Audio317976 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(Playlist playlist) {
        owner.showTrackInfo(item, playlist);
    }

    @Override
    public final void onError(String html, int resId) {
        // Only error codes -3 and -1 keep the failing HTML on the owner; other codes are ignored.
        if ((resId == -3) || (resId == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
