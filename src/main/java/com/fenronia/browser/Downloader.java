package com.fenronia.browser;

import android.app.Service;

/**
 * The save-as flow started from a service, such as a floating window.
 */
public class Downloader extends DownloadHandler {

    public Downloader(Service service) {
        super(service);
    }
}
