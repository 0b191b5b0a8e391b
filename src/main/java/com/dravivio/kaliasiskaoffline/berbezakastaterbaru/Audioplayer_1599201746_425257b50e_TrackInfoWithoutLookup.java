/*
 * Shows dialog 2 for a track without any lookup: it stops the lookup still running, then sets only
 * title and url from the item and leaves the other fields blank.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

final class Audioplayer_1599201746_425257b50e_TrackInfoWithoutLookup implements Runnable {
	final Audioplayer_1599201746_425257b50e activity;
	final AudioItem item;

	Audioplayer_1599201746_425257b50e_TrackInfoWithoutLookup(Audioplayer_1599201746_425257b50e activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audioplayer_1599201746_425257b50e.resetInfoDialog(activity);
		// Stopping before the fields are set keeps a running lookup's result from overwriting
		// them.
		Audioplayer_1599201746_425257b50e.stopInfoUpdates(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackUrl = item.url;
		Audioplayer_1599201746_425257b50e.updateInfoDialog(activity);
		activity.trackInfoDialogShown = true;
		activity.showDialog(2);
	}
}
