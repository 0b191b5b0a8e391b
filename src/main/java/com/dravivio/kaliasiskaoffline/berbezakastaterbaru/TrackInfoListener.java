package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

/**
 * Receives the tags a track-info lookup read, on the main thread.
 */
interface TrackInfoListener {
	/**
	 * @param trackInfo the track's tags, or null when its source has none of them
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
