package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService, so downloads run one at a time on its worker thread. Each request downloads
 * FROM_URI over HTTP(S) to TO_PATH and broadcasts DOWNLOADING, PROGRESS and then DOWNLOADED,
 * CANCELLED or ERROR. Every broadcast carries all the request's extras, so the receiver can hand
 * them on. A CANCEL request is handled in onStartCommand on the main thread, so it stops a
 * running download at its next chunk instead of waiting in the queue behind it.
 */
public class FileDownloader extends IntentService {

    private final static String EXTRA_PREFIX = "com.example.kaliasiskaoffline.berbezakastaterbaru.extra.";
    private final static String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private final static String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private final static String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private final static String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private final static String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private final static String ACTION_PREFIX = "com.example.kaliasiskaoffline.berbezakastaterbaru.FileDownloader.";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private final static String BROADCAST_DOWNLOADING = ACTION_PREFIX + "broadcast.DOWNLOADING";
    private final static String BROADCAST_PROGRESS = ACTION_PREFIX + "broadcast.PROGRESS";
    private final static String BROADCAST_DOWNLOADED = ACTION_PREFIX + "broadcast.DOWNLOADED";
    private final static String BROADCAST_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";
    private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private final static int CONNECT_TIMEOUT_MILLISECS = 15000;
    private final static int READ_TIMEOUT_MILLISECS = 30000;
    /**
     * PROGRESS is broadcast at most this often, and once more when the last byte has arrived.
     */
    private final static long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * Time of the latest cancel request for each url, written on the main thread and read on the
     * worker thread. A download is cancelled when a cancel for its url is not older than the
     * download request, so a download queued after a cancel still runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if ((fromUri != null) && (fromUri.length() > 0)) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent still reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    /**
     * Returns a broadcast with the given action carrying all the extras of the request.
     */
    private Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent intent = createBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = createBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns whether the mime type of contentType (its parameters ignored) is one of the
     * unacceptable types; an entry "type/*" matches every subtype.
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptableTypes) {
        if ((contentType == null) || (unacceptableTypes == null)) {
            return false;
        }
        String mimeType = contentType.split(";")[0].trim().toLowerCase();
        for (String type : unacceptableTypes) {
            String unacceptable = (type != null) ? type.trim().toLowerCase() : "";
            if (mimeType.equals(unacceptable)
                    || (unacceptable.endsWith("/*") && mimeType.startsWith(unacceptable.substring(0, unacceptable.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            // cancelling is handled in onStartCommand
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if ((fromUri == null) || (fromUri.length() == 0) || (toPath == null) || (toPath.length() == 0)) {
            broadcastError(intent, getString(R.string.download_failed, String.valueOf(fromUri)));
            return;
        }
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcastManager.sendBroadcast(createBroadcast(BROADCAST_CANCELLED, intent));
            return;
        }
        download(intent, fromUri, toPath, timestamp);
    }

    /**
     * Streams the answer into toPath. A cancelled or failed download deletes what was written, so
     * only a whole file stays at toPath. (A temporary name beside it is not used: in the shared
     * music directory Android only lets an app create files whose names say they are audio.)
     */
    private void download(Intent intent, String fromUri, String toPath, long timestamp) {
        File file = new File(toPath);
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECS);
            connection.setReadTimeout(READ_TIMEOUT_MILLISECS);
            String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if ((acceptHeader != null) && (acceptHeader.length() > 0)) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if ((responseCode < 200) || (responseCode >= 300)) {
                broadcastError(intent, getString(R.string.download_failed, responseCode + " " + connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                broadcastError(intent, getString(R.string.unacceptable_content_type, contentType));
                return;
            }
            long totalBytes = connection.getContentLength(); // -1 when unknown
            broadcastManager.sendBroadcast(createBroadcast(BROADCAST_DOWNLOADING, intent));

            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long progressBytes = 0;
            long lastProgressTime = 0;
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    output.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            } finally {
                output.close();
                input.close();
            }
            if (!cancelled) {
                if ((totalBytes >= 0) && (progressBytes < totalBytes)) {
                    // the answer ended before its announced length
                    throw new IOException(progressBytes + "/" + totalBytes);
                }
                broadcastProgress(intent, progressBytes, totalBytes);
                broadcastManager.sendBroadcast(createBroadcast(BROADCAST_DOWNLOADED, intent));
                return;
            }
        } catch (IOException | RuntimeException e) {
            // A cancel that arrives while the connection fails still counts as a cancel.
            cancelled = isCancelled(fromUri, timestamp);
            if (!cancelled) {
                file.delete();
                broadcastError(intent, getString(R.string.download_failed, String.valueOf(e.getMessage())));
                return;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        file.delete();
        broadcastManager.sendBroadcast(createBroadcast(BROADCAST_CANCELLED, intent));
    }
}
