package com.fenronia.browser.download;

/**
 * The name the notifier uses for the download provider's contract.
 */
public class DownloadManager {

    public static class DownloadContract extends com.fenronia.browser.download.provider.DownloadContract {
    }
}
