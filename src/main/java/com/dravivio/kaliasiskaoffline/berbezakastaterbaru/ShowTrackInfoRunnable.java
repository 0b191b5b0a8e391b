/*
 * Fills dialog 2 for an item using only the item's title and URL, leaving artist, album, genre and
 * comment blank. Dialog 3 is removed and the info dialog reset first, and trackInfoReady is set
 * just before dialog 2 is shown.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

final class ShowTrackInfoRunnable implements Runnable {

  final Audioplayer_1596303554_abd254be78 player;

  final AudioItem item;

  ShowTrackInfoRunnable(Audioplayer_1596303554_abd254be78 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    player.resetInfoDialog();
    // Unlike TrackInfoCallback, this stops info updates before the fields are filled.
    player.stopInfoUpdates();

    player.trackTitle = item.title;
    player.trackArtist = "";
    player.trackAlbum = "";
    player.trackGenre = "";

    player.trackComment = "";
    player.trackUrl = item.url;
    player.updateInfoDialog();

    player.trackInfoReady = true;
    player.showDialog(2);
  }

}
