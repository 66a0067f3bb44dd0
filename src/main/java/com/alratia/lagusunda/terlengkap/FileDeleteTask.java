package com.alratia.lagusunda.terlengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread.
 * The result is true only when every given file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onComplete(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        if((paths == null) || (paths.length == 0))
            return false;
        boolean result = true;
        for(String path : paths) {
            // A null or empty path counts as a failed delete. One bad entry makes the whole result
            // false, but the loop still tries the rest.
            if((path == null) || (path.length() == 0) || !new File(path).delete())
                result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result is reported as false.
        if(callback != null)
            callback.onComplete((result != null) && result);
    }
}
