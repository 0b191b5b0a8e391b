package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1596305018_75cb4193a3 outer;

    TrackInfoCallback(Audioplayer_1596305018_75cb4193a3 audioplayer_1596305018_75cb4193a3,
            AudioItem audioitem) {
        outer = audioplayer_1596305018_75cb4193a3;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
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
