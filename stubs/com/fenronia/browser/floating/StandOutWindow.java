package com.fenronia.browser.floating;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.Set;

/**
 * Stand-in for the floating-window library the floating browser is written against (a shrunk
 * copy of it). It keeps only the members the code calls: a Service that shows each window view
 * (FloatingHost) through the WindowManager, keeps the open windows by id (WindowCache), gives one
 * window the focus, moves a window by touch, minimizes (with a notification that restores it),
 * closes one or all, and remembers the frame a window last had. Flags are in StandOutFlags.
 */
public abstract class StandOutWindow extends Service {

    static final String ACTION_SHOW = "com.fenronia.browser.floating.action.SHOW";
    static final String ACTION_RESTORE = "com.fenronia.browser.floating.action.RESTORE";
    static final String ACTION_CLOSE = "com.fenronia.browser.floating.action.CLOSE";
    static final String ACTION_CLOSE_ALL = "com.fenronia.browser.floating.action.CLOSE_ALL";
    static final String ACTION_SETTINGS = "com.fenronia.browser.floating.action.SETTINGS";

    /** Display density: x dp is x * density pixels. */
    public static float density = 1f;

    private static FloatingHost focusedWindow;

    private WindowManager windowManager;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Name shown on a minimized window's notification. */
    public abstract String getAppName();

    /** Icon of a minimized window's notification. */
    public abstract int getAppIcon();

    /** Frame and size limits of a new window. */
    public abstract StandOutLayoutParams getParams(int id, FloatingHost window);

    /** StandOutFlags of the window. */
    public int getFlags(int id) {
        return 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        int id = intent == null ? 0 : intent.getIntExtra("id", 0);
        if (ACTION_SHOW.equals(action)) {
            show(id, intent.getData(), intent.getBundleExtra("extras"));
        } else if (ACTION_RESTORE.equals(action) && getWindow(id) != null) {
            show(id, null, null);
        } else if (ACTION_CLOSE.equals(action)) {
            close(id);
        } else if (ACTION_CLOSE_ALL.equals(action)) {
            for (Integer i : getExistingIds().toArray(new Integer[0]))
                close(i.intValue());
        } else if (ACTION_SETTINGS.equals(action)) {
            for (Integer i : getExistingIds())
                getWindow(i.intValue()).onSettingsChanged();
        }
        return START_NOT_STICKY;
    }

    /** Opens a new window (id -1) on the url, or the state in extras, or shows window id again. */
    public static void show(Context context, Class<? extends StandOutWindow> cls, int id, Uri url, Bundle extras) {
        Intent intent = new Intent(context, cls).setAction(ACTION_SHOW).setData(url).putExtra("id", id);
        if (extras != null)
            intent.putExtra("extras", extras);
        context.startService(intent);
    }

    /** Closes every window of the service. */
    public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
        if (WindowCache.getCacheSize(cls) > 0)
            context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
    }

    /** Tells every window of the service that the floating settings changed. */
    public static void sendSettingsChanged(Context context, Class<? extends StandOutWindow> cls) {
        if (WindowCache.getCacheSize(cls) > 0)
            context.startService(new Intent(context, cls).setAction(ACTION_SETTINGS));
    }

    /** The intent that closes window id. */
    public static Intent getCloseIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        return new Intent(context, cls).setAction(ACTION_CLOSE).putExtra("id", id);
    }

    /** True when window id has the focus. */
    public static boolean isFocused(int id) {
        return focusedWindow != null && focusedWindow.id == id;
    }

    /** True when window id is open and on screen. */
    public static boolean isShowing(int id) {
        FloatingHost window = WindowCache.find(id);
        return window != null && window.shown;
    }

    /** True when some floating window is on screen. */
    public static boolean isAnyShowing() {
        return WindowCache.anyShown();
    }

    /** The window that has the focus, or null. */
    public FloatingHost getFocusedWindow() {
        return focusedWindow;
    }

    public Set<Integer> getExistingIds() {
        return WindowCache.ids(getClass());
    }

    public FloatingHost getWindow(int id) {
        return WindowCache.get(getClass(), id);
    }

    /** Frame the last moved, resized or closed window had; empty when there is none. */
    public Rect getSavedFrame() {
        SharedPreferences p = getSharedPreferences("floating_window", MODE_PRIVATE);
        return new Rect(p.getInt("left", 0), p.getInt("top", 0), p.getInt("right", 0), p.getInt("bottom", 0));
    }

    void saveFrame(FloatingHost window) {
        StandOutLayoutParams params = window.getLayoutParams();
        if (!params.maximized && FlagUtils.hasFlag(getFlags(window.id), StandOutFlags.FLAG_SAVE_FRAME)) {
            getSharedPreferences("floating_window", MODE_PRIVATE).edit()
                    .putInt("left", params.x).putInt("top", params.y)
                    .putInt("right", params.x + params.width).putInt("bottom", params.y + params.height)
                    .commit();
        }
    }

    private void show(int id, Uri url, Bundle extras) {
        FloatingHost window = id == -1 ? null : getWindow(id);
        if (window == null) {
            if (id == -1)
                id = WindowCache.nextId(getClass());
            window = new FloatingHost(this, id);
            WindowCache.put(getClass(), id, window);
            window.open(url, extras);
        }
        if (!window.shown) {
            windowManager.addView(window, window.getLayoutParams());
            window.shown = true;
            window.onShown(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1000 + id);
        }
        focus(id);
    }

    private void close(int id) {
        FloatingHost window = getWindow(id);
        if (window == null)
            return;
        saveFrame(window);
        if (focusedWindow == window)
            focusedWindow = null;
        if (window.shown)
            windowManager.removeView(window);
        window.shown = false;
        WindowCache.remove(getClass(), id);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1000 + id);
        window.onClosed();
        if (WindowCache.getCacheSize(getClass()) == 0)
            stopSelf();
    }

    /** Gives window id the focus (keyboard input) and takes it from the window that had it. */
    public boolean focus(int id) {
        FloatingHost window = getWindow(id);
        if (window == null || !window.shown)
            return false;
        if (focusedWindow != null && focusedWindow != window)
            unfocus(focusedWindow);
        focusedWindow = window;
        StandOutLayoutParams params = window.getLayoutParams();
        if (!window.focused) {
            window.focused = true;
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowManager.updateViewLayout(window, params);
            window.onFocus(true);
        }
        return true;
    }

    void unfocus(FloatingHost window) {
        if (focusedWindow == window)
            focusedWindow = null;
        if (window.focused) {
            window.focused = false;
            StandOutLayoutParams params = window.getLayoutParams();
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            if (window.shown)
                windowManager.updateViewLayout(window, params);
            window.onFocus(false);
        }
    }

    void update(FloatingHost window) {
        if (window.shown)
            windowManager.updateViewLayout(window, window.getLayoutParams());
    }

    /** Task that minimizes window id: takes it off screen and leaves a notification to restore it. */
    public Runnable getHideTask(final int id) {
        return new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hide(id);
                    }
                });
            }
        };
    }

    private void hide(int id) {
        FloatingHost window = getWindow(id);
        if (window == null || !window.shown || !FlagUtils.hasFlag(getFlags(id), StandOutFlags.FLAG_HIDE_ENABLE))
            return;
        unfocus(window);
        windowManager.removeView(window);
        window.shown = false;
        window.onShown(false);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("floating", getAppName(), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "floating");
        }
        Intent restore = new Intent(this, getClass()).setAction(ACTION_RESTORE).putExtra("id", id);
        PendingIntent pi = PendingIntent.getService(this, id, restore,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = builder.setSmallIcon(getAppIcon())
                .setContentTitle(getAppName()).setContentText(window.getTitle())
                .setContentIntent(pi).setAutoCancel(true).build();
        nm.notify(1000 + id, n);
    }

    /** Moves window by the drag of a touch on view; a touch that does not travel stays a tap. */
    public boolean onTouchHandleMove(int id, FloatingHost window, View view, MotionEvent event) {
        FloatingHost.TouchInfo touch = window.touchInfo;
        StandOutLayoutParams params = window.getLayoutParams();
        int x = (int) event.getRawX(), y = (int) event.getRawY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touch.firstX = touch.lastX = x;
            touch.firstY = touch.lastY = y;
            touch.moving = false;
            break;
        case MotionEvent.ACTION_MOVE:
            int slop = ViewConfiguration.get(this).getScaledTouchSlop();
            if (Math.abs(x - touch.firstX) > slop || Math.abs(y - touch.firstY) > slop)
                touch.moving = true;
            if (touch.moving && !params.maximized && FlagUtils.hasFlag(getFlags(id), StandOutFlags.FLAG_MOVE_ENABLE)) {
                window.edit(false).setPosition(params.x + x - touch.lastX, params.y + y - touch.lastY).commit();
                touch.lastX = x;
                touch.lastY = y;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (touch.moving)
                saveFrame(window);
            touch.moving = false;
            break;
        }
        return true;
    }

    /** Window frame with its minimum size, the maximized state and the frame to restore. */
    public static class StandOutLayoutParams extends WindowManager.LayoutParams {
        public boolean maximized;
        public int restoreWidth, restoreHeight, restoreX, restoreY;
        int minWidth, minHeight;

        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos, int minWidth, int minHeight) {
            super(w, h, Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE, FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH
                    | FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | Gravity.LEFT;
            x = xpos;
            y = ypos;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }
    }
}
