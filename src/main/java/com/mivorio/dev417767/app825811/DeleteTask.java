/*
 * Deletes the given paths on a background thread and hands the callback on the main thread true
 * only if every file is gone.
 */
package com.mivorio.dev417767.app825811;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all of them went.
 */
class DeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultCallback {
        void onResult(boolean ok);
    }

    private final DeleteResultCallback callback;

    DeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted; one failure makes the result false,
            // but the remaining paths are still tried.
            ok &= !file.exists() || file.delete();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onResult(ok);
    }
}
