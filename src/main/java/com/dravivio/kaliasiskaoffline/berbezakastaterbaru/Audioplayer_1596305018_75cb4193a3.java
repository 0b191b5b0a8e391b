package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.content.Intent;

/**
 * Player screen whose playlist comes from Audioplayer_1596305018_75cb4193a3_PlaylistManager. Its
 * track-info dialog shows title, artist, album, year, comment and description.
 */
public class Audioplayer_1596305018_75cb4193a3 extends AudioPlayerActivity {

	/**
	 * The message of the last failed track load, kept by TrackLoadCallback.
	 */
	String lastErrorMessage;

	/**
	 * The track dialog 2 shows, filled by TrackInfoCallback and TrackInfoRetry.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackDescription;
	/**
	 * Set once the fields above hold the track dialog 2 is shown for.
	 */
	boolean trackInfoShown;

	public Audioplayer_1596305018_75cb4193a3() {
		super(Audioplayer_1596305018_75cb4193a3_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
				Audioplayer_1596305018_75cb4193a3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
				Audioplayer_1596305018_75cb4193a3_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
				Audioplayer_1596305018_75cb4193a3_PlaylistManager.EXTRA_PLAYLIST_ID);
	}

	@Override
	Intent loadIntent(String fileName) {
		return Audioplayer_1596305018_75cb4193a3_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Intent expandIntent(String fileName) {
		return new Intent(Audioplayer_1596305018_75cb4193a3_PlaylistManager.ACTION_EXPAND, null, this,
				Audioplayer_1596305018_75cb4193a3_PlaylistManager.class)
				.putExtra(Audioplayer_1596305018_75cb4193a3_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(Audioplayer_1596305018_75cb4193a3_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(Audioplayer_1596305018_75cb4193a3_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(Audioplayer_1596305018_75cb4193a3_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(Audioplayer_1596305018_75cb4193a3_PlaylistManager.EXTRA_FILENAME, fileName)
				.putExtra(Audioplayer_1596305018_75cb4193a3_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1596305018_75cb4193a3_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.PlayerCallback createPlayerCallback(AudioItem item) {
		return new TrackLoadCallback(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable createTrackInfoWithoutLookup(AudioItem item) {
		return new TrackInfoRetry(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new TrackInfoErrorToast(this);
	}

	/**
	 * Starts the loaded track; for null, shows lastErrorMessage.
	 */
	void handleTrackResult(AudioItem item, TrackResult result) {
		startTrack(result, lastErrorMessage);
	}

	/**
	 * Removes dialog 2, so that it is built again for this track.
	 */
	void clearTrackInfo() {
		removeDialog(2);
	}

	/**
	 * Puts the track fields into the text dialog 2 shows.
	 */
	void refreshTrackInfo() {
		setTrackInfoText(getString(R.string.track_info_year, trackTitle, trackArtist, trackAlbum,
				trackYear, trackComment, trackDescription));
	}

	/**
	 * Stops a track-info lookup still running, so that its late result does not reach the screen.
	 */
	void stopInfoUpdates() {
		cancelTrackInfoLookup();
	}
}
