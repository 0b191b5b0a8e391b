package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService, so updates run one at a time on its worker thread. SET_DOWNLOADED marks KEY as
 * downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which need not be the current one:
 * in its map registered in {@link AudioCacheService} or, with none, in the file itself; then the
 * file is saved. It broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with
 * KEY. It is started as a foreground service, so it enters the foreground when it is created.
 */
public class AudioCacheUpdater extends IntentService {

    private final static String EXTRA_PREFIX = "com.example.kaliasiskaoffline.berbezakastaterbaru.extra.";
    private final static String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private final static String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private final static String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    private final static String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";

    private final static String ACTION_PREFIX = "com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheUpdater.";
    private final static String ACTION_SET_DOWNLOADED = ACTION_PREFIX + "action.SET_DOWNLOADED";
    private final static String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.SAVED";
    private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this, R.string.audio_cache_updating));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        try {
            if ((fileName == null) || (fileName.length() == 0) || (key == null) || (key.length() == 0)
                    || (path == null) || (path.length() == 0)) {
                throw new IllegalArgumentException();
            }
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    AudioCacheLoader.readFile(this, fileName, map);
                } catch (FileNotFoundException e) {
                    // no such file yet: it is written with this item alone
                }
            }
            // The map keeps file names and joins them to its directory, which gave PATH.
            map.setFileName(key, new File(path).getName());
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeFile(this, fileName, map);

            Intent savedIntent = new Intent(BROADCAST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_KEY, key);
            savedIntent.putExtra(EXTRA_PATH, path);
            savedIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                savedIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Intent errorIntent = new Intent(BROADCAST_ERROR);
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra(EXTRA_KEY, key);
            broadcastManager.sendBroadcast(errorIntent);
        }
    }
}
