/*
 * Runs on the player when track info is unavailable: it closes dialog 3, stops info updates, fills
 * the info fields from the AudioItem alone and then shows dialog 2.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

final class TrackInfoRetry implements Runnable {
    final AudioItem item;
    final Audioplayer_1596305018_75cb4193a3 player;

    TrackInfoRetry(Audioplayer_1596305018_75cb4193a3 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Matches TrackInfoCallback's null-info path, except stopInfoUpdates runs before the
        // fields are filled.
        player.removeDialog(3);
        player.clearTrackInfo();
        player.stopInfoUpdates();
        player.trackTitle = item.title;
        // Artist, album, year and comment have no source in the item, so they are set to empty
        // strings.
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        player.refreshTrackInfo();
        // The flag is set after the refresh and before the dialog is shown.
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
