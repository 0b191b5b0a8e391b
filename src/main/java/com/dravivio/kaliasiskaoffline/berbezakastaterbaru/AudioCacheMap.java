package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The items of one audio cache file, keyed by source url and kept in the order they were added.
 * Past its capacity the map drops its oldest item and deletes that item's downloaded file.
 * The map is shared between the services' main and worker threads, so every access to the items
 * is synchronized; the listeners are called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told when the file of an item dropped for capacity has been deleted, or could not be.
     */
    public interface DeleteListener {
        void onDeleteFinished(String fromUri, String toPath, boolean deleted);
    }

    /**
     * A shared map that stands for "no map"; with no capacity it keeps nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Subfolder of the public music directory that holds the downloaded files.
     */
    private static final String DIRECTORY_NAME = "KaliasiskaOffline";

    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the item for url, adding a new READY item when there is none. Callers hold the
     * lock and call {@link #trim()} afterwards.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url, "", 0, CacheItem.Status.READY, false);
            items.put(url, item);
        }
        return item;
    }

    /**
     * Drops the oldest items while the map holds more than its capacity and returns them, so
     * their files can be deleted outside the lock. Callers hold the lock.
     */
    private List<CacheItem> trim() {
        List<CacheItem> dropped = new ArrayList<>();
        Iterator<CacheItem> iterator = items.values().iterator();
        while ((items.size() > capacity) && iterator.hasNext()) {
            dropped.add(iterator.next());
            iterator.remove();
        }
        return dropped;
    }

    /**
     * Deletes the downloaded files of dropped items on a FileDeleteTask, each telling the delete
     * listener set at the time it finishes. Items without a file on disk are just dropped.
     */
    private void deleteFiles(List<CacheItem> dropped) {
        for (final CacheItem item : dropped) {
            final String path = filePath(item);
            if ((path.length() > 0) && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onComplete(boolean deleted) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteFinished(item.url, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private void notifyStatus(String url, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setStatus(String url, CacheItem.Status status) {
        List<CacheItem> dropped;
        synchronized (this) {
            obtain(url).status = status;
            dropped = trim();
        }
        notifyStatus(url, status);
        deleteFiles(dropped);
    }

    public void setProgress(String url, int progress) {
        List<CacheItem> dropped;
        synchronized (this) {
            obtain(url).progress = progress;
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    public void setProgress(String url, int progress, CacheItem.Status status) {
        List<CacheItem> dropped;
        synchronized (this) {
            CacheItem item = obtain(url);
            item.progress = progress;
            item.status = status;
            dropped = trim();
        }
        notifyStatus(url, status);
        deleteFiles(dropped);
    }

    /**
     * Sets the downloaded flag of the item for url.
     */
    public void setFlag(String url, boolean flag) {
        List<CacheItem> dropped;
        synchronized (this) {
            obtain(url).flag = flag;
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    public void setFileName(String url, String fileName) {
        List<CacheItem> dropped;
        synchronized (this) {
            obtain(url).fileName = (fileName != null) ? fileName : "";
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /**
     * Returns the status of the item for url, READY when the map does not hold url.
     */
    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.status : CacheItem.Status.READY;
    }

    /**
     * Returns whether the map holds an item for url.
     */
    public synchronized boolean isCached(String url) {
        return items.containsKey(url);
    }

    /**
     * Returns whether the item for url has its downloaded flag set.
     */
    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return (item != null) && item.flag;
    }

    /**
     * Returns a copy of the item for url, or an empty item when the map does not hold url.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * Returns the name of the local file of the item for url, or a zero-length string.
     */
    public synchronized String getFileName(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.fileName : "";
    }

    /**
     * Returns the local path of the item for url: the directory and the item's file name, or a
     * zero-length string when the item has no file name.
     */
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? filePath(item) : "";
    }

    private String filePath(CacheItem item) {
        if ((item.fileName == null) || (item.fileName.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Returns a file name for url: the hex SHA-1 of the url, so each url gets its own name,
     * followed by the extension of the url's last path segment when it has a short one.
     */
    public String createFileName(String url) {
        String name;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest(url.getBytes(StandardCharsets.UTF_8))) {
                builder.append(String.format("%02x", b));
            }
            name = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            name = String.format("%08x", url.hashCode());
        }
        // e.g. "http://host/music/track.mp3?x=1" gives ".mp3"
        String path = url.replaceAll("[?#].*$", "");
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dotPos = segment.lastIndexOf('.');
        if (dotPos >= 0) {
            String extension = segment.substring(dotPos + 1);
            if (extension.matches("[A-Za-z0-9]{1,5}")) {
                name += "." + extension.toLowerCase();
            }
        }
        return name;
    }

    /**
     * Returns the directory downloads go to: a subfolder of the shared music directory, which
     * Android gives without a Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), DIRECTORY_NAME).getPath();
    }

    /**
     * Takes in the items of another map; where both hold a url the other map's item wins.
     * Items new to this map are added after its own, and past the capacity the oldest are
     * dropped and their files deleted. No status listener is told.
     */
    public void merge(AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }
        List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>();
            for (CacheItem item : other.items.values()) {
                others.add(new CacheItem(item));
            }
        }
        putAll(others);
    }

    private void putAll(List<CacheItem> newItems) {
        List<CacheItem> dropped;
        synchronized (this) {
            for (CacheItem item : newItems) {
                items.put(item.url, item);
            }
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /**
     * Returns the items, oldest first, as the JSON text that {@link #readJson(String)} reads.
     */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject object = new JSONObject();
            object.put("url", item.url);
            object.put("fileName", item.fileName);
            object.put("progress", item.progress);
            object.put("status", item.status.name());
            object.put("flag", item.flag);
            array.put(object);
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * Takes in the items of JSON text written by {@link #toJson()}, as {@link #merge} does. The
     * whole text is parsed first, so a malformed text changes nothing.
     *
     * @throws JSONException            if the text is not such JSON
     * @throws IllegalArgumentException if an item has an unknown status
     */
    public void readJson(String json) throws JSONException {
        JSONArray array = new JSONObject(json).getJSONArray("items");
        List<CacheItem> read = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            read.add(new CacheItem(object.getString("url"), object.optString("fileName", ""),
                    object.optInt("progress", 0), CacheItem.Status.valueOf(object.getString("status")),
                    object.optBoolean("flag", false)));
        }
        putAll(read);
    }
}
