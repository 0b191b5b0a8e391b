package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

/**
 * Fills the player's track fields from the info that was looked up, then shows dialog 2. One
 * callback serves two screens: Audioplayer_1596303554_abd254be78 (player) and
 * Audioplayer_1596305018_75cb4193a3 (outer), each with its own constructor and fields.
 */
final class TrackInfoCallback implements TrackInfoListener {

  final Audioplayer_1596303554_abd254be78 player;
  final Audioplayer_1596305018_75cb4193a3 outer;
  final AudioItem item;

  TrackInfoCallback(Audioplayer_1596303554_abd254be78 player, AudioItem item) {
    this.player = player;
    this.outer = null;
    this.item = item;
  }

  TrackInfoCallback(Audioplayer_1596305018_75cb4193a3 audioplayer_1596305018_75cb4193a3,
      AudioItem audioitem) {
    outer = audioplayer_1596305018_75cb4193a3;
    player = null;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    if (outer != null) {
      onOuterTrackInfo(trackInfo);
      return;
    }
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

  private void onOuterTrackInfo(TrackInfo trackinfo) {
    // Dialog 3 is removed before dialog 2 is shown with the new details.
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackTitle = item.title;
    // A null trackinfo still shows the dialog, with artist, album and year blank. Title and
    // description always come from the item.
    if (trackinfo != null) {
      outer.trackArtist = trackinfo.artist;
      outer.trackAlbum = trackinfo.album;
      outer.trackYear = trackinfo.year;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackComment = "";
    outer.trackDescription = item.description;
    outer.refreshTrackInfo();
    outer.trackInfoShown = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
