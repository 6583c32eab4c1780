package com.fenronia.browser;

import com.fenronia.browser.download.DownloadService;

/**
 * The download service as the manifest, the receiver and the provider name it.
 */
public class DFDownloadService extends DownloadService {
}
