/*
 * Runnable that, when run, removes the activity's dialog 3 and shows a long toast saying track
 * info could not be obtained.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.widget.Toast;

/**
 * Shows "info not available" message.
 */
final class Audioplayer_1596303329_b2320f3e06_TrackInfoFailure implements Runnable {
	final Audioplayer_1596303329_b2320f3e06 activity;

	Audioplayer_1596303329_b2320f3e06_TrackInfoFailure(Audioplayer_1596303329_b2320f3e06 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
