package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the four player screens share. A screen gets its playlist through its own PlaylistManager:
 * it LOADs the saved file; when that is not loaded it makes the base playlist, EXPANDs it from the
 * playlist arrays, saving it after expanding, and LOADs again once it is saved; when it is loaded
 * it lists the tracks of the playlist AudioService holds under the broadcast's id. A tap on a track
 * loads and plays it (TrackLoader); a long press shows its info in dialog 2, read off the main
 * thread while dialog 3 shows.
 *
 * Each screen holds what differs: its fields and the helpers its callbacks call, the text of
 * dialog 2, its PlaylistManager's intents and constants, and making its callbacks.
 */
abstract class AudioPlayerActivity extends Activity {

	/**
	 * A track of this type is a live stream, which has no tags to read.
	 */
	static final String TRACK_TYPE_STREAM = "stream";

	private final String playlistLoadedAction;
	private final String playlistNotLoadedAction;
	private final String playlistSavedAction;
	private final String playlistIdExtra;

	private final TrackAdapter adapter = new TrackAdapter();
	/**
	 * The base playlist is expanded once per screen, so a file that cannot be loaded back does not
	 * start the load-expand-save round again and again.
	 */
	private boolean expandRequested;
	/**
	 * The text of dialog 2, put together by the screen from its track fields.
	 */
	private CharSequence trackInfoText;
	/**
	 * The track-info lookup whose result the screen waits for; null when it waits for none.
	 */
	private TrackInfoLookup trackInfoLookup;
	private TrackLoader trackLoader;
	private MediaPlayer mediaPlayer;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (playlistLoadedAction.equals(action)) {
				Playlist playlist = AudioService.getPlaylist(intent.getStringExtra(playlistIdExtra));
				if (playlist != null)
					adapter.setTracks(playlist.tracks);
			} else if (playlistNotLoadedAction.equals(action)) {
				if (!expandRequested) {
					expandRequested = true;
					setCurrentPlaylist(new Playlist.PlaylistBuilder(playlistId(), getTitle().toString()).build());
					startService(expandIntent(playlistFileName()));
				}
			} else if (playlistSavedAction.equals(action)) {
				startService(loadIntent(playlistFileName()));
			}
		}
	};

	/**
	 * @param playlistLoadedAction the PLAYLIST_LOADED broadcast of the screen's PlaylistManager
	 * @param playlistNotLoadedAction its PLAYLIST_NOT_LOADED broadcast
	 * @param playlistSavedAction its PLAYLIST_SAVED broadcast
	 * @param playlistIdExtra the extra holding the playlist id in the loaded broadcast
	 */
	AudioPlayerActivity(String playlistLoadedAction, String playlistNotLoadedAction,
			String playlistSavedAction, String playlistIdExtra) {
		this.playlistLoadedAction = playlistLoadedAction;
		this.playlistNotLoadedAction = playlistNotLoadedAction;
		this.playlistSavedAction = playlistSavedAction;
		this.playlistIdExtra = playlistIdExtra;
	}

	/**
	 * The intent the screen's PlaylistManager builds to LOAD the playlist file.
	 */
	abstract Intent loadIntent(String fileName);

	/**
	 * An intent to the screen's PlaylistManager to EXPAND its current playlist from the playlist
	 * arrays and then save it to fileName.
	 */
	abstract Intent expandIntent(String fileName);

	/**
	 * Sets the current playlist of the screen's PlaylistManager.
	 */
	abstract void setCurrentPlaylist(Playlist playlist);

	/**
	 * The screen's callback for a TrackLoader loading item.
	 */
	abstract TrackLoader.PlayerCallback createPlayerCallback(AudioItem item);

	/**
	 * The screen's callback for the tags read for item.
	 */
	abstract TrackInfoListener createTrackInfoListener(AudioItem item);

	/**
	 * The screen's runnable showing item's info without a lookup.
	 */
	abstract Runnable createTrackInfoWithoutLookup(AudioItem item);

	/**
	 * The screen's runnable telling that a track's info could not be had.
	 */
	abstract Runnable createTrackInfoFailure();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		trackList.setAdapter(adapter);

		IntentFilter filter = new IntentFilter();
		filter.addAction(playlistLoadedAction);
		filter.addAction(playlistNotLoadedAction);
		filter.addAction(playlistSavedAction);
		// The managers' broadcasts carry CATEGORY_DEFAULT, which a filter must hold to match them.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(loadIntent(playlistFileName()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		cancelTrackInfoLookup();
		if (trackLoader != null)
			trackLoader.cancel();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * The id of the screen's playlist, under which AudioService keeps it.
	 */
	private String playlistId() {
		return getClass().getSimpleName();
	}

	private String playlistFileName() {
		return playlistId() + ".playlist";
	}

	/**
	 * Loads item and plays it once loaded, through the screen's callback. A load still running for
	 * an earlier tap is dropped.
	 */
	final void playTrack(AudioItem item) {
		if (trackLoader != null)
			trackLoader.cancel();
		trackLoader = new TrackLoader(this, item, createPlayerCallback(item));
		trackLoader.load();
	}

	/**
	 * Starts a loaded track, releasing the player it replaces. For null, shows the message the
	 * screen's callback kept.
	 */
	final void startTrack(TrackResult result, String errorMessage) {
		if (result == null) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = result.player;
		mediaPlayer.start();
	}

	/**
	 * Shows item's info in dialog 2. A stream gets it at once, without a lookup (the screen's
	 * runnable stops a lookup still running). For any other track dialog 3 shows while its tags are
	 * read off the main thread, and then the screen's info callback, or its failure runnable when
	 * the source cannot be opened, runs on the main thread; a lookup still running for an earlier
	 * press is dropped.
	 */
	@SuppressWarnings("deprecation")
	final void showTrackInfo(AudioItem item) {
		if (TRACK_TYPE_STREAM.equals(item.type)) {
			createTrackInfoWithoutLookup(item).run();
			return;
		}
		showDialog(3);
		trackInfoLookup = new TrackInfoLookup(item.url, createTrackInfoListener(item),
				createTrackInfoFailure());
		trackInfoLookup.start();
	}

	/**
	 * Stops waiting for the lookup still running, so its late result does not reach the screen.
	 */
	final void cancelTrackInfoLookup() {
		trackInfoLookup = null;
	}

	/**
	 * Sets the text dialog 2 shows; the screen calls it with its track fields.
	 */
	final void setTrackInfoText(CharSequence text) {
		trackInfoText = text;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Reads one track's tags on its own thread and hands the outcome to the main thread, where it
	 * reaches the screen only while the screen still waits for this lookup.
	 */
	private final class TrackInfoLookup extends Thread {
		private final String url;
		private final TrackInfoListener listener;
		private final Runnable failure;

		TrackInfoLookup(String url, TrackInfoListener listener, Runnable failure) {
			super("TrackInfoLookup");
			this.url = url;
			this.listener = listener;
			this.failure = failure;
		}

		@Override
		public void run() {
			Runnable outcome;
			try {
				TrackInfo trackInfo = TrackInfo.read(url);
				outcome = () -> listener.onTrackInfo(trackInfo);
			} catch (RuntimeException e) {
				outcome = failure;
			}
			Runnable result = outcome;
			runOnUiThread(() -> {
				if (trackInfoLookup == this) {
					trackInfoLookup = null;
					result.run();
				}
			});
		}
	}

	/**
	 * The tracks of the list: a tap plays one, a long press shows its info.
	 */
	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		void setTracks(List<AudioItem> newTracks) {
			tracks.clear();
			tracks.addAll(newTracks);
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.bind(tracks.get(position));
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder {
		private AudioItem item;

		TrackHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(view -> playTrack(item));
			itemView.setOnLongClickListener(view -> {
				showTrackInfo(item);
				return true;
			});
		}

		void bind(AudioItem track) {
			item = track;
			((TextView) itemView).setText(track.title);
		}
	}
}
