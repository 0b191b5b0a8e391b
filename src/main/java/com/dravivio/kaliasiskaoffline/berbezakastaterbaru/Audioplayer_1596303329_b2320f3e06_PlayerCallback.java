package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

/**
 * Passes a resolved track to the activity and keeps the message of failed lookups.
 */
final class Audioplayer_1596303329_b2320f3e06_PlayerCallback implements TrackLoader.PlayerCallback {
	final Audioplayer_1596303329_b2320f3e06 activity;

	final AudioItem item;

	Audioplayer_1596303329_b2320f3e06_PlayerCallback(Audioplayer_1596303329_b2320f3e06 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Audioplayer_1596303329_b2320f3e06.onTrackResolved(this.activity, this.item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only ERROR_PREPARE and ERROR_OPEN keep the message. Every other status code is ignored.
		if ((code == TrackLoader.ERROR_PREPARE) || (code == TrackLoader.ERROR_OPEN))
			this.activity.errorMessage = message;
	}
}
