/*
 * Runnable that resets the track info and removes dialog 3 on audio, then fills only the item's
 * title and description, blanking artist, album, year and shoutcast, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

final class FallbackTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio370807 audio;
	
	FallbackTrackInfoTask(Audio370807 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Shows the track info dialog with only the item's own title and description.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.updateTrackInfoDialog();
		// All fields are assigned before fillTrackInfoViews, so the views receive the blank
		// values.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
