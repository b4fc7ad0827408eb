/*
 * Runs the deletions in doInBackground and passes a single all-gone flag to the callback in
 * onPostExecute, on the main thread; the callback has to be non-null.
 */
package com.mivorio.dev455392.app971171;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;

        for (String path : paths) {
            File file = new File(path);

            // A path that was already absent counts as deleted, since delete() fails but exists()
            // is false; an empty list of paths gives true.
            if (!file.delete() && file.exists())
                deleted = false;
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
