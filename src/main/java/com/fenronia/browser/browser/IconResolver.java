/*
 * Maps a URL or host to a drawable resource id for a site icon. A few special pages recognised by
 * BookmarkContract get fixed icons. Any other host is matched against two top-site string arrays
 * from resources, and the matched site is looked up in iconMap, which is built from two parallel
 * static arrays. Hosts with no match, or whose match has no map entry, yield
 * BookmarkContract.invalidId.
 */
package com.fenronia.browser.browser;

import android.content.Context;
import android.text.TextUtils;

import com.fenronia.browser.R;
import com.fenronia.browser.util.AppUtils;

import java.util.HashMap;

public class IconResolver {
    /**
     * siteHosts and siteIcons are parallel: entry i of one pairs with entry i of the other, and
     * the constructor indexes both by the same i. Several hosts share one drawable.
     */
    private static final String[] siteHosts = new String[] {
            "weibo.cn",
            "weibo.com",
            "renren.com",
            "facebook.com",
            "google.com",
            "mail.google.com",
            "youtube.com",
            "twitter.com",
            "sina.com.cn",
            "sina.com",
            "sina.cn",
            "baidu.com",
            "qq.com",
            "blogspot.com",
            "marca.com",
            "spiegel.de",
            "ifeng.com",
            "yahoo.com",
            "vancl.com",
            "ask.com",
    };

    private static final int[] siteIcons = new int[] {
            R.drawable.weibo_com,
            R.drawable.weibo_com,
            R.drawable.renren_com,
            R.drawable.facebook_com,
            R.drawable.google_com,
            R.drawable.mail_google_com,
            R.drawable.youtube_com,
            R.drawable.twitter_com,
            R.drawable.sina_com_cn,
            R.drawable.sina_com_cn,
            R.drawable.sina_com_cn,
            R.drawable.baidu_com,
            R.drawable.qq_com,
            R.drawable.blogspot_com,
            R.drawable.marca_com,
            R.drawable.spiegel_de,
            R.drawable.ifeng_com,
            R.drawable.yahoo_com,
            R.drawable.vancl_com,
            R.drawable.ask_com,
    };

    /**
     * Filled from the topsite_one and topsite_two resource arrays in the constructor; findTopSite
     * reads them on every call.
     */
    private String[] topSitesOne = null;
    private String[] topSitesTwo = null;
    private HashMap<String, Integer> iconMap;

    public IconResolver(Context context) {
        topSitesOne = context.getResources().getStringArray(R.array.topsite_one);
        topSitesTwo = context.getResources().getStringArray(R.array.topsite_two);

        iconMap = new HashMap<String, Integer>();
        for (int i = 0; i < siteHosts.length; ++i) {
            iconMap.put(siteHosts[i], siteIcons[i]);
        }
    }

    /**
     * topSitesTwo is scanned before topSitesOne, so a site listed in both is found through list
     * two. A site matches when it equals the host ignoring case, or when the host contains "."
     * plus the site; for example host "m.example.org" matches site "example.org".
     */
    public String findTopSite(String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        if (topSitesOne == null && topSitesTwo == null) {
            return null;
        }

        String site;

        for (int i = 0; i < topSitesTwo.length; ++i) {
            site = topSitesTwo[i];
            if (host.equalsIgnoreCase(site) || host.contains("." + site)) {
                return site;
            }
        }

        for (int i = 0; i < topSitesOne.length; ++i) {
            site = topSitesOne[i];
            if (host.equalsIgnoreCase(site) || host.contains("." + site)) {
                return site;
            }
        }

        return null;
    }

    /**
     * The URL is passed unchanged; getSiteIcon runs the special-page checks on it and then
     * extracts the host itself.
     */
    public int getIconRes(Context context, String url) {
        return getSiteIcon(context, url);
    }

    public int getSiteIcon(Context context, String hostname) {
        // The special-page checks run before any host lookup. The app-center icon switches variant
        // depending on BrowserSettings.isSoloAdsDue.
        if (BookmarkContract.isAppCenterUrl(hostname)) {
            return BrowserSettings.getInstance().isSoloAdsDue(context) ?
                    R.drawable.sd_appcenter_new : R.drawable.sd_appcenter;
        } else if (BookmarkContract.isThemesUrl(hostname)) {
            return R.drawable.sd_themes;
        } else if (BookmarkContract.isTaobaoUrl(hostname)) {
            return R.drawable.taobao_com;
        } else if (BookmarkContract.isTmallUrl(hostname)) {
            return R.drawable.tmall_com;
        } else {
            String host = AppUtils.getHost(hostname);
            String site = findTopSite(host);

            if (TextUtils.isEmpty(site)) {
                return BookmarkContract.invalidId;
            }

            // Any matched site containing "google.", except "mail.google.com", is collapsed to
            // "google.com" so it shares that icon. For example, "google.co.uk" becomes
            // "google.com".
            site = site.contains("google.") && !site.equals("mail.google.com")
                    ? "google.com" : site;
            // A matched site with no entry in iconMap yields null here, which becomes invalidId.
            Integer icon = iconMap.get(site);
            int siteIcon = (icon == null ? BookmarkContract.invalidId : icon);

            return siteIcon != BookmarkContract.invalidId ? siteIcon : BookmarkContract.invalidId;
        }
    }
}
