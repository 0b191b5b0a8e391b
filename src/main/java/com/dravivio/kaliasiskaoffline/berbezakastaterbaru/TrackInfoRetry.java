package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

final class TrackInfoRetry implements Runnable {
    final AudioItem item;
    final Audioplayer_1596305018_75cb4193a3 outer;

    TrackInfoRetry(Audioplayer_1596305018_75cb4193a3 audioplayer_1596305018_75cb4193a3,
            AudioItem audioitem) {
        outer = audioplayer_1596305018_75cb4193a3;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Matches TrackInfoCallback's null-info path, except prepareTrackInfoDialog runs before
        // the fields are filled.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfo();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
