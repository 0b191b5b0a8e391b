/*
 * Receives the outcome of loading one AudioItem: open and prepare error messages are kept on the
 * player, and results are passed back with the item.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

final class TrackLoadCallback implements TrackLoader.PlayerCallback {
	final AudioItem item;
	final Audioplayer_1596305018_75cb4193a3 player;

	TrackLoadCallback(Audioplayer_1596305018_75cb4193a3 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onError(String message, int code) {
		// Only ERROR_PREPARE and ERROR_OPEN record the message; other codes are ignored.
		if(code == TrackLoader.ERROR_PREPARE || code == TrackLoader.ERROR_OPEN)
			player.lastErrorMessage = message;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		// The item goes along so the player can match the result to the track it asked for.
		player.handleTrackResult(item, trackResult);
	}
}
