package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

/**
 * One track of a playlist. The url is what the track plays from; type is the track type of the
 * playlist arrays, such as "file" or "stream".
 */
final class AudioItem {
    final String title;
    final String url;
    final String description;
    final String type;

    AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
