/*
 * Receives the result of a track info lookup for one AudioItem and shows the activity's info
 * dialog with it. onTrackInfo removes dialog 3 and resets the dialog fields. It takes title and
 * path from the item and artist, album and genre from the result. It then refreshes the dialog,
 * stops info updates and shows dialog 2.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

/**
 * Listener for track info.
 */
final class Audioplayer_1596303329_b2320f3e06_TrackInfoListener implements TrackInfoListener {

	final Audioplayer_1596303329_b2320f3e06 activity;

	final AudioItem item;

	Audioplayer_1596303329_b2320f3e06_TrackInfoListener(Audioplayer_1596303329_b2320f3e06 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fills the info dialog with the received track info, or empty values if there is none.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetInfoDialog();
		this.activity.infoTitle = this.item.title;

		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		}

		else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}

		// The comment is always cleared, because nothing here takes one from the track info.
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.url;

		this.activity.updateInfoDialog();
		// showingInfo is set before showDialog, so it is already true when dialog 2 appears.
		this.activity.showingInfo = true;
		this.activity.stopInfoUpdates();
		this.activity.showDialog(2);
	}
}
