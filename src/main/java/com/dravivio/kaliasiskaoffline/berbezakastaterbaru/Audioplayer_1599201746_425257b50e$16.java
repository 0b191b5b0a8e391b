package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

final class Audioplayer_1599201746_425257b50e$16 implements TrackLoader.PlayerCallback {
	final Audioplayer_1599201746_425257b50e this$0;
	final AudioItem val$a;
	
	Audioplayer_1599201746_425257b50e$16(Audioplayer_1599201746_425257b50e audioplayer_1599201746_425257b50e, AudioItem audioitem) {
		this$0 = audioplayer_1599201746_425257b50e;
		val$a = audioitem;
	}
	
	@Override
	public final void onResult(TrackResult result)
	{
		// Every result is passed on, together with the item captured at creation.
		Audioplayer_1599201746_425257b50e.access$3300(this$0, val$a, result);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -1 and -3 keep the request in pendingTrackRequest. Other errors are dropped.
		if(i == -1 || i == -3) {
			this$0.pendingTrackRequest = s;
		}
	}
}
