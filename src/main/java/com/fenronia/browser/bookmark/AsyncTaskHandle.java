/*
 * Wraps an AsyncTask so callers can ask whether it was cancelled without holding the task.
 */
package com.fenronia.browser.bookmark;

import android.os.AsyncTask;

public class AsyncTaskHandle {

    private AsyncTask<?, ?, ?> task;

    public AsyncTaskHandle(AsyncTask<?, ?, ?> task) {
        this.task = task;
    }

    public boolean isTaskCancelled() {
        return task.isCancelled();
    }

}
