/*
 * Runs on the player to dismiss the dialog with id 3 and show a long toast saying track info could
 * not be obtained.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audioplayer_1596305018_75cb4193a3 player;
	TrackInfoErrorToast(Audioplayer_1596305018_75cb4193a3 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
