package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.widget.Toast;

final class Audioplayer_1599201746_425257b50e$19 implements Runnable {

	final Audioplayer_1599201746_425257b50e this$0;

	Audioplayer_1599201746_425257b50e$19(Audioplayer_1599201746_425257b50e audioplayer_1599201746_425257b50e) {
		this$0 = audioplayer_1599201746_425257b50e;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
