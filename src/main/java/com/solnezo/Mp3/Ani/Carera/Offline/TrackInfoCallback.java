package com.solnezo.Mp3.Ani.Carera.Offline;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoCallback implements PlaylistCallback {
    final Audio317976 owner;
    final AudioItem item;

    TrackInfoCallback(Audio317976 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(PlaylistInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with empty artist, album and year.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        // The flag is set before the refresh, so the view is redrawn in the info state.
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }
}
