package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.content.Intent;

/**
 * Player screen whose playlist comes from Audioplayer_1596303329_b2320f3e06_PlaylistManager. Its
 * track-info dialog shows title, artist, album, genre, comment and path. Its callbacks are the
 * top-level classes Audioplayer_1596303329_b2320f3e06_PlayerCallback, _TrackInfoListener,
 * _TrackInfoWithoutLookup and _TrackInfoFailure.
 */
public class Audioplayer_1596303329_b2320f3e06 extends AudioPlayerActivity {

	/**
	 * The message of the last failed track load, kept by
	 * Audioplayer_1596303329_b2320f3e06_PlayerCallback.
	 */
	String errorMessage;

	/**
	 * The track dialog 2 shows, filled by Audioplayer_1596303329_b2320f3e06_TrackInfoListener and
	 * _TrackInfoWithoutLookup.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	/**
	 * Set once the fields above hold the track dialog 2 is shown for.
	 */
	boolean showingInfo;

	public Audioplayer_1596303329_b2320f3e06() {
		super(Audioplayer_1596303329_b2320f3e06_PlaylistManager.ACTION_PLAYLIST_LOADED,
				Audioplayer_1596303329_b2320f3e06_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED,
				Audioplayer_1596303329_b2320f3e06_PlaylistManager.ACTION_PLAYLIST_SAVED,
				Audioplayer_1596303329_b2320f3e06_PlaylistManager.EXTRA_PLAYLIST_ID);
	}

	@Override
	Intent loadIntent(String fileName) {
		return Audioplayer_1596303329_b2320f3e06_PlaylistManager.buildLoadIntent(this, fileName);
	}

	@Override
	Intent expandIntent(String fileName) {
		return new Intent(Audioplayer_1596303329_b2320f3e06_PlaylistManager.ACTION_EXPAND, null, this,
				Audioplayer_1596303329_b2320f3e06_PlaylistManager.class)
				.putExtra(Audioplayer_1596303329_b2320f3e06_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(Audioplayer_1596303329_b2320f3e06_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(Audioplayer_1596303329_b2320f3e06_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(Audioplayer_1596303329_b2320f3e06_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(Audioplayer_1596303329_b2320f3e06_PlaylistManager.EXTRA_FILENAME, fileName)
				.putExtra(Audioplayer_1596303329_b2320f3e06_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1596303329_b2320f3e06_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.PlayerCallback createPlayerCallback(AudioItem item) {
		return new Audioplayer_1596303329_b2320f3e06_PlayerCallback(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audioplayer_1596303329_b2320f3e06_TrackInfoListener(this, item);
	}

	@Override
	Runnable createTrackInfoWithoutLookup(AudioItem item) {
		return new Audioplayer_1596303329_b2320f3e06_TrackInfoWithoutLookup(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new Audioplayer_1596303329_b2320f3e06_TrackInfoFailure(this);
	}

	/**
	 * Starts the loaded track; for null, shows the activity's errorMessage.
	 */
	static void onTrackResolved(Audioplayer_1596303329_b2320f3e06 activity, AudioItem item, TrackResult result) {
		activity.startTrack(result, activity.errorMessage);
	}

	/**
	 * Removes dialog 2, so that it is built again for this track.
	 */
	void resetInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Puts the track fields into the text dialog 2 shows.
	 */
	void updateInfoDialog() {
		setTrackInfoText(getString(R.string.track_info_path, infoTitle, infoArtist, infoAlbum,
				infoGenre, infoComment, infoPath));
	}

	/**
	 * Stops a track-info lookup still running, so that its late result does not reach the screen.
	 */
	void stopInfoUpdates() {
		cancelTrackInfoLookup();
	}
}
