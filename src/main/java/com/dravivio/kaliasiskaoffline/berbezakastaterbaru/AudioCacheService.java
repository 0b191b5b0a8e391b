package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is an audio cache service that can be used to download and
 * manage audio files locally. This service makes use of an
 * {@link AudioCacheMap} to determine which files already exist locally.
 */
public class AudioCacheService
        extends Service
        implements AudioCache {

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * The channel onCreate creates for the notifications of the cache's foreground services.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Maps cache file names to their maps for the whole process, so the saver, loader and updater
     * services can look a map up by name and a map outlives any single service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private String loadingFileName;
    private String savingFileName;
    private String currentFileName = "";
    private String nextFileName = "";
    private long lastChangeTime;
    private long lastSaveTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call raises activeDownloads; the downloader and updater receivers lower it on
     * completion, cancellation or error and leave the foreground once it reaches zero. All calls
     * share one notification id, so a later call replaces the notification rather than adding one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty keys are ignored. The map is created lazily on first put. A null map
     * unregisters the key, because ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(key, cacheMap);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for a null or empty key, before the first put, or when nothing is
        // registered under the key.
        if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(key);
        }
        return null;
    }

    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            // Records under "notfound_" plus the file name that a cache file is gone, so
            // loadIfNotMarked never starts a merge load for it again. apply() writes in the
            // background, and this class never clears the flag.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under fileName before the start intent goes out, because the saver
     * receives only the name. A request for the name already being saved is dropped until the
     * saver receiver clears savingFileName on SAVED, CANCELLED or ERROR.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // sanity check
        if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null) && (!fileName.equals(savingFileName))) {
            // start the saver service
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME", fileName);
            savingFileName = fileName;
            // On API 26 and later a service started this way has to call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private StatusListener saveListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Every status change stamps lastChangeTime, which makes hasChangedSinceSave true
            // until the saver confirms a later save.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.STATUS", status.name());
            intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILE", key);
            // Each change is relayed both as a local STATUS_CHANGE broadcast and to statusListener
            // when one is set.
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Makes the map registered under fileName current. With none registered, an empty map is
     * created, registered and filled by the loader; its LOADED broadcast calls back here with the
     * same name and then takes the second branch. Listeners are attached again because onDestroy
     * detaches them from maps that stay in the static registry.
     */
    private void setCurrentFile(String fileName, boolean mergeAndDelete) {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener); // create a new cache
            cache.statusListener = saveListener; // attach the status listener
            putCacheMap(fileName, cache); // put the new cache map in the static map of maps
            // load the contents of the cache map
            loadFile(fileName);
        } else {
            newMap.deleteListener = deleteListener; // attach the deletion listener
            newMap.statusListener = saveListener; // attach the status listener
            // The previous map is merged in only when asked, when both maps exist and when they
            // are different objects.
            if ((mergeAndDelete) && (cache != null) && (newMap != cache)) {
                // merge the old cache map into the new one
                newMap.merge(cache);
            }
            cache = newMap;
        }
        currentFileName = fileName;
    }

    private void saveIfChanged() {
        // Saves the current map only when a status change is newer than the last save the saver
        // confirmed.
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Method triggered when the file is already in the cache, which signals an
     * already completed download.
     *
     * @param sourcePath The source url that was used to download the file.
     * @param cachePath      The path on the local device where the cached file can be found.
     */
    private void broadcastAlreadyCached(String sourcePath, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FROM_URI", sourcePath);
        intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.TO_PATH", cachePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Optional outside listener; saveListener forwards each status change to it after
     * broadcasting.
     */
    private StatusListener statusListener;

    private boolean hasChangedSinceSave() {
        // Both times are wall-clock milliseconds and start at 0, so a fresh service reports no
        // change until some status changes.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates replace the same notification and, with
        // setOnlyAlertOnce, do not alert again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentTitle(getString(R.string.status_downloading));
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setTicker("");
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setShowWhen(false);
        }
        return notificationBuilder;
    }

    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Urls queued or downloading in this instance; null whenever empty, so every reader checks for
     * null.
     */
    private Set<String> pendingUrls;

    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteFinished(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Starts with a default map so items can be tracked before any file is selected; the first
     * selectFile merges it into that file's map.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    LocalBroadcastManager broadcastManager;

    private void addPendingUrl(String fromUri) {
        // ArraySet keeps each url once, however often it is added here and by the DOWNLOADING
        // broadcast.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Starts the loader service for the specified cache file, unless that file is already
     * being loaded.
     *
     * @param fileName The filename to use for the cache data.
     */
    final void loadFile(String fileName) {
        // Skips a file that is already loading; the loader receiver clears loadingFileName when
        // the load ends.
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFileName))) {
            // start the loader service
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Clearing nextFileName stops the saver receiver from loading this file a second time.
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    public final void setItemProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setItemProgressAndStatus(String url, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(url, progress, status);
        }
    }

    public final void setItemStatus(String url, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    /**
     * Method triggered when the file has been downloaded.
     *
     * @param sourcePath The source url that was used to download the file.
     * @param cachePath      The path on the local device where the cached file can be found.
     */
    final void broadcastDownloaded(String sourcePath, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FROM_URI", sourcePath);
        intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.TO_PATH", cachePath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String url, boolean setFlag) {
        if (cache != null) {
            cache.setFlag(url, setFlag);
        }
    }

    /**
     * Download the file specified by the source url. If the file is already in the cache, then it
     * will not be downloaded again unless the 'overwrite' parameter is set to true. Otherwise a new
     * asynchronous download will be scheduled.
     *
     * @param url            Source URL from which to download a file.
     * @param overwrite      Forces an overwrite if true.
     * @param autoplay       Specifies if playback should start as soon as downloading is complete.
     * @param callbackIntent Intent sent after the download when autoplay is set.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent callbackIntent) {
        // if the url is in the pending list, then there is nothing to do
        if (isPending(url)) {
            // A url already queued or downloading counts as success and is not queued again.
            return true;
        }

        // Returns true when the url is pending, already on disk or handed to the downloader; false
        // for a null or empty url, a missing cache or no network.
        if ((cache != null) && (url != null) && (url.length() > 0)) {
            // An entry whose file has gone from disk falls through and is downloaded again.
            if (!overwrite && cache.isCached(url)) {
                // don't need to download if already in the cache unless overwriting
                String cachePath = cache.getFilePath(url);
                File file = new File(cachePath);
                if (file.exists()) {
                    cache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyCached(url, cachePath);
                    return true;
                }
            }
            if (NetworkUtil.isAvailable()) {
                // show the download notification and keep the service in the foreground
                Notification notification = getNotificationBuilder().setContentText("").build();
                startForegroundNotification(notification);
                // not in the cache or overwrite is set, so start downloading
                cache.setStatus(url, CacheItem.Status.QUEUED);
                File dirFile = new File(cache.getDirectory());
                dirFile.mkdirs();
                // The file name is stored before the intent is built, so getFilePath(url) below
                // already yields the new path.
                String fileName = cache.createFileName(url);
                cache.setFileName(url, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FROM_URI", url);
                intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.TO_PATH", cache.getFilePath(url));
                intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.AUTOPLAY", autoplay);
                // Stamps the cache file selected at queue time; the downloader receiver compares
                // it with currentFileName to route the result.
                intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.TIMESTAMP", System.currentTimeMillis());
                if (callbackIntent != null) {
                    intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.AUTOPLAY_INTENT", callbackIntent);
                }
                intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.OVERWRITE", false);
                // Marks text/html as an unacceptable content type for this download, so an HTML
                // response is not taken for audio.
                ArrayList<String> invalidContentTypes = new ArrayList<>();
                invalidContentTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.UNACCEPTABLE_MIME_TYPES", invalidContentTypes);
                startService(intent); // start the downloader
                // The DOWNLOADING broadcast adds the same url again, which the set collapses.
                addPendingUrl(url); // add it to the list of pending urls
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a path to the cache directory.
     *
     * @return Path to the cache directory
     */
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * Method triggered when the file has been deleted from the cache and/or the filesystem.
     *
     * @param fromUri The source url that was used to download the file.
     * @param toPath      The path on the local device where the cached file can be found.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error without an error message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is set to an empty string because no file is known here.
        intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    public final void loadIfNotMarked(String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            // check to see if it's already been marked as not being there
            // Loads another cache file in merge mode; on LOADED its entries join the current
            // map, the file is deleted and its name marked not found. Names already marked and
            // the current file are skipped. loadingFileName is not set, so the guard in
            // loadFile does not apply.
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
            // if the file was marked as not being there then don't spawn a task
            if ((!notFound) && (!fileName.equals(currentFileName))) {
                // start the loader service
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME", fileName);
                intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Broadcasts an error together with an error message.
     *
     * @param fileName     The file the error relates to
     * @param errorMessage An error message
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Select the audio cache to use for the specified filename. If the selection is the same as
     * the previous selection, then this method will do nothing. Otherwise the current cache is
     * saved before the new one is selected.
     *
     * @param fileName The cache filename to load (select) in order to manage the items.
     */
    public final void selectFile(String fileName) {
        // we're only interested in making sure that we have *something* in the cache name
        if (fileName.length() > 0) {
            // Without a cache the new file is simply made current.
            if (cache != null) {
                // if nothing has changed, then nothing to do
                if (fileName.equals(currentFileName)) {
                    return;
                }

                // The first selection keeps whatever was gathered with no file selected by merging
                // it into the new file's map; nothing is saved under an empty name.
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    // no file selected yet, so merge the current contents into the new cache
                    setCurrentFile(fileName, true);
                    return;
                }
                // Registered under the old name before saving, because the saver looks the map up
                // by name.
                putCacheMap(currentFileName, cache);
                saveCache(currentFileName); // save the current contents to persistent storage
            }
            // Later switches do not merge, so each file's map keeps only its own entries.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Returns a boolean indicating if the specified url is pending download or not.
     *
     * @param url A URL
     * @return A boolean indicating if there is a download pending for the url
     */
    final boolean isPending(String url) {
        return (  (pendingUrls != null) &&
                (url != null) &&
                (pendingUrls.contains(url))   );
    }

    /**
     * Download the file specified by the source url. If the file is already in the cache, then it
     * will not be downloaded again. If the file is not in the cache, then a new asynchronous download
     * will be scheduled.
     *
     * @param url Source URL from which to download a file.
     */
    public final boolean downloadFile(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Request that the download associated with the specified file's URL be cancelled.
     *
     * @param fromUri Source URL which is currently being downloaded.
     */
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled. The status, pending set and counter
        // change later, when the downloader broadcasts CANCELLED.
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                final Intent intent = new Intent("com.example.kaliasiskaoffline.berbezakastaterbaru.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent); // start the downloader service
            }
        }
    }

    /**
     * Deletes a file in the cache. If the file exists on the local filesystem it is deleted
     * asynchronously and a deleted or error broadcast is sent when that completes.
     *
     * @param url Source URL from which the file was downloaded and stored in the cache.
     * @return true if the url was found in the cache
     */
    public final boolean deleteCached(final String url) {
        // Returns false for a missing cache, a null or empty url, no network, or a url that is not
        // cached. Any other url returns true, even when its path is empty and nothing is deleted.
        if ((cache != null) && (url != null) && (url.length() > 0) && NetworkUtil.isAvailable() && (cache.isCached(url))) {
            final String cachePath = cache.getFilePath(url);
            if ((cachePath != null) && (cachePath.length() > 0)) {
                File file = new File(cachePath);
                if (file.exists()) {
                    // delete the file on an async delete task, then update the cache and notify
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean deleted) {
                            // The flag and status change only after the file is gone; a failed
                            // delete leaves the entry as it was and reports an error.
                            if (deleted) {
                                cache.setFlag(url, false);
                                cache.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, cachePath);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, cachePath));
                            }
                        }
                    });
                    deleter.execute(cachePath);
                } else {
                    // file does not exist on the filesystem, only reset the flag and the status
                    cache.setFlag(url, false);
                    cache.setStatus(url, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the cache item of the resource at the specified url.
     *
     * @param url The url of a resource whose item is being queried
     * @return A cache item
     */
    public final CacheItem getItem(String url) {
        // After onDestroy the cache is null, and an empty item is returned instead of null.
        return (cache != null) ? cache.getItem(url) : CacheItem.empty();
    }

    /**
     * Returns the downloaded state of the resource at the specified url.
     *
     * @param url The url of a resource whose state is being queried
     * @return A boolean representing the downloaded state
     */
    public final boolean isDownloaded(String url) {
        return (cache != null) ? cache.isDownloaded(url) : false;
    }

    /**
     * Returns the cached state of the resource at the specified url.
     *
     * @param url The url of a resource whose state is being queried
     * @return A boolean representing the cached state
     */
    public final boolean isCached(String url) {
        return (cache != null) ? cache.isCached(url) : false;
    }

    /**
     * Returns the device path to the local file representing the resource at the specified
     * url, or a zero-length string if there is no cache.
     *
     * @param url The url of a resource
     * @return The device path to the file or zero-length string
     */
    public final String getFilePath(String url) {
        return (cache != null) ? cache.getFilePath(url) : "";
    }

    /**
     * Returns the filename used for the cache file of the specified source url, or a
     * zero-length string if there is no cache.
     *
     * @param url The url of a resource
     * @return The filename or zero-length string
     */
    public final String getFileName(String url) {
        return (cache != null) ? cache.getFileName(url) : "";
    }

    /**
     * Method triggered when a cache has been loaded for the currently selected audio file.
     *
     * @param fileName The cache filename
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Method triggered when loading or saving a cache file was cancelled.
     *
     * @param fileName The cache filename
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        // Channels exist only on API 26 and later. Low importance keeps the download notification
        // silent, and creating the same channel again on a later onCreate is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field is set at construction, so only a null or the shared EMPTY map is replaced
        // here; the status listener is attached either way.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cache.statusListener = saveListener;

        // Each receiver is registered once per instance and unregistered in onDestroy.
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kaliasiskaoffline.berbezakastaterbaru.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.kaliasiskaoffline.berbezakastaterbaru.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.kaliasiskaoffline.berbezakastaterbaru.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.kaliasiskaoffline.berbezakastaterbaru.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.kaliasiskaoffline.berbezakastaterbaru.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloadReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset along with registration so a stale name cannot block the first save.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Reset along with registration so a stale name cannot block the first load.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // Receivers go first, so this instance does not receive results from the saver that
        // saveIfChanged starts below.
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map stays in the static registry, so its listeners are detached to stop it calling
        // into this destroyed service; setCurrentFile attaches them again.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Public accessors check for a null cache after this point.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent needs an action; an intent without one throws here.
        String action = intent.getAction();
        if (action.equals("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.action.START")) {
            // nothing to do beyond creating the service
        } else if (action.equals("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME");
            // An empty or missing name falls back to the current file. With no current file the
            // name stays empty, and startSaver and loadFile ignore it.
            if (((fileName == null) || (fileName.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                // if filename not set, assume the current file
                fileName = currentFileName;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even when nothing
            // changed.
            boolean ifChanged = intent.getBooleanExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                // if filename not set, assume the current file
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.action.SET_ITEM")) {
            // this action is not handled
        } else if (action.equals("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.AUTOPLAY", false);
            PendingIntent callbackIntent = intent.getParcelableExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, callbackIntent);
        } else if (action.equals("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FROM_URI");
            deleteCached(url);
        }
        // After being killed, the service is not recreated until the next start request.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true so that onRebind is called when a client re-binds
        return true;
    }

    /**
     * Audio Cache Saver broadcast receiver handles status and completion notices from the saver
     * service, coordinating and synchronizing local state as needed.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // if the file has been saved, notify ourselves and potentially load the next file
            if ("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME");
                // Only the result for the file now being saved counts; results for other names are
                // ignored. lastSaveTime moves only on success, so after a cancelled or failed save
                // the changes still count as unsaved.
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // Whatever the outcome, a queued nextFileName is loaded once the saver is
                    // free.
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            // if the save process has been cancelled, notify ourselves and potentially load the next file
            } else if ("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            // if an error has prevented the saver from successfully completing, notify ourselves and
            // potentially load the next file
            } else if ("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Audio Cache Loader broadcast receiver handles status and completion notices from the loader
     * service, coordinating and synchronizing local state as needed.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // if the file has been loaded
            if ("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean didMergeAndDelete = false;
                        // A file that is already current is not merged into itself.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap newMap = getCacheMap(fileName);
                            if (newMap != null) {
                                newMap.deleteListener = deleteListener; // attach the deletion listener
                                newMap.statusListener = saveListener; // attach the status listener
                                if ((newMap != cache) && (cache != null)) {
                                    // The current entries are merged into the loaded map,
                                    // which then replaces the current one and is registered
                                    // under currentFileName.
                                    newMap.merge(cache); // merge the old into the new
                                }
                                cache = newMap;
                                putCacheMap(currentFileName, cache); // store the merged map under the current filename
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. Once merged, the source file is deleted, marked not
                                // found and unregistered, so it is neither loaded nor merged
                                // again.
                                File cacheFile = getFileStreamPath(fileName);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(boolean deleted) {
                                            // nothing to do once the merged file is deleted
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                putCacheMap(fileName, null);
                                didMergeAndDelete = true;
                            }
                        }
                        if (didMergeAndDelete) {
                            // The merged map counts as changed, so the next saveIfChanged writes
                            // it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        setCurrentFile(fileName, true);
                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        // Loaded entries count as changed, so the next saveIfChanged writes them
                        // back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            // if the load process has been cancelled, notify ourselves
            } else if ("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            // if the file was not there, mark it when merging or report an error otherwise
            } else if ("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only marked, so loadIfNotMarked stops asking for
                // it. Otherwise an error is reported if it was the file being loaded.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            // if there was an error reading the file, notify ourselves
            } else if ("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.MERGE_AND_DELETE", false);
                // Merge-mode read errors are dropped without marking the file, so a later
                // loadIfNotMarked tries it again.
                if (!mergeAndDelete) {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * File downloader broadcast receiver handles status and completion notices from the
     * downloader service, coordinating and synchronizing local state as needed.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // AUDIO_CACHE_FILENAME is the cache file that was current when the download was
            // queued. A result is applied to the current map only when that file is still current,
            // or when the current map already reports the url as downloaded.
            String fileName = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = ((fileName != null) && (fileName.equals(currentFileName)));

            // started download
            if ("com.example.kaliasiskaoffline.berbezakastaterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        String cachePath = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.TO_PATH", cachePath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // downloaded
            if ("com.example.kaliasiskaoffline.berbezakastaterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        String cachePath = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.TO_PATH");
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // send() throws CanceledException when the PendingIntent has
                                    // been cancelled; playback is then skipped.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // cancelled
                                }
                            }
                        }
                        // Taken before the url is removed below, since removal would make
                        // isPending false. Only a download counted in activeDownloads may lower
                        // it.
                        boolean wasPending = ((isCurrent) || (isPending(fromUri)));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, cachePath);
                        if (wasPending) {
                            activeDownloads--;
                            // Clamped at zero so surplus completions cannot drive the counter
                            // negative. The last one saves pending changes, and
                            // stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download queued for another cache file goes to AudioCacheUpdater with the
                    // original extras plus the file, key and path, so that file's map records it.
                    // Its SAVED, CANCELLED and ERROR broadcasts come back to
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String cachePath = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.TO_PATH");
                        if ((fileName != null) && (!fileName.isEmpty()) &&
                            (fromUri != null) && (!fromUri.isEmpty()) &&
                            (cachePath != null) && (!cachePath.isEmpty())) {
                            Intent downloadIntent = new Intent("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            downloadIntent.putExtras(intent.getExtras());
                            downloadIntent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.AUDIO_CACHE_FILENAME", fileName);
                            downloadIntent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.KEY", fromUri);
                            downloadIntent.putExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.PATH", cachePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent); // start the updater service
                        }
                    }
                }
            // download progress
            } else if ("com.example.kaliasiskaoffline.berbezakastaterbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.TOTAL_BYTES", 0);
                        String cachePath = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.TO_PATH");
                        if (cachePath == null) {
                            cachePath = "";
                        } else {
                            // Only the last path segment is shown, e.g. "/files/audio/abc.mp3"
                            // gives "abc.mp3".
                            int slashPos = cachePath.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = cachePath.lastIndexOf('\\'); // also accept backslash separators
                            }
                            if (slashPos >= 0) {
                                cachePath = cachePath.substring(slashPos + 1);
                            }
                        }
                        // Byte counts are cast to int, so sizes above 2147483647 bytes wrap.
                        Notification notification = getNotificationBuilder().setContentText(cachePath).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification); // update current notification
                    }
                }
            // download cancelled
            } else if ("com.example.kaliasiskaoffline.berbezakastaterbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Only a download counted in activeDownloads may lower it.
                        if (isCurrent || (isPending(fromUri))) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            // download error
            } else if ("com.example.kaliasiskaoffline.berbezakastaterbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || (isPending(fromUri))) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Audio Cache Updater broadcast receiver handles status and completion notices from the updater
     * service, coordinating and synchronizing local state as needed.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String cachePath = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The autoplay callback is sent before the downloaded broadcast.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // cancelled
                            }
                        }
                    }
                    // A url that is not pending here was never counted, so only the DOWNLOADED
                    // broadcast goes out. A pending one also leaves the set and lowers
                    // activeDownloads.
                    boolean wasPending = isPending(fromUri);
                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, cachePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, cachePath);
                    }
                }
            } else if ("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean wasPending = isPending(fromUri);
                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kaliasiskaoffline.berbezakastaterbaru.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean wasPending = isPending(fromUri);
                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
