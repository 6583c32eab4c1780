/*
 * Loads interstitial ads for a BrowserActivity and decides, on each showInterstitial call, whether
 * one may be shown. The constructor calls requestAds, which creates up to three ad objects and
 * starts loading them unless the pro upgrade is unlocked. showInterstitial runs a chain of gates:
 * pro status, location, minimum interval, online exit type, occurrence mode and position list.
 * showBySeqConfig, showForPlatform and pickMopubAd then choose a ready ad and show it.
 * lastShownTime and lastShowResult persist across calls, and cleanUp clears whichever ad objects
 * were created.
 */
package com.fenronia.browser.ads;

import android.content.Context;
import android.text.TextUtils;

import com.android.vending.billing.InAppStore;
import com.fenronia.browser.Browser;
import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;

import java.util.HashMap;

public class AdsManager2
{
    private BrowserActivity browserActivity;
    private BaseInterstitialAds exitAdPrimary;
    private BaseInterstitialAds exitAdSecondary;
    private BaseInterstitialAds exitAdTertiary;
    /**
     * The default gap is 120 * 60 = 7200 seconds (two hours). It is used only as the fallback for
     * the "inter_duration" config value, which is also in seconds and is multiplied by 1000 in
     * showInterstitial.
     */
    private int intervalSeconds = 120 * 60;             // the minimum interval to show interstitial ads
    /**
     * Zero means this instance has shown nothing yet. The first interval check then compares the
     * full current time against the gap, so a realistic gap does not hold it back, and no
     * repeat-interstitial event is sent.
     */
    private long lastShownTime = 0;                     // record last show time of interstitial ad
    /**
     * Holds the result of the latest showInterstitial call: 0 when it was skipped, 2 when an ad
     * was handed off to show. While the pro upgrade is unlocked, the previous value is returned
     * unchanged.
     */
    private int lastShowResult;
    
    public static final String REMOVE_ADS_PRODUCT_ID = "remove_ads";

    /**
     * This is the default platform list for showBySeqConfig when "inter_config" is empty or the
     * text "null". Of these names, only "mopub" affects which ad pickMopubAd returns.
     */
    private static final String[] PLATFORMS = { "fb", "admob", "mopub" };

    public AdsManager2(BrowserActivity activity) {
        browserActivity = activity;
        // Requesting here lets ads load before the first showInterstitial call, since pickMopubAd
        // only accepts an ad that reports isAdReady.
        requestAds();
    }

    /**
     * The primary ad (type 3, FacebookInterstitial) is gated by canShowExitAd. The secondary (type
     * 4, MoPubInterstitialAds) and tertiary (type 0, AdMobInterstitial) are created whenever the
     * pro upgrade is not unlocked. createAd can still return null for type 4, hence the null
     * checks.
     */
    private void requestAds()
    {
        Logger.debug("ads", "request exit interstitial ads");

        if (Browser.isProUnlocked())
        {
            Logger.warn("ads", "skip to request interstitial ads, user have paid");
        }
        else
        {
            if (canShowExitAd(browserActivity)) {
                exitAdPrimary = createAd(3);
                if (null != exitAdPrimary) {
                    exitAdPrimary.requestAd();
                }
            }
            
            exitAdSecondary = createAd(4);
            if (null != exitAdSecondary) {
                exitAdSecondary.requestAd();
            }
            
            exitAdTertiary = createAd(0);
            if (null != exitAdTertiary) {
                exitAdTertiary.requestAd();
            }
        }
    }
    
    /**
     * Maps the online "interstitial_exit" code to a minimum gap since the exit interstitial time
     * stored in BrowserSettings. 0 means never and -1 means always; 1 to 8 mean 48, 24, 16, 12, 9,
     * 8, 7 and 6 hours. Any other code leaves the gap at 0, so it passes. Example: code 4 with the
     * stored time 10 hours ago gives delta 36,000,000 ms, below 43,200,000, so it returns false.
     */
    private boolean shouldShowByType(int interExitType)
    {
        if (0 == interExitType) {
            return false;
        } else if (-1 == interExitType) {
            return true;
        }
        
        long intervalMilliSeconds = 0;
        
        switch (interExitType) 
        {
        case 1:
            intervalMilliSeconds = 2 * 24 * 3600 * 1000;         // 48 hours
            break;
        case 2:
            intervalMilliSeconds = 1 * 24 * 3600 * 1000;         // 24 hours
            break;
        case 3:
            intervalMilliSeconds = 16 * 3600 * 1000;
            break;
        case 4:
            intervalMilliSeconds = 12 * 3600 * 1000;
            break;
        case 5:
            intervalMilliSeconds = 9 * 3600 * 1000;
            break;
        case 6:
            intervalMilliSeconds = 8 * 3600 * 1000;
            break;
        case 7:
            intervalMilliSeconds = 7 * 3600 * 1000;
            break;
        case 8:
            intervalMilliSeconds = 6 * 3600 * 1000;
            break;
        default:
            break;
        }

        // This class reads the stored timestamp but never writes it.
        long lastExitInterstitialTime = BrowserSettings.getInstance().getExitInterstitial();
        // With Math.abs, a stored time later than now counts by its distance from now instead of
        // giving a negative span that would always fall below the gap.
        long delta = Math.abs(System.currentTimeMillis() - lastExitInterstitialTime);
        boolean out = (delta >= intervalMilliSeconds) ? true : false;
        Logger.debug("ads", "should start interstital, type=" + interExitType + ", span=" + delta + ", out=" + out);
        return out;
    }

    /** Whether the user has bought the removal of ads; the store is asked each time. */
    public static boolean isAdsRemoved(Context context) {
        return InAppStore.get().isPurchased(REMOVE_ADS_PRODUCT_ID);
    }

    public static boolean canShowExitAd(Context context) {
        return !Browser.isProUnlocked() && AppUtils.isAdsSupported();
    }

    /**
     * Maps a type code to an ad object: 0 is AdMob, 3 is Facebook, and 4 is MoPub only when
     * AppUtils.isAdsSupported() is true. Every other code, and type 4 without ad support, yields
     * null, so callers must null-check.
     */
    private BaseInterstitialAds createAd(int type)
    {
        BaseInterstitialAds adObj = null;

        switch (type) 
        {
            case 0:
                adObj = new AdMobInterstitial(browserActivity);
                break;
            case 3:
                adObj = new FacebookInterstitial(browserActivity);
                break;
            case 4:
                if (AppUtils.isAdsSupported()) {
                    adObj = new MoPubInterstitialAds(browserActivity);
                }
                break;
        }
        
        return adObj;
    }

    /**
     * Returns 2 when an ad was handed off to show and 0 when a gate skipped it. The gates run in
     * this order: pro unlocked (returns the previous result), empty location, minimum gap since
     * this instance last showed, online exit type, occurrence mode, position list, and finally
     * whether a ready ad exists.
     */
    public int showInterstitial(String location)
    {
        if (Browser.isProUnlocked())
        {
            Logger.warn("ads", "skip to show interstitial ads, user have paid");
            return lastShowResult;
        }
        // Resetting after the pro check makes each later early return report 0 rather than a stale
        // 2.
        lastShowResult = 0;
        
        if (TextUtils.isEmpty(location)) {
            Logger.warn("ads", "skip to show interstitial ads, invalid position");
            return lastShowResult;
        }

        // check duration
        long intervalMillis = Analytics.getConfigInt(browserActivity, "inter_duration", intervalSeconds) * 1000L;
        // Measures the elapsed time since this instance last showed an ad. Example: an
        // "inter_duration" of 1800 gives 1,800,000 ms; if the last show was 10 minutes ago, trim
        // is 600,000 and the call is skipped.
        long trim = System.currentTimeMillis() - lastShownTime;
        Logger.debug("ads", "show exit interstitial ads, duration:" + intervalMillis + "  deltatime:" + trim);
        if (trim < intervalMillis) 
        {
            Logger.warn("ads", "skip to show interstitial ads, duration is too short!");
            return lastShowResult;
        }

        // check online parameter
        int interExitType = -1;
        BoatConfigFetcher.OnlineConfigure onlineConfig = BoatConfigFetcher.getInstance().getOnlineConfig();
        if (null != onlineConfig) {
            // The value stays -1 when the online config is absent or lacks the key, and
            // shouldShowByType treats -1 as always allowed.
            interExitType = onlineConfig.getInt("interstitial_exit", -1);
        }
        if (!shouldShowByType(interExitType)) {
            Logger.warn("ads", "skip to show interstitial ads, interExitType:" + interExitType);
            return lastShowResult;
        }

        // A non-zero lastShownTime means this instance already showed an ad, so the attempt is
        // reported as a repeat. The report happens before the remaining gates, which may still
        // skip the ad.
        if (lastShownTime != 0) {
            Analytics.onRepeatInterstitial(browserActivity);
        }
        
        // Normalises "inter_occ": only "combo" and "combo_only_new" are kept, while empty, the
        // text "null" or any other value becomes "combo". "combo_only_new" then resolves to
        // "combo" when the stored last version code is 0 and to "exitonly" otherwise.
        String occ = Analytics.getConfigParam(browserActivity, "inter_occ");
        if (TextUtils.isEmpty(occ) || occ.equals("null")) {
            occ = "combo";
        } else if (occ.equals("combo_only_new") || occ.equals("combo")) {
        } else {
            occ = "combo";
        }
        if (occ.equals("combo_only_new")) {
            if (0 == BrowserSettings.getInstance().getLastVersionCode()) {
                occ = "combo";
                Logger.info("ads", "it's an new user");
            } else {
                occ = "exitonly";
                Logger.info("ads", "it's an former user");
            }
        }
        
        Logger.info("ads", "try to show exit inter ads occ = " + occ + " position = " + location);

        // In "exitonly" mode, only the location "exit" can show an ad.
        if (occ.equals("exitonly") && !location.equals("exit")) {
            Logger.warn("ads", "skip to show interstitial ads, exit only");
            return lastShowResult;
        }

        String positions = Analytics.getConfigParam(browserActivity, "inter_positions");
        Logger.info("ads", "try to show exit inter ads positions = " + positions);

        // The position list is matched with String.contains, a substring test. With "exit,home",
        // the location "home" passes, and so does "ex". An empty list lets every location through,
        // and in "exitonly" mode the list is not consulted.
        if (occ.equals("combo") && !TextUtils.isEmpty(positions)) 
        {
            if (!positions.contains(location)) {
                Logger.warn("ads", "skip to show interstitial ads, position not in list");
                return lastShowResult;
            }
        }

        // lastShownTime and the result change only when an ad was handed off, so an attempt with
        // no ready ad does not restart the minimum gap.
        if (showBySeqConfig(location)) {
            lastShownTime = System.currentTimeMillis();
            lastShowResult = 2;
            return lastShowResult;
        }
        
        return lastShowResult;
    }

    /**
     * "inter_config" is split on commas without trimming. So "admob,mopub" yields an entry
     * "mopub", while "admob, mopub" yields " mopub", which pickMopubAd does not match.
     */
    private boolean showBySeqConfig(String location)
    {
        String interConfig = Analytics.getConfigParam(browserActivity, "inter_config");
        Logger.info("ads", "showAdBySeqConfig onlinconfig:" + interConfig);

        if (TextUtils.isEmpty(interConfig) || interConfig.equals("null")) {
            return showForPlatform(PLATFORMS, location);
        } else {
            return showForPlatform(interConfig.split(","), location);
        }
    }

    /**
     * Returns the secondary ad when any entry equals "mopub" ignoring case and that ad reports
     * isAdReady. Other names are passed over, so without a ready secondary ad the result is null
     * and nothing is shown.
     */
    private BaseInterstitialAds pickMopubAd(String[] pf)
    {
        for (int i = 0; i < pf.length; i++) 
        {
            if (null == pf[i]) {
                continue;
            }

            if (pf[i].equalsIgnoreCase("mopub")) {
                if (null != exitAdSecondary && exitAdSecondary.isAdReady()) {
                    return exitAdSecondary;
                }
            }
        }
        
        return null;
    }

    /**
     * Sends the show_inter_ads event with the ad's platform name and the location before calling
     * showInterstitial. A true result means the show call was made, not that the ad appeared.
     */
    private boolean showForPlatform(String[] pfArray, String location)
    {
        BaseInterstitialAds interExitAd = pickMopubAd(pfArray);
        if (null == interExitAd) {
            return false;
        }
        
        Logger.info("ads", "showInterstitialForPf pf:" + interExitAd.platformName);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("platform", interExitAd.platformName);
        map.put("position", location);
        Analytics.trackEvent(browserActivity, "show_inter_ads", map);

        interExitAd.showInterstitial(location);

        return true;
    }
    
    /**
     * Returns the value left by the latest showInterstitial call without re-running any gate.
     */
    public int getShowResult() {
        return lastShowResult;
    }

    /**
     * Each ad field may be null, because requestAds skips creation when the pro upgrade is
     * unlocked and createAd can return null.
     */
    public void cleanUp()
    {
        Logger.debug("ads", "ads manager clean up");
        
        if (null != exitAdPrimary) {
            exitAdPrimary.clearInterstitial();
        }
        
        if (null != exitAdSecondary) {
            exitAdSecondary.clearInterstitial();
        }
        
        if (null != exitAdTertiary) {
            exitAdTertiary.clearInterstitial();
        }
    }
}
