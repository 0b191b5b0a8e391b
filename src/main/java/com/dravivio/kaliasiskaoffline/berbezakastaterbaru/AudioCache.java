package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.app.PendingIntent;

/**
 * The audio cache as its clients see it: downloads of audio files kept in the selected cache
 * file, and the state of each downloaded item. {@link AudioCacheService} implements it, and a
 * bound client reaches it through {@link ServiceBinder}.
 */
public interface AudioCache {

    void selectFile(String fileName);

    boolean downloadFile(String url);

    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent callbackIntent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String url);

    void loadIfNotMarked(String fileName);

    CacheItem getItem(String url);

    boolean isCached(String url);

    boolean isDownloaded(String url);

    String getFilePath(String url);

    String getFileName(String url);

    String getCacheDirectory();

    void setItemProgress(String url, int progress);

    void setItemProgressAndStatus(String url, int progress, CacheItem.Status status);

    void setItemStatus(String url, CacheItem.Status status);

    void setItemFlag(String url, boolean setFlag);
}
