package com.solnezo.Mp3.Ani.Carera.Offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio370807 audio;
	
	TrackInfoErrorTask(Audio370807 audio) {
		this.audio = audio;
	}
	
	/**
	 * Reports that the track info could not be retrieved.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay on screen behind the error toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
