/*
 * Keeps one shared queue of download tasks that lets at most three run at once. enqueue adds new
 * tasks in arrival order and starts as many as free slots allow. onTaskFinished frees a slot,
 * starts the next pending tasks, and wakes any threads waiting on the queue once nothing is
 * pending or active. All state is guarded by the instance's monitor.
 */
package com.fenronia.browser.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class DownloadQueue {
    private static final DownloadQueue instance = new DownloadQueue();
    private final LinkedHashMap<Long, DownloadTask> pendingTasks = new LinkedHashMap<Long, DownloadTask>();
    private final HashMap<Long, DownloadTask> activeTasks = new HashMap<Long, DownloadTask>();
    private final int maxConcurrent = 3; // most tasks running at a time

    static DownloadQueue getInstance() {
        return instance;
    }

    void enqueue(DownloadTask task) {
        synchronized (this) {
            // A task that is already pending or active is ignored.
            if (!pendingTasks.containsKey(task.id) && !activeTasks.containsKey(task.id)) {
                pendingTasks.put(task.id, task);
                promoteTasks();
            }
        }
    }

    private void promoteTasks() {
        synchronized (this) {
            final Iterator<Long> pendingKeys = this.pendingTasks.keySet().iterator();
            final ArrayList<Long> promotedKeys = new ArrayList<Long>();

            // Starts pending tasks oldest first until three are active; their keys are removed
            // only after the loop so the iterator stays valid.
            while (this.activeTasks.size() < this.maxConcurrent && pendingKeys.hasNext()) {
                final Long key = pendingKeys.next();
                this.pendingTasks.get(key).start();
                promotedKeys.add(key);
                this.activeTasks.put(key, this.pendingTasks.get(key));
            }

            for (final Long key : promotedKeys) {
                this.pendingTasks.remove(key);
            }
        }
    }

    synchronized boolean isTracked(long id) {
        return pendingTasks.containsKey(id) || activeTasks.containsKey(id);
    }

    void onTaskFinished(long id) {
        synchronized (this) {
            activeTasks.remove(id);
            promoteTasks();

            if (activeTasks.size() == 0 && pendingTasks.size() == 0) {
                this.notifyAll();
            }
        }
    }
}
