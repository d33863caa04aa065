/*
 * Runnable that shows the owner's dialog 2 for an item without fetched details: it removes dialog
 * 3, resets and refreshes the track-info state, then sets the title and description from the item
 * and blanks the other fields. The view is refreshed before the fields are assigned.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

final class NoTrackInfoRunnable implements Runnable {
    final Audio317976 owner;
    final AudioItem item;

    NoTrackInfoRunnable(Audio317976 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
