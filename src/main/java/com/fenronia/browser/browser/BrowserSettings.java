/*
 * Holds the browser's user settings as one shared instance, read from the default
 * SharedPreferences and written back by setters that commit a key and then update the matching
 * field. init must run first: it registers for preference changes, resolves the app-cache,
 * database and geolocation directories, then calls loadPreferences, which reads every key,
 * migrates older keys and ends by notifying observers. Each web view's WebSettings gets one nested
 * observer through registerWebSettings, and notifySettingsChanged copies the current fields into
 * every registered WebSettings and sets auto reflow on each tab's web view. Other helpers clear
 * browsing data, reset preferences while keeping a few keys, rewrite URLs to and from the
 * GWT_PREFIXES forms, and map stored indexes to search templates and text zoom percentages.
 */
package com.fenronia.browser.browser;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.bookmark.BookmarkManager;
import com.fenronia.browser.bookmark.BookmarkRecord;
import com.fenronia.browser.bookmark.BookmarkUtils;
import com.fenronia.browser.search.SearchEngine;
import com.fenronia.browser.search.SearchEngines;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.view.BoatWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class BrowserSettings extends Observable implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read once when the class loads; the download default, BASE_DIR and both cache directories
     * are all built from this path.
     */
    public final static String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();

    /**
     * Default download folder. loadPreferences also turns a stored relative folder into a path
     * under external storage.
     */
    public final static String DEFAULT_DOWNLOAD_DIR = EXTERNAL_STORAGE_PATH + "/BoatDownload";

    public static int ZOOM_LEVEL_HIGH = 150;
    public static int ZOOM_LEVEL_MID = 100;
    public static int ZOOM_LEVEL_LOW = 75;

    /**
     * Stored in preferences by enum name under "orientation" and read back with valueOf, so
     * renaming a constant makes stored values fall back to AUTO; the int value is not what gets
     * stored.
     */
    public static enum ScreenOrientation {
        AUTO(0),
        PORT(1),
        LAND(2);

        int value;

        ScreenOrientation(int v) {
            value = v;
        }
    }

    /**
     * Receives each SharedPreferences change forwarded by onSharedPreferenceChanged, in the order
     * listeners were added.
     */
    public interface PreferenceChangeListener {
        void onPreferenceChanged(SharedPreferences prefs, String key);
    }

    /**
     * Set through setTabManager and null until then; each use checks for null, so cache clearing,
     * form clearing, reflow and image loading skip their web view work before it is set.
     */
    private BrowserConfig mTabManager;

    /**
     * The initial values of these fields are the defaults: loadPreferences passes the current
     * field as the default for a missing key, and resetPreferences assigns the same values again.
     */
    private boolean mJavaScriptEnabled = true;
    private boolean mPluginsEnabled = false;
    private String mPluginState = "ON_DEMAND";
    private boolean mPopupWindowsAllowed = false;
    /**
     * Persisted inverted under "block_popup_windows", so a stored true means popups are not
     * allowed.
     */
    private boolean mShowSecurityWarnings = true;
    private boolean mRememberPasswords = true;
    private boolean mSaveFormData = true;
    private boolean mAutofitPages = true;
    private boolean mLoadWithOverviewMode = true;

    /**
     * Public because WebSettingsObserver.update reads these storage flags directly when it applies
     * settings.
     */
    public boolean mAppCacheEnabled = true;
    public boolean mDatabaseEnabled = true;
    public boolean mDomStorageEnabled = true;
    public boolean mGeolocationEnabled = true;
    public boolean mWorkersEnabled = true;
    /**
     * Stays at Long.MAX_VALUE until init builds an AppCache; it then takes AppCache.getMaxSize, or
     * 0 when the sd card fallback also fails.
     */
    public long mAppCacheMaxSize = Long.MAX_VALUE;

    public String mAppCachePath;
    public String mDatabasePath;
    public String mGeolocationPath;

    private AppCache mAppCache;

    private static boolean mReservedFlag = true;

    private ScreenOrientation mScreenOrientation = ScreenOrientation.AUTO;
    private boolean mShowPinchZoomButton = false;
    /**
     * Its default comes from AppUtils.shouldFullscreenInLandscape when the key is missing, both on
     * load and on reset.
     */
    private boolean mFullscreenWhenLandscape;
    private boolean mPromptWhenExit = true;

    private boolean mAcceptCookies = true;

    // JS Engine
    private String mJsEngineFlags = "";

    /**
     * Zero until markCreateTime runs; resetPreferences writes it back, so it survives a reset.
     */
    private long mCreateTime = 0;
    private boolean mFullscreen = false;
    private boolean mDayMode = true;
    /**
     * Copied into WindowManager.LayoutParams.screenBrightness by applyBrightness in day mode; a
     * negative value there makes the window follow the system brightness.
     */
    private float mScreenBrightness = -1;
    /**
     * Used in place of mScreenBrightness whenever day mode is off.
     */
    private float mNightModeValue = 0.2f;// value of brightness in night mode
    /**
     * Read from the same "user_agent" key as mUserAgent, so both fields hold the same stored value
     * after loading.
     */
    private String mDefaultUserAgent = "ANDROID";
    private boolean mAnimation = true;

    private boolean mCacheOnSdCard = false;

    /**
     * Derived from mAutofitPages in loadPreferences: autofit gives NARROW_COLUMNS, otherwise
     * NORMAL.
     */
    public WebSettings.LayoutAlgorithm mLayoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS;
    /**
     * loadPreferences always sets this back to true, whatever is stored.
     */
    private boolean mUseWideViewPort = true;

    /**
     * A user agent type name; WebSettingsObserver maps each known name to an agent string, and
     * "DESKTOP" also selects the urls1 search templates in getSearchUrlTemplate.
     */
    private String mUserAgent = "ANDROID";

    /**
     * Key under which setGwtIndex stores mGwtIndex; while it is absent, loadGwtIndex uses the
     * R.string.gwt resource instead.
     */
    private static final String KEY_GWT = "gwt";

    /**
     * the singleton instance
     */
    private static BrowserSettings sInstance;
    /**
     * minium font size
     */
    public static int minFontSize = 8;
    /**
     * minium logic font size
     */
    public static int minLogicalFontSize = 8;
    /**
     * your preferred font size
     */
    public static int defaultFontSize = 16;
    /**
     * your preferred fixed font size
     */
    public static int defaultFixedFontSize = 13;

    /**
     * Static and used only on platforms without text zoom support; otherwise mTextZoom drives the
     * size.
     */
    private static WebSettings.TextSize sTextSize = WebSettings.TextSize.NORMAL;
    /**
     * Read from "default_zoom" by enum name; a stored name that does not parse resets it to
     * MEDIUM.
     */
    private static WebSettings.ZoomDensity sZoomDensity = WebSettings.ZoomDensity.MEDIUM;

    private String mDefaultEncoding;
    private String mHomepage;

    /**
     * At most one observer per WebSettings. The key set is also what setPrivateMode and
     * applyLoadImages walk to change settings directly.
     */
    private HashMap<WebSettings, WebSettingsObserver> mWebSettingsObservers = new HashMap<WebSettings, WebSettingsObserver>();

    /**
     * One day in milliseconds (24 * 3600 * 1000 = 86,400,000), the same value
     * setUpgradeCheckFrequency uses for frequency 0.
     */
    private long mUpdateTimeout = 24 * 3600 * 1000;

    /**
     * Desktop search templates, used when the user agent type is "DESKTOP". "%s" marks where the
     * query goes, and the entry is chosen by mSearchPortalId.
     */
    public static final String[] urls1 = {
            "http://www.google.com/search?q=%s", // google search
            "http://www.baidu.com/s?wd=%s", // baidu search
            "http://www.bing.com/search?q=%s", // bing search
            "http://search.yahoo.com/search?p=%s", // yahoo search
            "http://www.yandex.ru/yandsearch?text=%s", // yandex search
            "http://search.naver.com/search.naver?&query=%s", // naver search
            "http://www1.search.ask.com/web?o=APN11643&q=%s&ptp_section=address_bar",// ask
    };

    /**
     * Mobile search templates, used for every other user agent type. Index i here matches index i
     * in urls1, arrowIcons, searchEngineIcons and searchEngineNames, so all five arrays must keep
     * the same order and length.
     */
    public static final String[] urls = {
            "http://www.google.com/m?q=%s", // google search
            "http://baidu.mobi/s?word=%s", // baidu search
            "http://m.bing.com/search/search.aspx?A=webresults&Q=%s", // bing search
            "http://m.yahoo.com/w/search?p=%s", // yahoo search
            "http://m.yandex.ru/msearch?text=%s", // yandex search
            "http://m.search.naver.com/search.naver?&query=%s", // naver search
            "http://www1.search.ask.com/web?o=APN11643&q=%s&ptp_section=address_bar",// ask
    };

    /**
     * Icons parallel to the search URL arrays, indexed by the same portal id.
     */
    public static final int[] arrowIcons = {
            R.drawable.google_favicon_with_arrow,
            R.drawable.baidu_favicon_with_arrow,
            R.drawable.bing_favicon_with_arrow,
            R.drawable.yahoo_favicon_with_arrow,
            R.drawable.yandex_favicon_with_arrow,
            R.drawable.naver_favicon_with_arrow,
            R.drawable.ask_sel_icon,
    };

    public static final int[] searchEngineIcons = {
            R.drawable.google_icon,
            R.drawable.baidu_icon,
            R.drawable.bing_icon,
            R.drawable.yahoo,
            R.drawable.yandex_icon,
            R.drawable.naver_icon,
            R.drawable.ask_favicon,
    };

    public static final int[] searchEngineNames = {
            R.string.google,
            R.string.baidu,
            R.string.bing,
            R.string.yahoo,
            R.string.yandex,
            R.string.naver,
            R.string.ask,
    };
    /**
     * Whether this key exists, not its value, is what isSearchPortalUnset reports.
     */
    private static final String KEY_SEARCH_PORTAL_ID = "search_portal_id";

    /**
     * Replaced in loadPreferences by the stored id or by the R.integer.default_search_engine
     * resource, so 6 is used only before loading.
     */
    private int mSearchPortalId = 6;
    private String mCacheDirName = "cache";
    private String mAppCacheDirName = "app_cache";

    /**
     * Set only when an sd card is available at init; while it is null, clearCache skips deleting
     * files.
     */
    public static File mCacheDir = null;
    /**
     * Set only when the internal app cache cannot be built and the sd card fallback is tried.
     */
    public static File mAppCacheDir = null;

    /**
     * The pair 3 and "_green" is also what loadPreferences falls back to and what resetPreferences
     * restores.
     */
    private int mThemeId = 3;
    private String themePkg = "_green";

    private int mVolSettings = 0;

    /**
     * Becomes true on the first setVolSettings call and is written back by resetPreferences, so a
     * reset does not clear it.
     */
    private boolean mVolSettingsSet = false;
    private static final String KEY_VOL_SETTINGS_SETTED = "vol_settings_setted";

    private boolean mKeepScreenOn = false;
    public static String KEY_SORT_BOOKMARK_TYPE = "sort_bookmark_type";
    private int mSortBookmarkType = 0;

    private boolean mUseDefaultHomepage = true;
    private static final String KEY_USE_DEFAULT_HOMEPAGE = "use_default_homepage";
    /**
     * Index into GWT_PREFIXES used by toGwtUrl; it must be 0 or 1 because the array has two
     * entries.
     */
    private int mGwtIndex;
    /**
     * toGwtUrl appends the raw URL after the prefix at mGwtIndex.
     */
    public static final String[] GWT_PREFIXES = new String[]{
            "http://www.google.com/gwt/x?u=",
            "http://gate.baidu.com/tc?from=boatbrowser&src="
    };
    /**
     * Prefixes that mark a URL as already in GWT form, checked with startsWith; index 0 and 1
     * match GWT_PREFIXES and GWT_QUERY_PAMRAMS.
     */
    public static final String[] GWT_HOSTS = new String[]{
            "http://www.google.com/gwt/x",
            "http://gate.baidu.com"
    };
    /**
     * Name of the query parameter that holds the wrapped URL for the host at the same index.
     */
    public static final String[] GWT_QUERY_PAMRAMS = new String[]{
            "u",
            "src"
    };

    /**
     * Value 0 to 3, which setUpgradeCheckFrequency turns into mUpdateTimeout.
     */
    private int mUpgradeCheckFrequency = 0;

    /**
     * Stored app version code; compared with the installed one in checkVersionUpgrade.
     */
    private int mVersionCode = 0;
    private int mLastVersionCode = 0;
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_LAST_VERSION_CODE = "last_version_code";

    private boolean mShowMenuToast = false;

    private boolean mPrivateMode = false; //default off
    private static final String KEY_PRIVATE_MODE = "private_mode";

    /**
     * Bit mask in which bit i backs getClearSelections()[i]; the default 3 sets bits 0 and 1, so
     * the first two options start selected.
     */
    private int mClearSelection = 3;
    private final static String KEY_CLEAR_SELECTION = "clear_selection";

    /**
     * 0 always loads images, 1 loads them only on Wi-Fi, 2 never loads them; see shouldLoadImages.
     */
    private int mLoadImagesMode = 0;
    private static final String KEY_LOAD_IMAGES_MODE = "load_images_ex";

    private boolean mShowWebSuggestion = true;

    /**
     * clearPendingApplyTheme resets this to an empty string.
     */
    private String mPendingApplyTheme = "";
    private int mThemeTab = 0;
    private boolean mAutoReflow = false;

    private long mHomeAdsCloseTime = 0;
    private boolean mHomeAdsClosed = false;

    private boolean mGestureEnabled = true;
    private boolean mGestureTrail = false;
    private boolean mGestureTips = true;
    private boolean gesturePromptDialog = true;

    /**
     * Timestamps kept across resetPreferences, which reads them before clearing and writes them
     * back.
     */
    private long bookmarkInterstitial = 0;
    private long galleryInterstitial = 0;
    private long exitInterstitial = 0;

    /**
     * Text zoom as an index: 10 means 100 percent and each step adds 5 percent; zoomIndexToPercent
     * converts it.
     */
    private int mTextZoom = 10;
    /**
     * The user's font scale, scaledDensity divided by density; it is 1.0 when the scale is
     * unchanged, and it multiplies the text zoom percent.
     */
    private float mDisplayScale = 1.0f;

    /**
     * -1 means the trial has not started; see isFloatingTrialNotStarted.
     */
    private long mFloatingTrialStart = -1;
    private boolean mFloatingAutoHideTitlebar = true;
    private boolean mFloatingAutoHideGuide = true;
    private boolean mFloatingCornerGuide = true;

    private static final String TAG = "bs";

    /**
     * Field initializers run before this body, so mMemoryLevel starts at 1 and is raised to 5 only
     * when the memory class is above 16 MB.
     */
    private BrowserSettings() {
        if (ActivityManager.staticGetMemoryClass() > 16) {
            mMemoryLevel = 5;
        }
    }

    /**
     * Returns the singleton browser settings instance.
     */
    public static BrowserSettings getInstance() {
        if (sInstance == null) {
            sInstance = new BrowserSettings();
        }
        return sInstance;
    }

    /**
     * Must run before settings are used: it sets the storage paths that loadPreferences pushes to
     * web views when it notifies at the end.
     */
    public void init(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // From here on every preference change is forwarded to listeners added with
        // addPreferenceListener.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // The fixed internal path below is used only if getDir yields no path.
        mAppCachePath = context.getDir("appcache", 0).getPath();
        if (mAppCachePath == null) {
            mAppCachePath = "/data/data/com.fenronia.browser/app_appcache";
        }

        // The web cache folder lives on external storage, and only when the sd card is present at
        // this moment.
        if (AppUtils.isSdCardAvailable(context)) {
            mCacheDir = new File(EXTERNAL_STORAGE_PATH, "Boat_Browser_Mini/" + mCacheDirName);
        }
        // The AppCache constructors may throw IllegalArgumentException for the internal path; the
        // catch block then retries with a folder on the sd card.
        try {
            AppCache.MemoryCache memoryCache = new AppCache.MemoryCache(mAppCachePath);
            AppCache.StoreCache storeCache = new AppCache.StoreCache(mAppCachePath);
            mAppCache = new AppCache(context, memoryCache,
                    storeCache);
            mAppCacheMaxSize = mAppCache.getMaxSize();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // fall back to an app cache on the sd card
            if (AppUtils.isSdCardAvailable(context)) {
                mAppCacheDir = new File(EXTERNAL_STORAGE_PATH,
                        "Boat_Browser_Mini/" + mAppCacheDirName);
                if (mAppCacheDir != null) {
                    if (!mAppCacheDir.exists()) {
                        mAppCacheDir.mkdirs();
                    }
                    mAppCachePath = mAppCacheDir.getAbsolutePath();
                    try {
                        AppCache.MemoryCache memoryCache = new AppCache.MemoryCache(mAppCachePath);
                        AppCache.StoreCache storeCache = new AppCache.StoreCache(mAppCachePath);
                        mAppCache = new AppCache(context, memoryCache,
                                storeCache);
                        mAppCacheMaxSize = mAppCache.getMaxSize();
                    } catch (IllegalArgumentException e1) {
                        e1.printStackTrace();
                        // Both attempts failed: the quota becomes 0 and the path goes back to the
                        // internal folder, so web views get a zero app-cache quota.
                        mAppCacheMaxSize = 0;
                        mAppCachePath = "/data/data/com.fenronia.browser/app_appcache";
                    }
                }
            }
        }
        // Database and geolocation storage always use internal app folders, whatever the sd card
        // state.
        mDatabasePath = context.getDir("databases", 0).getPath();
        mGeolocationPath = context.getDir("geolocation", 0).getPath();

        // use the default homepage unless one has been saved
        if (prefs.contains("homepage")) {
            mUseDefaultHomepage = false;
        } else {
            mUseDefaultHomepage = true;
        }
        // Resource default, overwritten in loadPreferences when a "homepage" value is stored.
        mHomepage = getDefaultHomepage(context);

        // Runs last so that the notification it ends with carries the paths set above.
        loadPreferences(prefs, context);
    }

    /**
     * Reads each setting, passing the current field as the default so a missing key keeps the
     * value in memory. It ends with notifySettingsChanged, so calling it again reapplies
     * everything to registered web views.
     */
    public void loadPreferences(SharedPreferences p, Context context) {
        mDownloadDir = p.getString("download_dir", DEFAULT_DOWNLOAD_DIR);
        // A relative stored folder such as "Downloads" becomes EXTERNAL_STORAGE_PATH +
        // "/Downloads".
        if (!mDownloadDir.startsWith("/")) {
            mDownloadDir = EXTERNAL_STORAGE_PATH + "/" + mDownloadDir;
        }
        mHomepage = p.getString("homepage", mHomepage);
        // Old boolean key migration: true maps to mode 0 and false to mode 2. It applies only
        // while the new key is absent, so once setLoadImagesMode writes the new key the old one is
        // ignored.
        if (p.contains("load_images") && !p.contains(KEY_LOAD_IMAGES_MODE)) {
            // duplicate old key, after upgrade, should respect it
            boolean loadImages = p.getBoolean("load_images", true);
            mLoadImagesMode = loadImages ? 0 : 2;
        } else {
            mLoadImagesMode = p.getInt(KEY_LOAD_IMAGES_MODE, 0);
        }
        mJavaScriptEnabled = p.getBoolean("enable_javascript", mJavaScriptEnabled);
        mPluginsEnabled = p.getBoolean("enable_plugins", mPluginsEnabled);
        mPluginState = p.getString("enable_plugins_ex", mPluginState);
        // Stored inverted, so the default passed is also inverted to keep the current field when
        // the key is missing.
        mPopupWindowsAllowed = !p.getBoolean("block_popup_windows", !mPopupWindowsAllowed);
        mShowSecurityWarnings = p.getBoolean("show_security_warnings", mShowSecurityWarnings);
        mRememberPasswords = p.getBoolean("remember_passwords", mRememberPasswords);
        mPrivateMode = p.getBoolean(KEY_PRIVATE_MODE, mPrivateMode);
        mSaveFormData = p.getBoolean("save_formdata", mSaveFormData);
        mAcceptCookies = p.getBoolean("accept_cookies", mAcceptCookies);
        // Cookie acceptance is set on the global CookieManager here rather than per WebSettings.
        CookieManager.getInstance().setAcceptCookie(mAcceptCookies);
        // Refreshed before the notification below, so zoomIndexToPercent in the observers uses the
        // current font scale.
        updateDisplayScale(context);
        if (AppUtils.supportsTextZoom()) {
            // Old text_size migration, done only while "text_zoom" is absent; setTextZoomPercent
            // writes that key, so it runs once. For example LARGER calls setTextZoomPercent(150),
            // which stores index (150 - 100) / 5 + 10 = 20.
            if (p.contains("text_size") && !p.contains("text_zoom")) {
                // duplicate old key, after upgrade, should respect it
                WebSettings.TextSize oldTextSize = readTextSize(p);
                switch (oldTextSize) {
                    case SMALLEST:
                        setTextZoomPercent(context, 50);
                        break;
                    case SMALLER:
                        setTextZoomPercent(context, 75);
                        break;
                    case NORMAL:
                        setTextZoomPercent(context, 100);
                        break;
                    case LARGER:
                        setTextZoomPercent(context, 150);
                        break;
                    case LARGEST:
                        setTextZoomPercent(context, 200);
                        break;
                }
            } else {
                mTextZoom = p.getInt("text_zoom", mTextZoom);
            }
        } else {
            // Platforms without text zoom keep using the enum text size.
            sTextSize = readTextSize(p);
        }
        try {
            sZoomDensity = WebSettings.ZoomDensity.valueOf(p.getString("default_zoom",
                    sZoomDensity.name()));
        } catch (IllegalArgumentException ex) {
            /*
             * Catch the exception here to defend against potentially corrupt
             * zoom-density tokens in SharePreference. Fall back to medium
             * default to insure the browser still functions.
             */
            Logger.logException(TAG, "enum type WebSettings.ZoomDensity convertion failed", ex);
            sZoomDensity = WebSettings.ZoomDensity.MEDIUM;
        }

        mAutofitPages = p.getBoolean("autofit_pages", mAutofitPages);
        mLoadWithOverviewMode = p.getBoolean("load_page", mLoadWithOverviewMode);

        try {
            mScreenOrientation = ScreenOrientation.valueOf(p.getString("orientation", mScreenOrientation.name()));
        } catch (IllegalArgumentException ex) {
            Logger.logException(TAG, "enum type ScreenOrientation convertion failed", ex);
            mScreenOrientation = ScreenOrientation.AUTO;
        }
        // Without multi-touch hardware the zoom buttons are shown by default, since pinching is
        // not possible.
        mShowPinchZoomButton = p.getBoolean("show_pinch_zoom_button", !AppUtils.hasMultiTouch(context));
        mFullscreenWhenLandscape = p.getBoolean("fullscreen_when_landscape",
                AppUtils.shouldFullscreenInLandscape(context));

        mPromptWhenExit = p.getBoolean("prompt_when_exit", true);
        // The wide viewport is forced on regardless of stored data.
        mUseWideViewPort = true;

        if (mAutofitPages) {
            mLayoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS;
        } else {
            mLayoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL;
        }

        mDefaultEncoding = p.getString("default_text_encoding",
                context.getString(R.string.pref_default_text_encoding_default));
        // "ANDROID", "DESKTOP", "IPHONE", "IPAD", "SAFARI", "FIREFOX", "IE"
        mUserAgent = p.getString("user_agent", "ANDROID");
        mJsEngineFlags = p.getString("js_engine_flags", "");
        mAppCacheEnabled = p.getBoolean("enable_appcache", mAppCacheEnabled);
        mDatabaseEnabled = p.getBoolean("enable_database", mDatabaseEnabled);
        mDomStorageEnabled = p.getBoolean("enable_domstorage", mDomStorageEnabled);
        mGeolocationEnabled = p.getBoolean("enable_geolocation", mGeolocationEnabled);
        mWorkersEnabled = p.getBoolean("enable_workers", mWorkersEnabled);

        // These two are static fields, so the values are shared through the class rather than the
        // instance.
        mSyncBookmark = p.getBoolean("syncbookmark", true);
        mAddAskBookmark = p.getBoolean("addaskbookmark", true);

        mCreateTime = p.getLong("create_time", mCreateTime);

        mVersionCode = p.getInt(KEY_VERSION_CODE, mVersionCode);
        mLastVersionCode = p.getInt(KEY_LAST_VERSION_CODE, mLastVersionCode);

        mShowMenuToast = p.getBoolean("show_menu_toast", true);

        mUpdateTimeout = p.getLong("update_time_out", mUpdateTimeout);

        mFullscreen = p.getBoolean("fullscreen", mFullscreen);

        mDayMode = p.getBoolean("dnmode_ex", mDayMode);
        mScreenBrightness = p.getFloat("screenbrightness", mScreenBrightness);
        mNightModeValue = p.getFloat("nmodev", mNightModeValue);
        mAnimation = p.getBoolean("animation", mAnimation);

        mCacheOnSdCard = p.getBoolean("cache2sd", mCacheOnSdCard);

        // Same key as mUserAgent above, but with mDefaultUserAgent as the fallback.
        mDefaultUserAgent = p.getString("user_agent", mDefaultUserAgent);

        mVolSettings = p.getInt("vol_settings", mVolSettings);

        mVolSettingsSet = p.getBoolean(KEY_VOL_SETTINGS_SETTED, mVolSettingsSet);
        mKeepScreenOn = p.getBoolean("keep_screen_on", mKeepScreenOn);

        mSortBookmarkType = p.getInt(KEY_SORT_BOOKMARK_TYPE, mSortBookmarkType);

        // loadGwtIndex reads the default preferences itself rather than using p.
        loadGwtIndex(context);

        mUpgradeCheckFrequency = p.getInt("check_upgrade_frequency", mUpgradeCheckFrequency);

        mThemeId = p.getInt("theme_id", mThemeId);

        themePkg = p.getString("theme_pkg", themePkg);
        // The theme falls back to 3 and "_green", and is persisted, only when the id is outside
        // the range NO_THEME_ID to COLOR_SUFFIXES.length (both ends excluded) and no theme package
        // is stored; an out-of-range id with a package is kept.
        if ((mThemeId >= ThemeManager.COLOR_SUFFIXES.length || mThemeId <= ThemeManager.NO_THEME_ID)
                && TextUtils.isEmpty(themePkg)) {
            setTheme(context, 3, "_green");
        }

        mUseDefaultHomepage = p.getBoolean(KEY_USE_DEFAULT_HOMEPAGE, mUseDefaultHomepage);
        mClearSelection = p.getInt(KEY_CLEAR_SELECTION, mClearSelection);

        mShowWebSuggestion = p.getBoolean("show_web_suggestion", mShowWebSuggestion);

        mPendingApplyTheme = p.getString("pending_apply_theme", mPendingApplyTheme);
        mThemeTab = p.getInt("theme_tab", mThemeTab);
        mAutoReflow = p.getBoolean("auto_reflow", mAutoReflow);

        mHomeAdsCloseTime = p.getLong("home_ads_close_time", mHomeAdsCloseTime);

        mGestureEnabled = p.getBoolean("enable_gesture", mGestureEnabled);
        mGestureTrail = p.getBoolean("enable_gesture_trail", mGestureTrail);
        mGestureTips = p.getBoolean("enable_gesture_tips", mGestureTips);
        gesturePromptDialog = p.getBoolean("gesture_prompt_dlg", gesturePromptDialog);

        bookmarkInterstitial = p.getLong("bookmark_interstitial", bookmarkInterstitial);
        galleryInterstitial = p.getLong("gallery_interstitial", galleryInterstitial);
        exitInterstitial = p.getLong("exit_interstitial", exitInterstitial);

        mFloatingTrialStart = p.getLong("floating_trial_start", mFloatingTrialStart);
        mFloatingAutoHideTitlebar = p.getBoolean("floating_auto_hide_titlebar", mFloatingAutoHideTitlebar);
        mFloatingAutoHideGuide = p.getBoolean("floating_auto_hide_titlebar_guide", mFloatingAutoHideGuide);
        mFloatingCornerGuide = p.getBoolean("floating_corner_guide", mFloatingCornerGuide);

        // The fallback is the resource default, not the current field, so a missing key always
        // yields the resource's engine.
        mSearchPortalId = p.getInt(KEY_SEARCH_PORTAL_ID,
                context.getResources().getInteger(R.integer.default_search_engine));
        // Must follow the id read, since updateSearchEngine picks the engine type from
        // mSearchPortalId.
        updateSearchEngine(context);

        // notify changes
        notifySettingsChanged();
    }

    /**
     * Compares the activity's requested orientation with the stored preference and requests the
     * stored one only when they differ, using sensor variants where supported. For example, stored
     * LAND with an UNSPECIFIED activity maps to AUTO, which differs, so SENSOR_LANDSCAPE is
     * requested.
     */
    public void updateBrowserOrientation(Activity app) {
        Logger.debug(TAG, "updateBrowserOrientation for app = " + app);
        ScreenOrientation requested;
        switch (app.getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                requested = ScreenOrientation.AUTO;
                break;

            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                requested = ScreenOrientation.LAND;
                break;

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                requested = ScreenOrientation.PORT;
                break;

            // Any other requested value, such as full sensor, counts as AUTO; with a stored AUTO
            // it triggers no change.
            default:
                requested = ScreenOrientation.AUTO;
                break;
        }

        if (requested != getScreenOrientation()) {

            switch (getScreenOrientation()) {
                case PORT:
                    if (AppUtils.supportsSensorOrientation()) {
                        app
                                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else {
                        app
                                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;

                case LAND:
                    if (AppUtils.supportsSensorOrientation()) {
                        app
                                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        app
                                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;

                case AUTO:
                    app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;

                default:
                    app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        }
    }

    public ScreenOrientation getScreenOrientation() {
        return mScreenOrientation;
    }

    /**
     * Static, so every caller shares these flags; loadPreferences and the setters write them.
     */
    private static boolean mSyncBookmark = true;
    private static boolean mAddAskBookmark = true;

    /**
     * Same address that getHomepage returns while the default homepage is in use.
     */
    public String getHomeUrl() {
        return "boat://home";
    }

    /**
     * return the flag of javascript whether it is enabled
     *
     * @return true if the flag of javascript is enabled otherwise false
     */
    public boolean isJavascriptEnabled() {
        return mJavaScriptEnabled;
    }

    /**
     * Return true if plugins are enabled.
     *
     * @return True if plugins are enabled.
     */
    public boolean isPluginsEnabled() {
        return mPluginsEnabled;
    }

    /**
     * Return the plugin state
     */
    public String getPluginState() {
        return mPluginState;
    }

    /**
     * Built by updateSearchEngine during loadPreferences and replaced only when the engine type
     * changes; null before then.
     */
    private SearchEngine mSearchEngine;

    public SearchEngine getSearchEngine() {
        return mSearchEngine;
    }

    public String getJsEngineFlags() {
        return mJsEngineFlags;
    }

    public AppCache getAppCache() {
        return mAppCache;
    }

    public WebSettings.TextSize getTextSize() {
        return sTextSize;
    }

    public WebSettings.ZoomDensity getZoomDensity() {
        return sZoomDensity;
    }

    public String getDefaultEncoding() {
        return mDefaultEncoding;
    }

    public boolean isShowSecurityWarnings() {
        return mShowSecurityWarnings;
    }

    /**
     * Inverse of the stored popup permission.
     */
    public boolean isBlockPopupWindows() {
        return !mPopupWindowsAllowed;
    }

    public boolean isLoadPage() {
        return mLoadWithOverviewMode;
    }

    public boolean isAutofitPages() {
        return mAutofitPages;
    }

    public boolean isAcceptCookies() {
        return mAcceptCookies;
    }

    public boolean isSaveFormData() {
        return mSaveFormData;
    }

    public boolean isEnableGeolocation() {
        return mGeolocationEnabled;
    }

    public boolean isRememberPasswords() {
        return mRememberPasswords;
    }

    /**
     * Each WebSettings has at most one observer. Registering again replaces the old observer
     * instead of adding a second one, which would apply settings twice. The current settings are
     * applied at once, so a new web view does not wait for the next change.
     */
    public WebSettingsObserver registerWebSettings(WebSettings settings, BoatWebView webView) {
        WebSettingsObserver obs = mWebSettingsObservers.get(settings);
        if (obs != null) {
            super.deleteObserver(obs);
        }
        obs = new WebSettingsObserver(settings, webView);
        mWebSettingsObservers.put(settings, obs);
        super.addObserver(obs);
        obs.update(this, null);
        return obs;
    }

    /**
     * Removes both the map entry and the observer, so this WebSettings gets no further updates;
     * unknown settings are ignored.
     */
    public void unregisterWebSettings(WebSettings settings) {
        WebSettingsObserver obs = mWebSettingsObservers.get(settings);
        if (obs != null) {
            mWebSettingsObservers.remove(settings);
            super.deleteObserver(obs);
        }
    }

    /**
     * A live view of the map's keys, so it reflects later register and unregister calls.
     */
    public Set<WebSettings> getWebSettingsSet() {
        return mWebSettingsObservers.keySet();
    }

    public void setTabManager(BrowserConfig tc) {
        mTabManager = tc;
    }

    /**
     * setChanged must come first, because java.util.Observable.notifyObservers does nothing unless
     * the changed flag is set. Auto reflow is applied separately because it goes to each tab's web
     * view, not to WebSettings.
     */
    public void notifySettingsChanged() {
        setChanged();
        notifyObservers();
        updateAutoReflow();
    }

    /**
     * Removes all icons, clears the current web view's cache including disk files, then deletes
     * the entries listed directly in mCacheDir. Any exception is printed and stops the remaining
     * steps.
     */
    public void clearCache(Context context) {
        try {
            WebIconDatabase.getInstance().removeAllIcons();
            if (mTabManager != null) {
                final WebView webview = mTabManager.getCurrentWebView();
                if (webview != null) {
                    webview.clearCache(true);
                }
            }

            if (mCacheDir != null && mCacheDir.isDirectory()) {
                String[] dirList = mCacheDir.list();
                if (dirList != null) {
                    for (int i = 0; i < dirList.length; i++) {
                        new File(mCacheDir, dirList[i]).delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Clears both visit history and saved searches through BookmarkContract using the caller's
     * ContentResolver.
     */
    public void clearHistory(Context context) {
    	ContentResolver resolver=context.getContentResolver();
        BookmarkContract.clearHistory(resolver);
        BookmarkContract.clearSearches(resolver);
    }

    /**
     * Clears the shared form database, then the form data held by the current top web view, if
     * any.
     */
    public void clearFormData2(Context context) {
        WebViewDatabase database = WebViewDatabase.getInstance(context);
        database.clearFormData();
        if (mTabManager != null) {
            WebView current = mTabManager.getCurrentTopWebView();
            if (current != null) {
                current.clearFormData();
            }
        }
    }

    private void onDataCleared(Context context) {
    }

    public void clearWebStorage(Context context) {
        WebStorage.getInstance().deleteAllData();
        onDataCleared(context);
    }

    public void clearGeolocation(Context context) {
        GeolocationPermissions.getInstance().clearAll();
        onDataCleared(context);
    }

    /**
     * Clears both saved page passwords and HTTP authentication credentials.
     */
    public void clearPasswords(Context context) {
        WebViewDatabase db = WebViewDatabase.getInstance(context);
        db.clearUsernamePassword();
        db.clearHttpAuthUsernamePassword();
    }

    /**
     * Reads the values that must survive, clears every key, writes those values back, then returns
     * each field to its initial default. The vol-settings flag and the floating values are written
     * from the fields in memory rather than read from preferences.
     */
    public void resetPreferences(Context context) {
        // some values are kept across the reset
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long createTime = prefs.getLong("create_time", 0);

        boolean syncBookmark = prefs.getBoolean("syncbookmark", true);

        boolean addAskBookmark = prefs.getBoolean("addaskbookmark", true);

        long savedBookmarkInterstitial = prefs.getLong("bookmark_interstitial", 0);
        long savedGalleryInterstitial = prefs.getLong("gallery_interstitial", 0);
        long savedExitInterstitial = prefs.getLong("exit_interstitial", 0);

        // Read before the clear; it is written back only when non-null and non-empty.
        String saved_push_tag = prefs.getString("saved_push_tag", null);
        // The clear is committed first so the editor below starts from empty preferences.
        prefs.edit().clear().commit();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("create_time", createTime);
        edit.putBoolean("syncbookmark", syncBookmark);
        edit.putBoolean("addaskbookmark", addAskBookmark);
        edit.putBoolean(KEY_VOL_SETTINGS_SETTED, mVolSettingsSet);

        edit.putLong("bookmark_interstitial", savedBookmarkInterstitial);
        edit.putLong("gallery_interstitial", savedGalleryInterstitial);
        edit.putLong("exit_interstitial", savedExitInterstitial);

        if (!TextUtils.isEmpty(saved_push_tag)) {
            edit.putString("saved_push_tag", saved_push_tag);
        }

        edit.putLong("floating_trial_start", mFloatingTrialStart);
        edit.putBoolean("floating_auto_hide_titlebar_guide", mFloatingAutoHideGuide);
        edit.putBoolean("floating_corner_guide", mFloatingCornerGuide);
        edit.commit();

        // Index 10 is 100 percent text zoom.
        if (AppUtils.supportsTextZoom()) {
            mTextZoom = 10;
        } else {
            sTextSize = WebSettings.TextSize.NORMAL;
        }
        mJavaScriptEnabled = true;
        mPluginsEnabled = false;
        mPluginState = "ON_DEMAND";
        mPopupWindowsAllowed = false;
        sZoomDensity = WebSettings.ZoomDensity.MEDIUM;
        mShowSecurityWarnings = true;
        mRememberPasswords = true;
        mSaveFormData = true;
        mAcceptCookies = true;
        CookieManager.getInstance().setAcceptCookie(mAcceptCookies);
        mDefaultEncoding = context
                .getString(R.string.pref_default_text_encoding_default);
        mAutofitPages = true;
        mScreenOrientation = ScreenOrientation.AUTO;
        // The orientation reset is applied to the activity at once, not on the next
        // updateBrowserOrientation.
        if (mTabManager != null && mTabManager.getActivity() != null) {
            mTabManager.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        mLoadWithOverviewMode = true;
        mShowPinchZoomButton = !AppUtils.hasMultiTouch(context);
        mFullscreenWhenLandscape = AppUtils.shouldFullscreenInLandscape(context);

        mPromptWhenExit = true;

        mUserAgent = "ANDROID";
        mDownloadDir = DEFAULT_DOWNLOAD_DIR;
        mGeolocationEnabled = true;
        mFullscreen = false;
        mDayMode = true;
        mScreenBrightness = -1;
        mNightModeValue = 0.2f;
        mDefaultUserAgent = "ANDROID";
        mCacheOnSdCard = false;

        mThemeId = 3;
        themePkg = "_green";
        ThemeManager.getInstance().applyDefaultTheme();

        mVolSettings = 0;

        mKeepScreenOn = false;

        // Also persists the key and updates form and password saving on every registered
        // WebSettings.
        setPrivateMode(context, false);

        mSortBookmarkType = 0;

        mUseDefaultHomepage = true;

        // Also sets the update timeout to one day.
        setUpgradeCheckFrequency(context, 0);

        // The gwt key was cleared above, so this falls back to the R.string.gwt resource.
        loadGwtIndex(context);

        mClearSelection = 3;

        mShowMenuToast = true;

        mLoadImagesMode = 0;

        mShowWebSuggestion = true;

        mPendingApplyTheme = "";
        mThemeTab = 0;
        mAutoReflow = false;

        mVersionCode = 0;
        mLastVersionCode = 0;

        mHomeAdsCloseTime = 0;

        mGestureEnabled = true;
        mGestureTrail = false;
        mGestureTips = true;
        gesturePromptDialog = true;

        mFloatingAutoHideTitlebar = true;
        mFloatingAutoHideGuide = true;
        mFloatingAutoHideGuide = true;

        // Replaces the search engine if the resource default is a different type.
        mSearchPortalId = context.getResources().getInteger(R.integer.default_search_engine);
        updateSearchEngine(context);

        // Requires that init built an AppCache, since it reads the quota from it.
        mAppCacheMaxSize = mAppCache.getMaxSize();
        onSupportChanged(true);
    }

    private String getDefaultHomepage(Context context) {
        return context.getResources().getString(R.string.homepage_base);
    }

    // Creating WebSettingsObserver to automatically apply the UI single
    // preference when it has changed.
    static class WebSettingsObserver implements Observer {

        private WebSettings s;

        private BoatWebView webview;

        WebSettingsObserver(WebSettings s, BoatWebView w) {
            this.s = s;
            this.webview = w;
        }

        /**
         * Copies every relevant field onto the one WebSettings, both once at registration and on
         * each notifySettingsChanged. The cast means this observer works only when added to a
         * BrowserSettings.
         */
        @Override
        public void update(Observable o, Object arg) {
            BrowserSettings settings = (BrowserSettings) o;
            s.setLayoutAlgorithm(settings.mLayoutAlgorithm);

            // "ANDROID", "DESKTOP", "IPHONE", "IPAD", "SAFARI", "FIREFOX", "IE"
            if (settings.mUserAgent.equals("ANDROID")) {
                // A null string restores the platform's default user agent. A type name not
                // matched below leaves the previous string in place.
                s.setUserAgentString(null);
            } else if (settings.mUserAgent.equals("DESKTOP")) {
                s.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.34 Safari/534.24");
            } else if (settings.mUserAgent.equals("IPHONE")) {
                s.setUserAgentString("Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_0 like Mac OS X; en-us) AppleWebKit/532.9 (KHTML, like Gecko) Version/4.0.5 Mobile/8A293 Safari/6531.22.7");
            } else if (settings.mUserAgent.equals("IE")) {
                s.setUserAgentString("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0)");
            } else if (settings.mUserAgent.equals("FIREFOX")) {
                s.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:16.0) Gecko/20100101 Firefox/16.0");
            } else if (settings.mUserAgent.equals("SAFARI")) {
                s.setUserAgentString("Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/533.21.1 (KHTML, like Gecko) Version/5.0.5 Safari/533.21.1");
            } else if (settings.mUserAgent.equals("IPAD")) {
                s.setUserAgentString("Mozilla/5.0 (iPad; U; CPU OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B367 Safari/531.21.10"); // iPad
            }

            s.setUseWideViewPort(settings.mUseWideViewPort);
            // Pinch zoom is always on; the setting shows or hides the zoom buttons.
            s.setBuiltInZoomControls(true);
            s.setDisplayZoomControls(settings.mShowPinchZoomButton);

            s.setJavaScriptEnabled(settings.mJavaScriptEnabled);
            // setPostponePlugin is not public API, so it is looked up by reflection, and any
            // failure is only printed.
            if (AppUtils.supportsPostponePlugin()) {
                try {
                    Method mPostponePlugin = WebSettings.class.getDeclaredMethod(
                            "setPostponePlugin", boolean.class);
                    mPostponePlugin.setAccessible(true);
                    mPostponePlugin.invoke(s, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // setPluginState is called by reflection; fall back to setPluginsEnabled when it is missing
            try {
                Class<?> pluginStateClass = Class.forName("android.webkit.WebSettings$PluginState");
                // getEnumConstants returns constants in declaration order, ON, ON_DEMAND, OFF,
                // which is why indexes 0, 1 and 2 match the stored names. Any other stored name
                // invokes nothing, and any reflection failure falls to the boolean setter.
                Object[] pluginStates = pluginStateClass.getEnumConstants();
                Method setPluginState = s.getClass().getMethod("setPluginState", pluginStateClass);
                if (settings.mPluginState.equals("ON")) {
                    setPluginState.invoke(s, pluginStates[0]);
                } else if (settings.mPluginState.equals("ON_DEMAND")) {
                    setPluginState.invoke(s, pluginStates[1]);
                } else if (settings.mPluginState.equals("OFF")) {
                    setPluginState.invoke(s, pluginStates[2]);
                }
            } catch (Exception e) {
                s.setPluginsEnabled(settings.mPluginsEnabled);
            }

            s.setJavaScriptCanOpenWindowsAutomatically(settings.mPopupWindowsAllowed);
            s.setDefaultTextEncodingName(settings.mDefaultEncoding);
            // Font sizes come from the public statics, shared by every web view.
            s.setMinimumFontSize(BrowserSettings.minFontSize);
            s.setMinimumLogicalFontSize(BrowserSettings.minLogicalFontSize);
            s.setDefaultFontSize(BrowserSettings.defaultFontSize);
            s.setDefaultFixedFontSize(BrowserSettings.defaultFixedFontSize);
            s.setNavDump(false);
            if (AppUtils.supportsTextZoom()) {
                // For example, index 12 with a display scale of 1.3 gives ((12 - 10) * 5 + 100) *
                // 1.3 = 143 percent.
                s.setTextZoom(settings.zoomIndexToPercent(settings.mTextZoom));
            } else {
                s.setTextSize(sTextSize);
            }
            s.setDefaultZoom(sZoomDensity);
            s.setLightTouchEnabled(false);
            // Private mode overrides the stored form and password choices without changing them.
            if (settings.mPrivateMode) {
                s.setSaveFormData(false);
                s.setSavePassword(false);
            } else {
                s.setSaveFormData(settings.mSaveFormData);
                s.setSavePassword(settings.mRememberPasswords);
            }
            s.setLoadWithOverviewMode(settings.mLoadWithOverviewMode);
            s.setNeedInitialFocus(false);
            s.setSupportMultipleWindows(true);

            s.setAppCacheEnabled(settings.mAppCacheEnabled);
            s.setDatabaseEnabled(settings.mDatabaseEnabled);
            s.setDomStorageEnabled(settings.mDomStorageEnabled);
            s.setGeolocationEnabled(settings.mGeolocationEnabled);
            if (AppUtils.supportsPageCache()) {
                // The page cache capacity depends on mMemoryLevel, 1 or 5 depending on the device
                // memory class.
                webview.applyPageCacheCapacity(s, settings.getMemoryLevel());
            }
            webview.applyWorkersEnabled(s, settings.mWorkersEnabled);
            s.setAppCacheMaxSize(settings.mAppCacheMaxSize);
            s.setAppCachePath(settings.mAppCachePath);
            s.setDatabasePath(settings.mDatabasePath);
            s.setGeolocationDatabasePath(settings.mGeolocationPath);
            // Image loading needs the activity for the Wi-Fi check, so it is skipped until a tab
            // manager with an activity is set.
            if (settings.mTabManager != null
                    && settings.mTabManager.getActivity() != null) {
                s.setLoadsImagesAutomatically(settings.shouldLoadImages(settings.mTabManager
                        .getActivity()));
            }
        }
    }

    /**
     * Stores the current time in milliseconds; resetPreferences keeps this value.
     */
    public void markCreateTime(Context context) {
        long createTime = System.currentTimeMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("create_time", createTime);
        editor.commit();
        this.mCreateTime = createTime;
    }

    /**
     * Called only by setUpgradeCheckFrequency, which maps a frequency choice to a duration.
     */
    private void setUpdateTimeout(Context context, long timeout) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("update_time_out", timeout);
        editor.commit();
        mUpdateTimeout = timeout;
    }

    public long getUpdateTimeout() {
        return mUpdateTimeout;
    }

    public long getCreateTime(Context context) {
        return mCreateTime;
    }

    public void setFullscreen(Context context, boolean fullscreen) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("fullscreen", fullscreen);
        editor.commit();
        this.mFullscreen = fullscreen;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    public boolean isFullscreenWhenLandscape() {
        return mFullscreenWhenLandscape;
    }

    public boolean isShowPinchZoomButton() {
        return mShowPinchZoomButton;
    }

    public void setSyncBookmark(Context context, boolean b) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("syncbookmark", b);
        editor.commit();
        mSyncBookmark = b;
    }

    public boolean isSyncBookmark() {
        return mSyncBookmark;
    }

    /**
     * The array alternates title and URL and is walked pair by pair from last to first; for a
     * length of 6 it reads (4,5), then (2,3), then (0,1). A trailing unpaired entry is ignored
     * because length / 2 rounds down.
     */
    public static void addDefaultBookmarks(Context context) {
        String[] bookmarks = context.getResources().getStringArray(R.array.bookmarks);
        try {
            for (int idx = bookmarks.length / 2 - 1; idx >= 0; idx--) {
                String title = bookmarks[2 * idx];
                String url = bookmarks[2 * idx + 1];
                if (!BookmarkContract.isExcluded(url)) {
                	// Placeholders are filled before the lookups below, so the duplicate check
                	// compares the final URL.
                	url = url.replace(
							"{from}", "1584a")
							.replace("{ua}",AppUtils.getUaParam(context));
            		final ContentResolver cr = context.getContentResolver();
            		// A URL already bookmarked is skipped. If BookmarkManager finds an existing
            		// record, the new bookmark is linked to its node id; otherwise a plain
            		// bookmark is added. Any exception stops the remaining pairs.
            		if (BookmarkUtils.findBookmarkUri(cr, url) == null) {
						BookmarkRecord b = BookmarkManager.findFirstBookmark(context, url);
						if (b != null) {
							BookmarkUtils.addBookmarkWithHistoryId(context, cr, b.getNodeId(), url,
									title, 0L);
						} else {
							BookmarkUtils.addBookmark(context, cr, url, title, null, false,0, 0L,true);
						}
					}
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAddAskBookmark(Context context, boolean b) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("addaskbookmark", b);
        editor.commit();
        mAddAskBookmark = b;
    }

    public boolean isAddAskBookmark() {
        return mAddAskBookmark;
    }

    /**
     * Expects the name at index 0 and the URL at index 1; an empty or null array is logged and
     * skipped. It adds the bookmark only when that URL is not bookmarked yet.
     */
    public static void addAskBookmark(Context context) {
        String[] bookmarks = context.getResources().getStringArray(
                R.array.bookmark_ask);
        if (bookmarks == null || bookmarks.length == 0) {
            Logger.info("bs", "no ask bookmark need to added, skip");
            return;
        }
        final ContentResolver cr = context.getContentResolver();
        final String name = bookmarks[0];
        final String url = bookmarks[1];
        if (BookmarkUtils.findBookmarkUri(cr, bookmarks[1]) == null) {
			BookmarkRecord b = BookmarkManager.findFirstBookmark(context, url);
			if (b != null) {
				BookmarkUtils.addBookmarkWithHistoryId(context, cr, b.getNodeId(), url, name, 0L);
			} else {
				BookmarkUtils.addBookmark(context, cr, url, name, null, false,0, 0L, true);
			}
		}
    }

    /**
     * While the default flag is set, the stored homepage is kept but not returned.
     */
    public String getHomepage() {
        if (mUseDefaultHomepage) {
            return "boat://home";
        }
        return mHomepage;
    }

    private String mDownloadDir;

    public String getDownloadDir() {
        return mDownloadDir;
    }

    /**
     * Stores the folder as given; a relative value is expanded only on the next loadPreferences.
     */
    public void setDownloadDir(Context context, String downloadDir) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("download_dir", downloadDir);
        editor.commit();
        this.mDownloadDir = downloadDir;
    }

    /**
     * Root folder on external storage for the temp and bookmark folders below.
     */
    public static final String BASE_DIR = EXTERNAL_STORAGE_PATH + "/Boat_Browser_Mini";

    /**
     * 1 by default and raised to 5 in the constructor on devices with more memory; passed to the
     * web view to size its page cache.
     */
    private int mMemoryLevel = 1;

    public int getMemoryLevel() {
        return mMemoryLevel;
    }

    public static String getTempDir() {
        return BASE_DIR + "/temp";
    }

    public static String getBookmarksPath() {
        return BASE_DIR + "/bookmarks";
    }

    public static String getBookmarkExportName() {
        // Names the file year, month and day, then hour (kk, 1 to 24) and minute, followed by
        // ".html".
        return new SimpleDateFormat("yyyyMMdd-kkmm").format(new Date()) + ".html";
    }

    public boolean isDayMode() {
        return mDayMode;
    }

    public float getScreenBrightness(Context context) {
        return mScreenBrightness;
    }

    public float getNightModeValue(Context context) {
        return mNightModeValue;
    }

    public void setNightModeValue(Context context, float nightmodev) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("nmodev", nightmodev);
        editor.commit();
        this.mNightModeValue = nightmodev;
    }

    public void setDayMode(Context context, boolean dayMode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dnmode_ex", dayMode);
        editor.commit();

        this.mDayMode = dayMode;
    }

    public void setScreenBrightness(Context context, float brightness) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("screenbrightness", brightness);
        editor.commit();

        this.mScreenBrightness = brightness;
    }

    public float getCurrentBrightness(Context context) {
        return isDayMode() ? getScreenBrightness(context) : getNightModeValue(context);
    }

    /**
     * Applies to the given activity's window the day brightness or the night value, depending on
     * the shared instance's day mode.
     */
    public static void applyBrightness(Activity context) {
        WindowManager.LayoutParams params = context.getWindow().getAttributes();
        params.screenBrightness = getInstance().getCurrentBrightness(context);
        context.getWindow().setAttributes(params);
    }

    public boolean isPromptWhenExit() {
        return mPromptWhenExit;
    }

    public int getSearchPortalId() {
        return mSearchPortalId;
    }

    /**
     * The portal id indexes both template arrays directly, so it must stay within 0 to 6.
     */
    public String getSearchUrlTemplate() {
        if (getUserAgentType().equals("DESKTOP"))
            return urls1[getSearchPortalId()];
        else
            return urls[getSearchPortalId()];
    }

    /**
     * Checks whether the key is stored, not the field, which always holds some value after
     * loading.
     */
    public boolean isSearchPortalUnset(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean result = !prefs.contains(KEY_SEARCH_PORTAL_ID);
        return result;
    }

    public int[] getSearchEngineIds(Context context) {
        return context.getResources().getIntArray(R.array.search_engines);
    }

    /**
     * BrowserActivity is notified before updateSearchEngine runs, so during that callback
     * mSearchEngine is still the previous engine.
     */
    public void setSearchPortalId(Context context, int id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_SEARCH_PORTAL_ID, id);
        editor.commit();
        this.mSearchPortalId = id;
        if (context instanceof BrowserActivity) {
            ((BrowserActivity) context).onSearchEngineChanged();
        }
        updateSearchEngine(context);
    }

    /**
     * Id 1 selects the "baidu" type and every other id "google". The old engine is closed before
     * its replacement is created, and nothing changes when the type name already matches.
     */
    private void updateSearchEngine(Context context) {
        String type = mSearchPortalId == 1 ? "baidu" : "google";
        if (mSearchEngine == null || !mSearchEngine.getName().equals(type)) {
            if (mSearchEngine != null) {
                mSearchEngine.close();
            }
            mSearchEngine = SearchEngines.create(context, type);
        }
    }

    public String getUserAgentType() {
        return mUserAgent;
    }

    public boolean isAnimation() {
        return mAnimation;
    }

    public boolean isCacheOnSdCard() {
        return mCacheOnSdCard;
    }

    /**
     * Persists the choice; calls onSupportChanged with notify set.
     */
    public void setCacheOnSdCard(Context context, boolean oncard) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("cache2sd", oncard);
        editor.commit();

        this.mCacheOnSdCard = oncard;
        onSupportChanged(true);
    }

    public boolean isSupported() {
        return true;
    }

    public void onSupportChanged(boolean notify) {
    }

    public String getThemePkg() {
        return themePkg;
    }

    public int getThemeId() {
        return mThemeId;
    }

    /**
     * Writes the id and the package in one commit so the two stay paired.
     */
    public void setTheme(Context context, int id, String themepkg) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("theme_id", id);
        editor.putString("theme_pkg", themepkg);
        editor.commit();
        this.mThemeId = id;
        this.themePkg = themepkg;
    }

    public int getVolSettings() {
        return mVolSettings;
    }

    /**
     * The first call also sets the persisted vol-settings flag, in the same commit as the value.
     */
    public void setVolSettings(Context context, int status) {
        this.mVolSettings = status;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("vol_settings", mVolSettings);

        if (!mVolSettingsSet) {
            mVolSettingsSet = true;
            editor.putBoolean(KEY_VOL_SETTINGS_SETTED, mVolSettingsSet);
        }
        editor.commit();
    }

    public boolean isKeepScreenOn() {
        return this.mKeepScreenOn;
    }

    public int getSortBookmarkType() {
        return mSortBookmarkType;
    }

    public boolean isUseDefaultHomepage() {
        return mUseDefaultHomepage;
    }

    /**
     * The homepage string is stored even when useDefault is true, so turning the default off later
     * restores it.
     */
    public void setHomepage(Context context, String homepage, boolean useDefault) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        this.mUseDefaultHomepage = useDefault;
        editor.putString("homepage", homepage);
        editor.putBoolean(KEY_USE_DEFAULT_HOMEPAGE, mUseDefaultHomepage);
        editor.commit();
        this.mHomepage = homepage;
    }

    public int getGwtIndex() {
        return mGwtIndex;
    }

    public void setGwtIndex(Context context, int index) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_GWT, index);
        editor.commit();
        this.mGwtIndex = index;
    }

    /**
     * Integer.valueOf parses the R.string.gwt resource, so that resource must hold a number.
     */
    public void loadGwtIndex(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains(KEY_GWT)) {
            mGwtIndex = prefs.getInt(KEY_GWT, 0);
        } else {
            int gwt = Integer.valueOf(context.getString(R.string.gwt));
            mGwtIndex = gwt;
        }
    }

    public String toGwtUrl(String url) {
        Logger.verbose("gwt", "getGWTUrl in url = " + url);
        String result = null;
        if (TextUtils.isEmpty(url)) {
            Logger.error("gwt", "getGWTUrl out url = null");
        } else if (AppUtils.isSpecialUrl(url)) {
            result = url;
        } else {
            boolean isGoogleGwt = url.startsWith(GWT_HOSTS[0]);
            boolean isBaiduGwt = url.startsWith(GWT_HOSTS[1]);
            if (isGoogleGwt || isBaiduGwt) {
                result = url;
            } else {
                result = BrowserSettings.GWT_PREFIXES[mGwtIndex] + url;
                Logger.verbose("gwt", "getGWTUrl out GWT_INDEX=" + mGwtIndex + " url = " + result);
            }
        }
        return result;
    }
    /**
     * True only when the URL starts with a GWT host and carries that host's query parameter; a
     * parse failure is logged and gives false.
     */
    public boolean isGwtUrl(String url) {
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            boolean isGoogleGwt = url.startsWith(GWT_HOSTS[0]);
            boolean isBaiduGwt = url.startsWith(GWT_HOSTS[1]);
            if (isGoogleGwt || isBaiduGwt) {
                try {
                    Uri uri = Uri.parse(url);
                    if (isGoogleGwt && uri.getQueryParameter(GWT_QUERY_PAMRAMS[0]) != null) {
                        result = true;
                    } else if (isBaiduGwt && uri.getQueryParameter(GWT_QUERY_PAMRAMS[1]) != null) {
                        result = true;
                    }
                } catch (Exception e) {
                    Logger.error("gwt", "isGWTUrl e = " + e.getMessage());
                }
            }
        }
        return result;
    }

    public String toOriginalUrl(String gwtUrl) {
        Logger.verbose("gwt", "getOriginalUrl in url = " + gwtUrl);
        String result = null;
        if (!AppUtils.isSpecialUrl(gwtUrl)) {
            try {
                Uri uri = Uri.parse(gwtUrl);
                String originalUrl = null;
                if (gwtUrl.startsWith(GWT_HOSTS[0])) {
                    originalUrl = uri.getQueryParameter(GWT_QUERY_PAMRAMS[0]);
                } else if (gwtUrl.startsWith(GWT_HOSTS[1])) {
                    originalUrl = uri.getQueryParameter(GWT_QUERY_PAMRAMS[1]);
                }
                if (originalUrl != null && AppUtils.URL_PATTERN.matcher(originalUrl).matches()) {
                    if (originalUrl.startsWith("http://") || originalUrl.startsWith("https://")) {
                        result = originalUrl;
                    } else {
                        result = "http://" + originalUrl;
                    }
                    Logger.verbose("gwt", "getOriginalUrl out url = " + result);
                }
            } catch (Exception e) {
                Logger.error("gwt", "getOriginalUrl e = " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Maps 0 to one day, 1 to seven days, 2 to thirty days and 3 to ten years; other values keep
     * the previous timeout. The long literals matter: ten years is 315,360,000,000 ms, which would
     * overflow int arithmetic.
     */
    public void setUpgradeCheckFrequency(Context context, int frequency) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("check_upgrade_frequency", frequency);
        editor.commit();
        this.mUpgradeCheckFrequency = frequency;
        switch (frequency) {
            case 0:
                setUpdateTimeout(context, 1L * 24 * 3600 * 1000);
                break;
            case 1:
                setUpdateTimeout(context, 7L * 24 * 3600 * 1000);
                break;
            case 2:
                setUpdateTimeout(context, 30L * 24 * 3600 * 1000);
                break;

            case 3:
                setUpdateTimeout(context, 10L * 365 * 24 * 3600 * 1000);
                break;
        }
    }

    /**
     * Returns true only when the installed version code is greater than the stored one, then
     * shifts the stored code into the last version code. On a first install the stored code is 0,
     * so this returns true and the last code stays 0.
     */
    public boolean checkVersionUpgrade(Context context) {
        boolean isFirstLaunch = false;
        int versionCode = AppUtils.getVersionCode(context);
        if (versionCode > mVersionCode) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            mLastVersionCode = mVersionCode;
            mVersionCode = versionCode;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_VERSION_CODE, versionCode);
            editor.putInt(KEY_LAST_VERSION_CODE, mLastVersionCode);
            editor.commit();
            isFirstLaunch = true;
        }
        return isFirstLaunch;
    }

    public int getLastVersionCode() {
        return mLastVersionCode;
    }

    /**
     * Changes form and password saving on every registered WebSettings at once, without a full
     * notify; turning private mode off restores the stored choices.
     */
    public void setPrivateMode(Context context, boolean isPrivate) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_PRIVATE_MODE, isPrivate);
        editor.commit();
        this.mPrivateMode = isPrivate;
        if (isPrivate) {
            for (WebSettings settings : getWebSettingsSet()) {
                settings.setSaveFormData(false);
                settings.setSavePassword(false);
            }
        } else {
            for (WebSettings settings : getWebSettingsSet()) {
                settings.setSaveFormData(mSaveFormData);
                settings.setSavePassword(mRememberPasswords);
            }
        }
    }

    public boolean isPrivateMode() {
        return mPrivateMode;
    }

    /**
     * Six flags from bits 0 to 5; the default 3 gives true, true, false, false, false, false.
     */
    public boolean[] getClearSelections() {
        return new boolean[]{
                (mClearSelection & (1 << 0)) != 0,
                (mClearSelection & (1 << 1)) != 0,
                (mClearSelection & (1 << 2)) != 0,
                (mClearSelection & (1 << 3)) != 0,
                (mClearSelection & (1 << 4)) != 0,
                (mClearSelection & (1 << 5)) != 0,
        };
    }

    /**
     * Inverse of getClearSelections: flags true, false, true give 1 + 4 = 5. Flags past index 5
     * are stored as bits but not read back.
     */
    public void setClearSelections(Context context, boolean[] clear_selections) {
        mClearSelection = 0;
        for (int i = 0; i < clear_selections.length; i++) {
            if (clear_selections[i]) {
                mClearSelection += (1 << i);
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_CLEAR_SELECTION, mClearSelection);
        editor.commit();
    }

    public void setLoadImagesMode(Context context, int mode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_LOAD_IMAGES_MODE, mode);
        editor.commit();
        this.mLoadImagesMode = mode;
    }

    /**
     * Evaluates the mode once, so every registered WebSettings gets the same value, including the
     * Wi-Fi state at this moment.
     */
    public void applyLoadImages(Context context) {
        boolean value = shouldLoadImages(context);
        for (WebSettings settings : getWebSettingsSet()) {
            settings.setLoadsImagesAutomatically(value);
        }
    }

    /**
     * Unknown modes load images, the same as mode 0.
     */
    public boolean shouldLoadImages(Context context) {
        boolean value = true;
        switch (mLoadImagesMode) {
            case 0:
                value = true;
                break;
            case 1:
                value = AppUtils.isWifiConnected(context.getApplicationContext());
                break;
            case 2:
                value = false;
                break;
            default:
                value = true;
        }
        return value;
    }

    public int getLoadImagesMode() {
        return this.mLoadImagesMode;
    }

    public boolean isShowWebSuggestion() {
        return mShowWebSuggestion;
    }

    public String getPendingApplyTheme() {
        return mPendingApplyTheme;
    }

    public void setPendingApplyTheme(Context context, String pkg) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pending_apply_theme", pkg);
        editor.commit();
        this.mPendingApplyTheme = pkg;
    }

    public void clearPendingApplyTheme(Context context) {
        setPendingApplyTheme(context, "");
    }

    public void setThemeTab(Context context, int tab) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("theme_tab", tab);
        editor.commit();
        this.mThemeTab = tab;
    }

    public int getThemeTab() {
        return mThemeTab;
    }

    /**
     * Runs from notifySettingsChanged, so the reflow setting reaches each tab's web view whenever
     * settings are pushed; null tabs and web views are skipped.
     */
    private void updateAutoReflow() {
        if (mTabManager != null) {
            final int count = mTabManager.getTabCount();
            for (int i = 0; i < count; i++) {
                Tab tab = mTabManager.getTab(i);
                if (tab != null) {
                    BoatWebView webView = tab.getWebView();
                    if (webView != null) {
                        webView.setAutoReflowEnabled(mAutoReflow);
                    }
                }
            }
        }
    }

    public boolean isAutoReflow() {
        return mAutoReflow;
    }

    public boolean isGestureEnabled() {
        return mGestureEnabled;
    }

    /**
     * The analytics event is sent before the preference is written.
     */
    public void setGestureEnabled(Context context, boolean enabled) {
        if (enabled) {
            Analytics.onEvent(context, "enable_gesture");
        } else {
            Analytics.onEvent(context, "disable_gesture");
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("enable_gesture", enabled);
        editor.commit();
        this.mGestureEnabled = enabled;
    }

    public boolean isGestureTrail() {
        return mGestureTrail;
    }

    public void setGestureTrail(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("enable_gesture_trail", enabled);
        editor.commit();
        this.mGestureTrail = enabled;
    }

    public boolean isGestureTips() {
        return mGestureTips;
    }

    public void setGestureTips(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("enable_gesture_tips", enabled);
        editor.commit();
        this.mGestureTips = enabled;
    }

    public boolean isFeatureEnabled(Context c) {
        return true;
    }

    public long getExitInterstitial() {
        return exitInterstitial;
    }

    public void setExitInterstitial(Context context, long exitInterstitial) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("exit_interstitial", exitInterstitial);
        editor.commit();
        this.exitInterstitial = exitInterstitial;
    }

    /**
     * Integer division truncates: 150 gives 20, 75 gives (-25) / 5 + 10 = 5, 50 gives 0, and 102
     * gives 10.
     */
    private int percentToZoomIndex(int n) {
        // 100% -> 10, 105%, ->11...200% -> 30
        return (n - 100) / 5 + 10;
    }


    public void setTextZoomPercent(Context context, int p) {
        int z = percentToZoomIndex(p);
        setTextZoom(context, z);
    }

    public int getTextZoom() {
        return mTextZoom;
    }

    public int zoomIndexToPercent(int z) {
        // 10 -> 100%, 11->105%...30->200%, scaled by the font scale
        return (int) (((z - 10) * 5 + 100) * mDisplayScale);
    }

    /**
     * Equals the user's font scale; for example, scaledDensity 3.3 over density 3.0 gives 1.1.
     */
    private void updateDisplayScale(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mDisplayScale = dm.scaledDensity / dm.density;
    }

    /**
     * Persists the index; web views receive it on the next notifySettingsChanged.
     */
    public void setTextZoom(Context context, int z) {
        mTextZoom = z;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("text_zoom", mTextZoom);
        editor.commit();
    }

    /**
     * A stored name that does not match a TextSize constant falls back to NORMAL.
     */
    private WebSettings.TextSize readTextSize(SharedPreferences p) {
        WebSettings.TextSize textSize = WebSettings.TextSize.NORMAL;
        String textSizeName = null;
        try {
            textSizeName = p.getString("text_size",
                    WebSettings.TextSize.NORMAL.name());
            textSize = WebSettings.TextSize.valueOf(textSizeName);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return textSize;
    }

    public long getFloatingTrialStart() {
        return mFloatingTrialStart;
    }

    public void setFloatingTrialStart(Context context, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("floating_trial_start", value);
        editor.commit();
        this.mFloatingTrialStart = value;
    }

    public boolean isFloatingTrialNotStarted() {
        boolean result = -1 == mFloatingTrialStart;
        return result;
    }

    public boolean isFloatingAutoHideTitlebar() {
        return mFloatingAutoHideTitlebar;
    }

    public void setFloatingAutoHideTitlebar(Context context, boolean autoHide) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("floating_auto_hide_titlebar", autoHide);
        editor.commit();
        this.mFloatingAutoHideTitlebar = autoHide;
    }

    public boolean isFloatingAutoHideGuide() {
        return mFloatingAutoHideGuide;
    }

    public void setFloatingAutoHideGuide(Context context, boolean autoHide) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("floating_auto_hide_titlebar_guide", autoHide);
        editor.commit();
        this.mFloatingAutoHideGuide = autoHide;
    }

    public boolean isFloatingCornerGuide() {
        return mFloatingCornerGuide;
    }

    public void setFloatingCornerGuide(Context context, boolean cornerGuide) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("floating_corner_guide", cornerGuide);
        editor.commit();
        this.mFloatingCornerGuide = cornerGuide;
    }
    private ArrayList<PreferenceChangeListener> mWpcl;

    /**
     * The list is created on first use; the same listener added twice is called twice.
     */
    public void addPreferenceListener(PreferenceChangeListener pcl) {
        if (mWpcl == null) {
            mWpcl = new ArrayList<PreferenceChangeListener>();
        }
        mWpcl.add(pcl);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (mWpcl != null) {
            for (int i = 0; i < mWpcl.size(); i++) {
                mWpcl.get(i).onPreferenceChanged(sharedPreferences, key);
            }
        }
    }

    /**
     * The scale only affects the text zoom percent, so it is refreshed only where text zoom is
     * supported.
     */
    public void updateDisplayScaleIfLarge(Context context) {
        if (!AppUtils.supportsTextZoom()) {
            return;
        }
        updateDisplayScale(context);
    }

    public boolean showFloatingTabNew(Context context) {
        boolean result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_floating_tab_new", true);
        return result;
    }

    public void hideFloatingTabNew(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_floating_tab_new", false).commit();
    }


    /**
     * Due when at least 24 hours have passed since markSoloAdsShown; with no stored time, 0 is
     * used, so the first check is due.
     */
    public boolean isSoloAdsDue(Context context) {
        long last = PreferenceManager.getDefaultSharedPreferences(context).getLong("solo_ads_new", 0);
        return System.currentTimeMillis() - last >= 24 * 60 * 60 * 1000;
    }

    public void markSoloAdsShown(Context context) {
        long now = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("solo_ads_new", now).commit();
    }

    public boolean isShowFloatingTabNew(Context context) {
        return showFloatingTabNew(context);
    }

    /**
     * Static shortcut that reads the download folder from the shared instance.
     */
    public static String getDownloadPath() {
        return getInstance().getDownloadDir();
    }

    public static String getDefaultFileName() {
        return getBookmarkExportName();
    }

    /**
     * Kept across resetPreferences.
     */
    public void saveTags(Context context, String tags) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("saved_push_tag", tags).commit();
    }

    /**
     * No speed dial is marked as customised: nothing in the program stores such a mark, so every
     * dial of a known site shows its built-in icon.
     */
    public boolean isCustomSpeedial(String url) {
        return false;
    }
}
