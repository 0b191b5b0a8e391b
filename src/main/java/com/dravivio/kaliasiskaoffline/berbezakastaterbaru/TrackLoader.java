package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Loads one AudioItem: prepares a MediaPlayer on the item's url and reports to its PlayerCallback
 * on the main thread. A prepared player goes out in a TrackResult. On failure onError comes first,
 * with ERROR_OPEN (the source cannot be opened) or ERROR_PREPARE (the player failed while
 * preparing), then onResult(null).
 */
final class TrackLoader implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	/**
	 * Hears how a load ended.
	 */
	interface PlayerCallback {
		/**
		 * @param result the prepared player, or null when the load failed
		 */
		void onResult(TrackResult result);

		/**
		 * Comes before onResult(null), with a message for the user and ERROR_OPEN or ERROR_PREPARE.
		 */
		void onError(String message, int code);
	}

	static final int ERROR_OPEN = -1;
	static final int ERROR_PREPARE = -3;

	private final Context context;
	private final AudioItem item;
	private final PlayerCallback callback;
	private MediaPlayer player;
	/**
	 * Set once the callback has had its answer or the load was cancelled; later player events are
	 * not this loader's business.
	 */
	private boolean finished;

	TrackLoader(Context context, AudioItem item, PlayerCallback callback) {
		this.context = context;
		this.item = item;
		this.callback = callback;
	}

	/**
	 * Starts preparing. Call on the main thread: the player reports on the thread that made it.
	 */
	void load() {
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		try {
			player.setDataSource(item.url);
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			fail(R.string.unable_to_open_track, ERROR_OPEN);
			return;
		}
		player.prepareAsync();
	}

	/**
	 * Drops a load still preparing: its player is released and the callback hears nothing more.
	 */
	void cancel() {
		if (!finished) {
			finished = true;
			player.release();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (finished)
			return;
		finished = true;
		callback.onResult(new TrackResult(mp));
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Errors after the hand-over belong to whoever plays the track.
		if (finished)
			return false;
		fail(R.string.unable_to_play_track, ERROR_PREPARE);
		return true;
	}

	private void fail(int messageId, int code) {
		finished = true;
		player.release();
		callback.onError(context.getString(messageId, item.title), code);
		callback.onResult(null);
	}
}
