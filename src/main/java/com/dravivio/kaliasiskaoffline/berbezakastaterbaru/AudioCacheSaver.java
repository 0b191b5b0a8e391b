package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * IntentService, so saves run one at a time on its worker thread. Each request writes the map
 * registered under FILENAME in {@link AudioCacheService} to that file in the app's private files
 * and broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service, so it
 * enters the foreground when it is created.
 */
public class AudioCacheSaver extends IntentService {

    private final static String EXTRA_FILENAME = "com.example.kaliasiskaoffline.berbezakastaterbaru.extra.FILENAME";

    private final static String BROADCAST_PREFIX = "com.example.kaliasiskaoffline.berbezakastaterbaru.AudioCacheSaver.broadcast.";
    private final static String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Returns the ongoing notification of a cache service's foreground work, on the channel that
     * {@link AudioCacheService} creates.
     */
    static Notification createNotification(Context context, int titleResId) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(titleResId))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes map to the private file fileName, replacing the file only once the whole map is
     * written, so a reader never sees half a file.
     *
     * @throws IOException              if the file cannot be written
     * @throws JSONException            if the map cannot be written as JSON
     * @throws IllegalArgumentException if fileName is not a plain file name
     */
    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        File tempFile = File.createTempFile("cache", ".tmp", context.getFilesDir());
        try {
            OutputStream output = new FileOutputStream(tempFile);
            try {
                output.write(map.toJson().getBytes("UTF-8"));
            } finally {
                output.close();
            }
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            tempFile.delete();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_saver_notification, createNotification(this, R.string.audio_cache_saving));
    }

    private void broadcast(String action, String fileName) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            broadcast(BROADCAST_ERROR, fileName);
            return;
        }
        try {
            writeFile(this, fileName, map);
            broadcast(BROADCAST_SAVED, fileName);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            broadcast(BROADCAST_ERROR, fileName);
        }
    }
}
