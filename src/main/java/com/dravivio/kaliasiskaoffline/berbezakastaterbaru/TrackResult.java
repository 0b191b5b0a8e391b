package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.media.MediaPlayer;

/**
 * A track TrackLoader has loaded: the MediaPlayer, prepared on the track's url and ready to start.
 */
final class TrackResult {
	final MediaPlayer player;

	TrackResult(MediaPlayer player) {
		this.player = player;
	}
}
