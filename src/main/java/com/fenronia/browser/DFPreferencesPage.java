/*
 * Settings screen built as a stack of up to six pages inside one ViewAnimator: a main menu, a
 * category list of preference rows, and detail pages for choices, a download folder, the homepage
 * and text zoom. Each page is created lazily the first time it is needed and takes the next free
 * animator index from pageCount, so page indices follow visit order. A row click opens a detail
 * page, and the Done button (onRightClick) writes the edited value to BrowserSettings or the
 * default SharedPreferences and then steps back; switch rows are written as soon as they toggle.
 * When the intent extras name a recognized key, the activity opens straight on that one detail
 * page and returns a result instead of navigating. onPause reloads BrowserSettings from
 * SharedPreferences so that direct preference writes reach the settings singleton.
 */
package com.fenronia.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.gesture.GestureActivity;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.ChoiceListAdapter;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.FilePickerDialog;
import com.fenronia.browser.widget.PopupDialog;
import com.fenronia.browser.widget.PreferenceListAdapter;
import com.fenronia.browser.widget.PromptDialog;
import com.fenronia.browser.widget.SettingsMenuAdapter;
import com.fenronia.browser.widget.YesOrNoButton;

import java.util.ArrayList;

/**
 * The title bar, the left and right buttons and the content container come from BaseBarActivity;
 * this class adds its page animator to that container and answers onLeftClick and onRightClick.
 */
public class DFPreferencesPage extends BaseBarActivity {

    // preference item types
    private static final int PREF_TYPE_SWITCH = 0;      // switch button
    /**
     * Choice rows store the selected position in the label array, not the stored value; saveChoice
     * maps that position back to a value or a setter call.
     */
    private static final int PREF_TYPE_CHOICE = 1;      // choice list
    /**
     * The path row keeps the folder as a String and is written under its own key when Done is
     * pressed on the folder page.
     */
    private static final int PREF_TYPE_PATH = 2;        // choose storage dir
    /**
     * Prompt rows carry two values, a default flag and a URL string, and open the homepage editor
     * page.
     */
    private static final int PREF_TYPE_PROMPT = 3;      // edit box
    /**
     * Rows of this type open the confirm dialog through showClearConfirm, which picks its prompt
     * text from the item key; createResetItem builds one of these.
     */
    private static final int PREF_TYPE_ANOUNCE = 4;     // just anounce message
    /**
     * Used by the gesture row; a click starts GestureActivity and waits for no result.
     */
    private static final int PREF_TYPE_START = 5;       // start an activity
    /**
     * Seek bar rows hold a zoom index rather than a percent; the text scaling page converts it for
     * display.
     */
    private static final int PREF_TYPE_SEEKBAR = 6;     // show seek bar

    // preference group layers
    private static final int GROUP_MAIN = 0;      // first
    /**
     * The three values mark a row's place in its list: each list built in this class gives
     * GROUP_MAIN to its first row, GROUP_EXTRA to its last and GROUP_SUB to those between. The
     * same numbers double as category ids in showCategory and as main menu rows 0 to 2.
     */
    private static final int GROUP_SUB  = 1;      // second
    private static final int GROUP_EXTRA = 2;     // third

    /**
     * internal data structure to hold preference data.
     */
    public static class PreferenceItem {
        /**
         * Switch and choice values are written back under this key unless setSwitchValue or
         * saveChoice maps the key to a BrowserSettings setter; the gesture row has a null key.
         */
        public String key;                 // key for preference
        /**
         * List rows set it to true, except cache2sd, which follows the external storage state;
         * items built from intent extras leave it at the default false.
         */
        public boolean enabled;            // the preference entity can work or not
        /**
         * One of the PREF_TYPE_* constants; onSubItemClick switches on it to decide which page
         * opens.
         */
        public int type;                   // switch/list/path/edittext/action

        /**
         * Resource string shown in the row, and also used as the bar title when the row opens a
         * detail page.
         */
        public String title;               // title text
        /**
         * Switch rows keep a Boolean equal to their value, choice rows the label of the chosen
         * position (null when choiceLabel finds none), the seek bar row a percent text ending in
         * "%"; path, prompt and start rows keep null.
         */
        public Object summary;             // summary text, String or Boolean

        /**
         * String-array resource of the labels shown on the choice page; 0 for every type that
         * shows no choices.
         */
        public int choicesRes;             // resource id
        /**
         * Layout by type: switch [Boolean], choice [Integer position], path [String folder],
         * prompt [Boolean useDefault, String url], seek bar [Integer zoom index]; null for start
         * and announce rows. Save paths clear the list and add new entries, so the size stays the
         * same after each save.
         */
        public ArrayList<Object> values;   // content is String, Boolean or Integer

        /**
         * Position marker within the list, one of the GROUP_* values.
         */
        public int group;                  // used to add separator between preference items.
    }

    /**
     * Children are inserted at the index taken from pageCount, so child order follows creation
     * order, not the page numbers in the section headings; the subclass made in initContent
     * records previousDisplayedChild on each switch.
     */
    private ViewAnimator viewFlipper;      // may hold 6 data pages

    /**
     * applyAnimations pairs these: forward navigation uses the right-to-left pair, going back uses
     * the left-to-right pair.
     */
    private Animation animLeftToRightIn;   // next page --> previous page
    private Animation animRightToLeftIn;   // previous page --> next page
    private Animation animLeftToRightOut;  // animation for next-out
    private Animation animRightToLeftOut;  // animation for previous-out

    /**
     * Drawn at the right end of the homepage editor's two option labels to mark the active one;
     * reloaded by styleHomepageView and applyTheme.
     */
    private Drawable checkedIcon;          // selected icon
    private Drawable uncheckedIcon;        // unselected icon

    /**
     * Assigned in applyTheme; showHomepageEditor swaps the edit box between these two when the
     * default option is switched.
     */
    private Drawable focusedEditBg;        // focused edit box background
    private Drawable disabledEditBg;       // disabled edit box background

    /**
     * Loaded by styleFolderView even before the folder page exists, and placed at the right of the
     * path label each time the label text is set.
     */
    private Drawable folderIcon;           // icon in folder chooser

    /**
     * When false, applyAnimations clears both animations so page switches happen at once.
     */
    private boolean animationsEnabled = true;  // default is on

    /**
     * Each method that creates a page takes pageCount++ as that page's index; opening the main
     * list, then a category, then a choice list gives indices 0, 1 and 2, and a later homepage
     * page would get 3.
     */
    private int pageCount = 0;             // next view index in viewFlipper
    /**
     * Each page index stays -1 until its page is created; the displayed child index is never
     * negative, so comparisons in onRightClick and navigateBack do not match a page that does not
     * exist yet.
     */
    private int mainPageIndex = -1;        // 1st layer - main
    private int subPageIndex = -1;         // 2nd layer - sub
    private int choicePageIndex = -1;      // 3rd layer - 1st group
    private int folderPageIndex = -1;      // 3rd layer - 2nd group
    private int homepagePageIndex = -1;    // 3rd layer - 3rd group
    private int textScalePageIndex = -1;   // 3rd layer - 4th group
    /**
     * Written by the animator override just before each switch; navigateBack reads it to tell
     * whether the choice page was opened from the main menu (clear data) or from a category.
     */
    private int previousDisplayedChild = -1;   // child displayed before the current one

    /**
     * Sent as "need_refresh" by finishWithResult and then cleared; set when the text encoding or
     * user agent is saved and when preferences are reset.
     */
    private boolean needRefresh = false;       // flag returned to the caller
    /**
     * Sent as "reset_to_default"; set only by the reset confirmation in applyClearAction.
     */
    private boolean resetToDefault = false;    // flag returned to the caller
    /**
     * Sent as "history_cleared"; set when history is cleared through either the confirm dialog or
     * the clear data page.
     */
    private boolean historyCleared = false;

    //------------------------------------
    //  Data page #1, main list
    //------------------------------------
    private ListView mainList;
    /**
     * Rows of category 0, not the main menu rows, which come from SettingsMenuAdapter; built once
     * and kept, so values saved through this page stay visible when the category is reopened.
     */
    private ArrayList<PreferenceItem> mainItems;
    /**
     * Supplies the main menu rows; onMainItemClick treats positions 0 to 5 as fixed entries and
     * casts the items of rows 0 to 2 to String titles.
     */
    private SettingsMenuAdapter mainAdapter;

    //------------------------------------
    //  Data page #2, sub list
    //------------------------------------
    private ListView subList;
    /**
     * Rows of category 1, with category 2 in securityItems; each list is built once and then
     * reused.
     */
    private ArrayList<PreferenceItem> browsingItems;
    private ArrayList<PreferenceItem> securityItems;
    /**
     * One adapter shared by all three categories; showCategory swaps its data, so
     * getItem(position) resolves against the category shown last.
     */
    private PreferenceListAdapter subAdapter;

    //------------------------------------
    //  Data page #3, choice list
    //------------------------------------
    private ListView choiceList;
    /**
     * Shared by the single-choice and multi-choice uses; its pending index records what opened it:
     * a sub-list position, main row 3 for clear data, or -1 in result mode.
     */
    private ChoiceListAdapter choiceAdapter;
    /**
     * The order must match the index cases in applyClearSelections: 0 history, 1 cache, 2 cookies,
     * 3 form data, 4 geolocation, 5 passwords.
     */
    private CharSequence[] clearDataLabels;

    //------------------------------------
    //  Data page #4, folder chooser
    //------------------------------------
    private LinearLayout folderView;
    /**
     * Row being edited on the folder page; set by onSubItemClick and cleared once Done saves it.
     */
    private PreferenceItem pendingFolderItem;
    /**
     * Created on the first open and reused afterwards by resetting its mode and start path.
     */
    private FilePickerDialog folderDialog;

    //------------------------------------
    //  Data page #5, edit box
    //------------------------------------
    private LinearLayout homepageView;
    /**
     * Homepage row being edited, set from either the sub list or the launch extras, and cleared by
     * Done.
     */
    private PreferenceItem pendingHomepageItem;
    /**
     * True while the default option is chosen; changed by the two option rows and by touching the
     * edit box, and saved with the URL on Done.
     */
    private boolean homepageIsDefault = true;

    //------------------------------------
    //  Data page #6, text scaling
    //------------------------------------
    private ScrollView textScalingView;
    /**
     * Shows a fixed sample sentence so the zoom can be previewed before it is saved.
     */
    private WebView previewWebView;
    private TextView percentLabel;
    /**
     * Its progress holds the zoom index in the range 0 to 30, not a percent.
     */
    private SeekBar textScaleSeekBar;
    /**
     * Set when the text scaling page opens; Done writes the seek bar progress into it.
     */
    private PreferenceItem pendingTextZoomItem;

    //------------------------------------
    //  Util objects
    //------------------------------------
    private boolean launchedForResult;
    /**
     * Item built from the extras in result mode; Done saves a single choice into it instead of
     * into a sub-list row.
     */
    private PreferenceItem launchItem;
    /**
     * One dialog reused for every clear or reset prompt; setContent replaces its text and
     * listeners on later uses.
     */
    private PromptDialog confirmDialog;
    private PreferenceItem pendingClearItem; // identify the item we need clear data

    /**
     * Used for the plugin warning; ensurePopupDialog builds it once and swaps its params
     * afterwards.
     */
    private PopupDialog popupDialog;

    /**
     * handle on/off button toggle in sub or choice page. ({@link #PREF_TYPE_SWITCH} item)
     */
    private YesOrNoButton.OnStatusChangedListener toggleListener = new YesOrNoButton.OnStatusChangedListener() {

        // The button sits in a list row, so its parent is the row view; getPositionForView on the
        // list now displayed turns that row into the item index.
        @Override
        public void onStatusChanged(View button, Boolean status) {
            View parent = (View) button.getParent();

            // Stays -1 when neither list is displayed, and nothing is saved.
            int index = -1;
            if (subPageIndex == viewFlipper.getDisplayedChild()) {
                index = subList.getPositionForView(parent);
            } else if (choicePageIndex == viewFlipper.getDisplayedChild()) {
                index = choiceList.getPositionForView(parent);
            }

            // getPositionForView also returns -1 when the view is not a row of that list, so such
            // toggles are dropped as well.
            if (-1 != index) {
                setSwitchValue(index, status.booleanValue());
            }
        }
    };

    /**
     * handles delayed messages
     */
    private Handler messageHandler = new Handler() {

        // Messages are posted by sendDelayedMessage; what selects the action and obj or arg1
        // carries its argument.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Posted by showHomepageEditor 300 ms after the custom option becomes active.
            case 0:
                // show keyboard
                Object keyboard = msg.obj;
                // obj must be the EditText to focus; any other object is ignored.
                if ((null != keyboard) && (keyboard instanceof EditText)) {
                    EditText editText = (EditText) keyboard;
                    showKeyboard(editText);
                }
                break;
            // Switches to page arg1; the bound check drops a request for a page index not yet
            // added.
            case 1:
                int index = msg.arg1;
                if (null != viewFlipper && index < viewFlipper.getChildCount()) {
                    viewFlipper.setDisplayedChild(index);
                }
                break;
            default:
                break;
            }
        }
    };

    /*********************************************************************
     ******************************* Settings ****************************
     *********************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserSettings.getInstance().updateDisplayScaleIfLarge(this);
    }

    /**
     * initialize widgets
     */
    @Override
    public void initContent() {
        super.initContent();

        // Overriding setDisplayedChild captures the outgoing child before every switch, whether it
        // comes from a click, the handler or navigateBack.
        viewFlipper = new ViewAnimator(this) {
            @Override
            public void setDisplayedChild(int whichChild) {
                previousDisplayedChild = super.getDisplayedChild();
                super.setDisplayedChild(whichChild);
            }
        };

        // The extras choose the mode: a recognized "key" opens one detail page and returns a
        // result, while no extras or an unknown key show the main menu.
        Bundle data = getIntent().getExtras();
        PreferenceItem item = (null == data) ? null : buildItemFromExtras(data);
        // Main menu mode: only the Back button is active, with the right button passed id 0 and
        // disabled.
        if (null == item) {
            launchedForResult = false;
            setTitleRes(R.string.menu_preferences);
            ensureMainList();
            setButtons(R.string.back, true, 0, false);
        } else {
            // Result mode: the detail page is the first page created, so it gets index 0, and Back
            // or Done finish the activity.
            launchedForResult = true;
            launchItem = item;
            switch (item.type) {
            case PREF_TYPE_CHOICE:
                // Choice items from extras hold the current position; -1 is passed as the pending
                // index because no sub-list row owns this page.
                int selected = ((Integer) (item.values.get(0))).intValue();
                setTitleText(item.title);
                showChoices(-1, getResources().getTextArray(item.choicesRes), selected);
                setButtons(R.string.back, true, R.string.done, true);
                break;
            case PREF_TYPE_PROMPT:
                // Prompt items from extras carry [false, url], so the editor opens on the custom
                // option with the given or fallback URL, without the delayed keyboard since edit
                // is false.
                homepageIsDefault = ((Boolean) (item.values.get(0))).booleanValue();
                String homepage = (String) (item.values.get(1));
                setTitleText(item.title);
                ensureHomepageView();
                showHomepageEditor(homepageIsDefault, homepage, false);
                pendingHomepageItem = item;
                setButtons(R.string.back, true, R.string.done, true);
                break;
            // buildItemFromExtras returns only choice or prompt items, so this branch repeats the
            // main menu setup for any other type.
            default:
                launchedForResult = false;
                launchItem = null;
                setTitleRes(R.string.menu_preferences);
                ensureMainList();
                setButtons(R.string.back, true, 0, false);
                break;
            }
        }

        // Adding the first page at index 0 moves the animator's index one past it (the host's
        // ViewAnimator does so), so the first page is selected again before it is shown.
        viewFlipper.setDisplayedChild(0);

        // The animator fills the base content container, so each page is laid out inside the full
        // content area.
        content.addView(viewFlipper, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // No animation is attached to the animator until applyAnimations runs, so the setup
        // switches above happen without one.
        loadAnimations();
    }

    /**
     * first layer : main list
     */
    private void ensureMainList() {

        // The list, its click handler and its page index are created once; later calls only make
        // sure the adapter exists.
        if (null == mainList) {
            mainList = new ListView(this);
            mainList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onMainItemClick(parent, view, position, id);
                }
            });
            // In main menu mode this is 0, since the main list is the first page created.
            mainPageIndex = pageCount++;
            viewFlipper.addView(mainList, mainPageIndex,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            // style main list page
            styleMainList(ThemeManager.getInstance().getCurrentTheme());
        }

        // The adapter gets the current theme before it is attached, so its first rows are drawn
        // themed.
        if (null == mainAdapter) {
            mainAdapter = new SettingsMenuAdapter(this);
            mainAdapter.applyTheme(ThemeManager.getInstance().getCurrentTheme());
            mainList.setAdapter(mainAdapter);
        }
    }

    /**
     * second layer : category list, sub list
     */
    private void showCategory(int cid) {
        // Created once with WRAP_CONTENT height; all three categories are shown in this one list.
        if (null == subList) {
            subList = new ListView(this);
            subList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onSubItemClick(parent, view, position, id);
                }
            });
            // In main menu mode this is usually 1, after the main list at 0.
            subPageIndex = pageCount++;
            viewFlipper.addView(subList, subPageIndex,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // style sub list page
            styleSubList(ThemeManager.getInstance().getCurrentTheme());
        }
        // Attaching toggleListener here is how the switch buttons in rows reach setSwitchValue.
        if (null == subAdapter) {
            subAdapter = new PreferenceListAdapter(this);
            subAdapter.setToggleListener(toggleListener);
            subAdapter.applyTheme(ThemeManager.getInstance().getCurrentTheme());
            subList.setAdapter(subAdapter);
        }

        // A cid outside 0 to 2 leaves data null, which is handed to the adapter as it is.
        ArrayList<PreferenceItem> data = null; // data source
        // Category ids match main menu rows 0 to 2: 0 gives mainItems, 1 browsingItems and 2
        // securityItems, each built on first use.
        switch (cid) {
        case GROUP_MAIN:
            buildMainItems();
            data = mainItems;
            break;
        case GROUP_SUB:
            buildBrowsingItems();
            data = browsingItems;
            break;
        case GROUP_EXTRA:
            buildSecurityItems();
            data = securityItems;
            break;
        default:
            break;
        }
        // The adapter receives the category id with its rows; navigateBack later reads
        // subAdapter.getCurrentPosition() and uses it both as a main row and as a category id.
        subAdapter.setData(cid, data);
        subAdapter.notifyDataSetChanged();
    }

    /**
     * build all items of the first category
     */
    private void buildMainItems() {
        // Values are read from BrowserSettings once, when the list is first built, and afterwards
        // changed only by this page's save paths.
        if (null == mainItems) {
            BrowserSettings settings = BrowserSettings.getInstance();
            Resources resource = getResources();
            mainItems = new ArrayList<PreferenceItem>();

            PreferenceItem item = null;

            // The stored search setting is a portal id, while the choice page needs a position in
            // the engine id list.
            item = new PreferenceItem();
            item.key = "search_portal_id";
            item.type = PREF_TYPE_CHOICE;
            item.enabled = true;
            item.group = GROUP_MAIN;
            item.choicesRes = R.array.search_engines_title;
            item.values = new ArrayList<Object>();
            // With ids {3, 7, 9} and portal id 7 the loop stops at engineIndex 1; an id missing
            // from the list runs it up to 3, which equals the length.
            int[] portalIds = settings.getSearchEngineIds(this);
            int engineIndex = 0;
            for (int id : portalIds) {
                if (id == settings.getSearchPortalId()) {
                    break;
                }
                engineIndex++;
            }
            // A portal id not found in the list is stored as -1 rather than as a position past the
            // end.
            if (engineIndex >= portalIds.length) {
                item.values.add(Integer.valueOf(-1));
            } else {
                item.values.add(Integer.valueOf(engineIndex));
            }
            item.title = resource.getString(R.string.pref_search_engine);
            // The summary indexes searchEngineNames by the portal id itself, not by engineIndex.
            item.summary = resource
                    .getString(BrowserSettings.searchEngineNames[settings.getSearchPortalId()]);
            mainItems.add(item);

            // Volume button setting is stored directly as the choice position.
            item = new PreferenceItem();
            item.key = "vol_settings";
            item.type = PREF_TYPE_CHOICE;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = R.array.vol_btn_action_choices;
            item.values = new ArrayList<Object>();
            int volSetting = settings.getVolSettings();
            item.values.add(Integer.valueOf(volSetting));
            item.title = resource.getString(R.string.vol_btn_action);
            item.summary = choiceLabel(item.choicesRes, volSetting);
            mainItems.add(item);

            // The gwt setting is also stored as the choice position, so no value array is needed.
            item = new PreferenceItem();
            item.key = "gwt";
            item.type = PREF_TYPE_CHOICE;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = R.array.pref_mobile_view_engine_choice;
            item.values = new ArrayList<Object>();
            int gwtIndex = settings.getGwtIndex();
            item.values.add(Integer.valueOf(gwtIndex));
            item.title = resource.getString(R.string.pref_gwt);
            item.summary = choiceLabel(item.choicesRes, gwtIndex);
            mainItems.add(item);


            // The gesture row has no key, values or summary; onSubItemClick starts GestureActivity
            // for it.
            item = new PreferenceItem();
            item.key = null;
            item.type = PREF_TYPE_START;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = null;
            item.title = resource.getString(R.string.gesture_setting);
            item.summary = null;
            mainItems.add(item);

            // The folder row starts with the current download directory as its only value and has
            // no summary.
            item = new PreferenceItem();
            item.key = "download_dir";
            item.type = PREF_TYPE_PATH;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(settings.getDownloadDir());
            item.title = resource.getString(R.string.pref_content_download_dir);
            item.summary = null;
            mainItems.add(item);

            // Homepage row values are [useDefault flag, URL], read as a pair by onSubItemClick.
            item = new PreferenceItem();
            item.key = "homepage";
            item.type = PREF_TYPE_PROMPT;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isUseDefaultHomepage()));
            item.values.add(settings.getHomepage());
            item.title = resource.getString(R.string.pref_content_homepage);
            item.summary = null;
            mainItems.add(item);

            // From here the switch rows keep the same Boolean in value and summary; setSwitchValue
            // updates both together.
            item = new PreferenceItem();
            item.key = "private_mode";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isPrivateMode()));
            item.title = resource.getString(R.string.pref_incognito_mode);
            item.summary = Boolean.valueOf(settings.isPrivateMode());
            mainItems.add(item);

            item = new PreferenceItem();
            item.key = "show_pinch_zoom_button";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isShowPinchZoomButton()));
            item.title = resource.getString(R.string.pref_content_show_pinch_zoom_button);
            item.summary = Boolean.valueOf(settings.isShowPinchZoomButton());
            mainItems.add(item);

            item = new PreferenceItem();
            item.key = "keep_screen_on";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isKeepScreenOn()));
            item.title = resource.getString(R.string.pref_keep_screen_on_title);
            item.summary = Boolean.valueOf(settings.isKeepScreenOn());
            mainItems.add(item);

            item = new PreferenceItem();
            item.key = "fullscreen_when_landscape";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isFullscreenWhenLandscape()));
            item.title = resource.getString(R.string.pref_fullscreen_when_land_title);
            item.summary = Boolean.valueOf(settings.isFullscreenWhenLandscape());
            mainItems.add(item);

            item = new PreferenceItem();
            item.key = "prompt_when_exit";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isPromptWhenExit()));
            item.title = resource.getString(R.string.pref_prompt_when_exit_title);
            item.summary = Boolean.valueOf(settings.isPromptWhenExit());
            mainItems.add(item);

            item = new PreferenceItem();
            item.key = "cache2sd";
            item.type = PREF_TYPE_SWITCH;
            // The row is disabled unless external storage is mounted at the moment the list is
            // built.
            item.enabled = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isCacheOnSdCard()));
            item.title = resource.getString(R.string.pref_cache_to_sd_title);
            item.summary = Boolean.valueOf(settings.isCacheOnSdCard());
            mainItems.add(item);

            // Last row of the category, so it gets GROUP_EXTRA.
            item = new PreferenceItem();
            item.key = "show_web_suggestion";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_EXTRA;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isShowWebSuggestion()));
            item.title = resource.getString(R.string.pref_web_suggestion);
            item.summary = Boolean.valueOf(settings.isShowWebSuggestion());
            mainItems.add(item);
        }
    }

    /**
     * build all items of the second category
     */
    private void buildBrowsingItems() {
        // Built once; some rows depend on platform support checks made at that moment.
        if (null == browsingItems) {
            BrowserSettings settings = BrowserSettings.getInstance();
            Resources resource = getResources();
            browsingItems = new ArrayList<PreferenceItem>();

            PreferenceItem item = null;

            // Exactly one text row is added: a zoom seek bar when supported, otherwise a text size
            // choice; either one is first in the list.
            if (AppUtils.isTextZoomSupported()) {
                item = new PreferenceItem();
                item.key = "text_zoom";
                item.type = PREF_TYPE_SEEKBAR;
                item.enabled = true;
                item.group = GROUP_MAIN;
                item.choicesRes = 0;
                item.values = new ArrayList<Object>();
                // Stored as an index; zoomIndexToPercent turns it into the percent shown in the
                // summary.
                int index = settings.getTextZoom();
                int percent = settings.zoomIndexToPercent(index);
                item.values.add(Integer.valueOf(index));
                item.title = resource.getString(R.string.pref_text_zoom);
                item.summary = String.valueOf(percent) + "%";
                browsingItems.add(item);
            } else {
                // The text size choice stores a value string, found by position in the values
                // array and mapped back by saveChoice.
                item = new PreferenceItem();
                item.key = "text_size";
                item.type = PREF_TYPE_CHOICE;
                item.enabled = true;
                item.group = GROUP_MAIN;
                item.choicesRes = R.array.pref_text_size_choices;
                item.values = new ArrayList<Object>();
                // The stored text size is turned into a String and looked up among the value
                // strings; the matching position selects its label.
                int index = choiceIndex(R.array.pref_text_size_values, settings.getTextSize().toString());
                item.values.add(Integer.valueOf(index));
                item.title = resource.getString(R.string.pref_text_size);
                item.summary = choiceLabel(R.array.pref_text_size_choices, index);
                browsingItems.add(item);
            }

            item = new PreferenceItem();
            item.key = "default_zoom";
            item.type = PREF_TYPE_CHOICE;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = R.array.pref_default_zoom_choices;
            item.values = new ArrayList<Object>();
            // Same lookup pattern: value string to position, position to label from the parallel
            // choices array.
            int zoomIndex = choiceIndex(R.array.pref_default_zoom_values, settings.getZoomDensity().toString());
            item.values.add(Integer.valueOf(zoomIndex));
            item.title = resource.getString(R.string.pref_default_zoom);
            item.summary = choiceLabel(R.array.pref_default_zoom_choices, zoomIndex);
            browsingItems.add(item);

            item = new PreferenceItem();
            item.key = "default_text_encoding";
            item.type = PREF_TYPE_CHOICE;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = R.array.pref_default_text_encoding_choices_mini;
            item.values = new ArrayList<Object>();
            // Encoding uses the mini arrays; labels and values must keep the same length and
            // order, since one position indexes both.
            int defaultEncoderIndex = choiceIndex(R.array.pref_default_text_encoding_values_mini, settings
                    .getDefaultEncoding());
            item.values.add(Integer.valueOf(defaultEncoderIndex));
            item.title = resource.getString(R.string.pref_default_text_encoding);
            item.summary = choiceLabel(R.array.pref_default_text_encoding_choices_mini, defaultEncoderIndex);
            browsingItems.add(item);

            item = new PreferenceItem();
            item.key = "user_agent";
            item.type = PREF_TYPE_CHOICE;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = R.array.pref_user_agent_choice;
            item.values = new ArrayList<Object>();
            int agentIndex = choiceIndex(R.array.pref_user_agent_values, settings
                    .getUserAgentType());
            item.values.add(Integer.valueOf(agentIndex));
            item.title = resource.getString(R.string.pref_pref_user_agent);
            item.summary = choiceLabel(R.array.pref_user_agent_choice, agentIndex);
            browsingItems.add(item);

            // Load images mode is stored directly as the choice position.
            item = new PreferenceItem();
            item.key = "load_images_ex";
            item.type = PREF_TYPE_CHOICE;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = R.array.pref_load_images_ex_choices;
            item.values = new ArrayList<Object>();
            int imageEx = settings.getLoadImagesMode();
            item.values.add(Integer.valueOf(imageEx));
            item.title = resource.getString(R.string.pref_content_load_images);
            item.summary = choiceLabel(item.choicesRes, imageEx);
            browsingItems.add(item);

            item = new PreferenceItem();
            item.key = "block_popup_windows";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            // The value shown here is the stored "block_popup_windows" flag, the key written back
            // on toggle.
            item.values.add(Boolean.valueOf(settings.isBlockPopupWindows()));
            item.title = resource.getString(R.string.pref_content_block_popups);
            item.summary = Boolean.valueOf(settings.isBlockPopupWindows());
            browsingItems.add(item);

            item = new PreferenceItem();
            item.key = "load_page";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isLoadPage()));
            item.title = resource.getString(R.string.pref_content_load_page);
            item.summary = Boolean.valueOf(settings.isLoadPage());
            browsingItems.add(item);

            item = new PreferenceItem();
            item.key = "autofit_pages";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isAutofitPages()));
            item.title = resource.getString(R.string.pref_content_autofit);
            item.summary = Boolean.valueOf(settings.isAutofitPages());
            browsingItems.add(item);

            // When auto reflow is disabled the row is left out entirely, so positions of the later
            // rows shift up by one.
            if (false == AppUtils.isAutoReflowDisabled()) {
                item = new PreferenceItem();
                item.key = "auto_reflow";
                item.type = PREF_TYPE_SWITCH;
                item.enabled = true;
                item.group = GROUP_SUB;
                item.choicesRes = 0;
                item.values = new ArrayList<Object>();
                item.values.add(Boolean.valueOf(settings.isAutoReflow()));
                item.title = resource.getString(R.string.pref_content_auto_reflow);
                item.summary = Boolean.valueOf(settings.isAutoReflow());
                browsingItems.add(item);
            }

            item = new PreferenceItem();
            item.key = "enable_javascript";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isJavascriptEnabled()));
            item.title = resource.getString(R.string.pref_content_javascript);
            item.summary = Boolean.valueOf(settings.isJavascriptEnabled());
            browsingItems.add(item);

            // Plugin row: a state choice where supported, otherwise an on/off switch under a
            // different key; either one is last in the list.
            if (AppUtils.isPluginStateSupported()) {
                item = new PreferenceItem();
                item.key = "enable_plugins_ex";
                item.type = PREF_TYPE_CHOICE;
                item.enabled = true;
                item.group = GROUP_EXTRA;
                item.choicesRes = R.array.pref_content_plugin_ex_choice;
                item.values = new ArrayList<Object>();
                // The plugin state string is matched against the values array; an unmatched state
                // selects position 0.
                int flashIndex = choiceIndex(R.array.pref_content_plugin_ex_values,
                        settings.getPluginState());
                item.values.add(Integer.valueOf(flashIndex));
                item.title = resource.getString(R.string.pref_content_plugins);
                item.summary = choiceLabel(R.array.pref_content_plugin_ex_choice, flashIndex);
                browsingItems.add(item);
            } else {
                item = new PreferenceItem();
                item.key = "enable_plugins";
                item.type = PREF_TYPE_SWITCH;
                item.enabled = true;
                item.group = GROUP_EXTRA;
                item.choicesRes = 0;
                item.values = new ArrayList<Object>();
                item.values.add(Boolean.valueOf(settings.isPluginsEnabled()));
                item.title = resource.getString(R.string.pref_content_plugins);
                item.summary = Boolean.valueOf(settings.isPluginsEnabled());
                browsingItems.add(item);
            }
        }
    }

    /**
     * build all items of the third category
     */
    private void buildSecurityItems() {
        // Built once, like the other categories; the first row is GROUP_MAIN and the last
        // GROUP_EXTRA.
        if (null == securityItems) {
            BrowserSettings settings = BrowserSettings.getInstance();
            Resources resource = getResources();
            securityItems = new ArrayList<PreferenceItem>();

            PreferenceItem item = null;

            // Security rows are all switches, so each is saved through the default boolean write
            // in setSwitchValue.
            item = new PreferenceItem();
            item.key = "show_security_warnings";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_MAIN;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isShowSecurityWarnings()));
            item.title = resource.getString(R.string.pref_security_show_security_warning);
            item.summary = Boolean.valueOf(settings.isShowSecurityWarnings());
            securityItems.add(item);

            item = new PreferenceItem();
            item.key = "accept_cookies";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isAcceptCookies()));
            item.title = resource.getString(R.string.pref_security_accept_cookies);
            item.summary = Boolean.valueOf(settings.isAcceptCookies());
            securityItems.add(item);

            item = new PreferenceItem();
            item.key = "save_formdata";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isSaveFormData()));
            item.title = resource.getString(R.string.pref_security_save_form_data);
            item.summary = Boolean.valueOf(settings.isSaveFormData());
            securityItems.add(item);

            item = new PreferenceItem();
            item.key = "enable_geolocation";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_SUB;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isEnableGeolocation()));
            item.title = resource.getString(R.string.pref_privacy_enable_geolocation);
            item.summary = Boolean.valueOf(settings.isEnableGeolocation());
            securityItems.add(item);

            item = new PreferenceItem();
            item.key = "remember_passwords";
            item.type = PREF_TYPE_SWITCH;
            item.enabled = true;
            item.group = GROUP_EXTRA;
            item.choicesRes = 0;
            item.values = new ArrayList<Object>();
            item.values.add(Boolean.valueOf(settings.isRememberPasswords()));
            item.title = resource.getString(R.string.pref_security_remember_passwords);
            item.summary = Boolean.valueOf(settings.isRememberPasswords());
            securityItems.add(item);
        }
    }

    /**
     * lazy data initialize
     */
    private void ensureClearLabels() {
        // Built once with six entries, in the order the clear data page and applyClearSelections
        // expect.
        if (null == clearDataLabels) {
            clearDataLabels = new CharSequence[6];
            clearDataLabels[0] = getString(R.string.pref_privacy_clear_history);
            clearDataLabels[1] = getString(R.string.pref_privacy_clear_cache);
            clearDataLabels[2] = getString(R.string.pref_privacy_clear_cookies);
            clearDataLabels[3] = getString(R.string.pref_privacy_clear_form_data);
            clearDataLabels[4] = getString(R.string.pref_privacy_clear_geolocation_access);
            clearDataLabels[5] = getString(R.string.pref_privacy_clear_passwords);
        }
    }

    /**
     * parse preference item from extras
     */
    private PreferenceItem buildItemFromExtras(Bundle bundle) {
        PreferenceItem item = null;

        if (null != bundle) {
            // Returns null when there is no "key" extra or it names none of the three handled
            // keys; initContent then shows the main menu.
            String key = bundle.getString("key");
            if (null != key) {
                BrowserSettings settings = BrowserSettings.getInstance();
                // Orientation is handled only here, since no category list contains an orientation
                // row.
                if (key.equals("orientation")) {
                    item = new PreferenceItem();
                    item.key = "orientation";
                    item.type = PREF_TYPE_CHOICE;
                    item.choicesRes = R.array.pref_orientation_choices;
                    item.values = new ArrayList<Object>();
                    // The orientation value string is mapped to its position and label with the
                    // same parallel-array lookup as the list rows.
                    int index = choiceIndex(R.array.pref_orientation_values, settings
                            .getScreenOrientation().toString());
                    item.values.add(Integer.valueOf(index));
                    item.title = getString(R.string.pref_content_orientation);
                    item.summary = choiceLabel(R.array.pref_orientation_choices, index);
                } else if (key.equals("user_agent")) {
                    // Built like the browsing list's user agent row but as a separate object, so
                    // saving it does not touch browsingItems.
                    item = new PreferenceItem();
                    item.key = "user_agent";
                    item.type = PREF_TYPE_CHOICE;
                    item.choicesRes = R.array.pref_user_agent_choice;
                    item.values = new ArrayList<Object>();
                    int index = choiceIndex(R.array.pref_user_agent_values, settings
                            .getUserAgentType());
                    item.values.add(Integer.valueOf(index));
                    item.title = getString(R.string.pref_pref_user_agent);
                    item.summary = choiceLabel(R.array.pref_user_agent_choice, index);
                } else if (key.equals("homepage")) {
                    // Values [false, url] make the editor open on the custom option.
                    item = new PreferenceItem();
                    item.key = "homepage";
                    item.type = PREF_TYPE_PROMPT;
                    item.choicesRes = 0;
                    item.values = new ArrayList<Object>();
                    item.values.add(Boolean.valueOf(false));
                    // A missing or empty "url" extra falls back to a fixed default address.
                    String url = bundle.getString("url");
                    if (TextUtils.isEmpty(url)) {
                        url = "boat://home";
                    }
                    item.values.add(url);
                    item.title = getString(R.string.pref_content_homepage);
                    item.summary = null;
                }
            }
        }

        // enabled and group are never set here, so they keep their defaults of false and 0.
        return item;
    }

    /**
     * create an item for resetting preferences
     */
    private PreferenceItem createResetItem() {
        // Only the key matters for this item; showClearConfirm and applyClearAction both branch on
        // it.
        PreferenceItem item = new PreferenceItem();
        item.key = "reset_default_preferences";
        item.type = PREF_TYPE_ANOUNCE;
        item.enabled = true;
        item.group = GROUP_MAIN;
        item.choicesRes = 0;
        item.values = null;
        item.title = null;
        item.summary = null;

        return item;
    }

    /**
     * find the text associated with index
     *
     * @param choicesRes labels id
     * @param index  the item need to be loading
     */
    private String choiceLabel(int choicesRes, int index) {
        Resources resource = getResources();
        String result = null;

        CharSequence[] labels = resource.getTextArray(choicesRes);
        // Returns null when the array is missing or the index is past its end; with three labels,
        // index 1 gives the second label and index 3 gives null.
        if (null != labels && index < labels.length) {
            result = labels[index].toString();
        }

        return result;
    }

    /**
     * find the index associated with the input
     *
     * @param inputsRes values id
     * @param where  compare with it
     */
    private int choiceIndex(int inputsRes, String where) {
        // Returns 0 when where is empty or matches nothing, so the first choice shows as selected;
        // otherwise the last matching position, e.g. values {"a", "b", "a"} with where "a" gives
        // 2.
        Resources resource = getResources();
        int result = 0;
        if (!TextUtils.isEmpty(where)) {
            CharSequence[] inputs = resource.getTextArray(inputsRes);
            if (null != inputs) {
                for (int index = 0; index < inputs.length; index++) {
                    CharSequence input = inputs[index];
                    if (input.equals(where)) {
                        // keep updating the result till run over the array
                        result = index;
                    }
                }
            }
        }

        return result;
    }

    /**
     * fit the normal list layout, inflate data page #3, choice list
     */
    private void ensureChoicePage() {
        // The list and its click handler are created once; both showChoices and showMultiChoices
        // call this first.
        if (null == choiceList) {
            choiceList = new ListView(this);
            choiceList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onChoiceItemClick(parent, view, position, id);
                }
            });
            // Takes the next free page index, e.g. 0 in result mode or 2 after the main and sub
            // lists.
            choicePageIndex = pageCount++;
            viewFlipper.addView(choiceList, choicePageIndex,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            styleChoiceList(ThemeManager.getInstance().getCurrentTheme());
        }
    }

    /**
     * show choices for user
     *
     * @param index  need to update the summary of this item
     * @param choices the choices to show
     * @param selected the selected choice
     */
    private void showChoices(int index, CharSequence[] choices, int selected) {
        // The page is reused for every choice list; the adapter is reloaded with new labels each
        // time.
        ensureChoicePage();

        if (null == choiceAdapter) {
            choiceAdapter = new ChoiceListAdapter(this);
            choiceAdapter.applyTheme(ThemeManager.getInstance().getCurrentTheme());
        }
        // The pending index tells onRightClick and the plugin warning which sub-list row owns the
        // choice; -1 in result mode.
        choiceAdapter.setPendingIndex(index);
        choiceAdapter.setSingleChoice(choices, selected);
        // Setting the adapter again after changing its data makes the list rebuild all rows for
        // the new choice set.
        choiceList.setAdapter(choiceAdapter);
    }

    /**
     * show multi choices for user
     *
     * @param index  need to update the summary of this item
     * @param labels the choices to show
     * @param selections default selections
     */
    private void showMultiChoices(int index, CharSequence[] labels, boolean[] selections) {
        // Multi choice is used for the clear data page; onRightClick tells it apart from single
        // choice through isSingleChoice.
        ensureChoicePage();

        if (null == choiceAdapter) {
            choiceAdapter = new ChoiceListAdapter(this);
            choiceAdapter.applyTheme(ThemeManager.getInstance().getCurrentTheme());
        }
        choiceAdapter.setPendingIndex(index);
        choiceAdapter.setMultiChoice(labels, selections);
        choiceList.setAdapter(choiceAdapter);
    }

    /**
     * fit the normal list layout, inflate data page #4, choose folder page
     *
     * @param path   default saving path
     */
    private void showFolderPicker(String path) {
        // The label shows the given path each time the page opens, so an unsaved pick is dropped.
        TextView pathLabel = null;
        // The layout is inflated and added once; the label is looked up again below on every call.
        if (null == folderView) {
            folderView = (LinearLayout) LayoutInflater.from(this).inflate(
                    R.layout.pref_choose_folder, null, false);
            pathLabel = (TextView) folderView.findViewById(R.id.pref_choose_folder_label);

            // A click anywhere on the page opens the folder dialog; the visibility check ignores
            // clicks on a hidden page.
            folderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((null != view) && (View.VISIBLE == view.getVisibility())) {
                        // open folder dialog.
                        openFolderDialog();
                    }
                }
            });

            // Takes the next free page index.
            folderPageIndex = pageCount++;
            viewFlipper.addView(folderView, folderPageIndex,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            styleFolderView(ThemeManager.getInstance().getCurrentTheme());
        }
        // The label text is what onRightClick reads and saves on Done.
        pathLabel = (TextView) folderView.findViewById(R.id.pref_choose_folder_label);

        if (null != pathLabel) {
            pathLabel.setText(path);
            pathLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, folderIcon, null);
            pathLabel.requestFocus();
        }
    }

    /**
     * open the folder picker dialog, starting from the current path.
     */
    private void openFolderDialog() {

        // The dialog starts at the label's path when it is not empty, otherwise at the external
        // storage path.
        String dstPath = BrowserSettings.EXTERNAL_STORAGE_PATH;

        if (null != folderView) {
            TextView pathLabel = (TextView) folderView
                    .findViewById(R.id.pref_choose_folder_label);
            String content = pathLabel.getText().toString();
            if (!TextUtils.isEmpty(content)) {
                dstPath = content;
            }
        }
        // AppUtils.prepareFolder is called on the start path before the picker opens it.
        AppUtils.prepareFolder(this, dstPath);

        // mode 1: pick a folder
        if (null == folderDialog) {
            // Mode 1 is the folder mode; onFolderPicked checks for it again.
            folderDialog = new FilePickerDialog(this, 1, dstPath);
            folderDialog.setPickListener(new FilePickerDialog.PickListener() {
                @Override
                public void onPicked(int mode, String file) {
                    onFolderPicked(mode, file);
                }
            });
        } else {
            // Later opens reuse the dialog, putting it back in folder mode at the current label
            // path.
            folderDialog.changeMode(1, dstPath);
        }

        folderDialog.show();
    }

    /**
     * result reflected on folder view now.
     */
    private void onFolderPicked(int mode, String path) {
        // Only folder-mode results with a non-empty path change the label; nothing is saved until
        // Done.
        if (null != folderView && 1 == mode
                && !TextUtils.isEmpty(path)) {
            TextView pathLabel = (TextView) folderView.findViewById(R.id.pref_choose_folder_label);
            pathLabel.setText(path);
            pathLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, folderIcon, null);
            pathLabel.requestFocus();
        }
    }

    /**
     * Closes the picker if it was created; releaseResources calls it before dropping the dialog.
     */
    public void dismissFolderDialog() {
        if (null != folderDialog) {
            folderDialog.dismiss();
        }
    }

    /**
     * inflate data page #5, edit homepage layout.
     */
    private void ensureHomepageView() {
        // Built once; the listeners set here read and write homepageIsDefault.
        if (null == homepageView) {
            homepageView = (LinearLayout) LayoutInflater.from(this).inflate(
                    R.layout.pref_edit_homepage, null, false);

            // Both option rows share this listener; the clicked row's id decides the active
            // option, and the editor keeps its current text.
            View.OnClickListener choiceListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((null != view) && (View.VISIBLE == view.getVisibility())) {
                        // Tapping the default row sets true and hides the keyboard; tapping the
                        // custom row sets false and schedules the keyboard.
                        homepageIsDefault = (R.id.pref_edit_home_default_label == view.getId());
                        showHomepageEditor(homepageIsDefault, getHomepageText(), true);
                    }
                }
            };
            homepageView.findViewById(R.id.pref_edit_home_default_label).setOnClickListener(
                    choiceListener);
            homepageView.findViewById(R.id.pref_edit_home_custom_label).setOnClickListener(
                    choiceListener);
            // listen to editor edit event
            View.OnTouchListener touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    // Stays true only when the view is null, so a normal touch is never consumed
                    // here.
                    boolean consume = true;
                    if (null != v) {
                        switch (e.getAction()) {
                        // A touch on the edit box while the default option is active switches to
                        // the custom option before the edit box gets the event.
                        case MotionEvent.ACTION_UP:
                            // clicking on edit box will
                            // switch the button to "user choice"
                            if (homepageIsDefault) {
                                homepageIsDefault = false;
                                showHomepageEditor(homepageIsDefault, getHomepageText(), true);
                            }
                            break;
                        default:
                            break;
                        }
                        // Returning false lets the edit box handle the touch itself, so focus and
                        // cursor placement still work.
                        consume = false;
                    }

                    return consume;
                }
            };
            homepageView.findViewById(R.id.pref_edit_home_custom_label_editbox)
                    .setOnTouchListener(touchListener);

            // Takes the next free page index.
            homepagePageIndex = pageCount++;
            viewFlipper.addView(homepageView, homepagePageIndex,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

            styleHomepageView(ThemeManager.getInstance().getCurrentTheme());
        }
    }

    /**
     * fit the normal list layout, inflate data page #6, text scaling layout
     */
    private void showTextScaling(int index) {

        // The page is built once; later calls only move the preview, label and seek bar to the
        // given index.
        if (null == textScalingView) {
            textScalingView = (ScrollView) LayoutInflater.from(this).inflate(
                    R.layout.pref_text_scaling, null, false);

            // The preview is a static sample paragraph sized at 1em, so setTextZoom alone changes
            // how large it is drawn.
            String content = String
                    .format(
                            "<!DOCTYPE html><html><head><meta http-equiv=\"Content-Type\" "
                                    + "content=\"text/html; charset=UTF-8\"><style type=\"text/css\">p { margin: 2px auto;}"
                                    + "</style><body><p style=\"font-size: 1em;font-style: italic;\">Drag the "
                                    + "slider until you can read this comfortably.</p></body></html>",
                            getResources().getStringArray(R.array.pref_text_size_choices));

            previewWebView = (WebView) textScalingView
                    .findViewById(R.id.pref_text_scaling_preview_webview);
            // The preview takes no focus, clicks or scrollbars, so touches on the page reach the
            // seek bar and not the WebView.
            previewWebView.setFocusable(false);
            previewWebView.setFocusableInTouchMode(false);
            previewWebView.setClickable(false);
            previewWebView.setLongClickable(false);
            previewWebView.setHorizontalScrollBarEnabled(false);
            previewWebView.setVerticalScrollBarEnabled(false);
            previewWebView.loadData(content, "text/html", "UTF-8");

            textScaleSeekBar = (SeekBar) textScalingView
                    .findViewById(R.id.pref_text_scaling_controller_seekbar);
            // A progress range of 0 to 30 matches the zoom index that zoomIndexToPercent takes.
            textScaleSeekBar.setMax(30);
            textScaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags update the preview here; setProgress from this method
                    // reports fromUser false, which is why the preview is set explicitly below.
                    if (fromUser) {
                        // preview only, saved when done is clicked
                        int percent = BrowserSettings.getInstance().zoomIndexToPercent(progress);
                        previewWebView.getSettings().setTextZoom(percent);
                        percentLabel.setText(String.valueOf(percent) + "%");
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The listener reads percentLabel only on user drags, which come after this
            // assignment.
            percentLabel = (TextView) textScalingView
                    .findViewById(R.id.pref_text_scaling_controller_percent);

            textScalePageIndex = pageCount++;
            viewFlipper.addView(textScalingView, textScalePageIndex,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // Styling uses textScaleSeekBar, so it runs after the seek bar has been found.
            styleTextScaling(ThemeManager.getInstance().getCurrentTheme());
        }

        // update the text zoom factor
        int percent = BrowserSettings.getInstance().zoomIndexToPercent(index);
        // Each open shows the stored index, dropping any unsaved drag from an earlier visit.
        previewWebView.getSettings().setTextZoom(percent);
        percentLabel.setText(String.valueOf(percent) + "%");
        textScaleSeekBar.setProgress(index);
    }

    /**
     * show confirm dialog before clear data
     */
    private void showClearConfirm(PreferenceItem item) {
        // A null item shows nothing and leaves the dialog as it was.
        if (null != item) {
            String message = null;
            String title = null;
            int idxYes = 0;
            int idxPrompt = 0;

            // reset default browser preference
            if (item.key.equals("reset_default_preferences")) {
                // The reset key is checked first; the clear keys are tried only when no prompt has
                // been chosen yet.
                idxYes = R.string.pref_extras_reset_default_prompt_yes;
                idxPrompt = R.string.pref_extras_reset_default_prompt;
            }

            // select clear type
            if (0 == idxPrompt) {
                // Each clear key maps to its own prompt and confirm text; applyClearAction matches
                // the same keys.
                if (item.key.equals("privacy_clear_history")) {
                    idxYes = R.string.pref_privacy_clear_history_prompt_yes;
                    idxPrompt = R.string.pref_privacy_clear_history_prompt;
                } else if (item.key.equals("privacy_clear_cache")) {
                    idxYes = R.string.pref_privacy_clear_cache_prompt_yes;
                    idxPrompt = R.string.pref_privacy_clear_cache_prompt;
                } else if (item.key.equals("privacy_clear_cookies")) {
                    idxYes = R.string.pref_privacy_clear_cookies_prompt_yes;
                    idxPrompt = R.string.pref_privacy_clear_cookies_prompt;
                } else if (item.key.equals("privacy_clear_form_data")) {
                    idxYes = R.string.pref_privacy_clear_form_data_prompt_yes;
                    idxPrompt = R.string.pref_privacy_clear_form_data_prompt;
                } else if (item.key.equals("privacy_clear_geolocation_access")) {
                    idxYes = R.string.pref_privacy_clear_geolocation_access_prompt_yes;
                    idxPrompt = R.string.pref_privacy_clear_geolocation_access_prompt;
                } else if (item.key.equals("privacy_clear_passwords")) {
                    idxYes = R.string.pref_privacy_clear_passwords_prompt_yes;
                    idxPrompt = R.string.pref_privacy_clear_passwords_prompt;
                }
            }

            // Both resource ids come from the same key, so message and confirm text always belong
            // together.
            message = getString(idxPrompt);
            title = getString(idxYes);

            // The dialog is created once; its confirm listener closes it and runs
            // applyClearAction, which acts on pendingClearItem set by the caller just before.
            if (null == confirmDialog) {
                confirmDialog = new PromptDialog(this, message, null, null, title,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissDialog(confirmDialog);
                                applyClearAction();         // real data cleared
                            }
                        }, null, null, getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissDialog(confirmDialog);
                            }
                        });
            } else {
                // Later calls keep the dialog and replace its text and listeners through
                // setContent.
                confirmDialog.setContent(message, null, null, title,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissDialog(confirmDialog);
                                applyClearAction();         // real data cleared
                            }
                        }, null, null, getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissDialog(confirmDialog);
                            }
                        });
            }

            confirmDialog.show();
        }
    }

    /**
     * display homepage editor
     */
    private void showHomepageEditor(boolean home, String key, boolean edit) {
        // setHomepageText uses homepageView without a null check, so ensureHomepageView must run
        // first, as both callers do.
        setHomepageText(key);
        if (null != homepageView) {
            TextView defaultButton = (TextView) homepageView
                    .findViewById(R.id.pref_edit_home_default_label_title);
            TextView choiceButton = (TextView) homepageView
                    .findViewById(R.id.pref_edit_home_custom_label_choice_title);
            EditText editor = (EditText) homepageView
                    .findViewById(R.id.pref_edit_home_custom_label_editbox);

            // Default option: the edit box gets the disabled background, the keyboard is hidden
            // and focus is cleared.
            if (home) {
                defaultButton.setCompoundDrawablesWithIntrinsicBounds(null, null, checkedIcon, null);
                choiceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, uncheckedIcon,
                        null);

                editor.setBackgroundDrawable(disabledEditBg);
                hideKeyboard(editor);
                editor.clearFocus();
            } else {
                defaultButton.setCompoundDrawablesWithIntrinsicBounds(null, null, uncheckedIcon,
                        null);
                choiceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, checkedIcon, null);

                editor.setBackgroundDrawable(focusedEditBg);
                // edit is false when opening from the launch extras, so the keyboard stays closed.
                if (edit) {
                    // The keyboard request goes through messageHandler 300 ms later; in
                    // onSubItemClick the switch to this page comes after this call, so the delay
                    // lets that switch run first.
                    sendDelayedMessage(0, 0, 0, editor, 300);
                }
            }
        }
    }

    /**
     * modify edittext content
     */
    private void setHomepageText(String content) {
        // homepageView must exist before this is called.
        EditText editor = (EditText) homepageView
                .findViewById(R.id.pref_edit_home_custom_label_editbox);
        editor.setText(content);
    }

    /**
     * read edittext content
     */
    private String getHomepageText() {
        // homepageView must exist; the option row listener reads the text so a switch of options
        // keeps what was typed.
        EditText editor = (EditText) homepageView
                .findViewById(R.id.pref_edit_home_custom_label_editbox);
        return editor.getText().toString();
    }

    /**
     * initialize animations
     */
    private void loadAnimations() {
        // Animations are loaded once; applyAnimations chooses a pair before each switch.
        animLeftToRightIn = AnimationUtils.loadAnimation(this, R.anim.content_left2right_in);
        animLeftToRightOut = AnimationUtils.loadAnimation(this, R.anim.content_left2right_out);

        animRightToLeftIn = AnimationUtils.loadAnimation(this, R.anim.content_right2left_in);
        animRightToLeftOut = AnimationUtils.loadAnimation(this, R.anim.content_right2left_out);
    }

    /**
     * apply cached animation objects
     */
    private void applyAnimations(boolean animLeft) {
        // animLeft true means forward navigation to a deeper page, false means going back.
        if (null != viewFlipper) {
            if (animationsEnabled) {
                if (animLeft) {
                    viewFlipper.setInAnimation(animRightToLeftIn);
                    viewFlipper.setOutAnimation(animRightToLeftOut);
                } else {
                    viewFlipper.setInAnimation(animLeftToRightIn);
                    viewFlipper.setOutAnimation(animLeftToRightOut);
                }
            } else {
                // Null animations make the next switch instant.
                viewFlipper.setInAnimation(null);
                viewFlipper.setOutAnimation(null);
            }
        }
    }

    /*********************************************************************
     ******************************* Callbacks ***************************
     *********************************************************************/

    @Override
    public void onLeftClick() {
        // Back button: result mode cancels, otherwise the display goes back one page.
        if (launchedForResult) {
            finishWithResult(Activity.RESULT_CANCELED);
        } else {
            navigateBack();
        }
    }

    /**
     * save the value of the displayed page, then go back
     */
    @Override
    public void onRightClick() {
        // The editor is committed only in the folder branch; the other branches save through
        // BrowserSettings or helper methods.
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The displayed page decides what is saved; pages with index -1 never match.
        if (choicePageIndex == viewFlipper.getDisplayedChild()) {
            // Single choice: the selected position is saved into the owning row, the launch item
            // in result mode or the sub-list row at the pending index.
            if (choiceAdapter.isSingleChoice()) {
                int choice = choiceAdapter.getSelectedIndex();
                PreferenceItem item;
                if (launchedForResult) {
                    item = launchItem;
                } else {
                    // The pending index is the sub-list position set by onSubItemClick; subAdapter
                    // still holds that category's rows since no other category was shown in
                    // between.
                    int index = choiceAdapter.getPendingIndex();
                    item = (PreferenceItem) subAdapter.getItem(index);
                }
                // saveChoice ignores a negative choice and any item that is not a choice row.
                saveChoice(item, choice);
            } else {
                // Clear data page: the checks are stored as the defaults for the next visit, then
                // each checked kind is cleared at once.
                boolean[] checks = choiceAdapter.getSelections();
                BrowserSettings.getInstance().setClearSelections(this, checks);
                applyClearSelections(checks);
            }
        } else if (folderPageIndex == viewFlipper.getDisplayedChild()) {
            // Folder: the trimmed label text replaces the row value and is committed under the row
            // key.
            if (null != pendingFolderItem && null != folderView) {
                String path = ((TextView) folderView.findViewById(R.id.pref_choose_folder_label))
                        .getText().toString().trim();
                pendingFolderItem.values.clear();
                pendingFolderItem.values.add(path);
                ed.putString(pendingFolderItem.key, path);
                ed.commit();
                pendingFolderItem = null;
            }
        } else if (homepagePageIndex == viewFlipper.getDisplayedChild()) {
            if (null != pendingHomepageItem && null != homepageView) {
                EditText editor = (EditText) homepageView
                        .findViewById(R.id.pref_edit_home_custom_label_editbox);
                // Empty or whitespace-only input saves the blank page; anything else goes through
                // fixUrl first.
                String input = editor.getText().toString().trim();
                String url;
                if (TextUtils.isEmpty(input)) {
                    url = "about:blank";
                } else {
                    url = AppUtils.fixUrl(input);
                }
                pendingHomepageItem.values.clear();
                pendingHomepageItem.values.add(Boolean.valueOf(homepageIsDefault));
                pendingHomepageItem.values.add(url);
                // URL and default flag are saved together, even when the default option is chosen.
                BrowserSettings.getInstance().setHomepage(this, url, homepageIsDefault);
                pendingHomepageItem = null;
                hideKeyboard(editor);
            }
        } else if (textScalePageIndex == viewFlipper.getDisplayedChild()
                && null != pendingTextZoomItem && null != textScaleSeekBar) {
            BrowserSettings settings = BrowserSettings.getInstance();
            // The progress is saved as an index, the row summary becomes its percent text, and the
            // sub list is refreshed so the new summary shows after going back.
            int progress = textScaleSeekBar.getProgress();
            int percent = settings.zoomIndexToPercent(progress);
            pendingTextZoomItem.values.clear();
            pendingTextZoomItem.values.add(Integer.valueOf(progress));
            pendingTextZoomItem.summary = percent + "%";
            BrowserSettings.getInstance().setTextZoom(this, progress);
            if (null != subAdapter) {
                subAdapter.notifyDataSetChanged();
            }
            Logger.debug("pref", "text scaling is changed by user, save it. ");
        }

        // After any save, result mode finishes with RESULT_OK and main menu mode steps back one
        // page; a page with nothing pending just steps back.
        if (launchedForResult) {
            finishWithResult(Activity.RESULT_OK);
        } else {
            navigateBack();
        }
    }

    @Override
    public void applyTheme(Theme theme) {
        // Skipped while finishing, so no views are restyled during shutdown.
        if (!isFinishing()) {
            super.applyTheme(theme);

            // Icons and edit backgrounds come from the new theme; showHomepageEditor uses them the
            // next time it runs.
            checkedIcon = theme.getDrawable(R.drawable.ic_preference_single_select_on);
            uncheckedIcon = theme.getDrawable(R.drawable.ic_preference_single_select_off);

            focusedEditBg = theme.getDrawable(R.drawable.bg_preference_editbox_focus);
            disabledEditBg = theme.getDrawable(R.drawable.bg_preference_editbox_dis);

            // lists and adapters
            styleMainList(theme);
            // Each style method returns early for a page not yet created; the adapters are
            // refreshed so their rows redraw with the new theme.
            if (null != mainAdapter) {
                mainAdapter.applyTheme(theme);
                mainAdapter.notifyDataSetChanged();
            }
            styleSubList(theme);
            if (null != subAdapter) {
                subAdapter.applyTheme(theme);
                subAdapter.notifyDataSetChanged();
            }
            styleChoiceList(theme);
            if (null != choiceAdapter) {
                choiceAdapter.applyTheme(theme);
                choiceAdapter.notifyDataSetChanged();
            }
            // views, texts
            styleFolderView(theme);
            styleHomepageView(theme);

            if(null != confirmDialog) {
                confirmDialog.applyTheme();
            }
        }
    }

    /**
     * change data page ui
     */
    private void styleMainList(Theme theme) {
        // No background or dividers and a transparent selector, with only the cache hint taken
        // from the theme.
        if (null != mainList) {
            // colors
            mainList.setBackgroundDrawable(null);
            mainList.setDivider(null);
            mainList.setCacheColorHint(theme.getColor(R.color.cl_preference_content_list_cache_hint));
            mainList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void styleSubList(Theme theme) {
        if (null != subList) {
            // colors
            subList.setBackgroundDrawable(null);
            subList.setDivider(null);
            subList.setCacheColorHint(theme.getColor(R.color.cl_preference_content_list_cache_hint));
            subList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void styleChoiceList(Theme theme) {
        if (null != choiceList) {
            // colors.
            choiceList.setBackgroundDrawable(null);
            choiceList.setDivider(null);
            choiceList.setCacheColorHint(theme.getColor(R.color.cl_preference_content_list_cache_hint));
            choiceList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void styleFolderView(Theme theme) {
        // Only styled once the folder page exists.
        if (null != folderView) {
            folderView.setBackgroundDrawable(theme
                    .getDrawable(R.drawable.bg_preference_item_single));
            int titleColor = theme.getColor(R.color.cl_preference_content_list_item_title);

            TextView pathLabel = (TextView) folderView.findViewById(R.id.pref_choose_folder_label);
            pathLabel.setTextColor(titleColor);
        }

        // Loaded outside the null check, so folderIcon is ready when showFolderPicker first sets
        // the label.
        folderIcon = theme
                .getDrawable(R.drawable.ic_preference_file_picker_folder);
    }

    private void styleHomepageView(Theme theme) {
        // Both option rows get the single-item background and the editor gets its text colors and
        // base background; showHomepageEditor then overrides that background with the focused or
        // disabled drawable.
        if (null != homepageView) {
            homepageView.setBackgroundDrawable(null);

            View defaultView = homepageView.findViewById(R.id.pref_edit_home_default_label);
            defaultView.setBackgroundDrawable(theme
                    .getDrawable(R.drawable.bg_preference_item_single));
            View customView = homepageView.findViewById(R.id.pref_edit_home_custom_label);
            customView.setBackgroundDrawable(theme
                    .getDrawable(R.drawable.bg_preference_item_single));

            // title
            TextView defaultTitle = (TextView) homepageView.findViewById(R.id.pref_edit_home_default_label_title);
            int titleColor = theme.getColor(R.color.cl_preference_content_list_item_title);
            defaultTitle.setTextColor(titleColor);
            TextView customTitle = (TextView) homepageView.findViewById(R.id.pref_edit_home_custom_label_choice_title);
            customTitle.setTextColor(titleColor);
            // edit text
            EditText editor = ((EditText) homepageView.findViewById(R.id.pref_edit_home_custom_label_editbox));
            int highlightColor = theme.getColor(R.color.cl_preference_editbox_highlight);
            int content = theme.getColor(R.color.cl_preference_editbox_text);
            editor.setHighlightColor(highlightColor);
            editor.setTextColor(content);
            // background
            editor.setBackgroundDrawable(theme.getDrawable(R.drawable.bg_preference_editbox));
        }

        // Loaded even when no homepage view exists, so the option icons are ready before
        // showHomepageEditor first uses them.
        checkedIcon = theme.getDrawable(R.drawable.ic_preference_single_select_on);
        uncheckedIcon = theme.getDrawable(R.drawable.ic_preference_single_select_off);
    }

    /**
     * Preview and controller containers get first and last item backgrounds; this needs
     * textScaleSeekBar to be assigned already.
     */
    private void styleTextScaling(Theme theme) {
        if (null != textScalingView) {
            int titleColor = theme.getColor(R.color.cl_preference_content_list_item_title);
            int valueColor = theme.getColor(R.color.cl_preference_content_list_item_value);

            View first = textScalingView.findViewById(R.id.pref_text_scaling_preview_container);
            first.setBackgroundDrawable(theme.getDrawable(R.drawable.bg_preference_item_first));
            TextView firstLabel = (TextView) textScalingView.findViewById(R.id.pref_text_scaling_preview_label);
            firstLabel.setTextColor(titleColor);

            View second = textScalingView.findViewById(R.id.pref_text_scaling_controller_container);
            second.setBackgroundDrawable(theme.getDrawable(R.drawable.bg_preference_item_last));
            TextView secondLabel = (TextView) textScalingView.findViewById(R.id.pref_text_scaling_controller_label);
            secondLabel.setTextColor(titleColor);
            TextView secondPercent = (TextView) textScalingView.findViewById(R.id.pref_text_scaling_controller_percent);
            secondPercent.setTextColor(valueColor);

            // The progress drawable comes from the theme, while the thumb comes from app
            // resources.
            textScaleSeekBar.setProgressDrawable(theme.getDrawable(R.drawable.bg_download_progress_bar));
            textScaleSeekBar.setThumb(getResources().getDrawable(R.drawable.ic_preference_seekbar_thumb));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for back keeps the default back handling from running on the press.
        boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // back is handled when the key is released
            if (0 == event.getRepeatCount()) {
                // Tracking the first down event lets onKeyUp see isTracking(); repeats from
                // holding the key are not tracked again.
                event.startTracking();
            }
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // A release that was not tracked or was canceled does nothing.
            if (event.isTracking() && !event.isCanceled()) {
                handleBackKey();
            }
            break;
        default:
            result = super.onKeyUp(keyCode, event);
            break;
        }

        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter is checked on key up only, so one press saves once.
        if ((KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                && (KeyEvent.ACTION_UP == event.getAction())) {
            if (null != viewFlipper) {
                if ((homepagePageIndex == viewFlipper.getDisplayedChild())
                        && (null != homepageView)) {
                    EditText editor = (EditText) homepageView
                            .findViewById(R.id.pref_edit_home_custom_label_editbox);
                    // Enter in the focused homepage editor acts like Done, saving and leaving the
                    // page; the event is consumed.
                    if ((null != editor) && (editor.hasFocus())) {
                        onRightClick();
                        return true;
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Many save paths write straight to the default SharedPreferences; reloading here lets the
        // BrowserSettings singleton pick them up whenever the screen is paused.
        BrowserSettings.getInstance().loadPreferences(
                PreferenceManager.getDefaultSharedPreferences(this), this);
    }

    @Override
    protected void onDestroy() {
        // Resources are released before super.onDestroy.
        releaseResources();
        super.onDestroy();
    }

    /**
     * recycle objects
     */
    private void releaseResources() {
        // Each adapter is detached from its list before being recycled.
        if (null != mainList) {
            mainList.setAdapter(null);
        }
        if (null != mainAdapter) {
            mainAdapter.recycle();
        }
        if (null != subList) {
            subList.setAdapter(null);
        }
        if (null != subAdapter) {
            subAdapter.recycle();
        }
        if (null != choiceList) {
            choiceList.setAdapter(null);
        }
        if (null != choiceAdapter) {
            choiceAdapter.recycle();
        }

        // Dialogs are dismissed and their references dropped, so none stays tied to the finished
        // activity.
        launchItem = null;
        dismissDialog(confirmDialog);
        dismissFolderDialog();
        folderDialog = null;
        dismissPopup();
        popupDialog = null;
    }

    /*********************************************************************
     **************************** User Actions ***************************
     *********************************************************************/

    private void onMainItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Main menu positions are fixed: 0 to 2 open categories, 3 clears private data, 4 resets
        // preferences, 5 calls Analytics.launch; other positions do nothing.
        String title = null;
        switch (position) {
        case 0:
        case 1:
        case 2:
            // The row text becomes the title, and the same position is passed as the category id.
            title = (String) mainAdapter.getItem(position);
            setTitleText(title);
            showCategory(position);
            // The shared list is scrolled to the top each time a category opens.
            subList.setSelection(0);
            setButtons(R.string.back, true, 0, false);
            applyAnimations(true);
            viewFlipper.setDisplayedChild(subPageIndex);
            break;
        case 3: // Clear Private Data
            title = (String) mainAdapter.getItem(position);
            setTitleText(title);
            ensureClearLabels();
            {
                BrowserSettings settings = BrowserSettings.getInstance();
                // Saved selections pre-check the boxes, and main row 3 becomes the pending index.
                boolean[] checks = settings.getClearSelections();
                showMultiChoices(position, clearDataLabels, checks);
                setButtons(R.string.back, true, R.string.done, true);
                applyAnimations(true);
                viewFlipper.setDisplayedChild(choicePageIndex);
            }
            break;
        case 4: // Reset to default preferences
            // Reset does not change page; a fresh reset item is kept so the dialog's confirm runs
            // applyClearAction on it.
            pendingClearItem = createResetItem();
            showClearConfirm(pendingClearItem);
            break;
        case 5:
            Analytics.launch(this);
            break;
        default:
            break;
        }
    }

    private void onSubItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The item comes from whichever category subAdapter holds now.
        PreferenceItem item = (PreferenceItem) subAdapter.getItem(position);
        if (null != item) {
            switch (item.type) {
            case PREF_TYPE_SWITCH:
                // Toggling the row's button fires toggleListener, which saves through
                // setSwitchValue, so a row click and a button tap take the same path.
                YesOrNoButton status = (YesOrNoButton) view.findViewById(R.id.pref_item_tb_button);
                status.toggle();
                break;
            case PREF_TYPE_CHOICE:
                setTitleText(item.title);
                // Position 0 is selected when values are missing or do not hold exactly one entry.
                int selected = 0;
                if (null != item.values && 1 == item.values.size()) {
                    selected = ((Integer) (item.values.get(0))).intValue();
                }
                showChoices(position, getResources().getTextArray(item.choicesRes), selected);
                choiceList.setSelection(0);
                setButtons(R.string.back, true, R.string.done, true);
                applyAnimations(true);
                viewFlipper.setDisplayedChild(choicePageIndex);
                break;
            case PREF_TYPE_PATH:
                setTitleText(item.title);
                // values[0] is the folder path shown in the label.
                showFolderPicker((String) (item.values.get(0)));
                pendingFolderItem = item;
                setButtons(R.string.back, true, R.string.done, true);
                applyAnimations(true);
                viewFlipper.setDisplayedChild(folderPageIndex);
                break;
            case PREF_TYPE_PROMPT:
                setTitleText(item.title);
                String url = null;
                // With other than two values, homepageIsDefault keeps its last value and the
                // editor gets a null URL.
                if (null != item.values && 2 == item.values.size()) {
                    homepageIsDefault = ((Boolean) (item.values.get(0))).booleanValue();
                    url = (String) (item.values.get(1));
                }
                ensureHomepageView();
                // edit true schedules the keyboard when the custom option is active.
                showHomepageEditor(homepageIsDefault, url, true);
                pendingHomepageItem = item;
                setButtons(R.string.back, true, R.string.done, true);
                applyAnimations(true);
                viewFlipper.setDisplayedChild(homepagePageIndex);
                break;
            case PREF_TYPE_ANOUNCE:
                pendingClearItem = item;
                showClearConfirm(item);
                break;
            case PREF_TYPE_START:
                // Gesture
                startActivity(new Intent(this, GestureActivity.class));
                break;
            case PREF_TYPE_SEEKBAR:
                setTitleText(item.title);
                // The stored index is shown; nothing is saved until Done.
                int seekvalue = ((Integer) (item.values.get(0))).intValue();
                showTextScaling(seekvalue);
                pendingTextZoomItem = item;
                setButtons(R.string.back, true, R.string.done, true);
                applyAnimations(true);
                viewFlipper.setDisplayedChild(textScalePageIndex);
                break;
            default:
                break;
            }
        }
    }

    /**
     * handle a click in the choice page
     */
    private void onChoiceItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A single-choice click selects the position, a multi-choice click toggles it, and the
        // list is redrawn in either case.
        if (null != choiceList) {
            ListAdapter adapter = choiceList.getAdapter();
            if (null != adapter) {
                YesOrNoButton status = null;
                if (adapter instanceof ChoiceListAdapter) {
                    ChoiceListAdapter choices = (ChoiceListAdapter) adapter;
                    if (choices.isSingleChoice()) {
                        choices.setSelectedIndex(position);
                        // Position 0 checks for the plugin warning; showFlashWarning acts only
                        // when the pending row is enable_plugins_ex, so other choice lists are
                        // unaffected.
                        if (position == 0) {
                            showFlashWarning();
                        }
                    } else {
                        choices.toggleItem(position);
                    }
                    choices.notifyDataSetChanged();
                } else if (adapter instanceof PreferenceListAdapter) {
                    // With a preference adapter, a row click toggles its button as in the sub
                    // list.
                    status = (YesOrNoButton) view.findViewById(R.id.pref_item_tb_button);
                    status.toggle();
                }
            }
        }
    }

    /**
     * set switch status back to BrowserSettings
     */
    private void setSwitchValue(int index, boolean status) {

        // Only sub-page rows are resolved; a toggle reported while another page is shown finds no
        // item and saves nothing.
        PreferenceItem item = null;
        if (subPageIndex == viewFlipper.getDisplayedChild()) {
            item = (PreferenceItem) subAdapter.getItem(index);
        }

        // Switch rows must hold exactly one value; value and summary are both replaced with the
        // new status.
        if (null != item && null != item.values && 1 == item.values.size()) {
            item.values.clear();
            item.values.add(Boolean.valueOf(status));
            item.summary = Boolean.valueOf(status);

            BrowserSettings settings = BrowserSettings.getInstance();
            // cache2sd shows a toast and saves through its setter, private_mode also uses a
            // setter, and each other key is written as a boolean that BrowserSettings picks up in
            // onPause.
            if (item.key.equals("cache2sd")) {
                AppUtils.showToast(this, R.string.pref_cache_to_sd_toast);
                settings.setCacheOnSdCard(this, status);
            } else if (item.key.equals("private_mode")) {
                settings.setPrivateMode(this, status);
            } else {
                // commit writes the value synchronously before the method returns.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean(item.key, status);
                ed.commit();
            }
        }
    }

    /**
     * save the chosen value back to BrowserSettings
     */
    private void saveChoice(PreferenceItem item, int choice) {
        // Negative choices and non-choice items are ignored; the row value and summary are updated
        // before the setting is stored.
        if ((null != item) && (PREF_TYPE_CHOICE == item.type) && (choice >= 0)) {
            // modify data
            item.values.clear();
            item.values.add(Integer.valueOf(choice));
            item.summary = choiceLabel(item.choicesRes, choice);

            BrowserSettings settings = BrowserSettings.getInstance();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The key picks the setter or value array; a key matching none of these updates only
            // the row in memory.
            if (item.key.equals("search_portal_id")) {
                // The choice is a position in the engine id list, mapped back to a portal id; with
                // ids {3, 7, 9}, choice 2 stores 9.
                settings.setSearchPortalId(this, settings.getSearchEngineIds(this)[choice]);
            } else if (item.key.equals("vol_settings")) {
                settings.setVolSettings(this, choice);
            } else if (item.key.equals("gwt")) {
                settings.setGwtIndex(this, choice);
            } else if (item.key.equals("check_upgrade_frequency")) {
                settings.setUpgradeCheckFrequency(this, choice);
            } else if (item.key.equals("text_size")) {
                // text size
                String selected = choiceLabel(R.array.pref_text_size_values, choice);
                // String-valued keys store the value string at the chosen position, e.g. choice 1
                // stores the second entry of the values array.
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString(item.key, selected);
                ed.commit();
            } else if (item.key.equals("default_zoom")) {
                // zoom density
                String selected = choiceLabel(R.array.pref_default_zoom_values, choice);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString(item.key, selected);
                ed.commit();
            } else if (item.key.equals("default_text_encoding")) {
                // Encoding and user agent changes also set needRefresh so the caller is told when
                // the activity finishes.
                String selected = choiceLabel(R.array.pref_default_text_encoding_values_mini, choice);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString(item.key, selected);
                ed.commit();

                // notify the caller
                needRefresh = true;
            } else if (item.key.equals("user_agent")) {
                // user agent
                String selected = choiceLabel(R.array.pref_user_agent_values, choice);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString(item.key, selected);
                ed.commit();

                // notify the caller
                needRefresh = true;
            } else if (item.key.equals("enable_plugins_ex")) {
                // PluginState
                String selected = choiceLabel(R.array.pref_content_plugin_ex_values, choice);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString(item.key, selected);
                ed.commit();
            } else if (item.key.equals("orientation")) {
                // orientation
                String selected = choiceLabel(R.array.pref_orientation_values, choice);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString(item.key, selected);
                ed.commit();
            } else if (item.key.equals("load_images_ex")) {
                item.summary = choiceLabel(R.array.pref_load_images_ex_choices, choice);
                settings.setLoadImagesMode(this, choice);
            }
        }
    }

    /**
     * apply the clear action
     */
    private void applyClearAction() {
        // Runs only after confirmation; pendingClearItem is cleared at the end, so a second
        // confirm does nothing.
        if (null != pendingClearItem) {
            BrowserSettings settings = BrowserSettings.getInstance();
            if (pendingClearItem.key.equals("privacy_clear_history")) {
                settings.clearHistory(this);
                historyCleared = true;
            } else if (pendingClearItem.key.equals("privacy_clear_cache")) {
                settings.clearCache((Context) this);
                settings.clearWebStorage(this);
            } else if (pendingClearItem.key.equals("privacy_clear_cookies")) {
                settings.clearCookies(this);
            } else if (pendingClearItem.key.equals("privacy_clear_form_data")) {
                settings.clearFormData2(this);
            } else if (pendingClearItem.key.equals("privacy_clear_geolocation_access")) {
                settings.clearGeolocation(this);
            } else if (pendingClearItem.key.equals("privacy_clear_passwords")) {
                settings.clearPasswords(this);
            } else if (pendingClearItem.key
                    .equals("reset_default_preferences")) {
                // The flags are set before finishWithResult so they go into the result intent.
                needRefresh = true;
                resetToDefault = true;
                // finish() does not return early, so resetPreferences below still runs after the
                // result is set.
                finishWithResult(Activity.RESULT_OK);

                settings.resetPreferences(this);
            }
            pendingClearItem = null;
        }
    }

    /**
     * apply the clear action according to clear selections from settings
     */
    private void applyClearSelections(boolean[] checks) {
        // Each true entry clears one kind, indexed in the same order as clearDataLabels.
        if (null != checks) {
            BrowserSettings settings = BrowserSettings.getInstance();
            // Becomes true once any entry is checked; an all-false array clears nothing and shows
            // no toast.
            boolean changed = false;
            for (int index = 0; index < checks.length; index++) {
                if (checks[index]) {
                    changed = true;
                } else {
                    continue;
                }

                switch (index) {
                case 0: // history
                    settings.clearHistory(this);
                    historyCleared = true;
                    break;
                case 1: // cache
                    settings.clearCache((Context) this);
                    settings.clearWebStorage(this);
                    // Cache clearing on this page also clears the ThemeManager cache, which
                    // applyClearAction's cache branch does not do.
                    ThemeManager.getInstance().clearCache((Context) this);
                    break;
                case 2: // cookies
                    settings.clearCookies(this);
                    break;
                case 3: // form data
                    settings.clearFormData2(this);
                    break;
                case 4: // geolocation
                    settings.clearGeolocation(this);
                    break;
                case 5: // password
                    settings.clearPasswords(this);
                    break;
                default:
                    break;
                }
            }

            if (changed) {
                AppUtils.showToast(this, R.string.data_cleared);
            }
        }
    }

    /**
     * let users determine their preferences
     */
    private void handleBackKey() {
        // Same result as the Back button: cancel in result mode, otherwise one page back.
        if (launchedForResult) {
            finishWithResult(Activity.RESULT_CANCELED);
        } else {
            navigateBack();
        }
    }

    /**
     * go back one page, or finish on the main page
     */
    private void navigateBack() {
        // The back target depends on the displayed page: the main list finishes with RESULT_OK,
        // the sub list or a choice page opened from the main menu goes to the main list, and the
        // other detail pages return to the category.
        int childIdx = viewFlipper.getDisplayedChild();
        if (childIdx == mainPageIndex) {
            // finish here
            finishWithResult(Activity.RESULT_OK);
        } else if ((childIdx == subPageIndex)
                || (childIdx == choicePageIndex && previousDisplayedChild == mainPageIndex)) {
            // ensureMainList builds the main list if it does not exist yet.
            setTitleRes(R.string.menu_preferences);
            ensureMainList();
            setButtons(R.string.back, true, 0, false);
            applyAnimations(false);
            viewFlipper.setDisplayedChild(mainPageIndex);
        } else if ((childIdx == choicePageIndex || childIdx == folderPageIndex
                || childIdx == homepagePageIndex || childIdx == textScalePageIndex)
                && null != subAdapter) {
            // The position is used both as the main menu row for the title and as the category id,
            // matching onMainItemClick, where rows 0 to 2 equal category ids.
            int position = subAdapter.getCurrentPosition();
            String title = (String) mainAdapter.getItem(position);
            setTitleText(title);
            // The adapter is refilled from the cached lists, so summaries saved on the detail page
            // show at once.
            showCategory(position);
            setButtons(R.string.back, true, 0, false);
            applyAnimations(false);
            viewFlipper.setDisplayedChild(subPageIndex);
        }
    }

    /*********************************************************************
     ********************************* Tools *****************************
     *********************************************************************/

    /**
     * send a message to handler after delay milli-seconds.
     */
    private void sendDelayedMessage(int whatMessage, int argMessage1, int argMessage2,
            Object messageObj, int delay) {

        // obtainMessage takes a pooled Message bound to this handler.
        Message message = messageHandler.obtainMessage();
        message.what = whatMessage;
        message.arg1 = argMessage1;
        message.arg2 = argMessage2;
        message.obj = messageObj;

        // delay is in milliseconds, e.g. 300 from showHomepageEditor.
        messageHandler.sendMessageDelayed(message, delay);
    }

    /**
     * show the keyboard system
     */
    private void showKeyboard(EditText editText) {
        // The edit box is focused first, since showSoftInput acts on the focused view.
        if (null != editText) {
            editText.requestFocus();
            InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(editText, 0);
        }
    }

    /**
     * hide the keyboard
     */
    private void hideKeyboard(EditText editText) {
        // Hiding uses the edit box's window token, so it works whether or not the box still has
        // focus.
        if (null != editText) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * dismiss the dialog
     */
    private void dismissDialog(Dialog dialog) {
        // Null dialogs and dialogs not showing are left alone.
        if ((null != dialog) && (dialog.isShowing())) {
            dialog.dismiss();
        }
    }

    /**
     * finish and set result
     * @param state result code returned to the caller
     */
    private void finishWithResult(int state) {
        // The three flags go into the result intent and are then reset, so a later result starts
        // clean.
        Intent intent = new Intent();
        intent.putExtra("need_refresh", needRefresh);
        intent.putExtra("reset_to_default", resetToDefault);
        intent.putExtra("history_cleared", historyCleared);
        setResult(state, intent);
        needRefresh = false;
        resetToDefault = false;
        historyCleared = false;
        finish();
    }

    /**
     * ensure popup dialog
     */
    private PopupDialog ensurePopupDialog(DialogParams params) {
        // One popup is created and reused; later calls only swap its params.
        if (null == popupDialog) {
            popupDialog = new PopupDialog(this, params);
        } else {
            popupDialog.setParams(params); // params updated here
        }
        return popupDialog;
    }

    /**
     * dismiss the dialogs
     */
    private void dismissPopup() {
        if (PopupDialog.isDialogShowing(popupDialog)) {
            popupDialog.dismiss();
        }
    }

    /**
     * show flash plugin warning
     */
    private void showFlashWarning() {
        // The warning needs both adapters; in result mode subAdapter is null and nothing is shown.
        if (null != choiceAdapter && null != subAdapter) {
            int index = choiceAdapter.getPendingIndex();
            PreferenceItem item = (PreferenceItem) subAdapter.getItem(index);
            if (null != item && "enable_plugins_ex".equals(item.key)) {
                // An already showing popup is not shown a second time.
                if (!PopupDialog.isDialogShowing(popupDialog)) {
                    DialogParams params = new DialogParams();
                    Resources resource = getResources();

                    params.title = resource.getString(R.string.warning);
                    params.icon = resource.getDrawable(R.drawable.popup_dialog_alert);
                    params.message = resource.getString(R.string.flash_warning);
                    params.leftText = resource.getString(R.string.done);
                    params.leftEnabled = true;
                    params.rightText = resource.getString(R.string.cancel);
                    params.rightEnabled = true;

                    params.buttonClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A which value of 0 counts as accepted, and any other button as
                            // rejected.
                            onFlashWarningResult(0 == which);
                        }
                    };

                    // Cancelling the dialog is treated like rejecting it, so the previous choice
                    // comes back.
                    params.cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onFlashWarningResult( /* cancelled */false);
                        }
                    };

                    ensurePopupDialog(params).show();
                }
            }
        }
    }

    /**
     * keep the plugin choice if accepted, otherwise restore the previous one
     */
    private void onFlashWarningResult(boolean accepted) {

        if (null != choiceAdapter && null != subAdapter) {
            int index = choiceAdapter.getPendingIndex();
            PreferenceItem item = (PreferenceItem) subAdapter.getItem(index);
            if (null != item && "enable_plugins_ex".equals(item.key)) {
                // Accepting keeps position 0 selected; it is still saved only on Done.
                if (accepted) {
                    choiceAdapter.setSelectedIndex(/* on */0);
                    choiceAdapter.notifyDataSetChanged();
                } else {
                    // restore back
                    int previousIndex = choiceAdapter.getPreviousSelection();
                    // When the adapter has no previous selection (-1), the row's stored position
                    // is restored instead.
                    if (-1 == previousIndex) {
                        previousIndex = ((Integer) (item.values.get(0))).intValue();
                    }
                    choiceAdapter.setSelectedIndex(previousIndex);
                    choiceAdapter.notifyDataSetChanged();
                }
            }
        }
    }

} // end of the DFPreferencesPage class
