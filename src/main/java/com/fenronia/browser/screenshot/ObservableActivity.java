/*
 * Lets other code follow this activity's life without subclassing it. Listeners registered here
 * are called after the platform's own onPause, onResume and onDestroy handling, in the order they
 * were added.
 */
package com.fenronia.browser.screenshot;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Activity that tells registered listeners about its pause, resume and destroy.
 */
public class ObservableActivity extends Activity {

    /**
     * Every callback has an empty default, so a listener overrides only the events it needs.
     */
    public static abstract class ActivityListener {
        public void onDestroy(ObservableActivity activity) {
        }

        public void onPause(ObservableActivity activity) {
        }

        public void onResume(ObservableActivity activity) {
        }
    }

    private final ArrayList<ActivityListener> listeners = new ArrayList<ActivityListener>();

    public void addActivityListener(ActivityListener listener) {
        // A listener already present (by its equals) is not added again, so it is told once per
        // event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeActivityListener(ActivityListener listener) {
        listeners.remove(listener);
    }

    // Listeners may remove themselves while being told, so each call walks a copy.
    @Override
    protected void onDestroy() {
        // The superclass hook runs first each time, so listeners see the activity after the
        // platform has handled the event.
        super.onDestroy();
        for (ActivityListener l : new ArrayList<ActivityListener>(listeners)) {
            l.onDestroy(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ActivityListener l : new ArrayList<ActivityListener>(listeners)) {
            l.onPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ActivityListener l : new ArrayList<ActivityListener>(listeners)) {
            l.onResume(this);
        }
    }
}
