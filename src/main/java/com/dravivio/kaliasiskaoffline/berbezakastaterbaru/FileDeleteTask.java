package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with on a background thread, then reports on the
 * main thread whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told on the main thread once the delete has finished.
     */
    public interface Callback {
        void onComplete(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted; a missing path or a failed delete gives false.
        if ((paths == null) || (paths.length == 0) || (paths[0] == null) || (paths[0].length() == 0)) {
            return false;
        }
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onComplete((deleted != null) && deleted);
        }
    }
}
