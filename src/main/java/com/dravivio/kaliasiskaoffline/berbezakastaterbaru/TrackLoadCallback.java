package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

/**
 * Passes TrackLoader results for one AudioItem back to the activity.
 */
final class TrackLoadCallback implements TrackLoader.PlayerCallback {
	final AudioItem item;
	final Audioplayer_1596305018_75cb4193a3 outer;

	TrackLoadCallback(Audioplayer_1596305018_75cb4193a3 activity, AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message; other codes are ignored.
		if(code == -3 || code == -1)
			outer.lastErrorMessage = message;
	}

	@Override
	public final void onResult(TrackResult trackresult) {
		outer.handleTrackResult(item, trackresult);
	}
}
