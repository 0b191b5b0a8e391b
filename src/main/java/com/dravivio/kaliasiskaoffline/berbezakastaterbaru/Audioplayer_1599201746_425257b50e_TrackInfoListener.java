/*
 * Fills the screen's track fields from a lookup result and shows dialog 2. Title and url come from
 * the item, artist, album and genre from trackInfo (or empty when it is null), and comment is
 * always empty.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

final class Audioplayer_1599201746_425257b50e_TrackInfoListener implements TrackInfoListener {

	final Audioplayer_1599201746_425257b50e activity;
	final AudioItem item;

	Audioplayer_1599201746_425257b50e_TrackInfoListener(Audioplayer_1599201746_425257b50e activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and dialog 2 dropped, so showDialog(2) builds it anew from the
		// fields set below.
		activity.removeDialog(3);
		Audioplayer_1599201746_425257b50e.resetInfoDialog(activity);
		activity.trackTitle = item.title;
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackUrl = item.url;
		Audioplayer_1599201746_425257b50e.updateInfoDialog(activity);
		activity.trackInfoDialogShown = true;
		// Cancels any lookup still running, so a late result does not reach the shown dialog.
		Audioplayer_1599201746_425257b50e.stopInfoUpdates(activity);
		activity.showDialog(2);
	}
}
