/*
 * Callback that builds the track info on audio from an item and an optional PlaylistInfo: title
 * and description always come from the item, shoutcast is blanked, then the views are filled and
 * dialog 2 shown.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

final class PlaylistInfoCallback implements PlaylistCallback {
	final AudioItem item;
	final Audio370807 audio;
	
	PlaylistInfoCallback(Audio370807 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Called with the track info, or null if there is none.
	 */
	@Override
	public final void onPlaylistInfo(PlaylistInfo info) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillTrackInfoViews();
		audio.showingTrackInfo = true;
		// Here updateTrackInfoDialog runs after the views are filled and the flag is set, just
		// before the dialog is shown.
		audio.updateTrackInfoDialog();
		audio.showDialog(2);
	}
}
