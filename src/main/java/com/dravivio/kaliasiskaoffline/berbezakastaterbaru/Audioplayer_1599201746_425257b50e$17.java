package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

final class Audioplayer_1599201746_425257b50e$17 implements TrackInfoListener {

	final Audioplayer_1599201746_425257b50e this$0;
	final AudioItem val$a;

	Audioplayer_1599201746_425257b50e$17(Audioplayer_1599201746_425257b50e audioplayer_1599201746_425257b50e,
			AudioItem audioitem) {
		this$0 = audioplayer_1599201746_425257b50e;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Audioplayer_1599201746_425257b50e.access$5300(this$0);
		this$0.trackTitle = val$a.title;
		// With no track info, artist, album and genre become empty strings. Title and URL always
		// come from the item.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackGenre = trackinfo.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackUrl = val$a.url;
		Audioplayer_1599201746_425257b50e.access$5100(this$0);
		// Set before showDialog(2) is called.
		this$0.trackInfoDialogShown = true;
		Audioplayer_1599201746_425257b50e.access$5500(this$0);
		this$0.showDialog(2);
	}
}
