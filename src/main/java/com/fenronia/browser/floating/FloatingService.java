/*
 * Runs floating browser tabs as StandOutWindow windows and decides whether a new one may be
 * opened. The static openFloatingTab is the entry point: it first checks the pro and trial state
 * and then the window count. It either shows a new window or sends the user to an expire dialog or
 * activity, or a limit warning. The instance side pairs set-up in onCreate with tear-down in
 * onDestroy and builds each window's first geometry in buildLayoutParams. Pro-state changes are
 * pushed to every open window.
 */
package com.fenronia.browser.floating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;

import com.fenronia.browser.Browser;
import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.ExitHelper;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserHelper;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.Logger;

public class FloatingService extends StandOutWindow implements Browser.ProStateListener {
    @Override
    public void onCreate() {
        super.onCreate();
        
        Logger.log("floatingservice", "Floating.onCreate");

        // Paired with removeProStateListener in onDestroy; BrowserHelper.start/stop and
        // ExitHelper.register/unregister are paired the same way.
        Browser.addProStateListener(this);
        
        // the service may run without the browser screen, which otherwise creates it
        CookieSyncManager.createInstance(this);
        BrowserHelper.start();
        ExitHelper.register();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        Logger.log("floatingservice", "Floating.onDestroy");

        Browser.removeProStateListener(this);
        
        BrowserHelper.stop();
        ExitHelper.unregister(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("floatingservice", "Floating.onStartCommand");
        
        // Only logs; all intent handling is left to StandOutWindow.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public String getAppName() {
        return getString(R.string.floating_boat);
    }

    @Override
    public int getAppIcon() {
        return R.drawable.ic_floatingtab_logo_notification;
    }

    @Override
    public StandOutLayoutParams getParams(int id, FloatingHost host) {
        return buildLayoutParams(id);
    }
    
    private StandOutLayoutParams buildLayoutParams(int id) {
        // The top 25 scaled units are taken off the screen height before any sizing. At density 2
        // on a 1920px screen that leaves 1870.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = (int) (metrics.heightPixels - 25 * metrics.density);
        
        int minWidth = (int) (260 * density);
        int minHeight = (int) (180 * density);

        int width = 0, height = 0, x = 0, y = 0;
        
        // An empty saved frame (zero width or height) is treated as no saved position, and the
        // window is laid out from screen proportions instead.
        Rect safeFrame = getSavedFrame();
        if (safeFrame.width() == 0 || safeFrame.height() == 0) {
            width = (int) (300 * density);
            // Width is 61.8% of the screen clamped to 300..360 scaled units; at density 2 on a 1080px
            // screen that is 667 capped to 720, giving 667.
            width = Math.max(width, (int) (screenWidth * 0.618));
            width = Math.min(width, (int) (360 * density));
            height = (int) (280 * density);
            // Height is 61.8% of the usable height clamped to 280..400 units. On the 1870px
            // example, 1155 is capped to 800; y = 0.382 * (1870 - 800) = 408 and x = (1080 - 667)
            // / 2 = 206.
            height = Math.max(height, (int) (screenHeight * 0.618));
            height = Math.min(height, (int) (400 * density));
            x = (screenWidth - width) / 2;
            y = (int) (0.382 * (screenHeight - height));
        } else {
            // When getFocusedWindow() returns something, the new window is shifted 60 by 100 scaled units so it
            // does not sit exactly over the existing one.
            if (getFocusedWindow() != null)
                safeFrame.offset((int) (60 * density), (int) (100 * density));
            // A saved frame is grown to at least the minimum size and shrunk to at most the
            // screen. For example, a 400x300 frame at density 2 becomes 520x360. If the minimum is
            // larger than the screen, the screen size wins.
            width = Math.max(minWidth, safeFrame.width());
            width = Math.min(width, screenWidth);
            height = Math.max(minHeight, safeFrame.height());
            height = Math.min(height, screenHeight);
            x = safeFrame.left;
            y = safeFrame.top;
        }

        return new StandOutLayoutParams(id, width, height, x, y, minWidth, minHeight);
    }
    
    @Override
    public int getFlags(int id) {
        // Bit flags ORed together: the window can be hidden, moved, resized and focused by a tap,
        // keeps within the screen edges, and has its frame saved.
        return StandOutFlags.FLAG_HIDE_ENABLE|StandOutFlags.FLAG_FOCUS_ON_TAP|StandOutFlags.FLAG_RESIZE_ENABLE|StandOutFlags.FLAG_SAVE_FRAME|StandOutFlags.FLAG_MOVE_ENABLE|StandOutFlags.FLAG_EDGE_LIMITS_ENABLE;
    }

    @Override
    public void onProStateChanged(boolean pro) {
        // Windows whose host lookup returns null are skipped rather than failing the loop.
        for (Integer window : getExistingIds()) {
            FloatingHost host = getWindow(window.intValue());
            if (host != null)
                host.refreshProState(pro);
        }
    }

    public static boolean openFloatingTab(Context context, Uri url, Bundle extras) {
        // The caller may be a short-lived activity; everything below runs on the application
        // context. That is why the activity start sets NEW_TASK and the dialogs use a system alert
        // window type.
        context = context.getApplicationContext();
        
        if (isTrialExpired(context)) {
            routeFloatingTab(context, url);
            return false;
        }
        
        // True once 8 or more windows are open; a new tab is refused then.
        if (isWindowLimitReached()) {
            Logger.log("floatingservice", "cannot create any more floating tabs");
            showMaxWindowsDialog(context);
            return false;
        }

        // The id -1 is passed to StandOutWindow.show to open a new window for the url.
        StandOutWindow.show(context, FloatingService.class, -1, url, extras);
        // true only when a window was requested. Both refusal paths return false after showing
        // their own UI.
        return true;
    }

    private static boolean isTrialExpired(Context context) {
        if (Browser.isProUnlocked()) {
            // Paid users
            Logger.log("floatingservice", "paid user, create floating tab");            
            return false;
        }

        // A trial that has not started never counts as expired here, and this method does not
        // start it.
        BrowserSettings settings = BrowserSettings.getInstance();
        long current =  System.currentTimeMillis();
        if (settings.isFloatingTrialNotStarted()) {
            Logger.log("floatingservice", "user create floating tab for the first time");
            return false;
        } else if (Math.abs(current - settings.getFloatingTrialStart()) >= 604800000L /* 7 days */) {
            Logger.log("floatingservice", "user trial period has expired, show dialog");
            return true;
        } else {
            // still in trial mode
            Logger.log("floatingservice", "user still in trial mode, create floating tab");
            return false;
        }
    }
    
    private static void routeFloatingTab(Context context, Uri url) {
        // With a floating window on screen, a system-alert dialog appears above it. Otherwise the
        // dialog-styled FloatingExpireActivity is launched.
        if (isAnyShowing()) {
            // a floating window is in the foreground
            showExpireDialog(context, url);
        } else {
            launchExpireActivity(context, url);
        }
    }
    
    private static void launchExpireActivity(Context context, Uri url) {
        Intent intent = new Intent(context, FloatingExpireActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Read back under the same "url" key by FloatingExpireActivity.openInBrowser.
        if (url != null)
            intent.putExtra("url", url.toString());
        context.startActivity(intent);
    }
    
    private static void showExpireDialog(final Context context, final Uri uri) {
        // Offers the same two choices as FloatingExpireActivity: the positive button buys pro and
        // closes all floating windows, and the negative button opens the uri in BrowserActivity.
        final AlertDialog dialog = new AlertDialog.Builder(context)
            .setIcon(R.drawable.ic_floatingtab_logo)
            .setTitle(R.string.buy_pro)
            .setMessage(R.string.floating_tab_dialog_expire_desc)
            .setPositiveButton(R.string.buy_pro, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Browser.startBuyProActivity(context, "pro_from_ft_expire");

                    // Remove foreground floating windows
                    if (StandOutWindow.isAnyShowing()) {
                        // if our service is on foreground, but floating trial expired
                        Logger.log("floatingservice", "has foreground window, hide them all, when show buy pro");
                        Intent intent = new Intent("com.fenronia.browser.floating.action.DISMISS_FULLSCREEN_ACTIVITY");
                        context.sendBroadcast(intent);
                        StandOutWindow.closeAll(context, FloatingService.class);
                    }
                }
            })
            .setNegativeButton(R.string.floating_tab_dialog_open_in_boat, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent homeIntent = new Intent(Intent.ACTION_VIEW);
                    if (uri != null)
                        homeIntent.setData(uri);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    homeIntent.setClass(context, BrowserActivity.class);
                    try {
                        context.startActivity(homeIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
            .create();
        // A dialog built on the application context has no activity window to attach to. It needs
        // the system alert type to be shown at all.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }
    
    private static boolean isWindowLimitReached() {
        // keep 8 windows in a single floating service
        return WindowCache.getCacheSize(FloatingService.class) >= 8;
    }
    
    private static void showMaxWindowsDialog(Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
            .setIcon(R.drawable.ic_floatingtab_logo)
            .setTitle(R.string.warning)
            .setMessage(R.string.floating_tab_dialog_max_alert_desc)
            .setPositiveButton(android.R.string.ok, null)
            .create();
        // Same system alert type as the expire dialog, for the same application-context reason.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }
}
