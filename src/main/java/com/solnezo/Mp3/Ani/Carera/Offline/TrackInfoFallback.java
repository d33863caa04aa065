/*
 * Runnable that closes dialog 3, clears the activity's track info, then fills it from the
 * AudioItem's title and description only, with artist, album, year and shoutcast left empty. It
 * refreshes the views and shows dialog 2, with showingTrackInfo set first.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

final class TrackInfoFallback implements Runnable {
    final Audio318471 activity;
    final AudioItem item;

    TrackInfoFallback(Audio318471 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.updateTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.fillTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
