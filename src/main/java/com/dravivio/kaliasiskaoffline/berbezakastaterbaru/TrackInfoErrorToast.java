package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audioplayer_1596305018_75cb4193a3 outer;
	TrackInfoErrorToast(Audioplayer_1596305018_75cb4193a3 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
