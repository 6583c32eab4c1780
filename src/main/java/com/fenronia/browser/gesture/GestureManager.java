/*
 * Keeps the process-wide set of gestures in static state shared by every caller: a GestureLibrary
 * backed by a file in the app's files directory, plus an id map, an action map and an id-sorted
 * list of BoatGesture objects. loadLibrary builds these once. If the file exists, it reads the
 * gestures back from it and fetches each gesture's details through BookmarkContract. Otherwise it
 * copies a bundled raw resource into the file and writes the details to the content provider.
 * Recognizer predictions pass through filterPredictions to pick matching gestures, and
 * executeAction turns the chosen one into a browser command on BrowserActivity. Action ids encode
 * their type by numeric range, which normalizeType, getPresetUrl, getPresetWeight and
 * getActionLabel decode.
 */
package com.fenronia.browser.gesture;

import android.content.Context;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.Prediction;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.Toast;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.view.BoatWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class GestureManager {
	
	/**
	 * Upper bound that canAddGesture checks against the list size.
	 */
	static public int maxGestureCount = 15;
	/**
	 * Given in dp. It is multiplied by the display density only on the loadLibrary call that
	 * creates the library.
	 */
	static public float scaledThreshold = 100;
	static public float defaultWidth = 2.0f;
	static public float defaultScore = 2.0f;
	static public float maxScoreGap = 4.0f;
	static public float defaultSpacing = 40;
	static public float defaultRatio = 0.275f;
	static public int minGestureSizeDp = 35;
	static public float maxScoreDiff = 1.0f;
	static public float defaultDelta = 3.0f;
	
	/**
	 * Every action a gesture can be bound to, in the order getUnassignedActionIds reports them.
	 * Ids 1 to 4 are tab actions, and 100001 to 100018 are the browser actions that executeAction
	 * handles.
	 */
	public static final int[] ACTION_IDS = new int[] {
		1, 2, 3, 4, 100001, 100002, 100003, 100004, 100005, 100006,
		100007, 100008, 100009, 100010, 100011, 100012, 100013, 100014,
		100015, 100016, 100017, 100018
	};
	public static final int[] TAB_LABEL_RES = new int[] {
		R.string.close_tab, R.string.new_tab, R.string.pre_tab,
		R.string.next_tab
	};
	public static final float[] TAB_WEIGHTS = new float[] {
		3.5f, 2f, 3.5f, 3f
	};
	/**
	 * Indexed by actionId - 100001, so 100003 maps to R.string.bookmarks.
	 */
	public static final int[] ACTION_LABEL_RES = new int[] {
		R.string.back, R.string.forward, R.string.bookmarks, R.string.history,
		R.string.share, R.string.ua, R.string.exit_tip,
		R.string.homepage, R.string.theme_title, R.string.menu_view_download,
		R.string.menu_preferences, R.string.reload, R.string.fs_tips,
		R.string.active_tabs, R.string.menu, R.string.find_dot,
		R.string.screenshot, R.string.help
	};
	/**
	 * Indexed by actionId - 200001 for type 200000 presets, parallel to PRESET_URL_WEIGHTS.
	 */
	public static final String[] PRESET_URLS = new String[] {
		"http://www.facebook.com", "http://www.google.com"
	};
	public static final float[] PRESET_URL_WEIGHTS = new float[] {
		2f, 2f
	};

	private static GestureManager instance = null;
	private static GestureLibrary library = null;
	private static String GESTURE_FILE_PATH = "/gesture";
	/**
	 * Next free gesture id. It is set to one above the largest loaded id and bumped by addGesture.
	 */
	private static int nextId = Integer.MAX_VALUE;

	/**
	 * Lookup by gesture id. It is filled together with actionToGesture and gestures, so all three
	 * must be changed together.
	 */
	private static HashMap<Integer, BoatGesture> idToGesture = new HashMap<Integer,BoatGesture>();
	/**
	 * Holds one gesture per action id. A second gesture with the same action replaces the earlier
	 * entry here, while both stay in the list.
	 */
	private static HashMap<Integer, BoatGesture> actionToGesture = new HashMap<Integer,BoatGesture>();
	private static ArrayList<BoatGesture> gestures = new ArrayList<BoatGesture>();

	
	public static GestureLibrary loadLibrary(Context context) {
		if (library != null) {
			return library;
		}
		scaledThreshold *= context.getResources().getDisplayMetrics().density;
		idToGesture.clear();
		actionToGesture.clear();
		File file = new File(context.getFilesDir() + GESTURE_FILE_PATH);
		library = GestureLibraries.fromFile(file);
		// 8 方向敏感
		library.setOrientationStyle(8);
		// An existing file means gestures were saved before, so their details come from the
		// provider. Otherwise the bundled set seeds both the file and the provider. Load
		// exceptions are printed, and loading goes on with whatever entries the library holds.
		if (file != null && file.exists()) {
			 try {
                 library.load();
              } catch (Exception e) {
                   e.printStackTrace();
              }
			loadSavedGestures(context, library);
		} else {
			GestureLibrary presetLibrary = GestureLibraries.fromRawResource(context, R.raw.gestures);
			try {
				presetLibrary.load();
	        } catch (Exception e) {
	           e.printStackTrace();
	        }
			loadPresets(context, presetLibrary);
			// Persists the entries that loadPresets copied in, so the next start takes the
			// saved-file branch.
			library.save();
		}
		
		return library;
	}
	
	public static int getNextId() {
		return nextId;
	}
	
	/**
	 * Registers each bundled entry and copies its strokes into the file library under the id
	 * alone. Example: entry "3,100003" gets type 100000, the default score 2.0 and the bookmarks
	 * label, and is stored under the name "3". Entries whose action part is zero or below are
	 * copied under that action number and get no BoatGesture.
	 */
	private static void loadPresets(final Context context, GestureLibrary presetLibrary) {
		int maxId = 0;
		for (String name : presetLibrary.getGestureEntries()) {
			Logger.e("gestures", "loadPresetGestures name = " + name);
			// 名称格式为 "id,actionId"
			String[] ids = name.split(",");
			Gesture gesture = presetLibrary.getGestures(name).get(0);
			int actionId = Integer.parseInt(ids[1]);
			if (actionId > 0) {
				int id = Integer.parseInt(ids[0]);
				maxId = id > maxId ? id : maxId;
				int type = normalizeType(actionId);
				String url = getPresetUrl(actionId, type);
				float score = getPresetWeight(actionId, type);
				String label = getActionLabel(context, actionId, type, url);
				// The fifth argument is what getLabel returns and the last is what getUrl returns.
				// executeAction opens getLabel as the page for URL types and shows getUrl in the
				// tip.
				BoatGesture boatGesture = new BoatGesture(context, gesture, id, actionId, url, score, type, label);
				gestures.add(boatGesture);
				idToGesture.put(id, boatGesture);
				actionToGesture.put(actionId, boatGesture);
				addGestures(ids[0], presetLibrary.getGestures(name));
			} else {
				library.addGesture(ids[1], gesture);
			}
		}
		// One above the largest preset id; for example, ids 1 to 6 give 7.
		nextId = maxId + 1;
		sortGestures();
		// Writes every registered preset to the provider off the main thread, stamping each with
		// the current time as last-used.
		new Thread() {
			
			@Override
			public void run() {
				for (int i = 0; i < gestures.size(); i++) {
					BoatGesture gesture = gestures.get(i);
					gesture.setLastUsed(new Date().getTime());
					BookmarkContract.addGesture(context.getContentResolver(),
							gesture.getId(), gesture.getActionId(), gesture.getLabel(),
							gesture.getType(), gesture.getScore());
				}
			}
		}.start();
	}
	
	private static void addGestures(String name, ArrayList<Gesture> gestureList) {
		for (int i = 0; i < gestureList.size(); i++) {
			Gesture gesture = gestureList.get(i);
			library.addGesture(name, gesture);
		}
		
	}
	
	/**
	 * Rebuilds the in-memory gestures from the file's entries, whose names are plain ids. Action
	 * id, score, type, text and last-used time come from the provider row for that id. An entry
	 * with no row stays in the library but is not registered, though it still counts toward
	 * nextId.
	 */
	private static void loadSavedGestures(Context context,
			GestureLibrary library) {
		int maxId = 0;
		for (String name : library.getGestureEntries()) {
			int id = Integer.parseInt(name);
			maxId = id > maxId ? id : maxId;
			Gesture gesture = library.getGestures(name).get(0);
			Cursor cursor = BookmarkContract.getGestureActions(context.getContentResolver(), id);
			if (cursor != null && cursor.moveToFirst()) {
				String label = cursor.getString(6);
				int actionId = cursor.getInt(2);
				float score = cursor.getFloat(7);
				int type = cursor.getInt(5);
				// The provider's text column becomes the fifth constructor argument and the
				// action's resolved label the last, in the same order addGesture uses.
				String url = getActionLabel(context, actionId, type, label);
				long lastUsed = cursor.getLong(3);
				BoatGesture boatGesture = new BoatGesture(context, gesture, id, actionId, label, score, type, url);
				boatGesture.setLastUsed(lastUsed);
				idToGesture.put(id, boatGesture);
				actionToGesture.put(actionId, boatGesture);
				gestures.add(boatGesture);
			}
			// Closed whether or not a row was found.
			if (cursor != null) {
				cursor.close();
			}
		
		}
		nextId = maxId + 1;
		sortGestures();
	}

	/**
	 * Loads lazily on first use. The returned list is the shared one, so callers see later
	 * additions and removals.
	 */
	public static ArrayList<BoatGesture> getGestures(Context context) {
		if (library == null) {
			loadLibrary(context);
		}
		return gestures;
	}
	
	/**
	 * Only type 200000 has a preset URL; for example, actionId 200002 reads index 1. Other types
	 * give null.
	 */
	public static String getPresetUrl(int actionId, int type) {
		switch (type) {
			case 200000:
				return PRESET_URLS[actionId - 200000 - 1];
		}
		return null;
		
	}
	
	/**
	 * Type 0 reads TAB_WEIGHTS at actionId - 1, so action 3 gives 3.5, and type 200000 reads
	 * PRESET_URL_WEIGHTS. Any other type keeps defaultScore.
	 */
	public static float getPresetWeight(int actionId, int type) {
		float score = defaultScore;
		switch (type) {
			case 0:
				score = TAB_WEIGHTS[actionId - 1];
				break;
			case 200000:
				score = PRESET_URL_WEIGHTS[actionId - 200000 - 1];
				break;
		}
		return score;
	}
	
	/**
	 * Tab and browser actions take their string from the resource tables, offset by the type, so
	 * action 2 gives R.string.new_tab. URL types return the url argument as it is, and other types
	 * give null.
	 */
	public static String getActionLabel(Context context, int actionId, int type, String url) {
		Logger.e("gestures", "getLabelGesture actionId = " + actionId + " type = "
				+ type + " url = " + url);
		String label = null;
		switch (type) {
			case 0:
				label = context.getResources().getString(TAB_LABEL_RES[actionId - type - 1]);
				break;
			case 100000:
				label = context.getResources().getString(ACTION_LABEL_RES[actionId - type - 1]);
				break;
			case 200000:
			case 300000:
				return url;
		}
		return label;
	}
	
	/**
	 * Maps an action id to the base of its range by checking from the highest bound down; for
	 * example, 100007 gives 100000 and 4 gives 0. Ids from -999 to -1 give -1000, and lower ones
	 * give -2000.
	 */
	public static int normalizeType(int actionId) {
		if (actionId > 300000) {
			return 300000;
		} else if (actionId > 200000) {
			return 200000;
		} else if (actionId > 100000) {
			return 100000;
		} else if (actionId >= 0) {
			return 0;
		} else if (actionId > -1000) {
			return -1000;
		} 
		return -2000;
	}
	
	public static BoatGesture getById(int id) {
		return idToGesture.get(id);
	}
	
	public static BoatGesture getByAction(int actionId) {
		return actionToGesture.get(actionId);
	}

	/**
	 * Registers a new gesture in the three in-memory structures and advances nextId. The
	 * GestureLibrary is not touched here. The label is resolved from the action in the same way
	 * loadPresets does it.
	 */
	public static BoatGesture addGesture(Context context, Gesture gesture,
			int id, int actionId, String url, int type, float score) {
		String label = getActionLabel(context, actionId, type, url);
		BoatGesture boatGesture = new BoatGesture(context, gesture, id, actionId, url, score, type, label);
		idToGesture.put(id, boatGesture);
		actionToGesture.put(actionId, boatGesture);
		gestures.add(boatGesture);
		sortGestures();
		nextId++;
		return boatGesture;
	}
	
	/**
	 * Unlike addGesture, this also removes the library entry named by the id and saves the file at
	 * once.
	 */
	public static void removeGesture(BoatGesture gesture) {
		idToGesture.remove(gesture.getId());
		actionToGesture.remove(gesture.getActionId());
		gestures.remove(gesture);
		library.removeEntry(String.valueOf(gesture.getId()));
		library.save();
	}
	
	/**
	 * Orders by ascending id. Both load paths and addGesture call it after changing the list.
	 */
	private static void sortGestures() {
		Collections.sort(gestures, new Comparator() {
			
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareIds((BoatGesture) lhs, (BoatGesture) rhs);
			}
			
			public int compareIds(BoatGesture lhs, BoatGesture rhs) {
				return lhs.getId() - rhs.getId();
			}
		});
	}

	public static boolean canAddGesture() {
		return gestures.size() < maxGestureCount;
	}
	
	/**
	 * Collects, in ACTION_IDS order, every action with no entry in actionToGesture, then copies
	 * them into a plain int array.
	 */
	public static int[] getUnassignedActionIds() {
		ArrayList<Integer> actionIDs = new ArrayList<Integer>();
		for (int i = 0; i < ACTION_IDS.length; i++) {
			BoatGesture gesture = getByAction(ACTION_IDS[i]);
			if (gesture == null) 
				actionIDs.add(ACTION_IDS[i]);
		}
		int[] actionIDs2 = new int[actionIDs.size()];
		for (int i = 0; i < actionIDs.size(); i++) {
			actionIDs2[i] = actionIDs.get(i);
		}
		return actionIDs2;
	}

	/**
	 * Both sides of the bounding box must reach minGestureSizeDp converted to pixels and truncated
	 * to int. At density 2.0 that is 70 px, so a 120x60 stroke fails.
	 */
	public static boolean isValidSize(Context context, RectF r) {
		int w = (int) (r.right - r.left);
		int h = (int) (r.bottom - r.top);
		Logger.e("gestures", "isGestureRectValidate r = " + r.toString()
				+ " width = " + w + " height = " + h);
		int minSize = (int) (context.getResources().getDisplayMetrics().density
				* GestureManager.minGestureSizeDp);
		return w >= minSize && h >= minSize;
	}

	/**
	 * Walks the predictions in the order given and keeps those that have a non-negative numeric
	 * name, a registered gesture and a score at or above that gesture's own threshold. Each kept
	 * score may sit at most maxScoreDiff below the one kept before it. Example with thresholds of
	 * 2.0: scores 5.2, 4.6 and 3.2 keep the first two and drop 3.2, since 4.6 - 3.2 = 1.4.
	 */
	public static ArrayList<BoatGesture> filterPredictions(ArrayList<Prediction> predictions) {
		ArrayList<BoatGesture> data = new ArrayList<BoatGesture>();
		float lastScore = 0;
		for (int i = 0; i < predictions.size(); i++) {
			int id = Integer.valueOf(predictions.get(i).name);
			//跳过无用的
			if (id < 0) {
				continue;
			}
			//分数不够的也不要
			float score = (float) predictions.get(i).score;
			BoatGesture gesture = getById(id);
			if (gesture == null || score < gesture.getScore())
				continue;
			//两个分数差太大的不要
			if (lastScore == 0 || lastScore - score <= maxScoreDiff) {
				lastScore = score;
				data.add(gesture);
			}
		}
		return data;
		
	}

	/**
	 * URL types open the gesture's getLabel text in the active web view, and every other type
	 * dispatches on the action id. Afterwards the action is logged and, if gesture tips are
	 * enabled, a long toast shows getUrl.
	 */
	public static void executeAction(BrowserActivity activity, BoatGesture gesture) {
		int type = gesture.getType();
		if (type == 300000 || type == 200000) {
			activity.loadUrl(activity.getActiveWebView(), gesture.getLabel());
		} else {
			switch (gesture.getActionId()) {
				case 1:
					activity.closeCurrentTab();
					break;
				case 2:
					activity.openNewTab("gesture");
					break;
				case 3:
					activity.switchTab(true);
					break;
				case 4:
					activity.switchTab(false);
					break;
				case 100001:
					BoatWebView webView = activity.getCurrentWebView();
					if (webView != null && webView.canGoBack()) {
						webView.goBack();
					}
					break;
				case 100002:
					webView = activity.getCurrentWebView();
					if (webView != null && webView.canGoForward()) {
						webView.goForward();
					}
					break;
				case 100003:
					activity.showBookmarks();
					break;
				case 100004:
					activity.showHistory();
					break;
				case 100005:
					webView = activity.getCurrentWebView();
					if (webView != null) {
						BookmarkContract.shareWithSubject(activity,
								webView.getUrl(),
								webView.getTitle(),
								activity.getText(R.string.choosertitle_sharevia)
										.toString());
					}
					break;
				case 100006:
					activity.openPreferences("user_agent", null);
					break;
				case 100007:
					if (BrowserSettings.getInstance().isPromptWhenExit()) {
						activity.showExitConfirm();
					} else {
						activity.exitBrowser();
					}
					break;
				case 100008:
					activity.loadHomepage();
					break;
				case 100009:
					activity.showThemes();
					break;
				case 100010:
					activity.showDownloads((Uri) null);
					break;
				case 100011:
					activity.openPreferences(null, null);
					break;
				case 100012:
					webView = activity.getActiveWebView();
					if (webView == null) {
						// Returning here skips the log line and the tip toast below.
						return;
					}
					// The same action stops a page that is loading and reloads one that is not.
					if (activity.isPageLoading()) {
						activity.stopLoading(true);
					} else {
						activity.reloadPage();
					}
					break;
				case 100013:
					if (activity.isFullScreen()) {
						activity.exitFullScreen(true);
					} else {
						activity.enterFullScreen(true);
					}
					break;
				case 100014:
					if (activity.isFullScreen()) {
						activity.setFullScreen(false, false);
					}
					activity.showActiveTabs();
					break;
				case 100015:
					activity.showMenu(true);
					break;
				case 100016:
					activity.showFind();
					break;
				case 100017:
					activity.takeScreenshot();
					break;
				case 100018:
					activity.showHelp(0);
					break;
			}
		}
		Logger.e("gestures", "onGestureAction gestureId = "
				+ gesture.getId()
				+ " actionId = "
				+ gesture.getActionId()
				+ " label = " + gesture.getUrl());
		
		if (BrowserSettings.getInstance().isGestureTips()) {
			activity.showToast(activity.getString(R.string.gesture_tips)
					+ ": " + gesture.getUrl(), Toast.LENGTH_LONG);
		}
	}
	
}
