package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

/**
 * Fills the player's track fields from the info that was looked up, then shows dialog 2. One
 * callback serves two screens: Audioplayer_1596303554_abd254be78 (player) and
 * Audioplayer_1596305018_75cb4193a3 (yearPlayer), each with its own constructor and fields.
 */
final class TrackInfoCallback implements TrackInfoListener {

  final Audioplayer_1596303554_abd254be78 player;
  final Audioplayer_1596305018_75cb4193a3 yearPlayer;
  final AudioItem item;

  TrackInfoCallback(Audioplayer_1596303554_abd254be78 player, AudioItem item) {
    this.player = player;
    this.yearPlayer = null;
    this.item = item;
  }

  TrackInfoCallback(Audioplayer_1596305018_75cb4193a3 yearPlayer, AudioItem item) {
    this.yearPlayer = yearPlayer;
    this.player = null;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    if (yearPlayer != null) {
      onYearPlayerTrackInfo(trackInfo);
      return;
    }
    player.removeDialog(3);
    player.resetInfoDialog();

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
    player.updateInfoDialog();

    // Set after every field is filled and before showDialog(2), so the dialog sees complete data.
    player.trackInfoReady = true;
    player.stopInfoUpdates();

    player.showDialog(2);
  }

  private void onYearPlayerTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown with the new details.
    yearPlayer.removeDialog(3);
    yearPlayer.clearTrackInfo();
    yearPlayer.trackTitle = item.title;
    // A null trackInfo still shows the dialog, with artist, album and year blank. Title and
    // description always come from the item.
    if (trackInfo != null) {
      yearPlayer.trackArtist = trackInfo.artist;
      yearPlayer.trackAlbum = trackInfo.album;
      yearPlayer.trackYear = trackInfo.year;
    } else {
      yearPlayer.trackArtist = "";
      yearPlayer.trackAlbum = "";
      yearPlayer.trackYear = "";
    }
    yearPlayer.trackComment = "";
    yearPlayer.trackDescription = item.description;
    yearPlayer.refreshTrackInfo();
    yearPlayer.trackInfoShown = true;
    yearPlayer.stopInfoUpdates();
    yearPlayer.showDialog(2);
  }
}
