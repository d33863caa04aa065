package com.solnezo.Mp3.Ani.Carera.Offline;

final class TrackInfoPlaylistListener implements PlaylistParser.Listener {
    final Audio318471 activity;
    final AudioItem item;

    TrackInfoPlaylistListener(Audio318471 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void a(ParsedPlaylist parsedPlaylist) {
        // Passes the parsed playlist to the activity together with the item this listener was
        // created for.
        Audio318471.access$3300(this.activity, this.item, parsedPlaylist);
    }

    @Override
    public final void a(String html, int errorCode) {
        // Only error codes -1 and -3 keep the returned HTML on the activity; other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
