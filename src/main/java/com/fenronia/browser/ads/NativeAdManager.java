/*
 * Fetches Facebook native ads for four slots and hands each loaded ad to the page activity that
 * hosts it. The slots are bookmarks, history and two download slots. For each slot, a request
 * method calls its load method. That method either posts a delayed message to the shared handler
 * or starts a load, and the handler later re-enters it with zero delay. The slot's listener then
 * either passes the ad to its show method or queues a retry through the same handler. Each slot
 * keeps an attempt counter and the ad still loading, both reset by its clear method.
 */
package com.fenronia.browser.ads;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.fenronia.browser.Browser;
import com.fenronia.browser.DFBookmarksPage;
import com.fenronia.browser.DFDownloadPage;
import com.fenronia.browser.browser.BrowserHelper;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.Logger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

public class NativeAdManager {
	private static final String logTag = NativeAdManager.class.getSimpleName();
	/**
	 * Per-slot cap checked against the counters below. An attempt at the cap only logs and starts
	 * no load, so no listener schedules a further retry, and a slot that failed twice stays idle
	 * until cleared or until a new request arrives.
	 */
	private static final int MAX_LOAD_COUNT = 2;

	// load attempts per page, one load and its retry until a load succeeds or the ad is cleared
	private int bookmarkAdCount;
	private int historyAdCount;
	private int download1AdCount;
	private int download2AdCount;
	
	/**
	 * Ad whose load is in flight. The listener nulls it on load or error, so after a success the
	 * page, not this manager, holds the ad.
	 */
	private NativeAd bookmarkNativeAd;
	private NativeAd historyNativeAd;
	private NativeAd download1NativeAd;
	private NativeAd download2NativeAd;
	
	/**
	 * Both flags are read once here, so a later install or a change in the
	 * AdsManager2.canShowExitAd result takes effect only with a new manager.
	 */
	private boolean facebookInstalled;
	private boolean enableFacebookAdsByUmeng;
	private boolean forceHideAd;
	private Activity activity;

	/**
	 * Fixes three of the five conditions canShowAds combines; the other two are queried on every
	 * call.
	 */
	public NativeAdManager(Activity activity, boolean forceHideAd) {
		this.activity = activity;
		
		facebookInstalled = AppUtils.isFacebookInstalled(activity);
		enableFacebookAdsByUmeng = AdsManager2.canShowExitAd(this.activity);
		
		Logger.info(logTag, "NativeAdBHManager ctro, mFacebookInstalled="+facebookInstalled);
		Logger.info(logTag, "NativeAdBHManager ctro, mEnableFacebookAdsByUmeng="+enableFacebookAdsByUmeng);
		
		this.forceHideAd = forceHideAd;
		Logger.info(logTag, "NativeAdBHManager ctro, mForceHideAd="+this.forceHideAd);
	}
	
	/**
	 * Delay is in milliseconds; zero or negative starts a load at once, still subject to every
	 * guard in the load method.
	 */
	public void requestBookmarkAd(int delay) {
		loadBookmarkAd(delay);
	}
	
	public void requestHistoryAd(int delay) {
		loadHistoryAd(delay);
	}
	
	public void requestDownload1Ad(int delay) {
		loadDownload1Ad(delay);
	}
	
	public void requestDownload2Ad(int delay) {
		loadDownload2Ad(delay);
	}
	
	/**
	 * Sends null to every show method, which clears the ad on the matching page. Loads in flight
	 * and queued retries keep running, unlike clearAllAds, so a later success can show an ad
	 * again.
	 */
	public void hideAllAds() {
		showBookmarkAd(null);
		showHistoryAd(null);
		showDownload1Ad(null);
		showDownload2Ad(null);
	}
	
	/**
	 * Show methods call this again before handing over an ad, so an ad that finishes loading after
	 * ads are turned off or pro is unlocked is replaced by null.
	 */
	private boolean canShowAds() {
		return AppUtils.isAdsEnabled()
				&& !forceHideAd
				&& !Browser.isProUnlocked()
				&& facebookInstalled
				&& enableFacebookAdsByUmeng;
	}
	
	/**
	 * destroy all pending ads and cancel queued requests
	 */
	public void clearAllAds() {
		// Ads already handed to pages are left alone; hideAllAds is what removes them from view.
		clearBookmarkAd();
		clearHistoryAd();
		clearDownload1Ad();
		clearDownload2Ad();
	}
	
	/**
	 * for bookmark page
	 * load a native ad
	 */
	public static final int MSG_REQUEST_ND_B = 1040;
	
	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that
	 * constructs the manager. Each message re-enters its slot's load with zero delay, so all
	 * guards run again when it fires and the attempt is counted.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
				case MSG_REQUEST_ND_B:
					loadBookmarkAd(0);
					break;
					
				case MSG_REQUEST_ND_H:
					loadHistoryAd(0);
					break;
					
				case MSG_REQUEST_ND_D1:
					loadDownload1Ad(0);
					break;
					
				case MSG_REQUEST_ND_D2:
					loadDownload2Ad(0);
					break;
					
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};
	
	private class BookmarkAdListener implements AdListener {

		@Override
		public void onAdClicked(Ad ad) {
			Logger.info(logTag, "bookmark onAdClicked");
			Analytics.onEvent(activity, "fb_bookmark_click");
		}

		@Override
		public void onAdLoaded(Ad ad) {
			Logger.info(logTag, "bookmark onAdLoaded");
			// The field is passed before it is nulled; nulling first would show nothing. Once
			// nulled, a later clear no longer destroys the ad the page now holds.
			showBookmarkAd(bookmarkNativeAd);
			Analytics.onEvent(activity, "fb_bookmark_loaded");
			bookmarkNativeAd = null;
			// A success gives the next request two attempts again.
			bookmarkAdCount = 0;
		}

		@Override
		public void onError(Ad ad, AdError error) {
			Logger.info(logTag, "bookmark onError, error: " + error.getErrorMessage());
			// While the 45-second retry is queued, hasMessages makes every new request for this
			// slot skip, delayed or not. When the retry fires, the counter decides whether a load
			// starts.
			bookmarkNativeAd = null;
			// retry later
			handler.sendEmptyMessageDelayed(MSG_REQUEST_ND_B, 45000);
		}
	}
	
	private void loadBookmarkAd(int delay) {
		Logger.info(logTag, "requestNativeAdBookmark");

		// Below API level 9 this slot never loads and never queues a message.
		if (Build.VERSION.SDK_INT < 9) {
			Logger.warn(logTag, "requestNativeAdBookmark, native ads only for api 9+, skip");
			return;
		}

		if (!canShowAds()) {
			Logger.warn(logTag, "requestNativeAdBookmark, no need to show native ad, skip");
			return;
		}
		
		// A queued message that fires after the activity begins finishing also stops here, since
		// the handler re-enters this method.
		if (activity.isFinishing()) {
			Logger.warn(logTag, "requestNativeAdBookmark, activity is finishing, skip");
			return;
		}
		
		// Checked before the delay branch, so while one delayed request or retry waits, a second
		// request can neither stack another message nor start a parallel load.
		if (handler.hasMessages(MSG_REQUEST_ND_B)) {
			Logger.warn(logTag, "requestNativeAdBookmark, msg is in queue, skip");
			return;
		}
		
		if (bookmarkNativeAd != null) {
			Logger.warn(logTag, "requestNativeAdBookmark, native ad loading, skip");
			return;
		}
		
		// Trace for requestBookmarkAd(3000): this posts MSG_REQUEST_ND_B for 3 s without touching
		// the count. The handler then calls loadBookmarkAd(0), which passes the guards and raises
		// the count from 0 to 1 as the load starts.
		if (delay > 0) {
			Logger.warn(logTag, "requestNativeAdBookmark, delay="+delay);
			handler.sendEmptyMessageDelayed(MSG_REQUEST_ND_B, delay);
			return;
			
		} else {
			
			// One load and the retry after its error are started until a success or
			// clearBookmarkAd resets the count to zero.
			if (bookmarkAdCount < MAX_LOAD_COUNT) {
				Logger.info(logTag, "requestNativeAdBookmark, load ad, count: " + bookmarkAdCount);
				++bookmarkAdCount;
				
				// The listener is attached before loadAd, because its callbacks drive both the
				// hand-over and the retry.
				bookmarkNativeAd = new NativeAd(activity, "YOUR_FACEBOOK_PLACEMENT_ID_BOOKMARK");
				bookmarkNativeAd.setAdListener(new BookmarkAdListener());
				bookmarkNativeAd.loadAd();
				
				Analytics.onEvent(activity, "fb_bookmark_request");
				
			} else {
				Logger.info(logTag, "requestNativeAdBookmark, reach max count");
			}
		}
	}
	
	/**
	 * Only a DFBookmarksPage receives the ad, and any other activity makes this a no-op. A null
	 * argument or a false canShowAds sets the page's bookmark ad to null instead.
	 */
	private void showBookmarkAd(NativeAd nativeAd) {
		BrowserHelper.checkUiThread();
		
		if (activity instanceof DFBookmarksPage) {
			
			DFBookmarksPage page = ((DFBookmarksPage)activity);
			
			if (canShowAds() && nativeAd != null) {
				page.setBookmarkNativeAd(nativeAd);
				
			} else {
				page.setBookmarkNativeAd(null);
			}
		}
	}
	
	/**
	 * Returns the slot to its initial state by resetting the count, destroying an ad still loading
	 * and dropping a queued request or retry.
	 */
	private void clearBookmarkAd() {
		Logger.info(logTag, "clearNativeAdBookmark");

		bookmarkAdCount = 0;
		
		if (bookmarkNativeAd != null) {
			bookmarkNativeAd.destroy();
			bookmarkNativeAd = null;
		}
		
		handler.removeMessages(MSG_REQUEST_ND_B);
	}
	
	/**
	 * for history page
	 * load a native ad
	 */
	public static final int MSG_REQUEST_ND_H = 1041;
	
	/**
	 * Same flow as the bookmark listener, using the history field, counter and message.
	 */
	private class HistoryAdListener implements AdListener {

		@Override
		public void onAdClicked(Ad ad) {
			Logger.info(logTag, "history onAdClicked");
			Analytics.onEvent(activity, "fb_history_click");
		}

		@Override
		public void onAdLoaded(Ad ad) {
			Logger.info(logTag, "history onAdLoaded");
			showHistoryAd(historyNativeAd);
			Analytics.onEvent(activity, "fb_history_loaded");
			historyNativeAd = null;
			historyAdCount = 0;
		}

		@Override
		public void onError(Ad ad, AdError error) {
			Logger.info(logTag, "history onError, error: " + error.getErrorMessage());
			historyNativeAd = null;
			// retry later
			handler.sendEmptyMessageDelayed(MSG_REQUEST_ND_H, 45000);
		}
	}
	
	private void loadHistoryAd(int delay) {
		Logger.info(logTag, "requestNativeAdHistory");

		if (Build.VERSION.SDK_INT < 9) {
			Logger.warn(logTag, "requestNativeAdHistory, native ads only for api 9+, skip");
			return;
		}

		if (!canShowAds()) {
			Logger.warn(logTag, "requestNativeAdHistory, no need to show native ad, skip");
			return;
		}
		
		if (activity.isFinishing()) {
			Logger.warn(logTag, "requestNativeAdHistory, activity is finishing, skip");
			return;
		}
		
		if (handler.hasMessages(MSG_REQUEST_ND_H)) {
			Logger.warn(logTag, "requestNativeAdHistory, msg is in queue, skip");
			return;
		}
		
		// Like the bookmark slot, this slot skips on any held ad, since a held ad is still loading.
		if (historyNativeAd != null) {
			Logger.warn(logTag, "requestNativeAdHistory, native ad loading, skip");
			return;
		}
		
		if (delay > 0) {
			Logger.warn(logTag, "requestNativeAdHistory, delay="+delay);
			handler.sendEmptyMessageDelayed(MSG_REQUEST_ND_H, delay);
			return;
			
		} else {
			
			if (historyAdCount < MAX_LOAD_COUNT) {
				Logger.info(logTag, "requestNativeAdHistory, load ad, count: " + historyAdCount);
				++historyAdCount;
				
				historyNativeAd = new NativeAd(activity, "YOUR_FACEBOOK_PLACEMENT_ID_HISTORY");
				historyNativeAd.setAdListener(new HistoryAdListener());
				historyNativeAd.loadAd();
				
				Analytics.onEvent(activity, "fb_history_request");
			
			} else {
				Logger.info(logTag, "requestNativeAdHistory, reach max count");
			}
		}
	}
	
	/**
	 * The history slot is also delivered to DFBookmarksPage, through its history setter.
	 */
	private void showHistoryAd(NativeAd nativeAd) {
		BrowserHelper.checkUiThread();
		
		if (activity instanceof DFBookmarksPage) {
			
			DFBookmarksPage page = ((DFBookmarksPage)activity);
			
			if (canShowAds() && nativeAd != null) {
				page.setHistoryNativeAd(nativeAd);
				
			} else {
				page.setHistoryNativeAd(null);
			}
		}
	}
	
	/**
	 * As with bookmarks, an ad already shown on the page survives this clear.
	 */
	private void clearHistoryAd() {
		Logger.info(logTag, "clearNativeAdHistory");

		historyAdCount = 0;
		
		if (historyNativeAd != null) {
			historyNativeAd.destroy();
			historyNativeAd = null;
		}
		
		handler.removeMessages(MSG_REQUEST_ND_H);
	}
	
	/**
	 * for download page
	 * load a native ad
	 */
	public static final int MSG_REQUEST_ND_D1 = 1042;
	/**
	 * The two download slots use separate messages, so each one queues, skips and retries on its
	 * own.
	 */
	public static final int MSG_REQUEST_ND_D2 = 1043;
	
	/**
	 * Same flow as the bookmark listener, using the first download slot's field, counter and
	 * message.
	 */
	private class Download1AdListener implements AdListener {

		@Override
		public void onAdClicked(Ad ad) {
			Logger.info(logTag, "download1 onAdClicked");
			Analytics.onEvent(activity, "fb_download_click1");
		}

		@Override
		public void onAdLoaded(Ad ad) {
			Logger.info(logTag, "download1 onAdLoaded");
			showDownload1Ad(download1NativeAd);
			Analytics.onEvent(activity, "fb_download_loaded1");
			download1NativeAd = null;
			download1AdCount = 0;
		}

		@Override
		public void onError(Ad ad, AdError error) {
			Logger.info(logTag, "download1 onError, error: " + error.getErrorMessage());
			download1NativeAd = null;
			// retry later
			handler.sendEmptyMessageDelayed(MSG_REQUEST_ND_D1, 45000);
		}
	}
	
	private void loadDownload1Ad(int delay) {
		Logger.info(logTag, "requestNativeAddDownload1");

		if (Build.VERSION.SDK_INT < 9) {
			Logger.warn(logTag, "requestNativeAddDownload1, native ads only for api 9+, skip");
			return;
		}

		if (!canShowAds()) {
			Logger.warn(logTag, "requestNativeAddDownload1, no need to show native ad, skip");
			return;
		}
		
		if (activity.isFinishing()) {
			Logger.warn(logTag, "requestNativeAddDownload1, activity is finishing, skip");
			return;
		}
		
		if (handler.hasMessages(MSG_REQUEST_ND_D1)) {
			Logger.warn(logTag, "requestNativeAddDownload1, msg is in queue, skip");
			return;
		}
		
		if (download1NativeAd != null) {
			Logger.warn(logTag, "requestNativeAddDownload1, native ad loading, skip");
			return;
		}
		
		if (delay > 0) {
			Logger.warn(logTag, "requestNativeAddDownload1, delay="+delay);
			handler.sendEmptyMessageDelayed(MSG_REQUEST_ND_D1, delay);
			return;
			
		} else {
			
			if (download1AdCount < MAX_LOAD_COUNT) {
				Logger.info(logTag, "requestNativeAddDownload1, load ad, count: " + download1AdCount);
				++download1AdCount;
				
				download1NativeAd = new NativeAd(activity, "YOUR_FACEBOOK_PLACEMENT_ID_DOWNLOAD1");
				download1NativeAd.setAdListener(new Download1AdListener());
				download1NativeAd.loadAd();
				
				Analytics.onEvent(activity, "fb_download_request1");
			
			} else {
				Logger.info(logTag, "requestNativeAddDownload1, reach max count");
			}
		}
	}
	
	/**
	 * Download slots reach only a DFDownloadPage. Null goes out on hide or when canShowAds fails.
	 */
	private void showDownload1Ad(NativeAd nativeAd) {
		BrowserHelper.checkUiThread();
		
		if (activity instanceof DFDownloadPage) {
			
			DFDownloadPage page = ((DFDownloadPage)activity);
			
			if (canShowAds() && nativeAd != null) {
				page.onNativeAdLoaded(nativeAd);
				
			} else {
				page.onNativeAdLoaded(null);
			}
		}
	}
	
	private void clearDownload1Ad() {
		Logger.info(logTag, "clearNativeAdDownload1");

		download1AdCount = 0;
		
		if (download1NativeAd != null) {
			download1NativeAd.destroy();
			download1NativeAd = null;
		}
		
		handler.removeMessages(MSG_REQUEST_ND_D1);
	}
	
	/**
	 * Same flow as the bookmark listener, using the second download slot's field, counter and
	 * message.
	 */
	private class Download2AdListener implements AdListener {

		@Override
		public void onAdClicked(Ad ad) {
			Logger.info(logTag, "download2 onAdClicked");
			Analytics.onEvent(activity, "fb_download_click2");
		}

		@Override
		public void onAdLoaded(Ad ad) {
			Logger.info(logTag, "download2 onAdLoaded");
			showDownload2Ad(download2NativeAd);
			Analytics.onEvent(activity, "fb_download_loaded2");
			download2NativeAd = null;
			download2AdCount = 0;
		}

		@Override
		public void onError(Ad ad, AdError error) {
			Logger.info(logTag, "download2 onError, error: " + error.getErrorMessage());
			download2NativeAd = null;
			// retry later
			handler.sendEmptyMessageDelayed(MSG_REQUEST_ND_D2, 45000);
		}
	}
	
	/**
	 * Runs the same guard sequence as the other slots, in the same order, with the second download
	 * slot's state.
	 */
	private void loadDownload2Ad(int delay) {
		Logger.info(logTag, "requestNativeAddDownload2");

		if (Build.VERSION.SDK_INT < 9) {
			Logger.warn(logTag, "requestNativeAddDownload2, native ads only for api 9+, skip");
			return;
		}

		if (!canShowAds()) {
			Logger.warn(logTag, "requestNativeAddDownload2, no need to show native ad, skip");
			return;
		}
		
		if (activity.isFinishing()) {
			Logger.warn(logTag, "requestNativeAddDownload2, activity is finishing, skip");
			return;
		}
		
		if (handler.hasMessages(MSG_REQUEST_ND_D2)) {
			Logger.warn(logTag, "requestNativeAddDownload2, msg is in queue, skip");
			return;
		}
		
		if (download2NativeAd != null) {
			Logger.warn(logTag, "requestNativeAddDownload2, native ad loading, skip");
			return;
		}
		
		if (delay > 0) {
			Logger.warn(logTag, "requestNativeAddDownload2, delay="+delay);
			handler.sendEmptyMessageDelayed(MSG_REQUEST_ND_D2, delay);
			return;
			
		} else {
			
			if (download2AdCount < MAX_LOAD_COUNT) {
				Logger.info(logTag, "requestNativeAddDownload2, load ad, count: " + download2AdCount);
				++download2AdCount;
				
				download2NativeAd = new NativeAd(activity, "YOUR_FACEBOOK_PLACEMENT_ID_DOWNLOAD2");
				download2NativeAd.setAdListener(new Download2AdListener());
				download2NativeAd.loadAd();
				
				Analytics.onEvent(activity, "fb_download_request2");
			
			} else {
				Logger.info(logTag, "requestNativeAddDownload2, reach max count");
			}
		}
	}
	
	/**
	 * Like slot 1, only a DFDownloadPage receives this slot, with null sent when canShowAds fails
	 * or on hide.
	 */
	private void showDownload2Ad(NativeAd nativeAd) {
		BrowserHelper.checkUiThread();
		
		if (activity instanceof DFDownloadPage) {
			
			DFDownloadPage page = ((DFDownloadPage)activity);
			
			if (canShowAds() && nativeAd != null) {
				page.onNativeAdRemoved(nativeAd);
				
			} else {
				page.onNativeAdRemoved(null);
			}
		}
	}
	
	/**
	 * Clearing slot 2 leaves slot 1 untouched; clearAllAds resets both.
	 */
	private void clearDownload2Ad() {
		Logger.info(logTag, "clearNativeAdDownload2");

		download2AdCount = 0;
		
		if (download2NativeAd != null) {
			download2NativeAd.destroy();
			download2NativeAd = null;
		}
		
		handler.removeMessages(MSG_REQUEST_ND_D2);
	}
}
