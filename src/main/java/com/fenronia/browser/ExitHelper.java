/*
 * Keeps the process alive while any of four parts (browser, ads, floating service, download
 * service) is marked running. Each start method only sets its flag. Each stop method clears its
 * flag and then kills the process if all four flags are false. The flags are static, so every
 * caller in the process shares them, and they start false.
 */
package com.fenronia.browser;

import android.content.Context;
import android.os.Process;

import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.Logger;

public class ExitHelper {

    private static boolean browserRunning = false;
    private static boolean adsRunning = false;
    private static boolean floatingServiceRunning = false;
    private static boolean downloadServiceRunning = false;

    public static void startBrowser() {
        Logger.info("mainprocessmgr", "start browser");
        browserRunning = true;
    }

    public static void stopBrowser(Context context) {
        Logger.info("mainprocessmgr", "stop browser");
        browserRunning = false;
        killProcessIfIdle(context);
    }

    public static void startAds() {
        Logger.info("mainprocessmgr", "ads started");
        adsRunning = true;
    }

    public static void stopAds(Context context) {
        Logger.info("mainprocessmgr", "ads stopped");
        adsRunning = false;
        killProcessIfIdle(context);
    }

    /** The exit ad screen quits: its part stops. */
    public static void quitApp(Context context) {
        // quitApp, register and unregister only forward to the ads and floating-service methods.
        stopAds(context);
    }

    public static void register() {
        startFloatingService();
    }

    public static void unregister(Context context) {
        stopFloatingService(context);
    }

    public static void startFloatingService() {
        Logger.info("mainprocessmgr", "start floating service");
        floatingServiceRunning = true;
    }

    public static void stopFloatingService(Context context) {
        Logger.info("mainprocessmgr", "stop floating servie");
        floatingServiceRunning = false;
        killProcessIfIdle(context);
    }

    public static void startDownloadService() {
        Logger.info("mainprocessmgr", "start download service");
        downloadServiceRunning = true;
    }

    public static void stopDownloadService(Context context) {
        Logger.info("mainprocessmgr", "stop download service");
        downloadServiceRunning = false;
        killProcessIfIdle(context);
    }

    /**
     * One running part is enough to keep the process. Otherwise analytics gets its exit call, and
     * then the process is killed and the VM exited, so the stop call does not return.
     */
    private static void killProcessIfIdle(Context context) {
        Logger.info("mainprocessmgr", "kill process if needed, browser=" + browserRunning 
                + ", sExitAdsRunning=" + adsRunning + ", sFloatingServiceRunning=" + floatingServiceRunning 
                + ", sDownloadServiceRunning=" + downloadServiceRunning);
        if (browserRunning || adsRunning || floatingServiceRunning || downloadServiceRunning) {
            return;
        }

        Analytics.onAppExit(context);
        Logger.info("mainprocessmgr", "kill process: " + Process.myPid());
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

}
