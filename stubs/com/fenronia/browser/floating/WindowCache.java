/*
 * Keeps each service class's windows by id in static sparse arrays; nextId gives one past the
 * highest id (1 when none), find searches every class, and anyShown checks each window's shown
 * flag.
 */
package com.fenronia.browser.floating;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the floating-window library's window cache (see StandOutWindow): the open windows
 * of each service class by id, shown or minimized.
 */
public class WindowCache {
    private static final Map<Class<?>, SparseArray<FloatingHost>> windows = new HashMap<Class<?>, SparseArray<FloatingHost>>();

    /** Number of open windows of the service class. */
    public static int getCacheSize(Class<?> cls) {
        SparseArray<FloatingHost> ids = windows.get(cls);
        return ids == null ? 0 : ids.size();
    }

    static FloatingHost get(Class<?> cls, int id) {
        SparseArray<FloatingHost> ids = windows.get(cls);
        return ids == null ? null : ids.get(id);
    }

    static void put(Class<?> cls, int id, FloatingHost window) {
        if (!windows.containsKey(cls))
            windows.put(cls, new SparseArray<FloatingHost>());
        windows.get(cls).put(id, window);
    }

    static void remove(Class<?> cls, int id) {
        if (windows.containsKey(cls))
            windows.get(cls).remove(id);
    }

    static Set<Integer> ids(Class<?> cls) {
        Set<Integer> set = new TreeSet<Integer>();
        SparseArray<FloatingHost> ids = windows.get(cls);
        for (int i = 0; ids != null && i < ids.size(); i++)
            set.add(ids.keyAt(i));
        return set;
    }

    static int nextId(Class<?> cls) {
        SparseArray<FloatingHost> ids = windows.get(cls);
        return ids == null || ids.size() == 0 ? 1 : ids.keyAt(ids.size() - 1) + 1;
    }

    static FloatingHost find(int id) {
        for (SparseArray<FloatingHost> ids : windows.values())
            if (ids.get(id) != null)
                return ids.get(id);
        return null;
    }

    static boolean anyShown() {
        for (SparseArray<FloatingHost> ids : windows.values())
            for (int i = 0; i < ids.size(); i++)
                if (ids.valueAt(i).shown)
                    return true;
        return false;
    }
}
