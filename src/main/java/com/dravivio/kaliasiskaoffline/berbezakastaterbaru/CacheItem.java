package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

/**
 * One entry of an {@link AudioCacheMap}: the source url, the name of the local file it is
 * downloaded to, the download progress, the download status and the downloaded flag.
 * {@link AudioCacheMap#getItem(String)} hands out copies, so changing an item does not change
 * the map.
 */
public class CacheItem {

    /**
     * The states an item passes through while it is queued, downloaded, cancelled or fails.
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String url;
    public String fileName;
    public int progress;
    public Status status;
    public boolean flag;

    CacheItem(String url, String fileName, int progress, Status status, boolean flag) {
        this.url = url;
        this.fileName = fileName;
        this.progress = progress;
        this.status = status;
        this.flag = flag;
    }

    CacheItem(CacheItem other) {
        this(other.url, other.fileName, other.progress, other.status, other.flag);
    }

    /**
     * Returns a new item for no url: no file, no progress, READY and not downloaded.
     *
     * @return An empty item
     */
    public static CacheItem empty() {
        return new CacheItem("", "", 0, Status.READY, false);
    }
}
