/*
 * Process-wide singleton that holds the theme list, the current theme, the compatibility blacklist
 * and change listeners. init must run before the other instance methods, because scanning, theme
 * construction and resource fallbacks all use the Context it stores. It first applies a pending
 * theme if that theme is now installed, then restores the saved theme or falls back to the
 * default. scanInstalledThemes fills the list once from installed packages that carry the
 * mini-theme metadata key and from the five built-in color themes. installTheme and uninstallTheme
 * keep the list current and notify listeners, and resource getters read from a theme and fall back
 * to the app's own resources on NotFoundException.
 */
package com.fenronia.browser.theme;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.ImageLoader;
import com.fenronia.browser.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeManager {
    
    public static int NO_THEME_ID = -1;
    public static int THEME_TYPE_MINI = 0;
    public static int THEME_TYPE_FULL = 1;
    
    /**
     * Paired by position with COLOR_INDEXES, so built-in theme i has id COLOR_INDEXES[i] and name
     * COLOR_SUFFIXES[i]. For example, i = 0 gives id 3 with "_green", the same pair that
     * applyDefaultTheme uses.
     */
    public static final String[] COLOR_SUFFIXES = new String[] { 
            "_green", "_black", "_orange", "", "_purple" 
    };
    public static final int[] COLOR_INDEXES = new int[] {3, 1, 2, 0, 4};
    
    private static ThemeManager instance = null;

    /**
     * Makes scanInstalledThemes a one-time operation; later package changes reach the list only
     * through installTheme and uninstallTheme.
     */
    private boolean installedScanned;
    
    private Context context;
    /**
     * Themes that are not mini come first, in ascending title order, and mini themes follow in the
     * order they were added.
     */
    private ArrayList<Theme> themes;
    
    private Theme currentTheme;
    private ArrayList<ThemeListener> listeners = new ArrayList<ThemeListener>();
    
    
    /**
     * Read from resources in init; ThemeApi reads it to decide whether a theme is blacklisted.
     */
    private String[] blackList;
    
    private ThemeManager() {
        super();
        themes = new ArrayList<Theme>();
        installedScanned = false;
    }
    
    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;

        BrowserSettings settings = BrowserSettings.getInstance();
        // A pending theme is applied only if its package is installed and has the theme metadata;
        // otherwise it stays pending for addInstalledTheme.
        if (!TextUtils.isEmpty(settings.getPendingApplyTheme()) &&
                getBoatThemeInfo(context, settings.getPendingApplyTheme()) != null) { // pending theme is installed?
            settings.setTheme(context, NO_THEME_ID, settings.getPendingApplyTheme());
            settings.clearPendingApplyTheme(context);
        }
        
        int id = settings.getThemeId();
        String pkg = settings.getThemePkg();

        blackList = context.getResources().getStringArray(R.array.theme_black_list);
        
        currentTheme = new Theme(context, id, pkg);
        // An invalid saved theme is replaced with the default. A valid one is added here, and
        // since addTheme skips duplicate package names, the later scan does not add it twice.
        if (!currentTheme.isValid()) {
            applyDefaultTheme();
        } else {
            addTheme(currentTheme);
        }
    }
    
    public void applyDefaultTheme() {
        // Saves the theme to settings and notifies listeners, using built-in id 3 with the
        // "_green" suffix.
        setCurrentTheme(new Theme(context, 3, "_green"), true);
    }
    
    public void scanInstalledThemes() {
        if (!installedScanned) { // once
            // The flag is set before scanning, so even a scan that finds nothing is not repeated.
            installedScanned = true;
            
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_META_DATA);
            if (list != null) {
                for (PackageInfo pi : list) {
                    ApplicationInfo appInfo = pi.applicationInfo;
                    // Reloads metadata for an entry that lacks it, unless
                    // AppUtils.skipMetaDataQuery says to skip that.
                    if (appInfo != null && appInfo.metaData == null && !AppUtils.skipMetaDataQuery()) {
                        try {
                            appInfo = pm.getApplicationInfo(pi.packageName, PackageManager.GET_META_DATA);
                            pi.applicationInfo.metaData = appInfo.metaData;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // Only packages with a string under the mini-theme metadata key become themes.
                    if (appInfo != null && appInfo.metaData != null && appInfo.metaData.getString(
                            "BOAT_MINI_THEME") != null) {
                        Theme theme = new Theme(context, pi);
                        addTheme(theme);
                        
                    }
                }
            }
            
            // make default 5 themes, make sure they exists
            for (int i = 0; i < COLOR_INDEXES.length; i++) {
                Theme defaultTheme = new Theme(context, COLOR_INDEXES[i], COLOR_SUFFIXES[i]);
                addTheme(defaultTheme);
            }
        }
    }
    
    public Theme findTheme(String pkg) {
        Theme theme = null;
        for (int i = 0; i < themes.size(); i++) {
            theme = themes.get(i);
            String curPkg = theme.getPackageName();
            // Returns the first theme whose package name equals pkg; a null pkg never matches.
            if (curPkg != null && curPkg.equals(pkg)) {
                return theme;
            }
        }
        return null;
    }
    
    /**
     * add to themes
     */
    private void addTheme(Theme theme) {
        // A theme whose package name is already listed is ignored. For a theme that is not mini,
        // the insert index is the first position holding a mini theme or a greater title. For
        // example, with [Alpha, Delta, mini…], adding Beta gives index 1.
        if (theme != null && themes != null && findTheme(theme.getPackageName()) == null) {
            if (THEME_TYPE_MINI != theme.getType()) {
                int index = 0;
                for (Theme iTheme : themes) {
                    if ((THEME_TYPE_MINI == iTheme.getType()) ||
                            iTheme.getTitle().compareTo(theme.getTitle()) > 0) {
                        break;
                    }
                    index++;
                }
                themes.add(index, theme);
            } else {
                themes.add(theme);
            }
        }
    }
    
    /** 
     * remove theme in themeList
     * @return true if theme is removed
     */
    private boolean removeTheme(String packageName, boolean applyDefaultTheme) {
        // If the removed theme was current, the default theme is applied either way. The flag only
        // decides whether the package is recorded as pending, so that reinstalling it reapplies
        // it.
        boolean removed = false;
        Theme theme = findTheme(packageName);
        if (theme != null) {
            themes.remove(theme);
            removed = true;
            
            // current theme changed due to uninstall?
            if (theme.isSameTheme(currentTheme)) {
                if (applyDefaultTheme) {
                    BrowserSettings.getInstance().setPendingApplyTheme(context, 
                            theme.getPackageName());
                }
                applyDefaultTheme();
            }
        }
        
        return removed;
    }
    
    private Theme addInstalledTheme(PackageInfo pi) {
        Theme theme = null;
        if (pi != null && pi.applicationInfo != null) {
            // A theme that is already listed is returned unchanged, and the pending-theme check is
            // skipped.
            theme = findTheme(pi.applicationInfo.packageName);
            if (theme == null) {
                theme = new Theme(context, pi);
                addTheme(theme);
                
                // apply theme that is pending apply
                BrowserSettings settings = BrowserSettings.getInstance();
                // A newly added theme that matches the pending package becomes current, with
                // notification, and the pending record is cleared.
                if (settings.getPendingApplyTheme() != null &&
                        settings.getPendingApplyTheme().equals(pi.applicationInfo.packageName)) {
                    setCurrentTheme(theme, true);
                    settings.clearPendingApplyTheme(context);
                }
                
            }
        }
        
        return theme;
    }
    
    public ArrayList<Theme> getThemes() {
        return themes;
    }
    
    public Theme getCurrentTheme() {
        return currentTheme;
    }
    
    public void setCurrentTheme(Theme theme, boolean notify) {
        // The choice is saved to settings before the in-memory switch, and listeners hear of it
        // only when notify is true.
        BrowserSettings.getInstance().setTheme(context, theme.getThemeId(), theme.getPackageName());
        currentTheme = theme;
        if (notify) {
            notifyCurThemeChanged(theme);
        }
    }
    
    /**
     * Looks up the resource in the current theme, and on NotFoundException uses the app's own
     * drawable with the same id.
     */
    public Drawable getDrawable2(int id) {
        Drawable drawable = null;
        try {
            drawable = currentTheme.getDrawable(id);
        } catch(Resources.NotFoundException e) {
            e.printStackTrace();
            drawable = context.getResources().getDrawable(id);
        }
        
        return drawable;
    }
    
    public Drawable getDrawable(int id) {
        return getDrawable2(id);
    }

    public int getColor(int id) {
        return getColor2(id);
    }

    /**
     * A null theme means the current theme, which still falls back to the app's own resources.
     */
    public Drawable getThemeDrawable(Theme theme, int id) {
        Drawable drawable = null;
        try {
            if (theme != null) {
                drawable = theme.getDrawable(id);
            } else {
                drawable = getDrawable2(id);
            }
        } catch(Resources.NotFoundException e) {
            e.printStackTrace();
            drawable = context.getResources().getDrawable(id);
        }
        
        return drawable;
    }
    
    public int getColor2(int id) {
        int color = 0;
        try {
            color = currentTheme.getColor(id);;
        } catch(Resources.NotFoundException e) {
            e.printStackTrace();
            color = context.getResources().getColor(id);
        }
        
        return color;
    }
    
    /**
     * Same lookup and fallback order as getThemeDrawable, applied to colors.
     */
    public int getThemeColor(Theme theme, int id) {
        int color = 0;
        try {
            if (theme != null) {
                color = theme.getColor(id);
            } else {
                color = getColor2(id);
            }
        } catch(Resources.NotFoundException e) {
            e.printStackTrace();
            color = context.getResources().getColor(id);
        }
        
        return color;
    }
    
    /**
     * Falls back to the app's integer resource when the current theme lacks one.
     */
    public int getInteger2(int id) {
        int value = 0;
        try {
            value = currentTheme.getInteger(id);
        } catch(Resources.NotFoundException e) {
            e.printStackTrace();
            value = context.getResources().getInteger(id);
        }
        
        return value;
    }
    
    public void uninstallTheme(Context context, String packageName, boolean applyDefaultTheme) {
        // Listeners are notified only if a theme was actually removed from the list.
        if (removeTheme(packageName, applyDefaultTheme)) {
            notifyThemeListChanged();
        }
    }
    
    public void installTheme(Context context, String packageName) {
        // Packages that are not installed or lack the theme metadata are ignored without
        // notifying.
        PackageInfo pi = getBoatThemeInfo(context, packageName);
        if (pi != null) {
            addInstalledTheme(pi);
            notifyThemeListChanged();
        }
    }
    
    public void onPackageRemoved(Context context, String packageName) {
        
    }
    
    public void addListener(ThemeListener listener) {
        listeners.add(listener);
    }
    
    public void removeListener(ThemeListener listener) {
        listeners.remove(listener);
    }
    
    public void notifyCurThemeChanged(Theme theme) {
        Logger.i("tm", "notifyCurThemeChanged  = ");
        // Listeners are called in the order they were registered, on the thread that made the
        // change.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onThemeChanged(theme);
        }
    }
    
    public void notifyThemeListChanged() {
        Logger.i("tm", "notifyThemeListChanged  = ");
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onThemeListChanged();
        }
    }
    
    /** customize scaleType according to drawable */
    public static ImageView.ScaleType getScaleType(Drawable drawable) {
        // FIT_XY is used only for a state-list drawable whose current state is a nine-patch;
        // everything else, including null, gets CENTER.
        ImageView.ScaleType type = ImageView.ScaleType.CENTER; // center by default
        
        if (drawable != null) {
            if (drawable instanceof StateListDrawable) {
                Drawable current = ((StateListDrawable) drawable).getCurrent();
                if (current != null && current instanceof NinePatchDrawable) {
                    type = ImageView.ScaleType.FIT_XY;
                }
            }
        }
        
        return type;
    }
    
    @SuppressWarnings("deprecation")
    public static Drawable enableTiling(Drawable drawable) {
        // Below Honeycomb MR2, the bitmap's existing tile modes are set again; on later versions,
        // and for other drawables, the drawable is returned untouched.
        if (!AppUtils.hasHoneycombMR2() &&
                drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = ((BitmapDrawable)drawable);
            bitmapDrawable.setTileModeXY(
                    bitmapDrawable.getTileModeX(), bitmapDrawable.getTileModeY());
        }
        return drawable;
    }
    
    public static Drawable wrapDrawable(Drawable drawable) {
        return enableTiling(drawable);
    }

    public static Drawable adjustDrawable(Drawable drawable) {
        return enableTiling(drawable);
    }

    public static Shader.TileMode toTileMode(int tile) {
        Shader.TileMode tileMode = null;
        // 0, 1 and 2 map to CLAMP, MIRROR and REPEAT; any other value returns null.
        switch(tile) {
        case 0:
            tileMode = Shader.TileMode.CLAMP;
            break;
        case 1:
            tileMode = Shader.TileMode.MIRROR;
            break;
        case 2:
            tileMode = Shader.TileMode.REPEAT;
            break;
        }
        
        return tileMode;
    }
    
    /** clear cache of theme info (eg. json) */
    public void clearCache(Context context) {
        ImageLoader loader = ImageLoader.getInstance(context);
        loader.clearCache();
        
        // This is the same cache file that ThemeAdapter's online task reads and writes.
        String path = context.getApplicationContext().getCacheDir().getAbsolutePath();
        path += "/jsonCache/tmp_online_theme.json";
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }
    
    public interface ThemeListener {
        public void onThemeChanged(Theme theme);
        public void onThemeListChanged();
    }

    public String[] getBlackList() {
        return blackList;
    }
    
    /**
     * Returns package info only when the package is installed and its metadata has the mini-theme
     * key; otherwise it returns null.
     */
    public static PackageInfo getBoatThemeInfo(Context context, String pkg) {
        PackageInfo pi = null;
        
        PackageManager pm = context.getPackageManager();
        try {
            pi = pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        
        Logger.i("tm", "isBoatThemePkg pi = " + pi);
        if (pi != null) {
            ApplicationInfo appInfo = pi.applicationInfo;
            // Metadata is reloaded through getApplicationInfo when the package info comes back
            // without it, under the same skip rule as the scan.
            if (appInfo != null && appInfo.metaData == null && !AppUtils.skipMetaDataQuery()) {
                try {
                    appInfo = pm.getApplicationInfo(pi.packageName, PackageManager.GET_META_DATA);
                    pi.applicationInfo.metaData = appInfo.metaData;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (appInfo == null || appInfo.metaData == null || appInfo.metaData.getString("BOAT_MINI_THEME") == null) {
                pi = null;
            }
        }
        return pi;
    }
    
    /**
     * True unless the tag is a String equal to the theme's package name. For example, a tag of
     * "_black" against a theme named "_green" returns true.
     */
    public static boolean differsFrom(Theme theme, Object tag2) {
        return tag2 == null || !(tag2 instanceof String) || !theme.getPackageName().equals(tag2);
    }
    
}
