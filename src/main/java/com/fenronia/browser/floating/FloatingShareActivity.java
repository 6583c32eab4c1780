/*
 * Opens a floating tab from an external intent and then closes itself without showing any content.
 * For ACTION_VIEW the address comes from the intent data, and for ACTION_SEND it comes from the
 * shared text extra. The address goes to FloatingService.openFloatingTab, which applies the trial
 * and window-limit checks. An analytics event is then recorded by intent kind, whether or not a
 * tab was opened.
 */
package com.fenronia.browser.floating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.Analytics;

public class FloatingShareActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // this may be the first screen of the process: the trial start must be read before the check
        BrowserSettings.getInstance().init(this);

        Intent intent = this.getIntent();
        handleIntent(intent);
        // finish runs right after handling, so the activity never stays visible; any UI comes from
        // the service.
        this.finish();
    }
    
    private void handleIntent(Intent intent) {
        if (intent == null)
            return;
        
        String action = intent.getAction();
        String url = null;
        if (Intent.ACTION_VIEW.equals(action)) {
            // From the launcher icon or a viewed link
            Uri uri = intent.getData();
            if (uri != null)
                url = uri.toString();
        } else if (Intent.ACTION_SEND.equals(action)) {
            // Share url to ft
            Bundle extras = intent.getExtras();
            String sharedURL = extras.getString(Intent.EXTRA_TEXT);
            url = sharedURL;
        }
        
        // The bundled home page and a missing url both become null, so the tab opens with no
        // address instead of that page.
        Uri url2 = url != null && !"file:///android_asset/html/home.html".equals(url) ?
                Uri.parse(url) : null;
        FloatingService.openFloatingTab(this, url2, null);

        // A VIEW intent with no data counts as a launcher start; with data it is a viewed link.
        // Other actions record no event.
        if (Intent.ACTION_VIEW.equals(action)) {
            if (url == null)
                Analytics.track(this, "new_ft_launcher");
            else
                Analytics.track(this, "new_ft_view");
        } else if (Intent.ACTION_SEND.equals(action)) {
            Analytics.track(this, "new_ft_share");
        }
    }
}
