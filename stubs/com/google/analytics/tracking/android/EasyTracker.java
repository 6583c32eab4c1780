package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Google Analytics v2 screen tracker, which can't be had here. It sends
 * nothing: it counts the activities on screen and logs each start and stop.
 */
public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    private int activeActivities;

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void activityStart(Activity activity) {
        activeActivities++;
        Log.d("EasyTracker", "start " + activity.getClass().getSimpleName() + ", active=" + activeActivities);
    }

    public synchronized void activityStop(Activity activity) {
        activeActivities = Math.max(0, activeActivities - 1);
        Log.d("EasyTracker", "stop " + activity.getClass().getSimpleName() + ", active=" + activeActivities);
    }
}
