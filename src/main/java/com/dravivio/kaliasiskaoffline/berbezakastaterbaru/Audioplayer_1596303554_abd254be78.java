package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.content.Intent;

/**
 * Player screen whose playlist comes from Audioplayer_1596303554_abd254be78_PlaylistManager. Its
 * track-info dialog shows title, artist, album, genre, comment and url.
 */
public class Audioplayer_1596303554_abd254be78 extends AudioPlayerActivity {

	/**
	 * The message of the last failed track load, kept by AudioLoadCallback.
	 */
	String errorMessage;

	/**
	 * The track dialog 2 shows, filled by TrackInfoCallback and ShowTrackInfoRunnable.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackUrl;
	/**
	 * Set once the fields above hold the track dialog 2 is shown for.
	 */
	boolean trackInfoReady;

	public Audioplayer_1596303554_abd254be78() {
		super(Audioplayer_1596303554_abd254be78_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
				Audioplayer_1596303554_abd254be78_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
				Audioplayer_1596303554_abd254be78_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
				Audioplayer_1596303554_abd254be78_PlaylistManager.EXTRA_PLAYLIST_ID);
	}

	@Override
	Intent loadIntent(String fileName) {
		return Audioplayer_1596303554_abd254be78_PlaylistManager.loadIntent(this, fileName);
	}

	@Override
	Intent expandIntent(String fileName) {
		return new Intent(Audioplayer_1596303554_abd254be78_PlaylistManager.ACTION_EXPAND, null, this,
				Audioplayer_1596303554_abd254be78_PlaylistManager.class)
				.putExtra(Audioplayer_1596303554_abd254be78_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(Audioplayer_1596303554_abd254be78_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(Audioplayer_1596303554_abd254be78_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(Audioplayer_1596303554_abd254be78_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(Audioplayer_1596303554_abd254be78_PlaylistManager.EXTRA_FILENAME, fileName)
				.putExtra(Audioplayer_1596303554_abd254be78_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1596303554_abd254be78_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.PlayerCallback createPlayerCallback(AudioItem item) {
		return new AudioLoadCallback(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable createTrackInfoWithoutLookup(AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new UnableToGetTrackInfoRunnable(this);
	}

	/**
	 * Starts the loaded track; for null, shows errorMessage.
	 */
	void onAudioLoaded(AudioItem item, TrackResult result) {
		startTrack(result, errorMessage);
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
		setTrackInfoText(getString(R.string.track_info_url, trackTitle, trackArtist, trackAlbum,
				trackGenre, trackComment, trackUrl));
	}

	/**
	 * Stops a track-info lookup still running, so that its late result does not reach the screen.
	 */
	void stopInfoUpdates() {
		cancelTrackInfoLookup();
	}
}
