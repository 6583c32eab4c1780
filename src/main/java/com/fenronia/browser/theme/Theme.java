/*
 * Theme holds either a mini theme, whose id indexes built-in colour variants, or a full theme
 * loaded from a separate installed package. For a mini theme, a resource is resolved inside this
 * app by looking for a resource whose name is the original name with packageName appended, falling
 * back to the original id. For a full theme, the same entry name and type are looked up in the
 * theme package's context, which is created lazily and cached in themeContext, falling back to
 * this app's resource when the package lacks it. A full theme's version code and compatibility
 * come from its package metadata.
 */
package com.fenronia.browser.theme;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fenronia.browser.R;

public class Theme {
    private Context context;
    private Context themeContext;
    private String packageName;
    /**
     * Holds the colour id of a mini theme, or NO_THEME_ID for a full theme. The mini/full
     * distinction lives in mode.
     */
    private int type;
    private String themeName;
    private int mode = ThemeManager.THEME_TYPE_MINI;
    /**
     * Static, so the title array is loaded once from the first context used and shared by every
     * instance.
     */
    private static String[] titles = null;
    private int versionCode;
    private int minSdk;
    private int maxSdk;
    private int compatibility;
    private boolean selected;
    private boolean hasUpdate;

    /**
     * Constructor, build the theme object from id.
     * @param context Context
     * @param type Theme type.
     * @param packageName Theme package name which really uses.
     */
    public Theme(Context context, int type, String packageName) {
        // A type of NO_THEME_ID selects a full theme loaded from the named package. Any other type
        // must be a valid index into COLOR_INDEXES, or the title lookup below throws.
        this.type = type;
        // use default context to create the Theme object.
        this.context = context;
        this.packageName = packageName;
        // if the theme comes from a theme package.
        if (type == ThemeManager.NO_THEME_ID) {
            mode = ThemeManager.THEME_TYPE_FULL;
            // load theme info from theme package.
            PackageInfo packageInfo = ThemeManager.getBoatThemeInfo(context, this.packageName);
            // If no package info is found, loadFromPackage does nothing: themeName stays null and
            // isValid reports false for this full theme.
            loadFromPackage(packageInfo);
        } else {
            loadTitles(context);
            // mini theme.
            mode = ThemeManager.THEME_TYPE_MINI;
            // theme name according to theme color.
            themeName = titles[ThemeManager.COLOR_INDEXES[this.type]];
            // Mini themes have no package metadata, so their compatibility is fixed at 0.
            compatibility = 0;
        }
    }

    /**
     * Every identifying field comes from packageInfo. With a null packageInfo, packageName and
     * themeName both stay null.
     */
    public Theme(Context context, PackageInfo packageInfo) {
        this.context = context;
        mode = ThemeManager.THEME_TYPE_FULL;
        // load theme info from theme package.
        loadFromPackage(packageInfo);
    }

    private void loadTitles(Context context) {
        if (titles == null) {
            titles = context.getResources().getStringArray(R.array.theme_titles_mini);
        }
    }

    private void loadFromPackage(PackageInfo packageInfo) {
        if (packageInfo != null) {
            // read theme info.
            ApplicationInfo ai = packageInfo.applicationInfo;
            // The display name is read from the "BOAT_MINI_THEME" entry in the package's manifest
            // metadata.
            themeName = ai.metaData.getString("BOAT_MINI_THEME");
            type = ThemeManager.NO_THEME_ID;
            // packageName must be set before readMetaData, because the compatibility check passes
            // it to ThemeApi.
            packageName = ai.packageName;
            // read theme metadata.
            readMetaData(packageInfo);
        }
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public String getThemeName() {
        return themeName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setTitle(String title) {
        themeName = title;
    }

    public String getTitle() {
        return themeName;
    }

    /** THEME_TYPE_MINI or THEME_TYPE_FULL, as callers compare it. */
    public int getType() {
        // Returns mode, not the type field; getThemeId returns the colour id.
        return mode;
    }

    /** The colour id (0..4) of a mini theme, NO_THEME_ID for a full one. */
    public int getThemeId() {
        return type;
    }

    public boolean isValid() {
        // A mini theme is valid when its id lies within COLOR_INDEXES. A full theme is valid when
        // a name was read from its package.
        return mode == ThemeManager.THEME_TYPE_MINI
                ? type >= 0 && type < ThemeManager.COLOR_INDEXES.length : themeName != null;
    }

    public int getMode() {
        return mode;
    }

    public Context getThemeContext() {
        if (mode == ThemeManager.THEME_TYPE_MINI) {
            return context;
        }
        if (themeContext != null) {
            return themeContext;
        }

        // An empty package name, or this app's own package, needs no foreign context, so the app
        // context is cached and returned.
        if (TextUtils.isEmpty(packageName) || context.getPackageName().equals(packageName)) {
            themeContext = context;
            return themeContext;
        }

        try {
            // If the package is not found, themeContext stays null for a
            // foreign package. A null result is not cached, so the next call tries again.
            themeContext = context.createPackageContext(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return themeContext;
    }

    /**
     * Takes the entry name and type of id in this app's resources and asks the theme package for a
     * resource with the same name and type; getIdentifier returns 0 when it has none. themeContext
     * must be non-null, which each caller ensures first.
     */
    private int getThemeResourceId(int id) {
        Resources localResource = context.getResources();
        // third program resource id.
        return themeContext.getResources().getIdentifier(localResource.getResourceEntryName(id),
                localResource.getResourceTypeName(id), themeContext.getPackageName());
    }

    /**
     * Resolve a resource id to the resource whose name has the package name appended, if there is one.
     * @param id Resource id.
     * @return Resolved resource id.
     */
    private int resolveResourceId(int id) {
        // getResourceName gives the full "package:type/entry" name, and packageName is appended to
        // it before lookup. When no such resource exists, or packageName is empty, the original id
        // is returned unchanged.
        if (!TextUtils.isEmpty(packageName)) {
            Resources res = context.getResources();

            String resPackage = res.getResourcePackageName(id);
            String resName = res.getResourceName(id);
            String resType = res.getResourceTypeName(id);
            // Resolve resource id.
            int resolvedId;
            try {
                resolvedId = res.getIdentifier(resName + packageName, resType, resPackage);
            } catch (Exception e) {
                // Any exception from the lookup is rethrown as an IllegalArgumentException without
                // a message.
                throw(new IllegalArgumentException());
            }
            if (resolvedId != 0) {
                return resolvedId;
            }
        }

        return id;
    }

    public Drawable getThemeDrawable(int id) {
        Drawable dr = null;
        if (mode == ThemeManager.THEME_TYPE_MINI) {
            int resolvedResourceId = resolveResourceId(id);
            if (resolvedResourceId == 0) {
                // If we haven't found this resource, use the default resource.
                dr = context.getResources().getDrawable(id);
            } else {
                dr = context.getResources().getDrawable(resolvedResourceId);
            }
        } else {
            // For full themes the package context is fetched once. If that fails, the app context
            // is stored instead, so later calls, including getThemeContext, keep using the app
            // context rather than retrying the package.
            if (themeContext == null) {
                themeContext = getThemeContext();
            }

            if (themeContext == null) {
                themeContext = context; // change default context.
            }

            int resolvedResourceId = getThemeResourceId(id);
            if (resolvedResourceId == 0) {
                // not need change the default drawable.
                dr = context.getResources().getDrawable(id);
            } else {
                dr = themeContext.getResources().getDrawable(resolvedResourceId);
                // A null drawable from the theme package falls back to this app's own resource for
                // the same id.
                if (dr == null) {
                    dr = context.getResources().getDrawable(id);
                }
            }
        }

        return dr;
    }

    public Drawable getDrawable(int id) {
        return getThemeDrawable(id);
    }

    public int getColor(int id) {
        return getThemeColor(id);
    }

    public ColorStateList getColorStateList(int id) {
        return getThemeColorStateList(id);
    }

    public int getInteger(int id) {
        return getThemeInteger(id);
    }

    /**
     * Follows the same mini/full resolution and fallbacks as getThemeDrawable, but reads a colour.
     */
    public int getThemeColor(int id) {
        int color = 0;
        if (mode == ThemeManager.THEME_TYPE_MINI) {
            int resolvedResourceId = resolveResourceId(id);
            if (resolvedResourceId == 0) {
                color = context.getResources().getColor(id);
            } else {
                color = context.getResources().getColor(resolvedResourceId);
            }
        } else {
            // full theme color.
            if (themeContext == null) {
                themeContext = getThemeContext();
            }

            if (themeContext == null) {
                themeContext = context; // change default context.
            }

            int resolvedResourceId = getThemeResourceId(id);
            if (resolvedResourceId == 0) {
                // not need change the default color.
                color = context.getResources().getColor(id);
            } else {
                color = themeContext.getResources().getColor(resolvedResourceId);
            }
        }

        return color;
    }

    /**
     * Follows the same resolution and fallbacks as getThemeColor, but returns a ColorStateList.
     */
    public ColorStateList getThemeColorStateList(int id) {
        ColorStateList colorStateList = null;

        if (mode == ThemeManager.THEME_TYPE_MINI) {
            int resolvedResourceId = resolveResourceId(id);
            if (resolvedResourceId == 0) {
                colorStateList = context.getResources().getColorStateList(id);
            } else {
                colorStateList = context.getResources().getColorStateList(resolvedResourceId);
            }
        } else {
            if (themeContext == null) {
                themeContext = getThemeContext();
            }

            if (themeContext == null) {
                themeContext = context; // change default context.
            }

            // full theme color.
            int resolvedResourceId = getThemeResourceId(id);
            if (resolvedResourceId == 0) {
                colorStateList = context.getResources().getColorStateList(id);

            } else {
                colorStateList = themeContext.getResources().getColorStateList(resolvedResourceId);

            }
        }

        return colorStateList;
    }

    /**
     * Follows the same resolution and fallbacks as getThemeColor, but reads an integer resource.
     */
    public int getThemeInteger(int id) {
        int integer = 0;
        if (mode == ThemeManager.THEME_TYPE_MINI) {
            int resolvedResourceId = resolveResourceId(id);
            if (resolvedResourceId == 0) {
                integer = context.getResources().getInteger(id);
            } else {
                integer = context.getResources().getInteger(resolvedResourceId);
            }
        } else {

            if (themeContext == null) {
                themeContext = getThemeContext();
            }

            if (themeContext == null) {
                themeContext = context; // change default context.
            }

            int resolvedResourceId = getThemeResourceId(id);
            if (resolvedResourceId == 0) {
                integer = context.getResources().getInteger(id);
            } else {
                integer = themeContext.getResources().getInteger(resolvedResourceId);
            }
        }
        return integer;
    }

    /**
     * Two themes match when they are the same object, or when mode, theme id and package name all
     * agree, with two null package names counting as equal. For example, two mini themes with id 2
     * and null packages match, but one with a package and one without do not.
     */
    public boolean isSameTheme(Theme theme) {
        if (theme != null) {
            if (this == theme) {
                // the same object.
                return true;
            } else if (theme.getMode() == getMode()
                    && theme.getThemeId() == getThemeId()) {
                // get packageName from the two theme object.
                String packageName_ = theme.getPackageName();
                if (packageName_ == null && packageName == null) {
                    return true;
                }
                if (packageName_ != null
                        && packageName != null
                        && packageName.equals(packageName_)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSameAs(Theme theme) {
        return isSameTheme(theme);
    }

    public boolean hasThemeContext() {
        // Calling this can create and cache the package context as a side effect of
        // getThemeContext.
        return getThemeContext() != null;
    }

    /**
     * Return the compatibility computed from the theme package's version and SDK range.
     *
     * @return the current compatibility.
     */
    public int getCompatibility() {
        return compatibility;
    }

    /**
     * Returns the same compatibility value as getCompatibility.
     */
    public int getStatus() {
        return compatibility;
    }

    public boolean hasUpdate() {
        return hasUpdate;
    }

    public boolean needsUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Nothing is read unless the package has an ApplicationInfo with metadata. Missing SDK bounds
     * default to 0 before being passed to ThemeApi.getCompatibility.
     */
    private void readMetaData(PackageInfo packageInfo) {
        if (packageInfo != null) {
            ApplicationInfo ai = packageInfo.applicationInfo;
            if (ai != null && ai.metaData != null) {
                versionCode = packageInfo.versionCode;
                minSdk = ai.metaData.getInt("THEME_MIN_SDK", 0);
                maxSdk = ai.metaData.getInt("THEME_MAX_SDK", 0);
                // check compatibility.
                compatibility = ThemeApi.getCompatibility(packageName, versionCode, minSdk, maxSdk);
            }
        }
    }
}
