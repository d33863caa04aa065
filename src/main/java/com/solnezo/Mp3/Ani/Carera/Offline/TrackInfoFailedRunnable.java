/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched, using the owner as the Toast context.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio317976 owner;

    TrackInfoFailedRunnable(Audio317976 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
