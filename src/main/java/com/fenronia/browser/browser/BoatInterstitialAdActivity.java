/*
 * Shows a full-screen interstitial ad whose portrait and landscape images and target URL arrive as
 * extras on the launching intent. If any extra is missing or an image fails to decode, the
 * app-wide controller is told to quit and the activity finishes before any layout is shown.
 * Otherwise the image matching the current orientation is shown, and it is swapped again on
 * configuration changes. A tap anywhere opens the URL in the Play Store or in BrowserActivity and
 * then quits the same way, and releasing the back key also quits.
 */
package com.fenronia.browser.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenronia.browser.AppContext;
import com.fenronia.browser.AppController;
import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.util.PackageUtils;

import java.io.File;
import java.io.FileInputStream;

/**
 * 全屏插页广告页
 */
public class BoatInterstitialAdActivity extends Activity implements View.OnClickListener {

    private Bitmap portraitBitmap; // 竖屏情况下的图片
    private Bitmap landscapeBitmap; // 横屏情况下的图片
    /**
     * Set only after both bitmaps decode, so once onCreate passes loading it is non-empty for
     * onClick.
     */
    private String adUrl;
    /**
     * Assigned in onCreate after the layout is set; updateAdImage depends on it being non-null.
     */
    private ImageView adImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When loading fails, quitApp() calls finish() and onCreate returns at once, so no layout
        // is inflated and no analytics event fires.
        if (!loadAdFromIntent(getIntent())) {
            quitApp();
            return;
        }

        Analytics.onEvent(this, "boat_interstitial_present");

        setContentView(R.layout.activity_boat_interstitial_ad);
        View contenView = findViewById(R.id.rl_interstitial_ad_container);
        contenView.setOnClickListener(this);
        adImageView = (ImageView) contenView.findViewById(R.id.iv_interstitial_ad_image);
        updateAdImage();
    }

    /**
     * Returns true only when key_bitmap and key_bitmap_land name existing regular files that both
     * decode and key_ad_url is non-empty. Checks run in that order and stop at the first failure,
     * so portraitBitmap can stay set when a later check fails.
     */
    private boolean loadAdFromIntent(Intent intent) {

        boolean ret = false;

        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                String imgPath = bundle.getString("key_bitmap");

                if (!TextUtils.isEmpty(imgPath)) {
                    File file = new File(imgPath);
                    if (file.exists() && file.isFile()) {
                        portraitBitmap = decodeBitmap(file);
                        if(portraitBitmap != null) {
                            imgPath = bundle.getString("key_bitmap_land");
                            if (!TextUtils.isEmpty(imgPath)) {
                                file = new File(imgPath);
                                if(file.exists() && file.isFile()) {
                                    landscapeBitmap = decodeBitmap(file);
                                    if(landscapeBitmap != null) {
                                        adUrl = bundle.getString("key_ad_url");
                                        if (!TextUtils.isEmpty(adUrl)) {
                                            ret = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Yields null when the stream cannot be opened, the data is not a decodable image, or any
     * Exception or Error (for example OutOfMemoryError) is thrown. The stream is closed in finally
     * on every path.
     */
    private Bitmap decodeBitmap(File file) {
        Bitmap bitmap = null;
        FileInputStream in = null;
        try {
            // Default options, so the image is decoded at full size with no sampling.
            BitmapFactory.Options options = new BitmapFactory.Options();
            in = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Only ORIENTATION_LANDSCAPE counts, so portrait, square and undefined all select the portrait
     * image.
     */
    private boolean isLandscape() {
        boolean ret = false;
        Configuration context = getResources().getConfiguration();

        if(context.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ret = true;
        }
        return ret;
    }

    private void updateAdImage() {

        if(isLandscape()) {
            adImageView.setImageBitmap(landscapeBitmap);
        } else {
            adImageView.setImageBitmap(portraitBitmap);
        }
    }

    /**
     * The controller may be absent, in which case only this activity finishes.
     */
    private void quitApp() {
        Logger.debug("boatinterstitialadactivity", "boat interstitial ad activity, quit app");
        AppController controller = AppContext.getInstance().getController();
        if(controller != null) {
            controller.quit();
        }
        finish();
    }

    @Override
    public void onClick(View v) {

        Analytics.onEvent(this, "boat_interstitial_click");
        // If the URL can be opened in the Play Store package, it goes to the market. Otherwise it
        // goes to BrowserActivity.
        if(PackageUtils.canOpenInPackage(this, adUrl, "com.android.vending")) {
            PackageUtils.openMarketUrl(this, adUrl);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The explicit class means the ACTION_VIEW intent is handled by this app's browser,
            // not by a chooser.
            intent.setClass(this, BrowserActivity.class);

            Uri uri = Uri.parse(adUrl);
            Logger.debug("boatinterstitialadactivity", "boat interstitial ad activity, onclick uri=" + uri);
            intent.setDataAndType(uri, "text/html");
            // A failed launch is only logged, and the app still quits below.
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on both branches, so the ad is shown at most until the first tap.
        quitApp();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the activity handles the rotation itself, this swaps to the other decoded bitmap
        // without reading the files again.
        updateAdImage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Tracking starts on the first press only, which is what lets onKeyUp see
                // isTracking. Returning true consumes back so the default handling never runs.
                if (event.getRepeatCount() == 0) {
                    event.startTracking();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A cancelled or untracked release is swallowed without quitting, so only a
                // completed press of back exits.
                if (event.isTracking() && !event.isCanceled()) {
                    quitApp();
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
