package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

/**
 * Fills the player's track fields from the info that was looked up, then shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {

  final Audioplayer_1596303554_abd254be78 player;
  final AudioItem item;

  TrackInfoCallback(Audioplayer_1596303554_abd254be78 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    player.removeDialog(3);
    player.scheduleDialogDismissal();

    player.trackTitle = item.title;
    if (trackInfo != null) {
      player.trackArtist = trackInfo.artist;
      player.trackAlbum = trackInfo.album;
      player.trackGenre = trackInfo.genre;
    } else {
      // Null info blanks these fields, so values from a previous track do not carry over.
      player.trackArtist = "";
      player.trackAlbum = "";
      player.trackGenre = "";
    }

    player.trackComment = "";
    player.trackUrl = item.url;
    player.scheduleTrackInfoDialogDismissal();

    // Set after every field is filled and before showDialog(2), so the dialog sees complete data.
    player.trackInfoReady = true;
    player.showPlaylistTrackInfoListenerCount();

    player.showDialog(2);
  }
}
