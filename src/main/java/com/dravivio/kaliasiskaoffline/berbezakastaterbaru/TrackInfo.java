package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of one track, as its source holds them. A tag the source lacks is an empty string, as
 * the info callbacks blank the fields when there is no info at all.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;
	final String year;

	TrackInfo(String artist, String album, String genre, String year) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		this.year = year;
	}

	/**
	 * Reads the tags of the track at url. It opens the source, so it must not run on the main
	 * thread.
	 *
	 * @return the tags, or null when the source has none of them
	 * @throws RuntimeException when the source cannot be opened (IllegalArgumentException, or the
	 *         RuntimeException the platform throws when setDataSource fails)
	 */
	static TrackInfo read(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (artist == null && album == null && genre == null && year == null)
				return null;
			return new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre), orEmpty(year));
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing was kept open that could still be closed.
			}
		}
	}

	private static String orEmpty(String tag) {
		return tag == null ? "" : tag;
	}
}
