package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.content.Intent;

/**
 * Player screen whose playlist comes from Audioplayer_1599201746_425257b50e_PlaylistManager. Its
 * track-info dialog shows title, artist, album, genre, comment and url. Its callbacks are the
 * top-level classes Audioplayer_1599201746_425257b50e_PlayerCallback, _TrackInfoListener,
 * _TrackInfoWithoutLookup and _TrackInfoFailure, which reach the screen through its static
 * methods.
 */
public class Audioplayer_1599201746_425257b50e extends AudioPlayerActivity {

	/**
	 * The message of the last failed track load, kept by
	 * Audioplayer_1599201746_425257b50e_PlayerCallback.
	 */
	String errorMessage;

	/**
	 * The track dialog 2 shows, filled by Audioplayer_1599201746_425257b50e_TrackInfoListener and
	 * _TrackInfoWithoutLookup.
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
	boolean trackInfoDialogShown;

	public Audioplayer_1599201746_425257b50e() {
		super(Audioplayer_1599201746_425257b50e_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
				Audioplayer_1599201746_425257b50e_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
				Audioplayer_1599201746_425257b50e_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED",
				Audioplayer_1599201746_425257b50e_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID");
	}

	@Override
	Intent loadIntent(String fileName) {
		return Audioplayer_1599201746_425257b50e_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Intent expandIntent(String fileName) {
		return new Intent(Audioplayer_1599201746_425257b50e_PlaylistManager.ACTION_EXPAND, null, this,
				Audioplayer_1599201746_425257b50e_PlaylistManager.class)
				.putExtra(Audioplayer_1599201746_425257b50e_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(Audioplayer_1599201746_425257b50e_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(Audioplayer_1599201746_425257b50e_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(Audioplayer_1599201746_425257b50e_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(Audioplayer_1599201746_425257b50e_PlaylistManager.EXTRA_PREFIX + "FILENAME", fileName)
				.putExtra(Audioplayer_1599201746_425257b50e_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1599201746_425257b50e_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.PlayerCallback createPlayerCallback(AudioItem item) {
		return new Audioplayer_1599201746_425257b50e_PlayerCallback(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audioplayer_1599201746_425257b50e_TrackInfoListener(this, item);
	}

	@Override
	Runnable createTrackInfoWithoutLookup(AudioItem item) {
		return new Audioplayer_1599201746_425257b50e_TrackInfoWithoutLookup(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new Audioplayer_1599201746_425257b50e_TrackInfoFailure(this);
	}

	/**
	 * Starts the loaded track; for null, shows the activity's errorMessage.
	 */
	static void onTrackResolved(Audioplayer_1599201746_425257b50e activity, AudioItem item, TrackResult result) {
		activity.startTrack(result, activity.errorMessage);
	}

	/**
	 * Removes dialog 2, so that it is built again for this track.
	 */
	static void resetInfoDialog(Audioplayer_1599201746_425257b50e activity) {
		activity.removeDialog(2);
	}

	/**
	 * Puts the track fields into the text dialog 2 shows.
	 */
	static void updateInfoDialog(Audioplayer_1599201746_425257b50e activity) {
		activity.setTrackInfoText(activity.getString(R.string.track_info_url, activity.trackTitle,
				activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment,
				activity.trackUrl));
	}

	/**
	 * Stops a track-info lookup still running, so that its late result does not reach the screen.
	 */
	static void stopInfoUpdates(Audioplayer_1599201746_425257b50e activity) {
		activity.cancelTrackInfoLookup();
	}
}
