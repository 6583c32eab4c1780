/*
 * Builds the browser's home screen from four sections: a speed-dial grid backed by a bookmark
 * cursor, either a banner ad or a pager of native ads, a block of trending search words, and a
 * grid of most visited pages. onFinishInflate looks up the views and starts loading each section.
 * An internal Handler then runs the delayed jobs: ad reloads, ad expiry, trend retries and the
 * most-visited refresh. Speed dials come from a cursor whose content observer calls
 * refreshSpeedials. SpeedialAdapter trims the grid to a fixed number of rows unless the user
 * expands it. Public methods such as onShow, onResume, updateLayout, updateTheme and onDestroy let
 * the owner refresh sections as the screen changes.
 */
package com.fenronia.browser.view;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fenronia.browser.Browser;
import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.ads.AdsManager2;
import com.fenronia.browser.bookmark.BookmarkRecord;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.browser.IconResolver;
import com.fenronia.browser.util.UrlUtils;
import com.fenronia.browser.search.SearchEngine;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.DialogParams;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Registers itself as the speed-dial grid's item click listener in onFinishInflate, so onItemClick
 * below handles every tap on a dial cell, including the trailing add cell.
 */
public class HomeView extends LinearLayout implements
        AdapterView.OnItemClickListener {

    /**
     * Taken by casting the constructor's context, so this view must be inflated with a
     * BrowserActivity context; any other context makes initialize throw ClassCastException.
     */
    private BrowserActivity browserActivity;
    /**
     * Snapshot produced by captureBackground and handed out by getMyDrawingCache; a new snapshot
     * replaces it and the old one is recycled.
     */
    private Bitmap cachedBitmap;
    private ThemeManager themeManager;
    private ViewGroup contentContainer;
    private ViewGroup titleContainer;
    private ScrollView contentScrollView;
    private ImageView contentHead;
    private ImageView contentTail;
    /**
     * Resolves known URLs to bundled icon resources for dial cells; it is also exposed through
     * getWhiteList.
     */
    private IconResolver whiteList;
    /**
     * Live speed-dial rows, null until refreshSpeedialCursor first runs and again after
     * releaseSpeedialCursor. The adapter reads column 0 as the row id, 1 as the title, 2 as the
     * url and 7 as the thumbnail blob.
     */
    private Cursor speedialCursor;
    private SpeedialGridView speedialGrid;
    private ImageView expandButton;
    private SpeedialAdapter speedialAdapter;
    /**
     * Number of grid rows shown while the dial list is collapsed; getCount and hasAddItem both
     * compare against it.
     */
    private int collapsedRows = 2;
    private boolean speedialLoaded = false;
    /**
     * Upper bound on dial cells including the add cell; onFinishInflate replaces it with the count
     * from BookmarkContract before any query uses it.
     */
    private int maxSpeedialItems = 103;
    /**
     * Grid column count set by setColumnCount; while it is still 0, getRowCount treats any count
     * as a single row.
     */
    private int columnCount = 0;
    /**
     * Toggled by the expand button; when true the adapter shows every dial instead of only
     * collapsedRows rows.
     */
    private boolean speedialExpanded = false;
    /**
     * One shared observer instance, so releaseSpeedialCursor can unregister exactly the object
     * that refreshSpeedialCursor registered.
     */
    private SpeedialObserver speedialObserver = new SpeedialObserver();
    private View fbAdsContainer;
    private ViewPager fbAdsPager;
    private NativeAdsManager nativeAdsManager;
    private FbAdsPagerAdapter fbAdsAdapter;
    /**
     * Pixel margin from resources; the pager uses it negated so neighbouring pages overlap, and
     * getCurrentFbAdsItemWidth subtracts four thirds of it from the page width.
     */
    private int fbAdsMargin;
    /**
     * True from the loadAds call until the listener reports loaded or error, so that overlapping
     * calls to loadFbAds do nothing.
     */
    private boolean fbAdsLoading = false;
    /**
     * Allows one delayed retry after a load error; only the expiry message clears it again.
     */
    private boolean fbLoadRetried = false;
    /**
     * Time of the last ad request in milliseconds; both the 30 second throttle in loadFbAds and
     * the 30 minute expiry in onResume measure from it.
     */
    private long fbLastLoadTime = 0;

    /**
     * What codes for the handler below; each maps to one reload job.
     */
    private static final int MSG_LOAD_ADS = 1;
    private static final int MSG_FBADS_EXPIRED = 2;
    private static final int MSG_LOAD_TRENDS = 3;
    private static final int MSG_LOAD_MOST_VISITED = 4;

    /**
     * Bound to the looper of the thread that constructs the view, so every message and posted
     * runnable here runs on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_ADS :
                    loadFbAds();
                    break;
                // Expiry clears the retry flag before reloading, so the new load gets its own
                // single retry if it fails.
                case MSG_FBADS_EXPIRED :
                    fbLoadRetried = false;
                    Logger.e("hv", "fb ads expired-----");
                    loadFbAds();
                    break;
                case MSG_LOAD_TRENDS :
                    loadGoogleTrends();
                    break;
                case MSG_LOAD_MOST_VISITED :
                    loadMostVisited();
                    break;
            }
        }
    };

    public HomeView(Context context) {
        super(context);
        // Both constructors share initialize so that the activity and theme manager are ready
        // before onFinishInflate runs.
        initialize(context);
    }

    public HomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        // Later code calls activity-only methods such as getSidePadding, loadUrl and
        // sendMessageDelayed on this reference.
        browserActivity = (BrowserActivity) context;
        // The theme manager is a singleton, so holding it here sees the same theme changes that
        // updateTheme later reads.
        themeManager = ThemeManager.getInstance();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentContainer = (ViewGroup) findViewById(R.id.content);
        titleContainer = (ViewGroup) findViewById(R.id.title);
        contentScrollView = (ScrollView) findViewById(R.id.content_scrollview);
        contentHead = (ImageView) findViewById(R.id.content_head);
        contentTail = (ImageView) findViewById(R.id.content_tail);
        whiteList = new IconResolver(browserActivity);
        // Read before the first cursor query so the query limit and the adapter's cap use the same
        // value.
        maxSpeedialItems = BookmarkContract
                .getMaxSpeedialCount(browserActivity);
        speedialGrid = (SpeedialGridView) findViewById(R.id.quick_dial);
        speedialGrid.setOnItemClickListener(this);
        expandButton = (ImageView) findViewById(R.id.di_speedial_expand);
        // Flips the expanded state and redraws; the adapter's notifyDataSetChanged override also
        // swaps the arrow icon through updateExpandButton.
        expandButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                speedialExpanded = !speedialExpanded;
                speedialAdapter
                        .notifyDataSetChanged();
                Analytics.onEvent(browserActivity,
                        "sd_expand");
            }
        });

        fbAdsPager = (ViewPager) findViewById(R.id.fb_ads_pager);
        // The decision is made once at inflation: the banner path hides the pager, and the native
        // path hides the banner container and sets up the pager.
        if (useAdmobBanner()) {
            loadAdmobBanner();
            fbAdsPager.setVisibility(View.GONE);
        } else {
            findViewById(R.id.banner_container).setVisibility(View.GONE);
            fbAdsContainer = findViewById(R.id.di_fb_ads);
            fbAdsMargin = getResources().getDimensionPixelOffset(R.dimen.fb_ad_pager_margin);
            // Keeps up to five pages on each side alive, as many as the five ads requested from
            // the manager, so swiping does not tear pages down and rebuild them.
            fbAdsPager.setOffscreenPageLimit(5);
            // The negative margin makes pages overlap by fbAdsMargin, so the edge of the next ad
            // shows beside the current one.
            fbAdsPager.setPageMargin(-fbAdsMargin);
            fbAdsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                    // 1: the user started dragging the pager
                    if (1 == arg0) {
                        // Stops the enclosing ScrollView from taking over the gesture once a
                        // horizontal page drag begins; without this a slightly diagonal swipe
                        // would scroll the page instead.
                        contentScrollView.requestDisallowInterceptTouchEvent(true);
                    }
                }
            });
            // Begins the first native ad request; loadFbAds itself rechecks whether ads may be
            // shown.
            loadFbAds();
        }

        trendingContainer = (LinearLayout) findViewById(R.id.trending_search_container);
        // Starts fetching trend words; the trending section stays hidden until the first non-empty
        // result arrives.
        loadGoogleTrends();

        mostVisitedContainer = (ViewGroup) findViewById(R.id.mostvisited_container);
        // The most-visited query runs one second later through the handler instead of during
        // inflation.
        scheduleMostVisitedLoad();

        // When the configured homepage is this view, asks the activity to handle message 118 after
        // 300 ms; onShow sends the same message while the dials are still unloaded.
        if (UrlUtils.isHomeViewUrl(BrowserSettings.getInstance().getHomepage())) {
            browserActivity.sendMessageDelayed(118,
                    0, 0, null, 300L);
        }
        // Applies the orientation-based top margin to the grid and sizes any existing ad pages.
        updateLayout();
        // On a pro state change the banner is hidden once pro is unlocked, and loadFbAds runs
        // again to recheck its ad rules.
        Browser.addProStateListener(new Browser.ProStateListener() {

            @Override
            public void onProStateChanged(boolean isProUnlocked) {
                if (isProUnlocked) {
                    findViewById(R.id.banner_container).setVisibility(View.GONE);
                }
                loadFbAds();
            }
        });
    }

    /**
     * Drawn once per view in the range 1 to 100 and then reused, so repeated calls give the same
     * banner decision for the life of this view.
     */
    private int admobRandom = -1;
    /**
     * Pro users always get false. When both the exit-ad check and the banner-probability flag
     * pass, the fixed draw is compared with the configured percentage: with a probability of 30, a
     * draw of 25 gives true and a draw of 40 gives false. When either check fails, the method
     * returns true.
     */
    private boolean useAdmobBanner() {
        if(Browser.isProUnlocked()){
            return false;
        }
        if (AdsManager2.canShowExitAd(browserActivity) && AppUtils.isBannerProbEnabled(browserActivity)) {
            // The remote config value defaults to 0, and the draw is at least 1, so an unset key
            // always yields false on this path.
            int admobBannerProb = Analytics.getConfigInt(browserActivity, "admob_banner_prob", 0);
            if(admobRandom == -1){
                admobRandom = new Random().nextInt(100) + 1;
            }
            Logger.e("hv", "admob banner prob:"+admobBannerProb + " random:" + admobRandom);
            if(admobRandom > admobBannerProb) return false;
        }
        return true;
    }

    /**
     * The container is only made visible in onAdLoaded, so a failed request changes nothing on
     * screen.
     */
    private void loadAdmobBanner(){
        final AdView adView = new AdView(browserActivity);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        AdRequest adRequest = adBuilder.build();
        adView.loadAd(adRequest);
        final ViewGroup bannerContainer = (ViewGroup) findViewById(R.id.banner_container);
        bannerContainer.addView(adView);
        adView.setAdListener(new com.google.android.gms.ads.AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerContainer.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * The gates run in order: banner mode, then whether ads are allowed at all, then the loading
     * flag and the throttle. Only a call that passes all three starts a request and schedules
     * expiry.
     */
    private void loadFbAds(){
        if(useAdmobBanner()){
            return;
        }
        // When ads are not allowed, both ad views are hidden and the pending retry and expiry
        // messages are dropped, so no further loads are scheduled.
        if(!AdsManager2.canShowExitAd(browserActivity)){
            if(fbAdsPager != null){
                fbAdsPager.setVisibility(View.GONE);
            }
            if(fbAdsContainer != null){
                fbAdsContainer.setVisibility(View.GONE);
            }
            handler.removeMessages(MSG_LOAD_ADS);
            handler.removeMessages(MSG_FBADS_EXPIRED);
            return;
        }

        // Throttle: a call made 10 000 ms after the last request gives d = 10000, which is below
        // 30000, so it returns without loading.
        long d = System.currentTimeMillis() - fbLastLoadTime;
        Logger.e("hv", "loadFbAdsIfNeed------loading:"+fbAdsLoading + " delta:" + d);
        if (fbAdsLoading || d < 30000) {
            return;
        }
        
        // The manager and its listener are created once and reused by every later request.
        if (nativeAdsManager == null) {
            nativeAdsManager = new NativeAdsManager(browserActivity,
                    "YOUR_FB_PLACEMENT_ID",
                    5);
            nativeAdsManager.setListener(new NativeAdsManager.Listener() {
                
                @Override
                public void onAdsLoaded() {
                    Logger.e("hv", "on fb ad loaded");
                    Analytics.onEvent(browserActivity, "fb_hv_ads_loaded");
                    fbAdsContainer.setVisibility(VISIBLE);
                    fbAdsPager.setVisibility(VISIBLE);
                    // The first success creates the adapter. Later successes only notify it, and
                    // because getItemPosition returns POSITION_NONE, every page is then rebuilt
                    // from the newly loaded ads.
                    if (fbAdsAdapter == null) {
                        fbAdsAdapter = new FbAdsPagerAdapter();
                        fbAdsPager.setAdapter(fbAdsAdapter);
                    } else {
                        fbAdsAdapter.notifyDataSetChanged();
                    }
                    fbAdsLoading = false;
                }
                
                @Override
                public void onAdError(AdError arg0) {
                    Logger.e("hv",
                            "error code:"+arg0.getErrorCode()
                            +" msg:"+arg0.getErrorMessage()
                            + "  mFbLoadRetried:" + fbLoadRetried);
                    // Schedules a single retry 45 seconds later; further errors do nothing more
                    // until the expiry message resets the flag.
                    if(!fbLoadRetried){
                        handler.removeMessages(MSG_LOAD_ADS);
                        handler.sendEmptyMessageDelayed(MSG_LOAD_ADS, 45000);
                        fbLoadRetried = true;
                    }
                    HashMap<String, String> info = new HashMap<String, String>();
                    info.put("errcode", String.valueOf(arg0.getErrorCode()));
                    Analytics.onEventWithParams(browserActivity, "fb_hv_ads_err", info);
                    // The loading flag is cleared on error as well, but the 30 second throttle
                    // still applies to any call that follows.
                    fbAdsLoading = false;
                }
            });  
        }
        nativeAdsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
        // The flag and timestamp are set right after the request starts, so any call made while it
        // is in flight or within 30 s returns early.
        fbAdsLoading = true;
        fbLastLoadTime = System.currentTimeMillis();
        // Restarts the 30 minute expiry timer from this request, replacing any timer already
        // queued.
        handler.removeMessages(MSG_FBADS_EXPIRED);
        handler.sendEmptyMessageDelayed(MSG_FBADS_EXPIRED,
                1800000L);
    }

    /**
     * Resizes the ad pages that already exist to the current width and cover height. The first
     * child's height also sets the pager's height. After 500 ms the pager is moved back to the
     * first page. It runs after layout or theme changes, when the page width may have changed.
     */
    private void layoutFbAds(){
        int addHeight = 0;
        View coverImage;
        for(int i = 0; i < fbAdsPager.getChildCount(); i++){
            View adPage = fbAdsPager.getChildAt(i);
            View adContainer = adPage.findViewById(R.id.nativeAdContainer);
            coverImage = adContainer.findViewById(R.id.nativeAdImage);
            // The NativeAd was stored as the container's tag by bindNativeAd; the cover height is
            // computed again from it for the current width.
            addHeight = calcAdHeight((NativeAd) adContainer.getTag());
            if(i == 0) setFbAdsHeight(addHeight);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
            params.width = LayoutParams.MATCH_PARENT;
            params.height = addHeight;
            coverImage.setLayoutParams(params);

            LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
            containerParams.height = LayoutParams.MATCH_PARENT;
            containerParams.width = getCurrentFbAdsItemWidth();
            adContainer.setLayoutParams(containerParams);
        }
        if(fbAdsPager.getChildCount() > 0){
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    fbAdsPager.setCurrentItem(0);
                }
            }, 500);
        }
    }

    /**
     * Page width is the screen width minus both side paddings and four thirds of the page margin.
     * For example, with a width of 1080, a padding of 24 and a margin of 36: 1080 − (48 + 48) =
     * 984.
     */
    private int getCurrentFbAdsItemWidth() {
        WindowManager wm = (WindowManager) browserActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int onePageOffset = fbAdsMargin * 4/3;
        return dm.widthPixels - (browserActivity.getSidePadding() * 2 + onePageOffset);
    }

    /**
     * Scales the cover to the page width while keeping its aspect ratio, then caps the result at a
     * third of the screen height. For a 1200×628 cover and a width of 984: 628 × 0.82 = 514.96,
     * giving 514; on a 1920 px screen the cap is 640, so 514 is returned.
     */
    private int calcAdHeight(NativeAd ad){
        NativeAd.Image coverImage = ad.getAdCoverImage();
        int coverWidth = coverImage.getWidth();
        int coverHeight = coverImage.getHeight();
        WindowManager wm = (WindowManager) browserActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int maxHeight = screenHeight / 3;
        int addHeight = (int) (coverHeight * ((double)getCurrentFbAdsItemWidth()/coverWidth));
        return Math.min(addHeight, maxHeight);
    }

    /**
     * The pager height is the fixed title strip plus the cover plus the action strip, so the first
     * page shows in full without clipping.
     */
    private void setFbAdsHeight(int addHeight){
        int titleContainerHeight = getResources().getDimensionPixelOffset(R.dimen.fb_ad_titlecontainer_height);
        int actionHeight = getResources().getDimensionPixelOffset(R.dimen.fb_ad_action_height);
        LinearLayout.LayoutParams pagerParams = (LinearLayout.LayoutParams) fbAdsPager.getLayoutParams();
        pagerParams.height = titleContainerHeight + addHeight + actionHeight;
        fbAdsPager.setLayoutParams(pagerParams);
    }

    /**
     * Fills one inflated ad page from a NativeAd: it sets the title, the call-to-action, the page
     * width and the cover height, starts the image download, registers the page for clicks and
     * adds an AdChoices badge. The ad is stored as the container's tag so that layoutFbAds can
     * resize the page later.
     */
    public static void bindNativeAd(NativeAd ad, View adView, final Context context, int width, int height, final int position){
        final RelativeLayout adContainer = (RelativeLayout) adView.findViewById(R.id.nativeAdContainer);
        adContainer.setTag(ad);
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.nativeAdTitle);
        // Create native UI using the ad metadata.
        ImageView nativeAdImage = (ImageView) adView.findViewById(R.id.nativeAdImage);

        // Setup the Call to Action
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.nativeAdCallToAction);
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        nativeAdCallToAction.setVisibility(VISIBLE);
        nativeAdTitle.setText(ad.getAdTitle());

        // Download and display the cover image.
        NativeAd.Image coverImage = ad.getAdCoverImage();

        // The cast assumes the ad container sits inside a LinearLayout in the page layout; only
        // the width is changed here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
        params.width = width;
        adContainer.setLayoutParams(params);

        RelativeLayout.LayoutParams coverParams = (RelativeLayout.LayoutParams) nativeAdImage.getLayoutParams();
        coverParams.width = LayoutParams.MATCH_PARENT;
        coverParams.height = height;
        nativeAdImage.setLayoutParams(coverParams);
        // The cover image is loaded by the ad library into the ImageView after its size has
        // already been set.
        NativeAd.downloadAndDisplayImage(coverImage, nativeAdImage);

        // Register the ad view to listen for clicks.
        ad.registerViewForInteraction(adView);

        Logger.e("hv", "inflate fb title:"+ad.getAdTitle());
        // Only clicks do anything here; each click is reported with the page position that was
        // passed in.
        ad.setAdListener(new AdListener() {

            @Override
            public void onError(Ad arg0, AdError arg1) {
            }

            @Override
            public void onAdLoaded(Ad arg0) {
            }

            @Override
            public void onAdClicked(Ad arg0) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("position", String.valueOf(position));
                Analytics.onEventWithParams(context, "fb_hv_ads_click", map);
                Logger.e("hv", "onAdClicked position:"+position);
            }
        });
        // A badge is added on every call; instantiateItem inflates a fresh page each time, so each
        // page gets exactly one badge.
        AdChoicesView adChoicesView = new AdChoicesView(context, ad);
        int adChoiceswidth = context.getResources().getDimensionPixelOffset(R.dimen.fb_adchoices_width);
        RelativeLayout.LayoutParams adparams = new RelativeLayout.LayoutParams(adChoiceswidth, LayoutParams.WRAP_CONTENT);
        adContainer.addView(adChoicesView, adparams);
    }
    
    private LinearLayout trendingContainer;
    private TextView trendingTitle;
    private View reloadButton;
    /**
     * Six switchers, one per visible slot; hotwordsPerPage below must equal this count for the
     * paging in updateHotwords to line up.
     */
    private TextSwitcher[] hotwordSwitchers;
    /**
     * Trend words padded to a whole number of pages; updateHotwords reads six words at a time from
     * it.
     */
    private ArrayList<String> hotwords;
    /**
     * One flag per word in hotwords, deciding whether that word shows the trend icon.
     */
    private ArrayList<Boolean> hotwordFlags;
    /**
     * Index of the first word on the next page shown; it always stays a multiple of six within the
     * padded list.
     */
    private int hotwordOffset = 0;
    private int hotwordsPerPage = 6;
    /**
     * Guards the one-time inflation and wiring in loadTrendingSearch.
     */
    private boolean trendingInitialized = false;
    /**
     * True while a trend request is in flight; the callback clears it.
     */
    private boolean trendingLoading = false;
    /**
     * Time of the last successful trend load; loadGoogleTrends skips new requests for an hour
     * after it.
     */
    private long lastTrendsLoadTime = 0;
    /**
     * Each TextSwitcher needs two TextViews to animate between, and this factory makes them with
     * the theme's title color and single-line ellipsis.
     */
    private ViewSwitcher.ViewFactory hotwordViewFactory = new ViewSwitcher.ViewFactory() {
        
        @Override
        public View makeView() {
            TextView t = new TextView(browserActivity);
            t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            t.setTextSize(14);
            t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.END);
            t.setTextColor(themeManager.getColor(R.color.cl_browser_homeview_content_speedial_item_title));
            t.setLayoutParams(new TextSwitcher.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return t;
        }
    };

    /**
     * The tapped switcher's tag holds its word, set in updateHotwords. The word is sent as an
     * ACTION_SEARCH intent straight to the activity rather than started as a new activity.
     */
    private OnClickListener hotwordClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            String query = (String) v.getTag();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEARCH);
            intent.putExtra(SearchManager.QUERY, query);
            intent.putExtra("intent_extra_data_key", "hotword");
            browserActivity.handleIntent(intent);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("pn", browserActivity.getResources().getString(R.string.google_trend_pn));
            Analytics.onEventWithParams(mContext, "hot_word_clicked", map);
        }
    };

    /**
     * Inflates and wires the trending section on its first call only. It runs only from a
     * successful trend callback, so the section stays hidden until words exist.
     */
    private void loadTrendingSearch(){
        if (!trendingInitialized) {
            trendingInitialized = true;
            hotwordFlags = new ArrayList<Boolean>();
            View v = findViewById(R.id.di_trending_search);
            v.setVisibility(VISIBLE);
            LayoutInflater.from(browserActivity).inflate(R.layout.trending_search, trendingContainer, true);
            trendingTitle = (TextView) trendingContainer.findViewById(R.id.trending_search_title);
            trendingTitle.setTextColor(themeManager.getColor(R.color.cl_browser_homeview_content_speedial_item_title));
            reloadButton = trendingContainer.findViewById(R.id.reload_trending_search);
            reloadButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateHotwords();
                    Analytics.onEvent(mContext, "hot_word_reload");
                }
            });
            // The six slot ids each wrap a TextSwitcher as their first child.
            hotwordSwitchers = new TextSwitcher[6];
            hotwordSwitchers[0] = (TextSwitcher) ((ViewGroup)trendingContainer.findViewById(R.id.hv_hotword_1)).getChildAt(0);
            hotwordSwitchers[1] = (TextSwitcher) ((ViewGroup)trendingContainer.findViewById(R.id.hv_hotword_2)).getChildAt(0);
            hotwordSwitchers[2] = (TextSwitcher) ((ViewGroup)trendingContainer.findViewById(R.id.hv_hotword_3)).getChildAt(0);
            hotwordSwitchers[3] = (TextSwitcher) ((ViewGroup)trendingContainer.findViewById(R.id.hv_hotword_4)).getChildAt(0);
            hotwordSwitchers[4] = (TextSwitcher) ((ViewGroup)trendingContainer.findViewById(R.id.hv_hotword_5)).getChildAt(0);
            hotwordSwitchers[5] = (TextSwitcher) ((ViewGroup)trendingContainer.findViewById(R.id.hv_hotword_6)).getChildAt(0);
            // The same two animation objects are shared by all six switchers, so every slot slides
            // in from the left and out to the right.
            Animation in = AnimationUtils.loadAnimation(browserActivity,
                    android.R.anim.slide_in_left);
            Animation out = AnimationUtils.loadAnimation(browserActivity,
                    android.R.anim.slide_out_right);
            for (int i = 0; i < hotwordSwitchers.length; i++) {
                hotwordSwitchers[i].setFactory(hotwordViewFactory);
                hotwordSwitchers[i].setInAnimation(in);
                hotwordSwitchers[i].setOutAnimation(out);
                hotwordSwitchers[i].setOnClickListener(hotwordClickListener);
            }
        }
    }
    
    /**
     * Re-colors the title and both children of each switcher, because a switcher keeps the current
     * view and the next one alive and either may be shown next.
     */
    private void refreshTrendingColors(){
        if(trendingInitialized){
            trendingTitle.setTextColor(themeManager.getColor(R.color.cl_browser_homeview_content_speedial_item_title));
            for (int i = 0; i < hotwordSwitchers.length; i++) {
                TextView curView = (TextView) hotwordSwitchers[i].getChildAt(0);
                if(curView != null) curView.setTextColor(themeManager.getColor(R.color.cl_browser_homeview_content_speedial_item_title));
                TextView nextView = (TextView) hotwordSwitchers[i].getChildAt(1);
                if(nextView != null) nextView.setTextColor(themeManager.getColor(R.color.cl_browser_homeview_content_speedial_item_title));
            }
        }
    }

    /**
     * Two guards apply: a request already in flight, and less than an hour since the last success.
     * Because lastTrendsLoadTime is set only on success, a failed or empty load leaves the next
     * call free to fetch again.
     */
    private void loadGoogleTrends() {
        if(trendingLoading){
            return;
        }
        Logger.e("hv", "start loadGoogleTrendsIfNeed");
        long d = System.currentTimeMillis() - lastTrendsLoadTime;
        if (d > 60 * 60 * 1000) {
            SearchEngine searchEngine = BrowserSettings.getInstance()
                    .getSearchEngine();
            searchEngine.loadTrends(browserActivity, new SearchEngine.TrendsCallback() {

                @Override
                public void onTrendsLoaded(ArrayList<String> tags) {
                    trendingLoading = false;
                    // An empty or null result schedules a retry five seconds later, replacing any
                    // retry already queued.
                    if(tags == null || tags.size() == 0){
                        Logger.e("hv", "load google trends failed.");
                        handler.removeMessages(MSG_LOAD_TRENDS);
                        handler.sendEmptyMessageDelayed(MSG_LOAD_TRENDS, 5000);
                        return;
                    }
                    // Builds the section views before they are first filled with words.
                    loadTrendingSearch();
                    Logger.e("hv", "google trends loaded:"+tags.toString());
                    hotwords = tags;
                    hotwordOffset = 0;
                    // Repeat leading words so the list fills whole pages.
                    int pages = hotwords.size() / hotwordsPerPage;
                    if(hotwords.size() % hotwordsPerPage > 0){
                        pages += 1;
                    }
                    // Padding example: 14 words give 3 pages, so 4 copies are appended, for 18 in
                    // all. With 2 words, the list [a, b] becomes [a, b, a, b, a, b]; this works
                    // because the loop reads entries it has just appended.
                    int supplyNum = pages * hotwordsPerPage - hotwords.size();
                    for(int i = 0; i < supplyNum; i++){
                        hotwords.add(hotwords.get(i));
                    }
                    // One random flag per word after padding, so a repeated word can show a
                    // different icon than its first copy.
                    hotwordFlags.clear();
                    Random r = new Random();
                    for(int i = 0; i < hotwords.size(); i++){
                        hotwordFlags.add(r.nextBoolean());
                    }
                    // Shows the first page at once, starting from offset 0.
                    updateHotwords();
                    lastTrendsLoadTime = System.currentTimeMillis();
                }
            });
            trendingLoading = true;
        }
    }

    /**
     * Shows the next page of six words and advances the offset, wrapping at the end of the list.
     * With 18 words and offset 12, it shows words 12 to 17 and then sets the offset to 18 % 18 =
     * 0. The list is padded to a whole number of pages, so offset + i never goes past its end.
     */
    private void updateHotwords() {
        Logger.e("hv", "=====updateHotwordsSwitch=====");
        View loadingView = trendingContainer.findViewById(R.id.hotwords_loading);
        View container1 = trendingContainer.findViewById(R.id.hotwords_container1);
        View container2 = trendingContainer.findViewById(R.id.hotwords_container2);
        View container3 = trendingContainer.findViewById(R.id.hotwords_container3);
        // With no words yet, only the loading indicator is shown.
        if (hotwords == null || hotwords.size() == 0) {
            loadingView.setVisibility(VISIBLE);
            container1.setVisibility(GONE);
            container2.setVisibility(GONE);
            container3.setVisibility(GONE);
            return;
        }

        loadingView.setVisibility(GONE);
        container1.setVisibility(VISIBLE);
        container2.setVisibility(VISIBLE);
        container3.setVisibility(VISIBLE);
        for (int i = 0; i < hotwordSwitchers.length; i++) {
            // The next view is styled first, and setText then swaps it in, so the new word
            // animates in with its icon already set.
            TextView v= (TextView) hotwordSwitchers[i].getNextView();
            if(hotwordFlags.get(hotwordOffset+i)){
                v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_browser_home_hotword, 0);
            }else {
                v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // Wrap-content width keeps the trend icon right after the text instead of at the far
            // edge of the slot.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
            params.width = LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(params);
            String hotword = hotwords.get(hotwordOffset + i);
            hotwordSwitchers[i].setText(hotword);
            hotwordSwitchers[i].setTag(hotword);
        }
        // The offset advances by the number of slots, then wraps to the list length.
        hotwordOffset = (hotwordOffset + hotwordSwitchers.length);
        hotwordOffset %= hotwords.size();
    }
    
    /**
     * Replaced as a whole by each background load; the adapter and the empty check read it
     * directly.
     */
    private ArrayList<MostVisitedItem> mostVisitedItems;
    private TextView mostVisitedEmpty;
    private MostVisitedAdapter mostVisitedAdapter;
    private GridView mostVisitedGrid;
    private TextView mostVisitedTitle;
    private ViewGroup mostVisitedContainer;
    
    /**
     * Inflates and wires the most-visited section the first time a load completes. It expects
     * mostVisitedItems to be set already, because it ends by calling updateMostVisitedView.
     */
    private void initMostVisited(){
        if (!mostVisitedInitialized) {
            mostVisitedInitialized = true;

            LayoutInflater.from(browserActivity).inflate(R.layout.hv_mostvisited, mostVisitedContainer);
            mostVisitedGrid = (GridView) mostVisitedContainer.findViewById(R.id.mostvisited_grid);
            mostVisitedTitle= (TextView) mostVisitedContainer.findViewById(R.id.hv_mostvisited_title);
            mostVisitedTitle.setTextColor(themeManager.getColor(R.color.cl_browser_homeview_content_speedial_item_title));
            mostVisitedContainer.findViewById(R.id.del_history).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showClearHistoryDialog();
                    Analytics.onEvent(browserActivity, "mostVisited_emptyHistory");
                }
            });
            mostVisitedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // The item comes from the row's tag, set by MostVisitedAdapter.getView, rather
                    // than from the position.
                    MostVisitedItem item = (MostVisitedItem) view.getTag();
                    browserActivity.loadUrl(browserActivity.getCurrentTab(), item.getUrl());
                    Analytics.onEvent(browserActivity, "mostVisited_item_click");
                }
            });
            
            mostVisitedEmpty = (TextView) mostVisitedContainer.findViewById(R.id.mostvisited_empty);
            mostVisitedEmpty.setTextColor(themeManager.getColor(R.color.cl_browser_homeview_content_speedial_item_title));
            
            mostVisitedAdapter = new MostVisitedAdapter();
            mostVisitedGrid.setAdapter(mostVisitedAdapter);
            // Two fixed columns; the background query asks for six rows, which fills three rows of
            // the grid.
            mostVisitedGrid.setNumColumns(2);

            updateMostVisitedView();
        }
    }
    
    private void refreshMostVisitedColors(){
        if(mostVisitedInitialized){
            mostVisitedEmpty.setTextColor(themeManager.getColor(R.color.cl_browser_homeview_content_speedial_item_title));
            mostVisitedTitle.setTextColor(themeManager.getColor(R.color.cl_browser_homeview_content_speedial_item_title));
            mostVisitedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks for confirmation before clearing history. A button index of 0 empties the on-screen
     * list first and then deletes history through BookmarkContract with arguments of −1 and −1;
     * index 1 does nothing.
     */
    private void showClearHistoryDialog(){
        Resources res = getResources();
        DialogParams params=new DialogParams();
        params.icon=res.getDrawable(R.drawable.popup_dialog_question);
        params.message=res.getString(R.string.pref_privacy_clear_history_prompt);
        
        params.title=res.getString(R.string.remove_history_item);
        params.showPositiveButton=true;
        params.positiveText=res.getString(R.string.ok);
        params.showNegativeButton=true;
        params.negativeText=res.getString(R.string.cancel);
        
        params.clickListener=new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The list is cleared in place before the view update, so the empty label
                        // shows without waiting for a reload.
                        mostVisitedItems.clear();
                        updateMostVisitedView();
                        BookmarkContract.deleteHistory(browserActivity.getContentResolver(), -1L, -1L);
                        break;
                    case 1:
                        break;
                }
                
            }
        };
        
        browserActivity.showPopupDialog(params);
    }

    private boolean mostVisitedInitialized = false;
    /**
     * Debounces loading: each call drops any pending load and schedules a new one in one second,
     * so bursts of calls from onShow, onResume and inflation lead to a single query.
     */
    private void scheduleMostVisitedLoad(){
        if (handler.hasMessages(MSG_LOAD_MOST_VISITED)) {
            handler.removeMessages(MSG_LOAD_MOST_VISITED);
        }
        handler.sendEmptyMessageDelayed(MSG_LOAD_MOST_VISITED, 1000);
    }

    /**
     * Queries up to six most visited rows on a background thread and builds a fresh list. The
     * shared field is only replaced in onPostExecute, so the adapter never sees a list that is
     * still being filled.
     */
    private void loadMostVisited(){  
        AsyncTask<Void, Void, Void> mostVisitedLoadTask=new AsyncTask<Void, Void, Void>(){
                private ArrayList<MostVisitedItem> loadedItems;

                @Override
                protected Void doInBackground(Void... params) {
                    Cursor c=BookmarkContract.queryMostVisited(browserActivity.getContentResolver(), 6);
                    loadedItems=new ArrayList<MostVisitedItem>();
                    // An empty or null cursor leaves loadedItems empty, which shows the empty
                    // label.
                    if(c!=null&&c.moveToFirst())
                    do {
                        MostVisitedItem item=MostVisitedItem.fromCursor(browserActivity,c);
                        loadedItems.add(item);
                    }while(c.moveToNext());
                    if(c!=null){
                        c.close();
                    }
                    return null;
                }
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // The list the grid reads is swapped on the UI thread only.
                    mostVisitedItems=loadedItems;
                    initMostVisited();
                    updateMostVisitedView();
                };
            };
            // On Honeycomb and later the task runs on the thread pool, so it does not wait behind
            // other AsyncTasks on the serial executor.
            if (AppUtils.isHoneycombOrLater()) {
                    mostVisitedLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    mostVisitedLoadTask.execute();
                }
    }
    
    /**
     * Switches between the empty label and the grid based on the current list size; it expects
     * mostVisitedItems and the views from initMostVisited to exist already.
     */
    private void updateMostVisitedView(){
        if(mostVisitedItems.size()==0){
            mostVisitedEmpty.setVisibility(View.VISIBLE);
            mostVisitedGrid.setVisibility(View.GONE);
        }else{
            mostVisitedEmpty.setVisibility(View.GONE);
            mostVisitedGrid.setVisibility(View.VISIBLE);
            mostVisitedAdapter.notifyDataSetChanged();
        }
    }
    
    public IconResolver getWhiteList() {
        return whiteList;
    }

    /**
     * Requeries the cursor it already holds, or else opens a new one limited to maxSpeedialItems
     * and registers the observer on it. The dial count is reported only until loadSpeedials sets
     * speedialLoaded.
     */
    private void refreshSpeedialCursor() {
        if (speedialCursor != null) {
            speedialCursor.requery();
        } else {
            speedialCursor = BookmarkContract.querySpeedials(
                    browserActivity.getContentResolver(), maxSpeedialItems);
            if (speedialCursor != null) {
                speedialCursor.registerContentObserver(speedialObserver);
            }
        }
        if (!speedialLoaded) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("count", String.valueOf(speedialCursor == null ? 0
                    : speedialCursor.getCount()));
            Analytics.onEventWithParams(browserActivity, "sd_count", map);
        }
    }

    /**
     * Unregisters before closing so the observer cannot fire on a closed cursor; the field is set
     * back to null so a later refresh opens a new cursor.
     */
    private void releaseSpeedialCursor() {
        if (speedialCursor != null) {
            speedialCursor.unregisterContentObserver(speedialObserver);
            speedialCursor.close();
            speedialCursor = null;
        }
    }

    /**
     * Called by the content observer as well as from outside. The adapter may not exist yet, in
     * which case only the cursor is refreshed.
     */
    public void refreshSpeedials() {
        refreshSpeedialCursor();
        if (speedialAdapter != null) {
            speedialAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates a new adapter on every call and marks the dials as loaded, which stops onShow from
     * sending message 118 and stops further count reports.
     */
    public void loadSpeedials() {
        refreshSpeedialCursor();
        speedialAdapter = new SpeedialAdapter();
        speedialGrid.setAdapter(speedialAdapter);
        speedialLoaded = true;
        updateExpandButton();
    }

    /**
     * The arrow shows only when there are at least collapsedRows × columnCount dials. With 4
     * columns and 2 rows the threshold is 8: 7 dials show the plain icon, and 9 show the up or
     * down arrow depending on the expanded state.
     */
    private void updateExpandButton() {
        if (speedialAdapter == null
                || speedialAdapter.getSpeedialCount() < collapsedRows
                        * columnCount) {
            expandButton.setImageResource(R.drawable.di_browser_home);
        } else {
            if (speedialExpanded) {
                expandButton
                        .setImageResource(R.drawable.ic_browser_home_arrow_up);
            } else {
                expandButton
                        .setImageResource(R.drawable.ic_browser_home_arrow_down);
            }
        }
    }

    /**
     * A positive value is stored only if it differs from the current one. Zero or a negative value
     * always recomputes from the screen: columns = (width − 2·padding + spacing) / (cell +
     * spacing). For example, (1080 − 48 + 16) / (200 + 16) = 1048 / 216 = 4. The spacing is added
     * once because n cells have only n − 1 gaps between them.
     */
    public void setColumnCount(int columnCount) {
        if (this.columnCount != columnCount || columnCount <= 0) {
            if (columnCount > 0) {
                this.columnCount = columnCount;
            } else {
                WindowManager wm = (WindowManager) browserActivity
                        .getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                int screenWidth = dm.widthPixels;
                int cellWidth = getResources().getDimensionPixelSize(
                        R.dimen.sd_item_width);
                this.columnCount = (screenWidth - browserActivity.getSidePadding() * 2 + speedialGrid.getHorizontalSpacing())
                        / (cellWidth + speedialGrid.getHorizontalSpacing());
            }
            if (speedialAdapter != null && speedialLoaded) {
                speedialAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Every grid view comes from SpeedialAdapter.getView, so the cast holds. The add cell opens
     * the editor with code 8. Any other dial first goes to the special-URL handler, and only if
     * that handler declines is the URL fixed, loaded in the current tab and its visit recorded.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        SpeedialItem sdItem = (SpeedialItem) view;
        if (sdItem.isAddItem()) {
            BookmarkContract.startSpeedialEditor(browserActivity,
                    8, sdItem.getPostion(), id, null,
                    null);
        } else {
            String url = sdItem.getUrl();
            boolean handled=BookmarkContract.handleSpecialUrl(browserActivity,url);
            if(!handled)
            {
                String fixedUrl = AppUtils.fixUrl(browserActivity, url);
                browserActivity.loadUrl(browserActivity.getCurrentTab(), fixedUrl);
                BookmarkContract.updateSpeedialVisit(browserActivity.getContentResolver(), sdItem.getItemId());
            }
            // This analytics check runs whether or not the special handler took the URL.
            if(BookmarkContract.isAskSearchUrl(url)){
                HashMap<String, String> map=new HashMap<String, String>();
                map.put("from", "speedial");
                Analytics.onEventWithParams(browserActivity, "ask_click", map);
            }
        } 
    }

    /**
     * Deletes the dial only if it is deletable and the database delete succeeds. The grid is
     * refreshed in either case, so a failed delete still redraws the current state.
     */
    public void removeSpeedialItem(SpeedialItem item) {
        if (isDeletable((SpeedialItem) item) && BookmarkContract
                .deleteSpeedial(browserActivity.getContentResolver(), item.getItemId())) {
            int i = item.getPostion();
            // Moves each later item's stored position down by one to close the gap. It reads ids
            // from the speed dial cursor, so dials not shown in the grid are moved as well.
            while (i + 1< speedialAdapter.getSpeedialCount()) {
                 long sdId = speedialAdapter.getItemId(i + 1);
                 if (sdId != BookmarkContract.INVALID_ID) {
                     BookmarkContract.updateSpeedialPosition(browserActivity.getContentResolver(), sdId, i);
                 }
                 i++;
            }
        }
        refreshSpeedials();
    }

    /**
     * removeSpeedialItem uses this as its first check before any database call.
     */
    public boolean isDeletable(SpeedialItem item) {
        // Every dial but the add cell can be deleted.
        return !item.isAddItem();
    }

    /**
     * Opens the editor with code 8 and the dial's current url and title, so the form starts filled
     * in.
     */
    public void editSpeedial(SpeedialItem item) {
        BookmarkContract.startSpeedialEditor(browserActivity,
                8, item.getPostion(), item.getItemId(), item.getUrl(),
                item.getTitle());
    }

    /**
     * Same editor call as editSpeedial but without url or title.
     */
    public void openSpeedialItem(SpeedialItem item) {
        BookmarkContract.startSpeedialEditor(browserActivity,
                8, item.getPostion(), item.getItemId(), null, null);
    }

    private int lastTouchX;
    private int lastTouchY;

    /**
     * Reports a move to the activity when either axis changed by more than 3 px since the last
     * event. For example, going from (100, 200) to (102, 205) gives dy = 5, so the activity is
     * told.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (Math.abs(x - lastTouchX) > 3 || Math.abs(y - lastTouchY) > 3) {
            browserActivity.onHomeViewTouchMoved();
        }
        lastTouchX = x;
        lastTouchY = y;
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before any child sees the event, so the activity is marked active even for touches
        // that children consume.
        browserActivity.setTouchActive(true);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Converts the adapter position to a child index by subtracting the first visible position,
     * because the grid only holds views for visible cells. It returns null when that cell is
     * scrolled out of view or the menu came from another view.
     */
    public SpeedialItem getContextMenuItem(ContextMenu.ContextMenuInfo menuInfo) {
        if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            return null;
        }
        AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = ai.position
                - speedialGrid.getFirstVisiblePosition();
        View v = speedialGrid.getChildAt(position);
        return (v != null && v instanceof SpeedialItem) ? (SpeedialItem) v
                : null;
    }

    /**
     * Refreshes trends under their one-hour guard and schedules the most-visited reload. While the
     * dials are unloaded, it replaces any pending message 118 with a new one sent after 300 ms.
     */
    public void onShow() {
        loadGoogleTrends();
        if (!speedialLoaded) {
            browserActivity
                    .removeMessages(118);
            browserActivity.sendMessageDelayed(
                    118, 0, 0, null,
                    300L);
        }
        scheduleMostVisitedLoad();
    }

    /**
     * Moves the title bar here from wherever it is now. A BoatWebView parent is asked to drop it
     * through setTitleBar(null); any other parent simply removes it. If it is already here,
     * nothing changes.
     */
    public void attachToTitleBar(View tb) {
        ViewParent parent = tb.getParent();
        if (parent != titleContainer) {
            if (parent != null) {
                if (parent instanceof BoatWebView) {
                    BoatWebView web = (BoatWebView) parent;
                    web.setTitleBar(null);
                } else {
                    ((ViewGroup) parent).removeView(tb);
                }
            }
            titleContainer.addView(tb, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * True when any child is in the title container, not only the title bar itself.
     */
    public boolean hasTitleView() {
        return titleContainer.getChildCount() > 0;
    }

    /**
     * Renders the content container into a bitmap the size of the main view minus the top and
     * bottom bars. The themed panel background is drawn first, then the content, offset by the
     * side padding. For example, a height of 1920 with bars of 150 and 120 gives 1650; if that
     * result is not positive, the full height is used.
     */
    public void captureBackground() {
        Bitmap oldCache = cachedBitmap;
        View mainView = browserActivity.getMainView();
        contentContainer.setDrawingCacheEnabled(true);
        // The old cache is destroyed before building, so the snapshot reflects the current content
        // and not a stale cache.
        contentContainer.destroyDrawingCache();
        contentContainer.buildDrawingCache();
        
        try {
            Bitmap content = contentContainer.getDrawingCache();       
            Drawable backgroundDrawable = ThemeManager.getInstance().getDrawable(
                    R.drawable.bg_browser_panel_below);
            if (content != null) {
                int top = browserActivity.getTopBarHeight();
                int left= browserActivity.getSidePadding();
                int bottom = browserActivity.getBottomBarHeight();
                // Falls back to the screen size when the main view has not been laid out yet and
                // reports a width or height of 0.
                int width = mainView.getWidth() > 0 ? mainView.getWidth() : browserActivity.getScreenWidth();
                int height = mainView.getHeight() > 0 ? mainView.getHeight() : browserActivity.getScreenHeight();
                int delta = height - top - bottom;
                cachedBitmap = Bitmap.createBitmap(width,
                        delta > 0 ? delta : height,
                        content.getConfig());
                Canvas canvas = new Canvas(cachedBitmap);
                backgroundDrawable.setBounds(0, 0, canvas.getWidth(),
                        canvas.getHeight());
                backgroundDrawable.draw(canvas);
                int contentWidth=content.getWidth();
                // When the content is as wide as the main view, it is squeezed horizontally so
                // that it fits between the two side paddings; the height is not scaled.
                if(contentWidth==mainView.getWidth()){
                    contentWidth-=2*left;
                    float scale=contentWidth/(float)content.getWidth();
                    canvas.scale(scale, 1);
                }
                canvas.drawBitmap(content,left, 0, new Paint());
            }
            // The previous bitmap is recycled only when a new one actually replaced it.
            if (oldCache != null && oldCache != cachedBitmap && !oldCache.isRecycled()) {
                oldCache.recycle();
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            System.gc();
            cachedBitmap = oldCache;
        }
    }

    public void setMyCacheBackground(int resId) {
        contentContainer.setBackgroundResource(resId);
    }

    public Bitmap getMyDrawingCache() {
        return cachedBitmap;
    }

    public void onPause() {
    }

    /**
     * Re-attaches the activity's title bar only when the title container is empty.
     */
    public void ensureTitleBar() {
        if (!hasTitleView()) {
            attachToTitleBar(browserActivity.getTitleBar());
        }
    }

    /**
     * Reschedules the most-visited load, then either reloads ads once 30 minutes have passed or
     * sets the expiry timer to fire when they will. For example, 10 minutes after the last request
     * the timer is set for 20 minutes.
     */
    public void onResume() {
        scheduleMostVisitedLoad();
        long d = System.currentTimeMillis() - fbLastLoadTime;
        if(d >= 1800000L){
            loadFbAds();
        }else{
            handler.removeMessages(MSG_FBADS_EXPIRED);
            handler.sendEmptyMessageDelayed(MSG_FBADS_EXPIRED, 1800000L - d);
        }
    }

    /**
     * Only the expiry timer is cancelled; a pending retry message still runs.
     */
    public void cancelFbAdsExpiry(){
        handler.removeMessages(MSG_FBADS_EXPIRED);
    }

    /**
     * Chooses the grid's top margin by orientation, redraws the dials and resizes any ad pages;
     * call it after a configuration change.
     */
    public void updateLayout() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) speedialGrid
                .getLayoutParams();
        int portPadding=speedialGrid.getPortPaddingTop();
        int landPadding=speedialGrid.getLandPaddingTop();
        layoutParams.topMargin = browserActivity.isLandscape()?landPadding:portPadding;
        speedialGrid.setLayoutParams(layoutParams);
        if(speedialAdapter!=null){
            speedialAdapter.notifyDataSetChanged();
        }
        layoutFbAds();
    }

    /**
     * Releases the grid and the cursor. speedialGrid is null afterwards, so updateLayout,
     * setColumnCount and the other grid methods must not run after this.
     */
    public void onDestroy() {
        destroyDrawingCache();
        speedialGrid.setOnCreateContextMenuListener(null);
        speedialGrid.setAdapter(null);
        speedialGrid.setOnItemClickListener(null);
        speedialGrid = null;
        releaseSpeedialCursor();
    }

    /**
     * Nine-patch panel themes drop the separate head, body and tail images; other themes load all
     * three. Afterwards the dials, trend words, most-visited views and ad pages are restyled or
     * resized.
     */
    public void updateTheme() {
        if (themeManager.getDrawable(R.drawable.bg_browser_panel_full) instanceof NinePatchDrawable) {
            contentHead.setImageDrawable(null);
            contentScrollView.setBackgroundDrawable(null);
            contentTail.setImageDrawable(null);
        } else {
            contentHead.setImageDrawable(ThemeManager.wrapDrawable(themeManager
                    .getDrawable(R.drawable.bg_browser_homeview_content_head)));
            contentScrollView.setBackgroundDrawable(ThemeManager.wrapDrawable(themeManager
                    .getDrawable(R.drawable.bg_browser_homeview_content)));
            contentTail.setImageDrawable(ThemeManager.wrapDrawable(themeManager
                    .getDrawable(R.drawable.bg_browser_homeview_content_tail)));
        }
        if (speedialAdapter != null) {
            speedialAdapter.notifyDataSetChanged();
        }
        refreshTrendingColors();
        refreshMostVisitedColors();
        layoutFbAds();
    }

    /**
     * Supplies the dial cells from speedialCursor and may add a trailing add cell. getCount and
     * hasAddItem must agree on whether that last cell exists, because getView treats the last
     * position as the add cell when hasAddItem is true.
     */
    private class SpeedialAdapter extends BaseAdapter {

        public SpeedialAdapter() {
        }

        /**
         * Adds one cell for the add item when below the cap. While collapsed, it trims the count
         * to columnCount × collapsedRows whenever the cells need more rows. For example, with 10
         * dials and 4 columns, 11 cells need 3 rows, so 8 are shown; expanded, all 11 are shown.
         */
        @Override
        public int getCount() {
            int speedialCount = 0, rowCount = 0;
            speedialCount = getSpeedialCount();
            if (speedialCount < maxSpeedialItems) {
                ++speedialCount;
            } else {
                speedialCount = maxSpeedialItems;
            }
            if (!speedialExpanded) {
                rowCount = getRowCount(speedialCount);
                if (rowCount > collapsedRows) {
                    speedialCount = columnCount * collapsedRows;
                }
            }
            return speedialCount;
        }

        /**
         * Counts only real dials, without the add cell; 0 while there is no cursor.
         */
        public int getSpeedialCount(){
            return speedialCursor == null ? 0 : speedialCursor.getCount();
        }

        /**
         * Ceiling division of count by columnCount; for example, 11 cells in 4 columns need 3
         * rows. A count or column count of 0 gives 1.
         */
        public int getRowCount(int count){
            int rowCount = 1;
            if (count != 0 && columnCount != 0) {
                rowCount = (count % columnCount == 0 ? (count / columnCount)
                        : (count / columnCount + 1));
            }
            return rowCount;  
        }

        /**
         * Mirrors getCount: while collapsed, the add cell appears only when all dials plus the add
         * cell fit within the collapsed rows. With 4 columns, 6 dials give true, so 7 cells are
         * shown with the add cell last. 8 dials give false, matching getCount's trim to 8 cells.
         */
        public boolean hasAddItem() {
            boolean hasAddItem = false;
            int speedialCount = 0,rowCount = 0;
            speedialCount = getSpeedialCount();
            if (speedialExpanded) {
                hasAddItem = (speedialCount < maxSpeedialItems ? true : false);
            } else {
                rowCount = getRowCount(speedialCount);
                if (rowCount > collapsedRows) {
                    hasAddItem = false;
                } else {
                    if (rowCount == collapsedRows) {
                        hasAddItem = (speedialCount < (columnCount * collapsedRows) ? true
                                : false);
                    } else {
                        hasAddItem = (speedialCount < maxSpeedialItems ? true
                                : false);
                    }
                }
            }
            return hasAddItem;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        /**
         * Reads the id at the same cursor position. Positions past the last dial, such as the add
         * cell, return INVALID_ID, which removeSpeedialItem skips.
         */
        @Override
        public long getItemId(int arg0) {
            long id = BookmarkContract.INVALID_ID;
            if (speedialCursor != null && speedialCursor.moveToPosition(arg0)) {
                id = speedialCursor.getLong(0);
            } 
            return id;
        }

        /**
         * Reuses a recycled SpeedialItem when possible. The last cell becomes the add cell when
         * hasAddItem says so; every other position is filled from the cursor row at that position.
         */
        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            SpeedialItem item;
            if (arg1 != null && (arg1 instanceof SpeedialItem)) {
                item = (SpeedialItem) arg1;
            } else {
                item = (SpeedialItem) LayoutInflater.from(browserActivity)
                        .inflate(R.layout.sd_item, null);
            }
            item.setTitleColor(themeManager.getColor(R.color.cl_browser_homeview_content_speedial_item_title));
            // The add cell must clear every field that a reused dial view may still carry,
            // including its id, thumbnail and highlight.
            if (hasAddItem() && arg0 == getCount() - 1) {
                item.setIsAddItem(true);
                item.setItemId(BookmarkContract.INVALID_ID);
                item.setTitle(browserActivity.getString(R.string.add));
                item.setThumbnailDrawable(null);
                item.setThumbnailBackground(themeManager
                        .getDrawable(R.drawable.bg_browser_homeview_content_speedial_item_add));
                item.setHighlighted(false);
            } else {
                 item.setThumbnailBackground(themeManager
                         .getDrawable(R.drawable.bg_browser_homeview_content_speedial_item_default));
                 speedialCursor.moveToPosition(arg0);
                 String title = speedialCursor.getString(1);
                 final String url = speedialCursor.getString(2);
                 int iconRes = BookmarkContract.INVALID_ID;
                 // The icon is picked in order: a bundled icon for non-custom URLs, then the
                 // stored thumbnail blob, then a blank image. Only a decoded thumbnail turns the
                 // highlight on.
                 if(!BrowserSettings.getInstance().isCustomSpeedial(url)){
                     iconRes = whiteList.getIconRes(browserActivity, url);  
                 }
                 if (iconRes != BookmarkContract.INVALID_ID) {
                     item.setThumbnailRes(iconRes);
                     item.setHighlighted(false);
                 } else {
                     byte[] data = speedialCursor.getBlob(7);
                     if (data == null) {
                         item.setThumbnailRes(R.drawable.sd_blank);
                     }else{                         
                         Bitmap bmp = AppUtils.decodeBitmap(data);
                         if (bmp != null) {
                             item.setHighlighted(true);
                             item.setThumbnailBitmap(bmp);
                         }else{
                             item.setThumbnailRes(R.drawable.sd_blank);
                             item.setHighlighted(false);
                         }
                     }
                 }
                 item.setTitle(title);
                 item.setUrl(url);
                 item.setIsAddItem(false);
                 // The id comes from the cursor row, so the context menu and removeSpeedialItem
                 // act on the right database entry.
                 item.setItemId(speedialCursor.getLong(0));
            }
            // The position is stored for the editor and for the position shift in
            // removeSpeedialItem.
            item.setPosition(arg0);
            return item;
        }

        /**
         * Every data change also refreshes the expand button, so the icon follows the current
         * count and expanded state.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            updateExpandButton();
        }
    }

    /**
     * One page per unique ad held by the manager, with a count of 0 before the manager exists.
     */
    private class FbAdsPagerAdapter extends android.support.v4.view.PagerAdapter{

        @Override
        public int getCount() {
            return nativeAdsManager == null ? 0 : nativeAdsManager.getUniqueNativeAdCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View)object;
        }

        /**
         * Takes the manager's next ad rather than the one at this position, so page contents
         * follow the order in which pages are built. Building page 0 also sets the pager's height.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View adView = LayoutInflater.from(browserActivity)
                    .inflate(R.layout.ad_unit, null);
            NativeAd ad = nativeAdsManager.nextNativeAd();
            int adHeight = calcAdHeight(ad);
            if(position == 0) setFbAdsHeight(adHeight);
            bindNativeAd(ad, adView, browserActivity,
                    getCurrentFbAdsItemWidth(), adHeight, position);
            container.addView(adView);
            return adView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        /**
         * POSITION_NONE makes the pager destroy and rebuild every page on notifyDataSetChanged,
         * which is how new ad loads replace old pages.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    /**
     * A most-visited row with a ready-to-draw thumbnail, built from a cursor by fromCursor.
     */
    public static class MostVisitedItem extends BookmarkRecord {
        private Drawable thumbnail;

        /**
         * Decodes the blob when it is present. A decoded bitmap gets its bounds set to the default
         * icon's intrinsic size, so all tiles match. An empty, null or undecodable blob uses the
         * default icon itself.
         */
        public void setThumbnail(Context context, byte[] data) {
            Bitmap bmp = null;
            if (data != null && data.length != 0) {
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            Drawable defaultDrawable = context.getResources().getDrawable(R.drawable.ic_browser_home_mostvisited);
            if (bmp != null) {
                this.thumbnail = new BitmapDrawable(context.getResources(), bmp);
                this.thumbnail.setBounds(0, 0,
                        defaultDrawable.getIntrinsicWidth(), defaultDrawable.getIntrinsicHeight());
            } else {
                this.thumbnail = defaultDrawable;
            }
        }

        public Drawable getThumbnail() {
            return thumbnail;
        }

        /**
         * Expects the query's columns in the order id, title, url, thumbnail blob.
         */
        public static MostVisitedItem fromCursor(Context context, Cursor cursor){
            MostVisitedItem item=new MostVisitedItem();
            item.setId(cursor.getLong(0));
            item.setTitle(cursor.getString(1));
            item.setUrl(cursor.getString(2));
            item.setThumbnail(context, cursor.getBlob(3));
            return item;
        }
    }

    /**
     * Reads mostVisitedItems directly, so it must only be notified after the field has been set.
     */
    private class MostVisitedAdapter extends BaseAdapter{

        @Override
        public Object getItem(int position) {
            return getMostVisitedItem(position);
        }

        @Override
        public int getCount() {
            return mostVisitedItems.size();
        }

        public MostVisitedItem getMostVisitedItem(int position){
            return mostVisitedItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler reads the item from the row's tag instead.
            return 0l;
        }

        /**
         * Inflates a row only when no view can be reused. It stores the item as the tag for the
         * click listener and re-applies the theme color on every bind, so color refreshes work
         * through notifyDataSetChanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MostVisitedItem item=getMostVisitedItem(position);
            if(convertView==null){
                convertView=LayoutInflater.from(browserActivity).inflate(R.layout.hv_mostvisited_item, null);
            }
            TextView title = (TextView) convertView.findViewById(R.id.title);
            ImageView thumbnail = (ImageView) convertView.findViewById(R.id.icon);
            title.setText(item.getTitle());
            convertView.setTag(item);
            thumbnail.setImageDrawable(item.getThumbnail());
            title.setTextColor(themeManager.getColor(R.color.cl_browser_homeview_content_speedial_item_title));
            return convertView;
        }
    }

    /**
     * Its Handler belongs to the constructing thread, so onChange runs there. Self notifications
     * are delivered too, so changes this view makes through BookmarkContract also refresh the
     * grid.
     */
    private class SpeedialObserver extends ContentObserver {

        public SpeedialObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            refreshSpeedials();
        }

    }
}
