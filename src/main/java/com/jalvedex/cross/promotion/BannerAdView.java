package com.jalvedex.cross.promotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalvedex.cross.cache.DataCache;
import com.jalvedex.cross.internal.Config;
import com.jalvedex.cross.internal.FullADActivity.FullADInfo;
import com.jalvedex.cross.utils.CrossManager;
import com.jalvedex.cross.utils.HttpUtils;
import com.jalvedex.cross.utils.Utils;

import java.util.Timer;

import org.json.JSONObject;

/**
 * Banner view that fetches an ad array for its type, cycles through the ads on a timer, and
 * decodes each ad's image on a background thread before posting it to the UI thread.
 */
public class BannerAdView extends ImageView {
    public static DataCache cache;
    private Handler handler;
    JSONObject[] ads;
    JSONObject currentAd;
    float roundRadius = 5;
    int index = -1;
    Bitmap bitmap = null;
    boolean autoRefresh = true;
    int type = 12;
    private boolean prepare = false;
    private boolean portrait = false;

    /**
     * Fetch banner thread's status. avoid server over load.
     * */
    boolean loading = false;

    Timer timer;

    /**
     * Delegate {@link FullADInfo} for success pop up full ad
     */
    FullADInfo delegate = null;

    public BannerAdView(Context context, int type, boolean autoRefresh) {
        this(context, type, autoRefresh, false, false);
    }

    public BannerAdView(Context context, int type, boolean autoRefresh, boolean portrait, boolean prepare) {
        super(context);
        // Type 10 views are not registered with CrossManager; every other type and both XML
        // constructors are.
        if (type != 10) {
            CrossManager.register(this);
        }
        this.autoRefresh = autoRefresh;
        this.portrait = portrait;
        this.type = type;
        this.prepare = prepare;
        // init must run before startRequest so the shared cache exists before any loader thread
        // reads it.
        init();
        startRequest();
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CrossManager.register(this);
        init();
        startRequest();
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CrossManager.register(this);
        init();
        startRequest();
    }

    /**
     * Request the banner array, initializing first if no banner URL is set yet
     */
    public void startRequest() {
        // If the banner URL is still empty after CrossManager.init, no request is made and the
        // view stays blank.
        if (!Utils.isEmpty(Config.bannerUrl)) {
            banner(type);
        } else {
            // initialize with the app id, then retry once
            CrossManager.init(Config.APP_ID, Config.appKey);
            if (!Utils.isEmpty(Config.bannerUrl)) {
                banner(type);
            }
        }
    }

    /**
     * Set promotion array for banner view
     */
    public void setArray(JSONObject[] arr) {
        ads = arr;
        start();
    }

    /**
     * Get promotion Array for banner view
     *
     * @return JSONObject[]
     */
    public JSONObject[] getArray() {
        return ads;
    }


    /**
     * Set if the view is auto refresh
     *
     * @param b boolean
     */
    public void setAutoFresh(boolean b) {
        this.autoRefresh = b;
    }


    /**
     * Set the radius of the round corner
     *
     * @param x radius
     */
    public void setRoundX(float x) {
        roundRadius = x;
    }


    /**
     * Set whether the banner image is rotated by 90 degrees.
     *
     * @param p Portrait
     */
    public void setPortrait(boolean p) {
        portrait = p;
    }

    /**
     * Set if prepare all the full ad images before request full ad.
     *
     * @param p Prepare
     */
    public void setPrepare(boolean p) {
        prepare = p;
        // With prepare off, a Handler bound to the calling thread is needed so generateView can
        // post the bitmap; with prepare on and no handler, images are cached but never shown.
        if (!prepare && handler == null) {
            handler = new Handler();
        }
    }

    public void setDel(FullADInfo info) {
        delegate = info;
    }


    /**
     * Core method. Request banner array from server
     *
     * @param kind banner type
     */
    private void banner(int kind) {
        // Only one ad request runs at a time; the request callbacks reset loading on both success
        // and failure.
        if (!loading) {
            loading = true;
            new AdRequestThread(this, kind).start();
        }
    }


    /**
     * Clear the full ad delegate.
     */
    public void cancelDel() {
        delegate = null;
    }

    /**
     * Initialize view, this method should be called before render view.
     */
    private void init() {
        if (!prepare && handler == null) {
            handler = new Handler();
        }
        if (cache == null)
            cache = DataCache.getInstance();
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Initialize the runnable and start the timer
     */
    private void start() {
        // A null or empty array starts nothing, so getIndex never divides by a zero length.
        if (ads != null && ads.length > 0) {
            new Thread(new InitTask(this)).start();
        }
    }

    /**
     * Switch to another banner type and request again
     */
    public void start(int type) {
        this.type = type;
        ads = null;
        // The old timer is cancelled before the new request so it cannot refresh using the cleared
        // array.
        stop();
        startRequest();
    }

    /**
     * Stop the timer
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    /**
     * Clear current view
     */
    public void destroy() {
        stop();

        if (bitmap != null && !bitmap.isRecycled()) {

            bitmap.recycle();
            // Bitmap is set to null after recycle so generateView and UpdateViewTask never draw a
            // recycled bitmap.
            System.gc();
            bitmap = null;
        }
    }


    /**
     * Fit the view's height to the banner's aspect ratio, keeping its bottom edge
     */
    private void calculateView() {
        int t = this.getWidth();
        float h = this.getHeight();
        String f = "hhhhhhhhhh  " + h;
        float origin_h = h;
        // integer height from the width, for 470:70 and 790:70 banners
        if (type == 12) {
            // Integer division on the width: a 470 px wide view gets height 70, and a 940 px view
            // gets 140.
            origin_h = t * 70 / 470;

        } else if (type == 11) {
            origin_h = t * 70 / 790;
        }

        int temp = 0;
        // temp shifts the top down by the height difference, so the bottom edge stays where the
        // layout put it.
        if (h > 0) {
            temp = (int) (h - origin_h);
        }

        f = "llllllllllllllllll " + temp + "  old h = " + h;
        this.layout(this.getLeft(), this.getTop() + temp, this.getLeft() + t, (int) (temp + this.getTop() + origin_h));
        f = "reffffresh type = " + type + "  left = " + this.getLeft() + " Top = " + this.getTop() + " w " + t + " h = " + origin_h + " right =  " + this.getRight() + "  bottom  = " + this.getBottom();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Layout is recomputed on every draw, so the size follows the current width.
        calculateView();
        super.onDraw(canvas);
    }


    /**
     * Refresh Main View when the timer schedule
     */
    public void refreshView() {
        // With prepare on, every ad image is only fetched into the cache; the view itself is not
        // updated.
        if (prepare) {
            for (int i = 0; i < ads.length; i++) {
                downloadFullAD(i);
            }
        } else {
            downloadFullAD();
        }
    }


    /**
     * Generate view by bitmap
     */
    public void generateView(float x) {

        if (bitmap != null) {
            if (portrait) {
                bitmap = Utils.rotate(bitmap, 90);
            }

            bitmap = Utils.roundCorner(bitmap, x);
            if (handler != null) {
                handler.post(new UpdateViewTask(this));
            }
            // The index advances only when a bitmap decoded, so a failed image is retried on the
            // next tick. With 3 ads the index goes -1, 0, 1, 2, 0.
            JSONObject[] arr = ads;
            if (arr == null || arr.length == 0) {
                return;
            }
            index = (index + 1) % arr.length;
            currentAd = arr[index];
            // The show ping is sent only while the view is visible on screen.
            if (this.isShown()) {
                String sn = Utils.optString(currentAd, "show_cb_url", "");
                HttpUtils.ping(sn);
            }

            setOnClickListener(new ClickListener(this));
        } else {
            Utils.log("Bitmap is null!!!");
            bitmap = null;
        }
    }

    public void downloadFullAD(int i) {
        String f = "downloadFullAD view index = " + i;
        new PrepareThread(this, i).start();
    }

    public void downloadFullAD() {
        String f = "refresh view index = " + index + "getindex = " + getIndex(index);
        new ImageLoadThread(this).start();
    }

    /**
     * Wraps to 0 after the last ad; the caller must ensure ads is non-empty.
     */
    final int getIndex(final int i) {
        return (i + 1) % ads.length;
    }
}
