package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

final class Audioplayer_1599201746_425257b50e$18 implements Runnable {
	final Audioplayer_1599201746_425257b50e this$0;
	final AudioItem val$a;

	Audioplayer_1599201746_425257b50e$18(Audioplayer_1599201746_425257b50e audioplayer_1599201746_425257b50e, AudioItem audioitem)
	{
		this$0 = audioplayer_1599201746_425257b50e;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		// Same effect as the track-info callback, but without any lookup result. Only the title
		// and URL come from the item, and every other field is emptied.
		this$0.removeDialog(3);
		Audioplayer_1599201746_425257b50e.access$5300(this$0);
		Audioplayer_1599201746_425257b50e.access$5500(this$0);
		this$0.trackTitle = val$a.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackUrl = val$a.url;
		Audioplayer_1599201746_425257b50e.access$5100(this$0);
		this$0.trackInfoDialogShown = true;
		this$0.showDialog(2);
	}
}
