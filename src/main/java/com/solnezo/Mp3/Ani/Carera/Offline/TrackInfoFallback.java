package com.solnezo.Mp3.Ani.Carera.Offline;

/**
 * Shows track info using only the item's title and description, clearing every other field so
 * nothing from an earlier track remains.
 */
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
        Audio318471.access$5300(this.activity);
        Audio318471.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio318471.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
