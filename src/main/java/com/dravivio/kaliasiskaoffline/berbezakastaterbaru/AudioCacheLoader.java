package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService, so loads run one at a time on its worker thread. Each request reads the cache
 * file FILENAME from the app's private files into the map registered under that name in
 * {@link AudioCacheService}, registering a new map when there is none, and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private final static String EXTRA_FILENAME = "com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME";
    private final static String EXTRA_MERGE_AND_DELETE = "com.example.kaliasiskaoffline.berbezakastaterbaru.extra.MERGE_AND_DELETE";

    private final static String BROADCAST_PREFIX = "com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheLoader.broadcast.";
    private final static String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    private final static String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the private cache file fileName into map, as written by
     * {@link AudioCacheSaver#writeFile}.
     *
     * @throws FileNotFoundException    if there is no such file
     * @throws IOException              if the file cannot be read
     * @throws JSONException            if the file does not hold a cache map
     * @throws IllegalArgumentException if fileName is not a plain file name or an item is invalid
     */
    static void readFile(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream input = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            input.close();
        }
        map.readJson(bytes.toString("UTF-8"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void broadcast(String action, String fileName, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if ((fileName == null) || (fileName.length() == 0)) {
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
            return;
        }
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        try {
            readFile(this, fileName, map);
            // registered only once read, so a missing or broken file registers nothing
            AudioCacheService.putCacheMap(fileName, map);
            broadcast(BROADCAST_LOADED, fileName, mergeAndDelete);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, fileName, mergeAndDelete);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
        }
    }
}
