/*
 * Runnable handed out by the player screen's createTrackInfoFailure, reporting a failed track-info
 * lookup with a long toast.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.widget.Toast;

final class Audioplayer_1599201746_425257b50e_TrackInfoFailure implements Runnable {

	final Audioplayer_1599201746_425257b50e activity;

	Audioplayer_1599201746_425257b50e_TrackInfoFailure(Audioplayer_1599201746_425257b50e activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Removed first, as the listener and no-lookup runnables also do.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
