/*
 * Two identical PlaylistCallback implementations, one for Audio317976 and one for Audio318471.
 * Each removes dialog 3 and resets the owner's track-info state. It then copies the title and
 * description from the item and the artist, album and year from the info, blanks the shoutcast
 * field, fills the views, sets showingTrackInfo and shows dialog 2. The field assignments come
 * after the reset call and before the view-filling call.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

final class TrackInfoCallback implements PlaylistCallback {
    final Audio317976 owner;
    final AudioItem item;

    TrackInfoCallback(Audio317976 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null info yields empty strings rather than nulls, so the views are always given
        // non-null text for these fields.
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
        owner.showingTrackInfo = true;
        // Unlike NoTrackInfoRunnable, the refresh comes after the fields are set and just before
        // the dialog is shown.
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }
}

final class TrackInfoResultCallback implements PlaylistCallback {
    final Audio318471 activity;
    final AudioItem item;

    TrackInfoResultCallback(Audio318471 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackTitle = this.item.title;
        // Same null handling as TrackInfoCallback: missing info becomes empty strings.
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
        this.activity.fillTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
