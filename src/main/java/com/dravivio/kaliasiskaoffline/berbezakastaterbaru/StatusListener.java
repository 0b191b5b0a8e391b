package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

/**
 * Hears every status change of the items of an {@link AudioCacheMap}.
 */
public interface StatusListener {

    /**
     * Called after the status of an item has been set.
     *
     * @param key    The source url of the item
     * @param status The item's new status
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
