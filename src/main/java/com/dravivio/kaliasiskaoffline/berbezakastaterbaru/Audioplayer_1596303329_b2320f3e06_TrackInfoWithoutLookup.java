/*
 * Runnable that shows the activity's info dialog for one AudioItem from its title and URL alone.
 * It removes dialog 3, resets the dialog and stops info updates, then blanks artist, album, genre
 * and comment. Last, it refreshes the dialog, sets showingInfo and shows dialog 2.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

/**
 * Shows the info dialog for an audio item without track info.
 */
final class Audioplayer_1596303329_b2320f3e06_TrackInfoWithoutLookup implements Runnable {
	final Audioplayer_1596303329_b2320f3e06 activity;

	final AudioItem item;

	Audioplayer_1596303329_b2320f3e06_TrackInfoWithoutLookup(Audioplayer_1596303329_b2320f3e06 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.resetInfoDialog();
		this.activity.stopInfoUpdates();
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.url;
		this.activity.updateInfoDialog();
		this.activity.showingInfo = true;
		this.activity.showDialog(2);
	}
}
