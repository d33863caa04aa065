/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio318471 activity;

    TrackInfoErrorRunnable(Audio318471 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
