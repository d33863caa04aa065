/*
 * Listener for an HtmlLoadTask that, given a playlist, hands it with the held item to
 * audio.showTrackInfo; when the load fails, its only effect is possibly storing the HTML.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

final class InfoLoadListener implements HtmlLoadTask.PlaylistListener {
	final AudioItem item;
	final Audio370807 audio;
	
	InfoLoadListener(Audio370807 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onPlaylistLoaded(Playlist result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadFailed(String html, int code) {
        switch (code) {
            // Any code other than -3 or -1 leaves audio.lastHtml unchanged.
            case -3:
            case -1:
                // Keeps the HTML for these error codes.
                audio.lastHtml = html;
                break;
            default:
                break;
        }
    }
}
