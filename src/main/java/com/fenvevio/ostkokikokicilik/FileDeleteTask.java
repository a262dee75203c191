/*
 * One-shot AsyncTask: the delete runs on a background thread and onPostExecute hands the result to
 * the callback on the UI thread.
 */
package com.fenvevio.ostkokikokicilik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the UI thread and reports whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; execute needs at least one.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
