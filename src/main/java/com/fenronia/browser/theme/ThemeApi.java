package com.fenronia.browser.theme;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fenronia.browser.R;

public class ThemeApi {

    /** The "theme_server" setting; by default this machine's stand-in of http://api.theme-service.example/theme. */
    public static final String getThemeUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("theme_server",
                context.getString(R.string.theme_server));
    }
    
    public static final Bundle getRequestParams() {
        Bundle params = new Bundle();
        params.putString("package", "com.fenronia.browser");
        return params;
    }
    
    /**
     * 判断主题的可用性
     * @param pkg 主题包名
     * @param ver 主题版本号
     * @param minSdk 支持的最低Android版本
     * @param maxSdk 支持的最高Android版本
     * @return 0-可用;1-Android版本过低;2-黑名单内
     */
    public static int getCompatibility(String pkg, int ver, int minSdk, int maxSdk) {
        int compatibility = 0; // 0,compatible; 1,minSdk higher; 2,in blacklist;
        
        // Returns 0, 1 or 2: 1 when minSdk is above the device SDK level, 2 when it is above maxSdk
        // and the package and version are blacklisted, else 0.
        if (Build.VERSION.SDK_INT >= minSdk) {
            if (Build.VERSION.SDK_INT > maxSdk) {
                
                // in blacklist? check version
                String[] blacklist = ThemeManager.getInstance().getBlackList();
                boolean inBlackList = false;
                if (blacklist != null) {
                    for (String item : blacklist) {
                        // Blacklist entries are "package|ver|ver...", e.g. "a.b|3|5" marks
                        // versions 3 and 5 of a.b; entries with no version are ignored.
                        String[] packageAndVersions = item.split("\\|");
                        if (packageAndVersions != null && packageAndVersions.length >= 2) {
                            if (pkg.equals(packageAndVersions[0])) {
                                for (int i = 1; i < packageAndVersions.length; i++) {
                                    // A version that is not a number throws NumberFormatException
                                    // out of this method.
                                    if (Integer.valueOf(packageAndVersions[i]) == ver) {
                                        inBlackList = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (inBlackList)
                            break;
                    }
                }
                
                compatibility = inBlackList ? 2 : 0;
                    
            } else {
                compatibility = 0;
            }
        } else {
            compatibility = 1;
        }
        
        return compatibility;
    }
}
