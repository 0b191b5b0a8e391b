/*
 * Hands a track load's outcome to the player screen: results go to onTrackResolved to start
 * playback, and open or prepare error messages are kept in errorMessage for startTrack to show on
 * a null result.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

final class Audioplayer_1599201746_425257b50e_PlayerCallback implements TrackLoader.PlayerCallback {
	final Audioplayer_1599201746_425257b50e activity;
	final AudioItem item;
	
	Audioplayer_1599201746_425257b50e_PlayerCallback(Audioplayer_1599201746_425257b50e activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result)
	{
		Audioplayer_1599201746_425257b50e.onTrackResolved(activity, item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only ERROR_OPEN and ERROR_PREPARE keep the message in errorMessage. Other errors are
		// dropped.
		if(code == TrackLoader.ERROR_OPEN || code == TrackLoader.ERROR_PREPARE) {
			// Overwrites any message kept from an earlier error.
			activity.errorMessage = message;
		}
	}
}
