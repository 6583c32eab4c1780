package com.fenronia.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DateSorter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.fenronia.browser.ads.AdsManager2;
import com.fenronia.browser.ads.NativeAdManager;
import com.fenronia.browser.baidu.BaiduYidiskActivity;
import com.fenronia.browser.bookmark.AsyncTaskHandle;
import com.fenronia.browser.bookmark.BookmarkAdapter;
import com.fenronia.browser.bookmark.BookmarkExporter;
import com.fenronia.browser.bookmark.BookmarkFolder;
import com.fenronia.browser.bookmark.BookmarkImporter;
import com.fenronia.browser.bookmark.BookmarkListView;
import com.fenronia.browser.bookmark.BookmarkManager;
import com.fenronia.browser.bookmark.BookmarkNode;
import com.fenronia.browser.bookmark.BookmarkUtils;
import com.fenronia.browser.bookmark.FavoritesAdapter;
import com.fenronia.browser.bookmark.FavoritesAdapter.FavoriteItem;
import com.fenronia.browser.bookmark.FolderAdapter;
import com.fenronia.browser.browser.BrowserHelper;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.PopupDialog;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.ProgressDialog2;
import com.fenronia.browser.widget.ProgressParams;
import com.fenronia.browser.widget.PromptDialog;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Stack;

/**
 * <code>DFBookmarksPage</code><br>
 * <br>
 * This class is used to show bookmarks, browsing history and allow user to edit
 * bookmarks.<br>
 * <br>
 * Bookmarks, includes bookmark and folder. We could create, edit, remove and
 * move bookmarks and folders.<br>
 * <br>
 * History, could clear by day or clear all.<br>
 * <br>
 * Customization, if start <code>DFBookmarksPage</code> with new created bookmark
 * information, <code>DFBookmarksPage</code> will help user add a new bookmark
 * under one folder which could be selected by user themselves.<br>
 * <br>
 * Ads, will put AdView of AdMob in bottom.<br>
 */
public class DFBookmarksPage extends BaseActivity implements Browser.ProStateListener {
    /**
     * Number of children this class has appended to contentAnimator. The list view and the editor
     * each take the current value as their animator index when first created, so the indices
     * depend on which is shown first: in add mode the editor is added first and gets 0, and the
     * list later gets 1.
     */
    private int viewCount = 0;

    /**
     * The single list reused for the bookmark list, the folder picker and the history list. It is
     * created lazily by showListView, and the adapter attached at any moment tells which of the
     * three is on show, which is why many methods check the adapter type before casting it.
     */
    private com.fenronia.browser.bookmark.BookmarkListView listView = null;
    /**
     * Animator index of listView; stays -1 until showListView adds the list for the first time.
     */
    private int listViewIndex = -1;
    /**
     * These three listeners are created once and swapped onto listView as its content changes
     * between bookmark rows, folder picker rows and history rows.
     */
    private BookmarkItemClickListener itemClickListener =
        new BookmarkItemClickListener();
    private FolderItemClickListener folderClickListener =
        new FolderItemClickListener();
    private HistoryItemClickListener historyClickListener =
        new HistoryItemClickListener();

    /**
     * Created once by initBookmarkAdapter and kept for the page's lifetime; opening another folder
     * reuses it through setFolder rather than building a new adapter.
     */
    private com.fenronia.browser.bookmark.BookmarkAdapter bookmarkAdapter = null;
    /**
     * folderAdapter is built on the first showFolderListView call and later only gets new ids;
     * historyAdapter is built on the first setupHistoryView call and later only gets a new date
     * group.
     */
    private FolderAdapter folderAdapter;
    private FavoritesAdapter historyAdapter;

    /**
     * Inflated once by initEditor and shared by the bookmark editor and the folder editor. Its
     * text boxes are never cleared by popViewState, so text typed before opening the folder picker
     * is still there on return.
     */
    private ScrollView editorView;
    private LinearLayout editorContainer;
    private View titleContainer;
    private EditText titleEditText;
    private View urlContainer;
    private EditText urlEditText;
    private View folderContainer;
    private TextView folderNameView;
    /**
     * Animator index of editorView; -1 until initEditor adds it.
     */
    private int editorIndex = -1;

    /**
     * The manager of view state, before open a folder, all data view
     * is created, push view index to list; after operation, set show
     * data view index which is on top of list.
     */
    private Stack<ViewState> viewStack;

    /**
     * State of the bookmark side shown now. It stays null when the page starts on history and the
     * user never switches to bookmarks, which is why refreshBottomBar checks it for null.
     */
    private ViewState currentState;
    /**
     * Set when a date group of the history list is opened and cleared by cancelHistoryFolder;
     * while it is non-null the history side is one level deep and back returns to historyState.
     */
    private ViewState subFolderState;
    /**
     * Top-level history state. Its originalFolderId is the date group passed to setupHistoryView,
     * 0 when it is created.
     */
    private ViewState historyState;

    private View mainView;
    private View topBar;
    private TextView titleLeftButton;
    private TextView titleRightButton;
    private ImageView removeAdsButton;

    private ViewAnimator contentAnimator;
    private ImageView contentHeadView;
    private ImageView contentTailView;

    private View bottomBar;

    /**
     * Shared by the sort menu and the backup menu. Both click listeners dismiss it and set it to
     * null, so the next menu builds a new PromptDialog; a dialog that still exists is refilled
     * with setContent instead.
     */
    private PromptDialog optionsDialog;

    /**
     * When launched in bookmark tab by Browser. It is true; Otherwise, it is
     * false.
     */
    private boolean bookmarkMode;

    /**
     * Indicates <code>DFBookmarksPage</code> has been created but not in
     * focus.
     */
    private boolean paused = true;

    /**
     * Indicate the <code>DFBookmarksPage</code> has been destroyed. It will
     * helps to detect whether to show popup dialog and progress dialog.
     */
    private boolean destroyed = false;

    /**
     * Importer and exporter are created lazily by launchImporter and launchExporter and dropped
     * again in releaseResources.
     */
    private BookmarkExporter bookmarkExporter;
    private BookmarkImporter bookmarkImporter;
    /**
     * The latest stock-browser import; startImport refuses to start another until this one reports
     * FINISHED.
     */
    private ImportBookmarkTask importTask;

    /**
     * Icon row for list screens. refreshBottomBar and refreshHistoryBottomBar always show either
     * this row or bottomBarButtons (the text pair) and hide the other.
     */
    private View bottomBarIcons;
    private ImageView newButton;
    private ImageView editButton;
    private ImageView sortButton;
    private ImageView deleteButton;
    private ImageView backupButton;
    private ImageView doneButton;

    private View bottomBarButtons;
    private Button leftButton;
    private Button rightButton;

    /**
     * newButton is shared: it creates a folder on the bookmark side and clears history on the
     * history side, so the refresh methods swap between these two cached icons.
     */
    private Drawable newFolderIcon;
    private Drawable clearIcon;

    /**
     * -1 until a sort option is picked; SortTask does nothing while it is -1, and afterwards it
     * keeps the last choice.
     */
    private int selectedSortIndex = -1;
    /**
     * Read from the can_create_new_tab extra; onCreateContextMenu shows the new-window entry for
     * non-folder rows only when this is true.
     */
    private boolean canCreateNewTab;

    /**
     * Cache the state of clear history.
     */
    private boolean historyCleared2 = false;
    /**
     * True when started with ACTION_INSERT. The page then only shows the bookmark editor and the
     * folder picker, saves a new bookmark and finishes; the pro-state listener and the banner ad
     * are skipped in this mode.
     */
    private boolean isAddMode;

    private NativeAdManager nativeAdManager;
    /**
     * Latest native ads handed to setBookmarkNativeAd and setHistoryNativeAd, returned by
     * getBookmarkAd and getHistoryAd; null until one arrives.
     */
    private NativeAd bookmarkAd;
    private NativeAd historyAd;

    /**
     * Handles the UI messages of this page.
     */
    private Handler handler = new Handler() {
        // Message codes: 1 focuses the title box and opens the keyboard, 2 toggles the row in arg1
        // and refreshes the select buttons, 3 and 4 dismiss the popup and the progress dialog, 5
        // and 6 show them from the params in obj, and 7 shows obj as a short toast. The handler is
        // built with the activity, on the main thread, so these run there even when queued from a
        // background task.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                if (null != titleEditText) {
                    titleEditText.requestFocus();
                    InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(titleEditText, 0);
                }
                break;

            case 2:
                int position = msg.arg1;
                BookmarkAdapter adapter = (BookmarkAdapter) listView.getAdapter();
                if (null != adapter) {
                    // An arg1 of -1 only refreshes the select-all/none buttons without toggling
                    // any row.
                    if (position != -1) {
                        adapter.toggleSelection(position);
                    }
                    updateSelectionButtons();
                }
                break;

            case 3:
                dismissPopupNow();
                break;

            case 4:
                dismissProgressNow();
                break;

            case 5:
                DialogParams params = (DialogParams) msg.obj;
                if (null != params) {
                    // A popup already on screen is left alone, so a second request is dropped
                    // rather than replacing its content. The PopupDialog object is built on the
                    // first request and refilled with setParams on later ones.
                    if (!PopupDialog.isDialogShowing(popupDialogRef)) {
                        if (null == popupDialogRef) {
                            popupDialogRef = new PopupDialog(
                                DFBookmarksPage.this, params);
                        } else {
                            popupDialogRef.setParams(params);
                        }

                        popupDialogRef.show();
                    }

                }
                break;

            case 6:
                ProgressParams params2 = (ProgressParams) msg.obj;
                if (null != params2) {
                    // Same rule as message 5: a showing progress dialog is kept, otherwise the
                    // single ProgressDialog2 instance is built or refilled and shown.
                    if (!PopupDialog.isDialogShowing(progressDialog2)) {
                        if (null == progressDialog2) {
                            progressDialog2 = new ProgressDialog2(
                                DFBookmarksPage.this, params2);
                        } else {
                            progressDialog2.setParams(params2);
                        }

                        progressDialog2.show();
                    }

                }
                break;

            case 7:
                if (null != msg.obj && msg.obj instanceof String) {
                    String message = (String) msg.obj;
                    Toast toast = Toast.makeText(getApplicationContext(),
                        message, Toast.LENGTH_SHORT);
                    toast.show();
                }

                break;

            default:
                break;
            }
        }
    };

    private View rootView;
    private boolean adsEnabled;
    private AdView adView;
    private LinearLayout adsContainer;

    private ProgressDialog2 progressDialog2;
    private PopupDialog popupDialogRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bookmark);

        // The init/apply pairs run in layout order. initContent must run before the state setup
        // below, because setupBookmarkView, setupHistoryView and showEditorForBookmark add
        // children to contentAnimator.
        this.initRootView();
        this.applyRootBackground();

        this.initMainView();
        this.applyMainBackground();

        this.initTopBar();
        this.applyTopBarTheme();

        this.initContent();
        this.applyContentTheme();

        this.initBottomBar();
        this.applyBottomBarTheme();

        this.initAdsContainer();
        this.applyAdsTheme();

        // The stack must exist before any enter method can push onto it.
        this.viewStack = new Stack<ViewState>();

        Intent intent = this.getIntent();
        // ACTION_INSERT opens straight into the add-bookmark editor. Missing url or title extras
        // become empty strings, and both values are trimmed before being placed in the text boxes.
        if (null != intent.getAction()
            && intent.getAction().equals(Intent.ACTION_INSERT)) {
            this.isAddMode = true;
            this.bookmarkMode = true;

            String url = null;
            String title = null;

            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                url = bundle.getString("url");
                title = bundle.getString("title");
            }

            if (null == title) {
                title = "";
            }

            if (null == url) {
                url = "";
            }

            url = url.trim();
            title = title.trim();

            // create a new state
            ViewState state = this.currentState = new ViewState();
            // currentState is assigned before showEditorForBookmark because that method reads its
            // selectedFolderId for the folder label; folder id 0 is the root folder. Type 1 with
            // itemId 0 makes refreshTitle show the add title.
            state.originalFolderId = 0;
            state.selectedFolderId = 0;
            state.type = 1;
            state.itemId = 0;
            int viewIndex = this.showEditorForBookmark();
            state.viewIndex = viewIndex;

            this.contentAnimator.setDisplayedChild(state.viewIndex);

            this.setEditText(this.titleEditText, title);
            this.setEditText(this.urlEditText, url);
            this.folderNameView.setText(
                this.getBookmarkFolderName(state.selectedFolderId));

            this.refreshTitle();
            this.refreshBottomBar();
        } else {
            this.isAddMode = false;

            Bundle bundle = intent.getExtras();

            // Without extras the page opens on bookmarks and offers no new-window entry;
            // show_bookmark false starts on history instead.
            this.bookmarkMode = true;

            if (null != bundle) {
                this.bookmarkMode =
                    bundle.getBoolean("show_bookmark", true);
                this.canCreateNewTab =
                    bundle.getBoolean("can_create_new_tab", false);
            }

            if (this.bookmarkMode) {
                ViewState state = this.currentState = new ViewState();
                state.originalFolderId = 0;
                state.selectedFolderId = 0;
                state.type = 0;
                state.subState = 0;
                state.itemId = 0;

                int viewIndex = this.setupBookmarkView(0);
                state.viewIndex = viewIndex;

                this.refreshTitle();
                this.refreshBottomBar();

                this.contentAnimator.setDisplayedChild(state.viewIndex);
            } else {
                // Starting on history leaves currentState null; onTopLeftClick builds it when the
                // user switches to bookmarks.
                ViewState state = this.historyState = new ViewState();
                state.originalFolderId = 0;
                state.type = 4;
                state.subState = 0;
                state.itemId = 0;

                int viewIndex = this.setupHistoryView(0);
                state.viewIndex = viewIndex;

                this.refreshTitle();
                this.refreshHistoryBottomBar();

                this.contentAnimator.setDisplayedChild(state.viewIndex);
            }
        }

        // The pro-state listener is only registered outside add mode; onDestroy removes it in
        // every case.
        if (!this.isAddMode) {
            Browser.addProStateListener(this);
        }

        // adsEnabled is one of the inputs to shouldShowAds, which refreshAdsVisibility evaluates
        // right away.
        this.adsEnabled = AppUtils.isRemoveAdsEnabled(this);
        this.refreshAdsVisibility();

        // The native ad of the side shown first is requested with a delay argument of 0 and the
        // other side's with 5000.
        this.nativeAdManager = new NativeAdManager(this, this.isAddMode);
        // load the native ad of the visible page first
        if (this.bookmarkMode) {
            this.nativeAdManager.requestBookmarkAd(0);
            this.nativeAdManager.requestHistoryAd(5000);
        } else {
            this.nativeAdManager.requestBookmarkAd(5000);
            this.nativeAdManager.requestHistoryAd(0);
        }

    }

    /*
     * Initialize root view.
     */
    private void initRootView() {
        if (null == this.rootView) {
            this.rootView = this.findViewById(R.id.bookmark_root);
        }
    }

    private void applyRootBackground() {
        if (null != this.rootView) {
            // The tile mode comes from a themed integer, so the theme decides how the root bitmap
            // repeats. The cast requires the themed root drawable to be a BitmapDrawable.
            ThemeManager themeManager = ThemeManager.getInstance();
            BitmapDrawable background =
                (BitmapDrawable) themeManager.getDrawable2(R.drawable.bg_browser_root);
            Shader.TileMode tm = ThemeManager.toTileMode(
                themeManager.getInteger2(R.integer.shader_tile_mode_type));
            background.setTileModeXY(tm, tm);
            background.setDither(false); // disable dither

            this.rootView.setBackgroundDrawable(background);
        }
    }

    private void initMainView() {
        if (null == this.mainView) {
            this.mainView = this.findViewById(R.id.bookmark_main);

        }
    }

    private void applyMainBackground() {
        if (null != this.mainView) {
            ThemeManager themeManager = ThemeManager.getInstance();
            Drawable background = themeManager.getDrawable2(
                    R.drawable.bg_bookmark_panel_full);
            background = ThemeManager.enableTiling(background);

            this.mainView.setBackgroundDrawable(background);

            // Padding taken from the drawable keeps the content inside its frame. getPadding
            // returns false when the drawable has no padding, and the view's padding is then set
            // to 0 so padding left by an earlier theme does not remain.
            Rect rect = new Rect();
            if (background.getPadding(rect)) {
                this.mainView.setPadding(
                    rect.left, rect.top, rect.right, rect.bottom);
            } else {
                this.mainView.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Initialize title bar.
     *
     */
    private void initTopBar() {
        // The body runs only once, since topBar is assigned here; all three top buttons share one
        // TopBarClickListener that dispatches on view id.
        if (null != this.mainView && null == this.topBar) {
            TopBarClickListener listener = new TopBarClickListener();

            this.topBar = this.mainView.findViewById(R.id.bookmark_top_bar);
            this.titleLeftButton =
                (TextView) this.topBar.findViewById(
                    R.id.bookmarks_top_title_left_btn);
            this.titleLeftButton.setOnClickListener(listener);

            this.titleRightButton =
                (TextView) this.topBar.findViewById(
                    R.id.bookmarks_top_title_right_btn);
            this.titleRightButton.setOnClickListener(listener);

            this.removeAdsButton =
                (ImageView)this.topBar.findViewById(
                    R.id.bookmarks_top_title_removeads_btn);
            this.removeAdsButton.setOnClickListener(listener);

            this.titleLeftButton.setVisibility(View.GONE);
            this.titleLeftButton.setVisibility(View.GONE);
        }
    }

    /**
     * Apply theme of title bar and its child view.
     */
    private void applyTopBarTheme() {
        if (null != this.topBar) {
            Theme theme = ThemeManager.getInstance().getCurrentTheme();
            Drawable background = null;

            // The title bar takes its height from the intrinsic height of the orientation-specific
            // drawable, so portrait and landscape artwork each size the bar.
            if (this.isLandscape()) {
                background = theme.getDrawable(
                    R.drawable.bg_bookmark_titlebar_land);
                background = ThemeManager.enableTiling(background);
            } else {
                background = theme.getDrawable(R.drawable.bg_bookmark_titlebar);
                background = ThemeManager.enableTiling(background);
            }

            this.topBar.setBackgroundDrawable(background);

            ViewGroup.LayoutParams layoutParams = this.topBar.getLayoutParams();
            if (null != layoutParams) {
                layoutParams.height = background.getIntrinsicHeight();
                this.topBar.setLayoutParams(layoutParams);
            }

            int color1 = theme.getColor(R.color.cl_bookmark_titlebar_title);
            this.titleLeftButton.setTextColor(color1);
            this.titleRightButton.setTextColor(color1);

            Drawable sep = theme.getDrawable(R.drawable.di_download_titlebar_sep);
            ImageView sepView = (ImageView) this.topBar.findViewById(
                    R.id.bookmarks_top_title_sep);
            sepView.setImageDrawable(sep);

            // Tab backgrounds depend on which buttons setTitles has made visible, so this is also
            // run whenever titles change.
            this.applyTopBarButtons(theme, this.bookmarkMode);

            // apply drawable of remove ads
            Drawable bg = theme.getDrawable(R.drawable.ic_bookmark_titlebar_remove_ads);
            this.removeAdsButton.setImageDrawable(bg);
        }
    }

    /**
     * Gives the two title buttons tab backgrounds when both are visible, marking the left one
     * (bookmarks) as selected in bookmark mode and the right one (history) otherwise, and shows
     * the separator between them. With only the left button visible it removes its background and
     * hides the separator. Any other combination of visibilities leaves the views as they are.
     */
    private void applyTopBarButtons(Theme theme, boolean isBookmarkMode) {
        if (Button.VISIBLE == this.titleLeftButton.getVisibility()
            && Button.VISIBLE == this.titleRightButton.getVisibility()) {
            Drawable bg1 = null;
            Drawable bg2 = null;

            if (isBookmarkMode) {
                bg1 = theme.getDrawable(
                    R.drawable.bg_download_titlebar_title_selected
                );
                bg2 = theme.getDrawable(
                    R.drawable.bg_download_titlebar_title_unselected
                );
            } else {
                bg1 = theme.getDrawable(
                    R.drawable.bg_download_titlebar_title_unselected
                );
                bg2 = theme.getDrawable(
                    R.drawable.bg_download_titlebar_title_selected
                );
            }

            this.titleLeftButton.setBackgroundDrawable(bg1);
            this.titleRightButton.setBackgroundDrawable(bg2);

            ImageView sepView = (ImageView) this.topBar.findViewById(
                R.id.bookmarks_top_title_sep);
            sepView.setVisibility(View.VISIBLE);
        }

        if (Button.VISIBLE == this.titleLeftButton.getVisibility()
            && Button.GONE == this.titleRightButton.getVisibility()) {
            this.titleLeftButton.setBackgroundDrawable(null);
            ImageView sepView = (ImageView) this.topBar.findViewById(
                R.id.bookmarks_top_title_sep);
            sepView.setVisibility(View.GONE);
        }
    }

    /**
     * Set text and visibility of title buttons. If provide valid resource id of
     * string, will set text of title and change visibility if need; an id of 0
     * means no text.
     *
     * @param stringIdOfLeftButton
     *            id of string resource
     * @param stringIdOfRightButton
     *            id of string resource
     */
    private void setTitleIds(int stringIdOfLeftButton, int stringIdOfRightButton) {
        // An id of 0 becomes a null title; for example setTitleIds(R.string.edit_bookmark, 0)
        // sends a null right title, so setTitles takes its left-only branch and hides the right
        // button.
        CharSequence stringOfLeftButton = (0 == stringIdOfLeftButton ? null
            : this.getString(stringIdOfLeftButton));
        CharSequence stringOfRightButton = (0 == stringIdOfRightButton ? null
            : this.getString(stringIdOfRightButton));

        this.setTitles(stringOfLeftButton, stringOfRightButton);
    }

    /**
     * Set the title of two buttons. Both buttons show if both titles are not
     * empty; only the left one shows if the right title is empty.
     */
    private void setTitles(CharSequence left, CharSequence right) {
        // When the left title is empty neither branch runs, and both buttons keep their previous
        // text and visibility.
        if (!TextUtils.isEmpty(left) && !TextUtils.isEmpty(right)) {
            this.titleLeftButton.setText(left);
            this.titleRightButton.setText(right);

            if (Button.VISIBLE != this.titleLeftButton.getVisibility()
                || Button.VISIBLE != this.titleRightButton.getVisibility()) {
                this.titleLeftButton.setVisibility(View.VISIBLE);
                this.titleRightButton.setVisibility(View.VISIBLE);
            }

            this.applyTopBarButtons(
                    ThemeManager.getInstance().getCurrentTheme(),
                    this.bookmarkMode);
        }

        if (!TextUtils.isEmpty(left) && TextUtils.isEmpty(right)) {
            this.titleLeftButton.setText(left);

            // In the left-only branch the tab backgrounds are recomputed only when a visibility
            // actually changes.
            if (Button.VISIBLE != this.titleLeftButton.getVisibility()
                || Button.GONE != this.titleRightButton.getVisibility()) {
                this.titleLeftButton.setVisibility(View.VISIBLE);
                this.titleRightButton.setVisibility(View.GONE);

                this.applyTopBarButtons(
                        ThemeManager.getInstance().getCurrentTheme(),
                        this.bookmarkMode);
            }
        }
    }

    /**
     * Refresh title at top bar. Depends on current state to update text of
     * title according to <code>bookmarkMode</code>.
     */
    private void refreshTitle() {
        // On the history side the two tabs are always shown. On the bookmark side two tabs appear
        // only on a list in default sub-state; every other state shows a single title. A bookmark
        // editor counts as editing only outside add mode with a non-zero itemId, otherwise it is
        // titled as adding.
        if (this.bookmarkMode) {
            switch (this.currentState.type) {
            case 0:
                if (0 == this.currentState.subState) {
                    this.setTitleIds(
                        R.string.bookmarks, R.string.history);
                } else if (1 == this.currentState.subState) {
                    this.setTitleIds(
                        R.string.edit_bookmark, 0
                        );
                } else if (2 == this.currentState.subState) {
                    this.setTitleIds(
                        R.string.remove_bookmark, 0
                        );
                }
                break;

            case 1:
                if (!this.isAddMode && 0 != this.currentState.itemId) {
                    this.setTitleIds(
                        R.string.edit_bookmark, 0
                        );
                } else {
                    this.setTitleIds(
                        R.string.add_new_bookmark, 0
                        );
                }
                break;

            case 3:
                if (0 == this.currentState.itemId) {
                    this.setTitleIds(
                        R.string.add_folder_mini, 0
                        );
                } else {
                    this.setTitleIds(
                        R.string.edit_folder, 0
                        );
                }
                break;

            case 2:
                this.setTitleIds(
                        R.string.select_folder, 0
                        );
                break;

            default:
                break;
            }
        } else {
            this.setTitleIds(
                    R.string.bookmarks, R.string.history);
        }
    }

    /**
     * Initialize content of bookmark board including list view and other views
     * which will add to animator according to current state.
     */
    private void initContent() {
        // The head and tail image views frame the animator and get their themed backgrounds in
        // applyContentTheme.
        if (null != this.mainView && null == this.contentAnimator) {
            this.contentAnimator = (ViewAnimator) this.mainView.findViewById(
                    R.id.bookmark_content);
            this.contentHeadView = (ImageView) this.mainView.findViewById(
                    R.id.bookmark_content_head);
            this.contentTailView = (ImageView) this.mainView.findViewById(
                    R.id.bookmark_content_tail);
        }
    }

    private void applyContentTheme() {
        if (null != this.contentAnimator) {
            ThemeManager themeManager = ThemeManager.getInstance();
            Drawable background =
                themeManager.getDrawable2(R.drawable.bg_bookmark_content);
            background = ThemeManager.enableTiling(background);

            this.contentAnimator.setBackgroundDrawable(background);

            // Same padding rule as applyMainBackground: padding from the content drawable, or 0
            // when it reports none.
            Rect rect = new Rect();
            if (background.getPadding(rect)) {
                this.contentAnimator.setPadding(
                    rect.left, rect.top, rect.right, rect.bottom);
            } else {
                this.contentAnimator.setPadding(0, 0, 0, 0);
            }

            background = themeManager.getDrawable2(
                R.drawable.bg_bookmark_content_head);
            background = ThemeManager.enableTiling(background);

            this.contentHeadView.setBackgroundDrawable(background);

            background = themeManager.getDrawable2(
                R.drawable.bg_bookmark_content_tail);
            background = ThemeManager.enableTiling(background);

            this.contentTailView.setBackgroundDrawable(background);
        }
    }

    private void initBottomBar() {
        if (null == this.bottomBar) {
            // One BottomBarClickListener serves every icon and both text buttons, dispatching on
            // view id in handleBottomBarClick.
            BottomBarClickListener listener = new BottomBarClickListener();
            this.bottomBar = this.findViewById(R.id.bookmark_bottom_bar);
            this.bottomBarIcons = this.bottomBar.findViewById(
                R.id.bookmark_bottom_bar_ivs);
            this.newButton = (ImageView) this.bottomBarIcons.findViewById(
                R.id.bookmark_new);
            this.newButton.setOnClickListener(listener);

            this.editButton = (ImageView) this.bottomBarIcons.findViewById(
                R.id.bookmark_edit);
            this.editButton.setOnClickListener(listener);

            this.sortButton = (ImageView) this.bottomBarIcons.findViewById(
                R.id.bookmark_sort);
            this.sortButton.setOnClickListener(listener);

            this.deleteButton = (ImageView) this.bottomBarIcons.findViewById(
                R.id.bookmark_delete);
            this.deleteButton.setOnClickListener(listener);

            this.backupButton = (ImageView) this.bottomBarIcons.findViewById(
                R.id.bookmark_backup_restore);
            this.backupButton.setOnClickListener(listener);

            this.doneButton = (ImageView) this.bottomBarIcons.findViewById(
                R.id.bookmark_done);
            this.doneButton.setOnClickListener(listener);

            this.bottomBarButtons = this.bottomBar.findViewById(
                R.id.bookmark_bottom_bar_btns);
            this.leftButton = (Button) this.bottomBarButtons.findViewById(
                R.id.bookmark_bottom_bar_left_btn);
            this.leftButton.setOnClickListener(listener);

            this.rightButton = (Button) this.bottomBarButtons.findViewById(
                R.id.bookmark_bottom_bar_right_btn);
            this.rightButton.setOnClickListener(listener);
        }
    }

    /**
     * True while the bookmark side is shown and false on history; in add mode it is true
     * throughout.
     */
    public boolean isBookmarkMode() {
        return this.bookmarkMode;
    }

    /**
     * Refresh bottom toolbar according to current state.
     * Show buttons and set them enable or disable.
     */
    public void refreshBottomBar() {
        // Does nothing while currentState is null. Type 4 (history) falls to the default case;
        // history screens use refreshHistoryBottomBar instead.
        if (null != this.currentState && null != this.bottomBar) {
            switch (this.currentState.type) {
            case 0:
                if (0 == this.currentState.subState) {
                    this.bottomBarIcons.setVisibility(View.VISIBLE);
                    this.newButton.setVisibility(View.VISIBLE);
                    this.newButton.setImageDrawable(this.newFolderIcon);
                    this.newButton.setEnabled(true);
                    this.editButton.setVisibility(View.VISIBLE);
                    this.sortButton.setVisibility(View.VISIBLE);
                    this.deleteButton.setVisibility(View.VISIBLE);
                    this.backupButton.setVisibility(View.VISIBLE);
                    this.doneButton.setVisibility(View.VISIBLE);
                    BookmarkAdapter adapter =
                        (BookmarkAdapter) this.listView.getAdapter();

                    // Edit, sort and delete need rows to act on, so they are disabled for an empty
                    // folder or when no adapter is attached; new folder, backup and done stay
                    // enabled.
                    if (null == adapter || adapter.isDataEmpty()) {
                        this.editButton.setEnabled(false);
                        this.sortButton.setEnabled(false);
                        this.deleteButton.setEnabled(false);
                    } else {
                        this.editButton.setEnabled(true);
                        this.sortButton.setEnabled(true);
                        this.deleteButton.setEnabled(true);
                    }

                    this.bottomBarButtons.setVisibility(View.GONE);
                } else if (1 == this.currentState.subState) {
                    this.bottomBarIcons.setVisibility(View.VISIBLE);
                    // In edit mode only the done icon remains; INVISIBLE keeps the hidden icons'
                    // space in the row, unlike GONE.
                    this.newButton.setVisibility(View.INVISIBLE);
                    this.newButton.setImageDrawable(this.newFolderIcon);
                    this.editButton.setVisibility(View.INVISIBLE);
                    this.sortButton.setVisibility(View.INVISIBLE);
                    this.deleteButton.setVisibility(View.INVISIBLE);
                    this.backupButton.setVisibility(View.INVISIBLE);
                    this.doneButton.setVisibility(View.VISIBLE);
                    this.bottomBarButtons.setVisibility(View.GONE);
                } else if (2 == this.currentState.subState) {
                    this.bottomBarIcons.setVisibility(View.GONE);
                    this.bottomBarButtons.setVisibility(View.VISIBLE);

                    this.updateSelectionButtons();
                }
                break;

            case 1:
            case 2:
            case 3:
                // Both editors and the folder picker always get the Cancel and Done text pair.
                this.bottomBarButtons.setVisibility(View.VISIBLE);
                this.leftButton.setText(R.string.cancel);
                this.rightButton.setText(R.string.done);
                this.bottomBarIcons.setVisibility(View.GONE);
                break;

            default:
                break;
            }
        }
    }

    private void refreshHistoryBottomBar() {
        if (null != this.bottomBar) {
            FavoritesAdapter adapter = null;

            // Only acts when listView holds a FavoritesAdapter, so calling it while a bookmark or
            // folder adapter is attached leaves the bar unchanged. The clear icon is enabled only
            // when there is history left to clear.
            if (null != this.subFolderState || null != this.historyState) {
                if (this.listView.getAdapter() instanceof FavoritesAdapter) {
                    adapter = (FavoritesAdapter) this.listView.getAdapter();
                }
            }

            if (null != adapter) {
                this.bottomBarIcons.setVisibility(View.VISIBLE);
                this.newButton.setVisibility(View.VISIBLE);
                this.newButton.setImageDrawable(this.clearIcon);
                this.newButton.setEnabled(!adapter.isHistoryEmpty());
                this.editButton.setVisibility(View.INVISIBLE);
                this.sortButton.setVisibility(View.INVISIBLE);
                this.deleteButton.setVisibility(View.INVISIBLE);
                this.backupButton.setVisibility(View.INVISIBLE);
                this.doneButton.setVisibility(View.VISIBLE);
                this.bottomBarButtons.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update text of buttons, select none and select all according to current
     * selected status.
     */
    private void updateSelectionButtons() {
        // The right button always reads delete; only the left button switches between select all
        // and select none, depending on whether every row is selected.
        ListAdapter adapter = this.listView.getAdapter();

        if (adapter instanceof BookmarkAdapter) {
            BookmarkAdapter bookmarkAdapter = (BookmarkAdapter) adapter;

            if (bookmarkAdapter.isAllSelected()) {
                this.leftButton.setText(R.string.select_none);
                this.rightButton.setText(R.string.delete_bookmark);
            } else {
                this.leftButton.setText(R.string.select_all);
                this.rightButton.setText(R.string.delete_bookmark);
            }
        }
    }

    private void updateNewButtonEnabled() {
        ListAdapter adapter = this.listView.getAdapter();
        // Called after history deletions to re-check whether anything is left to clear; it does
        // nothing while the list shows a bookmark adapter.
        if (adapter instanceof FavoritesAdapter) {
            FavoritesAdapter favAdapter = (FavoritesAdapter) adapter;
            this.newButton.setEnabled(!favAdapter.isHistoryEmpty());
        }
    }

    private void applyBottomBarTheme() {
        if (null != this.bottomBar) {
            ThemeManager themeManager = ThemeManager.getInstance();
            Drawable background = null;

            if (this.isLandscape()) {
                background = themeManager.getDrawable2(
                    R.drawable.bg_bookmark_toolbar_land
                );
                background = ThemeManager.enableTiling(background);
            } else {
                background = themeManager.getDrawable2(
                        R.drawable.bg_bookmark_toolbar
                    );
                background = ThemeManager.enableTiling(background);
            }

            this.bottomBar.setBackgroundDrawable(background);

            // The bottom bar's layout params are replaced by full-width LinearLayout params sized
            // to the drawable's intrinsic height; onConfigurationChanged later only changes the
            // height of these params.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    background.getIntrinsicHeight()
                    );
            this.bottomBar.setLayoutParams(layoutParams);

            this.leftButton.setBackgroundDrawable(themeManager.getDrawable2(
                R.drawable.bt_bookmark_toolbar
            ));
            int color1 = themeManager.getColor2(
                R.color.cl_bookmark_toolbar_button_text);
            this.leftButton.setTextColor(color1);
            this.rightButton.setBackgroundDrawable(themeManager.getDrawable2(
                R.drawable.bt_bookmark_toolbar
            ));
            this.rightButton.setTextColor(color1);

            // Both icons are cached so the refresh methods can swap newButton between new folder
            // and clear history without going back to the theme.
            this.newFolderIcon =
                themeManager.getDrawable2(
                    R.drawable.ic_bookmark_toolbar_new_folder
                );

            this.clearIcon = themeManager.getDrawable2(
                R.drawable.ic_base_toolbar_clear
            );

            // newButton's first icon follows the side the page opened on.
            Drawable newIcon = (this.bookmarkMode ?
                    this.newFolderIcon : this.clearIcon);
            this.newButton.setImageDrawable(newIcon);
            this.newButton.setScaleType(
                ThemeManager.getScaleType(newIcon));

            Drawable editIcon =
                themeManager.getDrawable2(
                    R.drawable.ic_bookmark_toolbar_edit
                );
            this.editButton.setImageDrawable(editIcon);
            this.editButton.setScaleType(
                ThemeManager.getScaleType(editIcon));

            Drawable sortIcon =
                themeManager.getDrawable2(
                    R.drawable.ic_bookmark_toolbar_sort
                );
            this.sortButton.setImageDrawable(sortIcon);
            this.sortButton.setScaleType(
                ThemeManager.getScaleType(sortIcon));

            Drawable deleteIcon =
                themeManager.getDrawable2(
                    R.drawable.ic_bookmark_toolbar_remove
                );
            this.deleteButton.setImageDrawable(deleteIcon);
            this.deleteButton.setScaleType(
                ThemeManager.getScaleType(deleteIcon));

            Drawable backupIcon =
                themeManager.getDrawable2(
                    R.drawable.ic_bookmark_toolbar_backup_restore
                );
            this.backupButton.setImageDrawable(backupIcon);
            this.backupButton.setScaleType(
                ThemeManager.getScaleType(backupIcon));

            Drawable doneIcon =
                themeManager.getDrawable2(
                    R.drawable.ic_bookmark_toolbar_done
                );
            this.doneButton.setImageDrawable(doneIcon);
            this.doneButton.setScaleType(
                ThemeManager.getScaleType(doneIcon));
        }
    }

    private void applyAdsTheme() {
        // Tiled themed background behind the banner; rerun from refreshViews after a theme change.
        if (null != this.adsContainer) {
            ThemeManager themeManager = ThemeManager.getInstance();
            Drawable background = themeManager.getDrawable2(
                R.drawable.bg_bookmark_ads_container);
            background = ThemeManager.enableTiling(background);

            this.adsContainer.setBackgroundDrawable(background);
        }
    }

    private void initAdsContainer() {
        if (null != this.mainView && null == this.adsContainer) {
            // The container's height is set as soon as it is found, so the banner's space is
            // reserved before any ad loads.
            this.adsContainer =
                (LinearLayout) this.mainView.findViewById(R.id.ads_container);
            this.updateAdsHeight();
        }
    }

    private void updateAdsHeight() {
        // Height is the smart-banner height for this device and screen; if the SDK call throws, a
        // dimension resource is used instead. Also called after configuration changes, since the
        // smart-banner height can differ by orientation.
        if (null != this.adsContainer) {
            int height;

            // adjust ads view height according to screen size
            try {
                height = AdSize.SMART_BANNER.getHeightInPixels(this);
            } catch (Exception e) {
                e.printStackTrace();
                height = this.getResources().getDimensionPixelOffset(
                    R.dimen.admob_smart_banner_height);
            }

            ViewGroup.LayoutParams layoutParams =
                this.adsContainer.getLayoutParams();
            layoutParams.height = height;
            this.adsContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Switch from history to bookmarks, when the left title button is clicked.
     */
    private void onTopLeftClick() {
        // Does nothing when bookmarks are already shown. After a history start it builds a root
        // list state; otherwise it rebuilds the list for the folder currentState was showing, so
        // returning from history shows the same folder again.
        if (!this.bookmarkMode) {
            int viewIndex = 0;
            ViewState state = null;

            if (null == this.currentState) {
                state = new ViewState();
                state.originalFolderId = 0;
                state.type = 0;
                state.subState = 0;
                state.itemId = 0;
                int index = this.setupBookmarkView(0);
                state.viewIndex = index;
                viewIndex = state.viewIndex;
            } else {
                int index = this.setupBookmarkView(
                    this.currentState.originalFolderId
                );
                viewIndex = index;
            }

            // The rebuilt list always opens in the adapter's default mode.
            BookmarkAdapter adapter3 = (BookmarkAdapter)
                this.listView.getAdapter();
            adapter3.setMode(0);

            if (null == this.currentState) {
                this.currentState = state;
            } else {
                this.currentState.viewIndex = viewIndex;
            }

            this.bookmarkMode = true;

            this.refreshTitle();
            this.refreshBottomBar();

            this.contentAnimator.setDisplayedChild(
                this.currentState.viewIndex
            );
        }
    }

    /**
     * Switch from bookmarks to history, when the right title button is clicked.
     */
    private void onTopRightClick() {
        // Returns to whichever history level was last shown: an open date group first, then the
        // top-level history state, creating that state when the page started on bookmarks. The
        // chosen state's originalFolderId is the date group handed to setupHistoryView.
        if (this.bookmarkMode) {
            ViewState viewState = null;
            if (null != this.subFolderState) {
                viewState = this.subFolderState;
            } else if (null != this.historyState) {
                viewState = this.historyState;
            } else {
                this.historyState = viewState = new ViewState();
                viewState.originalFolderId = 0;
                viewState.selectedFolderId = 0;
                viewState.type = 4;
                viewState.subState = 0;
                viewState.itemId = 0;
            }

            // The list index is refreshed on the state because the history view may have been
            // replaced by a bookmark or picker adapter since it was last shown.
            int viewIndex = this.setupHistoryView(
                (int) viewState.originalFolderId);
            viewState.viewIndex = viewIndex;

            this.bookmarkMode = false;

            this.refreshTitle();
            this.refreshHistoryBottomBar();

            this.contentAnimator.setDisplayedChild(
                    viewState.viewIndex);
        }
    }

    /**
     * Dispatch click of a bottom bar button.
     *
     * @param v
     */
    private void handleBottomBarClick(View v) {
        switch (v.getId()) {
        case R.id.bookmark_bottom_bar_left_btn:
            this.onBottomLeftClick();
            break;

        case R.id.bookmark_bottom_bar_right_btn:
            this.onBottomRightClick();
            break;

        // newButton means new folder on the bookmark side, opened with an empty title under the
        // listed folder, and clear history on the history side: the open date group when there is
        // one, otherwise all history (0).
        case R.id.bookmark_new:
            if (this.bookmarkMode) {
                this.enterEditFolder("");
                break;
            }

            if (null != this.subFolderState) {
                this.confirmClearHistory((int) this.subFolderState.originalFolderId);
                break;
            }

            if (null != this.historyState) {
                this.confirmClearHistory(0);
            }
            break;

        case R.id.bookmark_edit:
            this.setBookmarkMode(1);
            break;

        case R.id.bookmark_sort:
            this.showSortOptions();
            break;

        case R.id.bookmark_delete:
            this.setBookmarkMode(2);
            break;

        case R.id.bookmark_backup_restore:
            this.showBackupMenu();
            break;

        // Done leaves edit or delete mode or climbs a folder on the bookmark side, through the
        // same path as back. On history it closes an open date group, and from the top history
        // level it finishes the page.
        case R.id.bookmark_done:
            if (this.bookmarkMode) {
                this.handleBackNavigation();
                break;
            }

            if (null != this.subFolderState) {
                this.cancelHistoryFolder();
                break;
            }

            this.finishWithResult(Activity.RESULT_OK, null, false);
            break;

        default:
            break;
        }
    }

    /**
     * <p>
     * Handle click event of bottom bar button.
     * <ul>
     * <li>If currently in bookmark home view and in delete state, this listener
     * will help to select all and select none.
     * </ul>
     */
    private void onBottomLeftClick() {
        // In delete mode the left text button toggles select all and select none; in editors and
        // the picker it is Cancel and behaves exactly like the back key.
        if (0 == this.currentState.type
                && 2 == this.currentState.subState) {
            BookmarkAdapter adapter = (BookmarkAdapter) this.listView.getAdapter();

            if (adapter.isAllSelected()) {
                adapter.clearSelection();
            } else {
                adapter.selectAll();
            }

            this.updateSelectionButtons();
        } else {
            this.handleBackNavigation();
        }
    }

    /**
     * <p>
     * Handle click event of bottom bar button.
     * <ul>
     * <li>If currently in bookmark home view and in delete state, this listener
     * will help to delete selected bookmarks.
     * </ul>
     */
    private void onBottomRightClick() {
        // canRemoveFromMood marks a successful save or pick; only then is the current state
        // popped, so a failed validation keeps the user in the editor with the error shown.
        boolean canRemoveFromMood = false;

        if (this.isAddMode) {
            // In add mode, Done in the picker copies the chosen folder into the editor state below
            // it on the stack before popping, which is what makes the choice stick; back in
            // handleBackNavigation does the reverse to discard it.
            if (2 == this.currentState.type) {
                ViewState state = this.viewStack.peek();
                state.selectedFolderId = this.currentState.selectedFolderId;
                this.popViewState();
            } else {
                // Both checks use trimmed text, so a title made only of spaces counts as missing
                // and the error is shown on that field.
                if (!this.hasText(this.titleEditText)) {
                    this.showEditError(this.titleEditText, R.string.bookmark_needs_title);
                } else if (!this.hasText(this.urlEditText)) {
                    this.showEditError(this.urlEditText, R.string.bookmark_needs_url);
                } else {
                    String title = this.titleEditText.getText().toString().trim();
                    String url = this.urlEditText.getText().toString().trim();
                    url = AppUtils.fixUrl(url);

                    ContentResolver cr = this.getContentResolver();
                    // A URL that is already bookmarked is rejected with an error on the URL box;
                    // only when no match exists is the bookmark added under the selected folder,
                    // after which the page finishes with RESULT_OK.
                    Uri uri = BookmarkUtils.findBookmarkUri(cr, url);

                    if (null != uri) {
                        Logger.debug("bookmarkpage",
                                "add bookmark only, find bookmark exists, skip, uri=" + uri);
                        this.showEditError(this.urlEditText, R.string.bookmark_already_exists);
                    } else {
                        // add bookmark into the selected folder
                        uri = BookmarkUtils.addBookmark(
                                this,
                                cr,
                                url, title, null,
                                false, 1,
                                this.currentState.selectedFolderId,
                                true
                                );

                        Logger.debug("bookmarkpage", "add bookmarks, uri=" + uri);

                        this.finishWithResult(Activity.RESULT_OK, null, false);
                    }
                }
            }
        } else {
            // Outside add mode the same Done button saves a folder (type 3), saves a bookmark
            // (type 1), accepts a picked folder (type 2), or in delete mode asks to delete the
            // selection. The delete case never pops, because removal finishes in a background
            // task.
            if (3 == this.currentState.type) {
                // add or edit folder
                if (this.saveFolderEdit()) {
                    canRemoveFromMood = true;
                }
            } else if (1 == this.currentState.type) {
                // add or edit bookmark
                if (this.saveBookmarkEdit()) {
                    canRemoveFromMood = true;
                }
            } else if (2 == this.currentState.type) {
                // Accepting the picked folder works as in add mode: the selection is copied into
                // the editor state underneath before it is popped.
                ViewState state = this.viewStack.peek();
                state.selectedFolderId = this.currentState.selectedFolderId;

                Logger.debug(
                    "bookmarkpage", "in list folder view, back to previours view, done operation"
                    );

                canRemoveFromMood = true;
            } else if (this.currentState.type == 0) {
                if (2 == this.currentState.subState) {
                    Logger.debug(
                        "bookmarkpage", "execute delete bookmark"
                    );

                    BookmarkAdapter adapter = (BookmarkAdapter) this.listView
                        .getAdapter();

                    // The selection is passed as list positions, not ids; RemoveBookmarksTask
                    // turns each position into an id through the adapter when it runs.
                    if (adapter.hasSelection()) {
                        // show message to inform user to confirm delete
                        ArrayList<Integer> selectedList = adapter.getSelectedPositions();
                        this.confirmRemove(selectedList, false);
                    } else {
                        // show message to inform user to select a bookmark to
                        // remove
                        AppUtils.showToast(this, R.string.remove_no_selection);
                    }
                }
            } else {
                Logger.error(
                    "bookmarkpage", "left button, cannot handle this state=" + this.currentState.type);
            }

            if (canRemoveFromMood) {
                this.popViewState();
            }
        }
    }

    /**
     * Show dialog for user to confirm remove selected.
     */
    private void confirmRemove(final ArrayList<Integer> selected, boolean isFolder) {
        // isFolder only chooses the message; the same position list reaches executeRemove when OK
        // is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
            R.string.remove_bookmark
            );

        if (isFolder) {
            builder.setMessage(R.string.remove_single_folder_confirm);
        } else {
            builder.setMessage(R.string.remove_bookmark_confirm);
        }

        builder.setPositiveButton(
            R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // -1 is DialogInterface.BUTTON_POSITIVE. The negative button has no listener
                    // and only closes the dialog.
                    if (-1 == which) {
                        DFBookmarksPage.this.executeRemove(selected);
                    }
                }
            }
        ).setNegativeButton(
            R.string.cancel,
            null
            );

        builder.show();
    }

    /**
     * Use <code>AsyncTask</code> to execute remove operation.
     *
     * @param selectedList
     */
    private void executeRemove(ArrayList<Integer> selectedList) {
        // execute asynchronously task to finish delete operation
        if (AppUtils.isHoneycombOrLater()) {
            // From Honeycomb on, AsyncTask.execute runs tasks one at a time on a shared serial
            // executor, so the thread-pool executor is chosen explicitly there; older versions
            // keep plain execute.
            RemoveBookmarksTask task = new RemoveBookmarksTask();
            task.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[] {selectedList});
        } else {
            RemoveBookmarksTask task = new RemoveBookmarksTask();
            task.execute(new ArrayList[] {selectedList});
        }
    }

    /**
     * Create list view adapter to adapt data of bookmark from provider,
     * then add to list view.
     *
     * @param folderId
     */
    private int setupBookmarkView(long folderId) {
        // Returns the list's animator index for the caller's ViewState. Drag is always turned off
        // here; setBookmarkMode(1) and popViewState turn it back on for edit mode.
        int viewIndex = this.showListView();

        // setup adapter
        BookmarkAdapter adapter = this.initBookmarkAdapter();

        // setup list view
        BookmarkListView listView = this.listView;

        listView.setOnItemClickListener(this.itemClickListener);
        listView.setSlideGestureEnabled(true);
        // The adapter is attached to the list before setFolder switches it to the requested
        // folder.
        listView.setAdapter(adapter);
        listView.disableDrag();

        adapter.setFolder(folderId);

        return viewIndex;
    }

    private int setupHistoryView(int visibility) {
        // visibility is the date group handed to FavoritesAdapter: 0 for the top-level history
        // list, or a group row's id when HistoryItemClickListener opens a group.
        if (null == this.historyAdapter) {
            this.historyAdapter =
                new FavoritesAdapter(this, visibility);
            this.historyAdapter.loadThemedDrawables();
        } else {
            this.historyAdapter.setDateGroup(visibility);
        }

        FavoritesAdapter adapter = this.historyAdapter;
        int viewIndex = this.showListView();

        // setup list view
        BookmarkListView listView = this.listView;

        listView.setOnItemClickListener(this.historyClickListener);
        listView.setSlideGestureEnabled(false);
        listView.setAdapter(adapter);
        listView.disableDrag();

        Logger.debug("bookmarkpage", "setupHistoryView, bin=" + visibility);

        return viewIndex;
    }

    /**
     * Create folder list view.
     *
     */
    private int showFolderListView() {
        // Reads currentState before openFolderPicker pushes it, so the adapter receives the
        // editor's selected folder and the id of the item being edited.
        int viewIndex = this.showListView();

        // setup adapter
        if (null == this.folderAdapter) {
            this.folderAdapter = new FolderAdapter(
                this, this.currentState.selectedFolderId, this.currentState.itemId);
            this.folderAdapter.loadResources();
        } else {
            this.folderAdapter.setFolderId(this.currentState.itemId);
            this.folderAdapter.setSelectedId(this.currentState.selectedFolderId);
        }

        // setup list view
        FolderAdapter adapter = this.folderAdapter;

        BookmarkListView listView = this.listView;

        listView.setOnItemClickListener(this.folderClickListener);
        // Slide gestures are turned off for the picker after showListView has turned them on.
        listView.setSlideGestureEnabled(false);
        listView.setAdapter(adapter);

        return viewIndex;
    }

    /**
     * Called when click on a folder item of folder list view: update folder id
     * for selected folder and refresh selected state of the items.
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    private void onFolderSelected(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's id becomes the picker state's selection only; it reaches the editor
        // state when Done copies it down the stack, and back discards it.
        this.currentState.selectedFolderId = id;
        FolderAdapter folderAdapter = this.folderAdapter;
        folderAdapter.setSelectedId(this.currentState.selectedFolderId);
    }

    /**
     * Create the shared list view on first use and add it to the animator.
     *
     * @return index of the list view in the animator
     */
    private int showListView() {
        // Built once. The context-menu listener routes long presses to this activity's
        // onCreateContextMenu, and the drag, drop and slide listeners forward to DragListener's
        // range check, moveBookmarks and onItemSlide.
        if (null == this.listView) {
            this.listView = new BookmarkListView(this);
            this.listView.setScrollbarFadingEnabled(true);
            this.listView.setOnCreateContextMenuListener(this);
            this.listView.setOnItemClickListener(this.itemClickListener);
            this.listView.setDragListener(new DragListener());
            this.listView.setDropListener(new DropListener());
            this.listView.setItemSlideListener(new ItemSlideListener());
            this.listView.setSlideGestureEnabled(true);

            // The list takes the next free animator index; in add mode the editor was added first,
            // so viewCount is 1 here and the list becomes child 1.
            this.listViewIndex = this.viewCount;
            this.contentAnimator.addView(this.listView, this.listViewIndex,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.viewCount++;

            this.applyListStyle(this.listView);
        }

        // Re-enabled on every call; callers that do not want slides, such as the history list and
        // the picker, turn them off after this returns.
        this.listView.setSlideGestureEnabled(true);

        return this.listViewIndex;
    }

    /**
     * Keeps a drag position inside the adapter's cursor rows; with 4 rows, -2 becomes 0, 7 becomes
     * 3, and 0 to 3 pass through unchanged.
     */
    private int clampPosition(BookmarkAdapter adapter, int srcIndex) {
        int newIndex = srcIndex;

        if (srcIndex < 0) {
            newIndex = 0;
        } else if (srcIndex >= adapter.getCursorCount()) {
            // If getCursorCount() is 0, this yields -1, so callers are expected to clamp only
            // when data is present.
            newIndex = adapter.getCursorCount() - 1;
        }

        return newIndex;
    }

    /**
     * Move a range of bookmarks(bookmark and folder) from old position to new
     * position.
     *
     * @param from
     * @param to
     */
    private void moveBookmarks(int from, int to) {
        Logger.debug(
            "bookmarkpage", "moveBookmarks, from=" + from + ", to=" + to);

        BookmarkAdapter adapter = (BookmarkAdapter) this.listView.getAdapter();

        if (from == to) {
            Logger.debug("bookmarkpage", "no need to reorder bookmarks");
        } else {
            // Only the run of rows next to from that share its folder flag is shifted. For a drop
            // from 2 to 5 where rows 3, 4 and 5 all share row 2's flag, the ids of rows 3, 4 and 5
            // are collected and last is 5; if row 4 differs, only row 3 is collected and last is
            // 3. The walk stops at the first flag change, so rows never cross between the two flag
            // groups.
            int cookie = adapter.getFolderFlag(from);
            long draggedId = 0;
            int last = from;
            ArrayList<Long> bookmarkList = new ArrayList<Long>();
            boolean result = true;

            if (from < to) {
                for (int i = from + 1; i <= to; i++) {
                    if (cookie == adapter.getFolderFlag(i)) {
                        long id = adapter.getBookmarkId(i);
                        bookmarkList.add(id);
                        last = i;
                    } else {
                        break;
                    }
                }

                // No neighbour with a matching flag means nothing can shift, so nothing is
                // written.
                if (last == from) {
                    return;
                }

                // The boolean tells reorderBookmarks which way the collected rows move: true when
                // dragging down, false when dragging up.
                result = BookmarkUtils.reorderBookmarks(this, bookmarkList, true);
            } else if (from > to) {
                for (int i = from - 1; i >= to; i--) {
                    if (cookie == adapter.getFolderFlag(i)) {
                        long id = adapter.getBookmarkId(i);
                        bookmarkList.add(id);
                        last = i;
                    } else {
                        break;
                    }
                }

                if (last == from) {
                    return;
                }

                result = BookmarkUtils.reorderBookmarks(this, bookmarkList, false);
            }

            // final reorder base on new position
            if (result) {
                // The dragged row then takes the order number the adapter reports for row last,
                // which places it where the collected run ended.
                draggedId = adapter.getBookmarkId(from);
                int destination = adapter.getOrderNumber(last);
                BookmarkUtils.setOrderNumber(this, draggedId, destination);
            }
        }
    }

    /**
     * Start-up or finish the drag bar gesture of a list view item.
     *
     * @param gesture
     * @param position
     */
    private void onItemSlide(int gesture, int position) {
        // Slides act only on a non-empty bookmark list. Gesture 0 from default enters delete mode
        // and queues message 2 so the slid row becomes selected, and from edit mode returns to
        // default. Gesture 1 from default enters edit mode and from delete mode returns to
        // default; other combinations do nothing.
        if (null != this.currentState && 0 == this.currentState.type) {
            BookmarkAdapter adapter = (BookmarkAdapter) this.listView
                    .getAdapter();

            if (null != adapter && !adapter.isDataEmpty()) {
                if (0 == gesture) {
                    if (0 == this.currentState.subState) {
                        this.setBookmarkMode(2);
                        // Sent through the handler instead of toggled here, so the toggle runs
                        // after setBookmarkMode has switched the adapter mode and notified the
                        // list.
                        Message msg = this.handler.obtainMessage(
                            2, position, 0
                        );
                        this.handler.sendMessage(msg);
                    } else if (2 != this.currentState.subState && 1 == this.currentState.subState) {
                        this.setBookmarkMode(0);
                    }
                } else {
                    if (1 == gesture) {
                        if (0 == this.currentState.subState) {
                            this.setBookmarkMode(1);
                        } else if (2 == this.currentState.subState) {
                            this.setBookmarkMode(0);
                        } else if (1 == this.currentState.subState) {
                            // nothing to do while editing
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle item click of bookmark list view.
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    private void onBookmarkItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != parent
            && View.VISIBLE == parent.getVisibility()) {
            BookmarkAdapter adapter = (BookmarkAdapter) this.listView.getAdapter();

            if (null != adapter) {
                // The native-ad row is skipped, and any click is ignored while the adapter reports
                // no data.
                if (position == adapter.getNativeAdPosition()) {
                    Logger.debug(
                        "bookmarkpage", "click on native ads, skip this click");

                    return;
                }

                if (adapter.isDataEmpty()) {
                    Logger.debug(
                        "bookmarkpage", "adapter data empty, skip this click");

                    return;
                }

                // A tap's meaning depends on the sub-state: default opens a folder or returns the
                // bookmark's URL to the caller, edit opens the matching editor, and delete toggles
                // the row's selection.
                switch (this.currentState.subState) {
                case 0:
                    if (adapter.isFolder(position)) {
                        // open folder
                        long folderId = adapter.getBookmarkId(position);
                        Logger.debug("bookmarkpage", "folder item clicked, id=" + folderId);

                        this.enterFolder(folderId);
                    } else {
                        Logger.debug(
                            "bookmarkpage", "bookmark item clicked, should open url"
                            );

                        // open bookmark
                        String url = adapter.getUrl(position);
                        // URLs recognized by isAskSearchUrl log an analytics event with
                        // from=bookmark before the URL is returned.
                        if (BookmarkContract.isAskSearchUrl(url)) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("from", "bookmark");
                            Analytics.logEvent(this, "ask_click", map);
                        }

                        // A bookmark with an empty URL does nothing instead of finishing with an
                        // empty result.
                        if (null == url || 0 == url.length()) {
                            // do nothing
                        } else {
                            this.finishWithResult(Activity.RESULT_OK, url, false);
                        }
                    }
                    break;

                case 1:
                    BookmarkListView bbListView = this.listView;

                    Logger.debug(
                        "bookmarkpage",
                        "item is clicked, enter edit view indraggin=" + bbListView
                            .isDragging());

                    // A drag in progress is cancelled first so the list is not left mid-drag
                    // behind the editor.
                    if (bbListView.isDragging()) {
                        bbListView.cancelDragging();
                    }

                    // itemId is stored on the list state so the editor state built next copies it;
                    // a non-zero value makes the later save an edit instead of an add.
                    this.currentState.itemId = adapter.getBookmarkId(position);

                    if (adapter.isFolder(position)) {
                        // edit folder
                        this.enterEditFolder(adapter.getTitle(position));
                    } else {
                        // edit bookmark
                        this.enterEditBookmark(
                            adapter.getTitle(position), adapter.getUrl(position));
                    }
                    break;

                case 2:
                    adapter.toggleSelection(position);
                    this.updateSelectionButtons();
                    break;

                default:
                    break;
                }
            }
        } else {
            Logger.warn("bookmarkpage", "click on a invisible view, skip");
        }
    }

    /**
     * Init bookmark adapter to display bookmark items into list view.
     *
     * @return
     */
    private BookmarkAdapter initBookmarkAdapter() {
        // Theme resources are loaded once here and again by refreshViews after a theme change.
        if (null == this.bookmarkAdapter) {
            this.bookmarkAdapter = new BookmarkAdapter(this, -1);
            this.bookmarkAdapter.applyThemeResources();
        }

        return this.bookmarkAdapter;
    }

    /**
     * Apply style of list view, such as background, divider, cache color. Will
     * set the theme of list view again, if <code>listView</code> is not null.
     *
     * @param listView
     *            the instance of <code>ListView</code>
     */
    private void applyListStyle(ListView listView) {
        if (null != listView) {
            ThemeManager themeManager = ThemeManager.getInstance();

            // The list's own background is cleared so the animator's themed background shows
            // through; divider, cache color hint and selector all come from the current theme.
            listView.setBackgroundDrawable(null);
            listView.setDivider(themeManager.getDrawable2(
                R.drawable.di_bookmark_content_list
            ));
            listView.setCacheColorHint(themeManager.getColor2(
                R.color.cl_bookmark_content_list_cache_hint
            ));
            listView.setSelector(themeManager.getDrawable2(
                R.drawable.sl_bookmark_content_list
            ));
        }
    }

    /**
     * Prepares the shared editor for a folder: the URL row is hidden and the parent label comes
     * from currentState.selectedFolderId, so callers must have currentState set first.
     * enterEditFolder calls it while the list state is current, and popViewState while the picker
     * state is still current.
     */
    private int showEditorForFolder() {
        this.initEditor();

        this.folderNameView.setText(
            this.getBookmarkFolderName(this.currentState.selectedFolderId));

        ThemeManager themeManager = ThemeManager.getInstance();

        this.titleContainer.setBackgroundDrawable(themeManager.getDrawable2(
            R.drawable.bg_bookmark_content_edit_item_singal
        ));

        this.urlContainer.setVisibility(View.GONE);

        return this.editorIndex;
    }

    /**
     * Prepares the shared editor with the URL row shown. The folder label is read from
     * currentState, so on return from the picker it reflects the picker state's selection, which
     * Done or back has already adjusted.
     */
    private int showEditorForBookmark() {
        this.initEditor();

        this.folderNameView.setText(
            this.getBookmarkFolderName(this.currentState.selectedFolderId));

        ThemeManager themeManager = ThemeManager.getInstance();

        this.titleContainer.setBackgroundDrawable(themeManager.getDrawable2(
            R.drawable.bg_bookmark_content_edit_item_first
        ));

        this.urlContainer.setVisibility(View.VISIBLE);
        this.urlContainer.setBackgroundDrawable(themeManager.getDrawable2(
            R.drawable.bg_bookmark_content_edit_item_last
        ));

        return this.editorIndex;
    }

    /**
     * Initialize edit view:<br/>
     * <li>edit box of title
     * <li>edit box of url
     * <li>view of folder clicker
     * <li>name text view of folder selection
     * <br/>
     * <p>
     * Start editor index in view group if not initialized.
     */
    private void initEditor() {
        // Runs only once; the same views then serve both the bookmark and the folder editor, and
        // the folder row opens the picker through SelectFolderClickListener.
        if (null == this.editorContainer) {
            LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.editorView = (ScrollView) inflater.inflate(
                R.layout.bookmark_item_editor, null);

            this.editorContainer =
                (LinearLayout) this.editorView.findViewById(
                    R.id.bookmark_item_editor_container);

            this.titleContainer = this.editorView.findViewById(
                R.id.bookmark_item_editor_title_container);
            this.titleEditText =
                (EditText) this.titleContainer.findViewById(
                    R.id.bookmark_item_editor_title);

            this.urlContainer = this.editorView.findViewById(
                R.id.bookmark_item_editor_url_container);
            this.urlEditText =
                (EditText) this.urlContainer.findViewById(
                    R.id.bookmark_item_editor_url);

            this.folderContainer =
                this.editorView.findViewById(
                    R.id.bookmark_item_select_folder_container);
            this.folderContainer.setOnClickListener(
                new SelectFolderClickListener());

            this.folderNameView =
                (TextView) this.folderContainer.findViewById(
                    R.id.bookmark_select_folder);

            // The two ints are width and height, -1 being MATCH_PARENT for both. The view is
            // appended, and editorIndex took viewCount beforehand as its position.
            this.editorIndex = this.viewCount;
            this.contentAnimator.addView(this.editorView, -1, -1);

            this.viewCount++;

            this.applyEditorTheme();
        }
    }

    /**
     * Open a folder list.
     */
    private void onSelectFolderClick() {
        this.openFolderPicker(true);
    }

    private String getBookmarkFolderName(long id) {
        String title = null;

        // Id 0 is the root folder, which has a fixed resource name instead of a stored title.
        if (0 == id) {
            title = this.getResources().getString(
                R.string.bookmark_root_folder
                );
        } else {
            title = BookmarkUtils.getTitle(this, id);
        }

        return title;
    }

    /**
     * Apply editor theme.
     *
     */
    private void applyEditorTheme() {
        // Called from initEditor and refreshViews; it re-applies row backgrounds, edit-box colors
        // and the folder row's trailing icon, and does nothing before the editor is built.
        if (null != this.editorContainer) {
            ThemeManager themeManager = ThemeManager.getInstance();
            Drawable background = null;

            if (View.VISIBLE == this.urlContainer.getVisibility()) {
                background = themeManager.getDrawable2(
                    R.drawable.bg_bookmark_content_edit_item_singal
                );
            } else {
                background = themeManager.getDrawable2(
                    R.drawable.bg_bookmark_content_edit_item_first
                );
            }

            this.titleContainer.setBackgroundDrawable(background);

            background = themeManager.getDrawable2(
                R.drawable.bg_bookmark_content_editbox
            );
            this.titleEditText.setBackgroundDrawable(background);

            int highlight = themeManager.getColor2(
                R.color.cl_bookmark_content_editbox_highlight);
            int color1 = themeManager.getColor2(
                R.color.cl_bookmark_content_editbox_text);
            this.titleEditText.setHighlightColor(highlight);
            this.titleEditText.setTextColor(color1);

            background = themeManager.getDrawable2(
                R.drawable.bg_bookmark_content_edit_item_last
            );
            this.urlContainer.setBackgroundDrawable(background);

            background = themeManager.getDrawable2(
                R.drawable.bg_bookmark_content_editbox
            );
            this.urlEditText.setBackgroundDrawable(background);
            this.urlEditText.setHighlightColor(highlight);
            this.urlEditText.setTextColor(color1);

            background = themeManager.getDrawable2(
                R.drawable.bg_bookmark_content_edit_item_singal
            );
            this.folderContainer.setBackgroundDrawable(background);

            this.folderNameView.setTextColor(themeManager.getColor2(
                R.color.cl_bookmark_content_list_item_title
            ));

            Drawable icon = themeManager.getDrawable2(
                R.drawable.ic_bookmark_content_list_item_enter
            );
            this.folderNameView.setCompoundDrawablesWithIntrinsicBounds(
                null, null, icon, null
            );
        }
    }

    /**
     * Show error message at edit view.
     *
     * @param editText
     * @param stringId
     */
    private void showEditError(EditText editText, int stringId) {
        // setError shows the message on the field and requestFocus moves the cursor there, so the
        // user sees which field failed.
        if (null != editText) {
            Resources resources = this.getResources();
            CharSequence error = resources.getString(stringId);
            editText.setError(error);
            editText.requestFocus();
        }
    }

    /**
     * Check whether the text box has valid text.
     *
     * @param editText
     * @return
     */
    private boolean hasText(EditText editText) {
        // Whitespace-only text counts as empty: "   " trims to length 0 and returns false.
        return (null != editText && (0 != editText.getText().toString().trim()
                .length()));
    }

    /**
     * Set text into editBox.
     *
     * @param editText
     * @param value
     */
    private void setEditText(EditText editText, String value) {
        // The error is cleared only for non-empty text, so callers that may load empty text also
        // call setError(null) themselves.
        editText.setText(value);

        if (this.hasText(editText)) {
            editText.setError(null);
        }
    }

    /**
     * Save folder operation to background, after end of editing folder.
     *
     */
    private boolean saveFolderEdit() {
        // Returns true when the editor may close: after a successful add or edit, or when nothing
        // changed. false keeps the editor open with an error shown or after a failed write.
        boolean result = true;

        Logger.debug("bookmarkpage", "do edit folder");

        String title = this.titleEditText.getText().toString().trim();

        if (!this.hasText(this.titleEditText)) {
            this.showEditError(this.titleEditText, R.string.folder_needs_title);
            result = false;
        } else {
            // Folders with this title under the target parent decide the outcome. For a new folder
            // any match is a duplicate; for an edit, a match that is the same folder means title
            // and parent are unchanged, and a match that is another folder is a duplicate.
            BookmarkFolder[] folders = BookmarkUtils.findFolders(this, title, this.currentState.selectedFolderId);

            // itemId 0 means the editor was opened from the new-folder button rather than from an
            // existing folder.
            if (0 == this.currentState.itemId) {
                if (null == folders || 0 == folders.length) {
                    // add new folder
                    ContentResolver cr = this.getContentResolver();

                    Uri uri = BookmarkUtils.addFolder(
                        this, cr, title, this.currentState.selectedFolderId
                        );

                    Logger.debug("bookmarkpage", "add folder, name=" + title
                                    + ", under folderid="
                                    + this.currentState.selectedFolderId
                                    + ", uri=" + uri);

                } else {
                    result = false;
                    this.showEditError(this.titleEditText, R.string.folder_already_exists);
                }
            } else {
                // edit exists folder
                if (null != folders && 0 != folders.length) {
                    // Only the first match is compared with the edited folder's id.
                    if (folders[0].getNodeId() == this.currentState.itemId) {
                        // folder id and name unchanged
                        Logger.debug(
                            "bookmarkpage", "edit folder, user change nothing");

                        this.currentState.itemId = 0;
                    } else {
                        Logger.warn(
                            "bookmarkpage", "edit folder, find existing folder");

                        this.showEditError(this.titleEditText, R.string.folder_already_exists);
                        result = false;
                    }
                } else {
                    boolean moved = false;
                    // moved tells editFolder whether the parent changed; with original 0 and
                    // selected 7 it is true, with both 7 it is false.
                    if (this.currentState.originalFolderId == this.currentState.selectedFolderId) {
                        moved = false;
                    } else {
                        moved = true;
                    }

                    Uri uri = BookmarkUtils.editFolder(
                        this, this.getContentResolver(),
                        this.currentState.itemId, title,
                        this.currentState.selectedFolderId, moved
                        );

                    Logger.debug("bookmarkpage", "edit folder, id="
                                    + this.currentState.itemId + ", name="
                                    + title + ", under folderid="
                                    + this.currentState.selectedFolderId
                                    + ", edituri=" + uri);

                    // A null uri from editFolder counts as failure, so the editor stays open.
                    if (null == uri) {
                        result = false;
                    }

                    this.currentState.itemId = 0;
                }
            }
        }

        return result;
    }

    /**
     * Save bookmark operation to background, after end of editing bookmark.
     *
     */
    private boolean saveBookmarkEdit() {
        // Outside add mode this only edits an existing bookmark: with itemId 0 it logs a warning
        // and returns false.
        boolean result = true;

        Logger.debug("bookmarkpage", "do edit bookmark");

        if (!this.hasText(this.titleEditText)) {
            this.showEditError(this.titleEditText, R.string.bookmark_needs_title);
            result = false;
        } else if (!this.hasText(this.urlEditText)) {
            this.showEditError(this.urlEditText, R.string.bookmark_needs_url);
            result = false;
        } else {
            String title = this.titleEditText.getText().toString().trim();
            String url = this.urlEditText.getText().toString().trim();
            url = AppUtils.fixUrl(url);

            Logger.debug(
                "bookmarkpage", "save bookmark to bookmarkid=" + this.currentState.itemId);

            ContentResolver cr = this.getContentResolver();
            Uri uri = BookmarkUtils.findBookmarkUri(cr, url);
            // existsItem is the id of a bookmark already using this URL, or 0 when none does.
            // Editing id 12 without changing its URL finds id 12, which equals itemId, so the edit
            // goes ahead; finding id 30 means the URL belongs to another bookmark and the save is
            // refused.
            long existsItem = (null == uri ? 0 : ContentUris.parseId(uri));

            if (null == uri || this.currentState.itemId == existsItem) {
                // editing exists bookmark

                if (0 != this.currentState.itemId) {
                    // edit bookmark
                    boolean moved = false;
                    // moved is true only when the picker chose a folder other than the one the
                    // list showed.
                    if (this.currentState.originalFolderId == this.currentState.selectedFolderId) {
                        moved = false;
                    } else {
                        moved = true;
                    }

                    uri = BookmarkUtils.editBookmark(
                        this, cr, this.currentState.itemId, url, title,
                        this.currentState.selectedFolderId, moved
                        );

                    Logger.debug("bookmarkpage", "save bookmark for id="
                                    + this.currentState.itemId
                                    + ", edituri=" + uri);

                    if (null == uri) {
                        result = false;
                    }

                    this.currentState.itemId = 0;
                } else {
                    Logger.warn(
                        "bookmarkpage", "edit bookmark, bookmark id is invalid");

                    result = false;
                }
            } else {
                Logger.debug(
                    "bookmarkpage", "find bookmark exists, just skip, uri=" + uri);

                this.showEditError(this.urlEditText, R.string.bookmark_already_exists);

                result = false;
            }

        }
        return result;
    }

    /**
     * Opens the shared editor for a folder under the listed folder. The list state is pushed so
     * popViewState can rebuild it; the new state copies the list state's itemId, so 0 (as left by
     * popViewState and enterFolder) creates a folder, while an id stored by a row tap edits that
     * folder. Both folder ids start as the listed folder.
     */
    private void enterEditFolder(String title) {
        Logger.debug(
            "bookmarkpage", "enterEditFolder folderid=" + this.currentState.originalFolderId);

        int viewIndex = this.showEditorForFolder();

        this.setEditText(this.titleEditText, title);
        this.titleEditText.setError(null);

        // The push must happen after showEditorForFolder, which reads the list state still held in
        // currentState.
        this.viewStack.push(this.currentState);

        ViewState state = new ViewState();
        state.viewIndex = viewIndex;
        state.originalFolderId = this.currentState.originalFolderId;
        state.selectedFolderId = this.currentState.originalFolderId;
        state.itemId = this.currentState.itemId;
        state.type = 3;
        this.currentState = state;

        this.refreshTitle();
        this.refreshBottomBar();

        this.contentAnimator.setDisplayedChild(this.currentState.viewIndex);
        // The keyboard is requested 300 ms later through handler message 1, which focuses the
        // title box first.
        this.scheduleShowIme();
    }

    /**
     * Same push-and-replace pattern as enterEditFolder, but the folder ids come from the list
     * state's selected folder. Both boxes have their errors cleared because setEditText only
     * clears them for non-empty text.
     */
    private void enterEditBookmark(String title, String url) {
        int viewIndex = this.showEditorForBookmark();

        this.setEditText(this.titleEditText, title);
        this.titleEditText.setError(null);

        this.titleEditText.requestFocus();

        this.setEditText(this.urlEditText, url);
        this.urlEditText.setError(null);

        this.viewStack.push(this.currentState);

        ViewState state = new ViewState();
        state.viewIndex = viewIndex;
        state.originalFolderId = this.currentState.originalFolderId;
        state.selectedFolderId = this.currentState.selectedFolderId;
        state.itemId = this.currentState.itemId;
        state.type = 1;
        this.currentState = state;

        this.refreshTitle();
        this.refreshBottomBar();

        this.contentAnimator.setDisplayedChild(this.currentState.viewIndex);

        this.scheduleShowIme();
    }

    /**
     * Pushes the editor state and shows the folder list in its place. The picker state starts with
     * the editor's ids, so its selection equals the editor's until a row is tapped; the keyboard
     * is hidden since the picker has no text field.
     */
    private void openFolderPicker(boolean pushState) {
        int viewIndex = this.showFolderListView();
        // Drag is turned off because the shared list may still have it enabled from edit mode.
        this.listView.disableDrag();

        this.viewStack.push(this.currentState);
        ViewState state = new ViewState();
        state.viewIndex = viewIndex;
        state.originalFolderId = this.currentState.originalFolderId;
        state.selectedFolderId = this.currentState.selectedFolderId;
        state.itemId = this.currentState.itemId;
        state.type = 2;
        this.currentState = state;

        this.refreshTitle();
        this.refreshBottomBar();

        this.contentAnimator.setDisplayedChild(this.currentState.viewIndex);

        this.hideInputMethod();
    }

    /**
     * Opens a subfolder in default mode. The current list state is pushed, and the new state has
     * both folder ids set to the opened folder, so back rebuilds the parent folder with its own
     * sub-state.
     */
    private void enterFolder(long folderId) {
        int viewIndex = this.setupBookmarkView(folderId);

        BookmarkAdapter adapter = (BookmarkAdapter) this.listView.getAdapter();
        adapter.setMode(0);

        this.viewStack.push(this.currentState);

        ViewState state = new ViewState();
        state.viewIndex = viewIndex;
        state.originalFolderId = folderId;
        state.selectedFolderId = folderId;
        state.itemId = 0;
        state.type = 0;
        state.subState = 0;
        this.currentState = state;

        this.refreshTitle();
        this.refreshBottomBar();

        this.contentAnimator.setDisplayedChild(this.currentState.viewIndex);

        this.hideInputMethod();
    }

    /**
     * Switch to current <code>mode</code>.
     * <ul>
     * <li>If <code>mode</code> is 2, will start presenting delete mode.
     * <li>If <code>mode</code> is 1, will start presenting edit bookmark mode
     * with drag enabled.
     * <li>If <code>mode</code> is 0, will exit from editing or deleting mode.
     * </ul>
     *
     * @param mode
     */
    private void setBookmarkMode(int mode) {
        // subState and the adapter mode are kept in step here. Mode 1 turns drag on with the row's
        // grabber view as handle, modes 0 and 2 turn it off, and any other value only stores the
        // mode and redraws.
        this.currentState.subState = mode;
        BookmarkListView listView0 = this.listView;
        BookmarkAdapter adapter = (BookmarkAdapter) listView0.getAdapter();
        adapter.setMode(this.currentState.subState);

        switch (mode) {
        // default state - bookmark view is not dragging
        case 0:
            this.refreshTitle();
            this.refreshBottomBar();
            listView0.disableDrag();
            listView0.setSlideGestureEnabled(true);
            break;
        // select bookmark will edit
        case 1:
            this.refreshTitle();
            this.refreshBottomBar();

            listView0.enableDrag(R.id.bookmark_item_grabber);
            listView0.setSlideGestureEnabled(true);
            break;
        // delete bookmark
        case 2:
            this.refreshTitle();
            this.refreshBottomBar();
            listView0.disableDrag();
            listView0.setSlideGestureEnabled(true);
            break;
        default:
            break;
        }

        // Rows are redrawn for the new mode even though no data changed.
        adapter.notifyDataSetChanged();
    }

    private void showBackupMenu() {
        Resources res = this.getResources();
        BackupOptionClickListener listener = new BackupOptionClickListener();

            // With the cloud entry the four slots are launch, export, import and stock-browser
            // import; without it they are export, import, stock import and cancel.
            // BackupOptionClickListener must follow the same slot order.
            if (AppUtils.isBaiduPcsAvailable(this)) {
                if (null == this.optionsDialog) {
                    this.optionsDialog = new PromptDialog(
                        this,
                        res.getString(R.string.dl_prompt_option_title),
                        res
                            .getString(R.string.launch_baidu_pcs),
                            listener,
                        res.getString(R.string.export_title),
                        listener,
                        res.getString(R.string.import_title_mini),
                        listener,
                        res.getString(R.string.import_from_stock_browser),
                        listener
                        );
                } else {
                    this.optionsDialog.setContent(
                        res
                            .getString(R.string.dl_prompt_option_title),
                            res.getString(R.string.launch_baidu_pcs),
                            listener,
                            res.getString(R.string.export_title),
                            listener,
                            res.getString(R.string.import_title_mini),
                            listener,
                            res.getString(R.string.import_from_stock_browser),
                            listener
                    );
                }
            } else {
                if (null == this.optionsDialog) {
                    this.optionsDialog = new PromptDialog(
                        this,
                        res.getString(R.string.dl_prompt_option_title),
                        res.getString(R.string.export_title),
                        listener,
                        res.getString(R.string.import_title_mini),
                        listener,
                        res.getString(R.string.import_from_stock_browser),
                        listener,
                        res.getString(R.string.cancel),
                        listener
                        );
                } else {
                    this.optionsDialog.setContent(
                        res.getString(R.string.dl_prompt_option_title),
                        res.getString(R.string.export_title),
                        listener,
                        res.getString(R.string.import_title_mini),
                        listener,
                        res.getString(R.string.import_from_stock_browser),
                        listener,
                        res.getString(R.string.cancel),
                        listener
                        );
                }
            }

            this.optionsDialog.show();
    }

    /**
     * To hold the state of each view.
     *
     */
    private class ViewState {
        /**
         * 0 bookmark list, 1 bookmark editor, 2 folder picker, 3 folder editor, 4 history list.
         */
        int type;
        /**
         * Used for type 0: 0 default, 1 edit (drag and tap to edit), 2 delete (tap to select).
         */
        int subState;
        /**
         * For a list, the folder being shown; for an editor or picker, the folder the list below
         * it showed, which the save compares against to detect a move. For history states it holds
         * the date group.
         */
        long originalFolderId;
        /**
         * Folder chosen as parent or destination; changed in the picker and copied down the stack
         * on Done.
         */
        long selectedFolderId;
        /**
         * Id of the bookmark or folder being edited; 0 when adding.
         */
        long itemId;
        /**
         * Animator child to display for this state.
         */
        int viewIndex;
    }

    /**
     * Back to previous view state and show data as it has presented.
     *
     */
    private void popViewState() {
        ViewState state;

        // An empty stack means there is no previous view, so the page finishes with RESULT_OK.
        try {
            state = this.viewStack.pop();
        } catch (EmptyStackException e) {
            this.finishWithResult(Activity.RESULT_OK, null, false);

            return;
        }

        switch (state.type) {
        case 0:
            {
            // Lists are rebuilt from the popped folder id and their sub-state restored: edit mode
            // gets drag back and default turns it off. itemId is reset to 0 so a later new-folder
            // action adds rather than edits.
            state.viewIndex = this.setupBookmarkView(state.originalFolderId);
            this.currentState = state;
            this.currentState.itemId = 0;

            this.refreshTitle();

            this.listView.setSlideGestureEnabled(true);
            this.listView.setOnItemClickListener(this.itemClickListener);

            BookmarkAdapter adapter = (BookmarkAdapter) this.listView.getAdapter();
            if (1 == state.subState) {
                this.listView.enableDrag(R.id.bookmark_item_grabber);
                adapter.setMode(1);
            } else if (state.subState == 0) {
                this.listView.disableDrag();
                adapter.setMode(0);
            } else {
                Logger.warn("bookmarkpage", "backToPrevView unexpected sub-state");
            }

            this.refreshBottomBar();

            this.contentAnimator.setDisplayedChild(this.currentState.viewIndex);

            this.hideInputMethod();
            }
            break;

        case 2:
            Logger.warn("bookmarkpage", "should not enter here. ");
            break;

        case 1:
            // Back from the picker to a bookmark editor: the folder label is computed from
            // currentState before it is replaced, that is from the picker state whose selection
            // Done or back has just set. Title and URL stay as typed because the shared editor is
            // not cleared.
            state.viewIndex = this.showEditorForBookmark();
            this.currentState = state;

            this.refreshTitle();
            this.refreshBottomBar();

            this.contentAnimator.setDisplayedChild(this.currentState.viewIndex);

            this.editorContainer.requestFocus();
            break;

        case 3:
            // Same return path for the folder editor, whose label also comes from the picker state
            // before the swap.
            state.viewIndex = this.showEditorForFolder();
            this.currentState = state;

            this.refreshTitle();
            this.refreshBottomBar();

            this.contentAnimator.setDisplayedChild(this.currentState.viewIndex);
            break;

        default:
            break;
        }
    }

    /**
     * Remove sub-folder history of bookmark, for which come from folder later
     * than main bookmark history board.
     *
     */
    private void cancelHistoryFolder() {
        // From an open date group it returns to the top-level history list with that list's date
        // group; from the top level it finishes the page. subFolderState is cleared so the next
        // switch to history opens the top level.
        if (null != this.subFolderState) {
            if (null != this.historyState) {
                int visibley =
                    (int) this.historyState.originalFolderId;
                this.historyState.viewIndex = this.setupHistoryView(visibley);

                this.bookmarkMode = false;
                this.subFolderState = null;

                this.refreshTitle();
                this.refreshHistoryBottomBar();

                this.contentAnimator.setDisplayedChild(
                        this.historyState.viewIndex);
            }
        } else {
            this.finishWithResult(Activity.RESULT_OK, null, false);
        }
    }

    /**
     * A click listener, to capture click event of option buttons from options
     * dialog. It will start off corresponding process at back round.
     *
     */
    private class BackupOptionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (null != v && View.VISIBLE == v.getVisibility()) {
                // The dialog is dismissed and forgotten before the action starts, so the next menu
                // builds a new one.
                if (null != DFBookmarksPage.this.optionsDialog &&
                    DFBookmarksPage.this.optionsDialog.isShowing()) {
                    DFBookmarksPage.this.optionsDialog.dismiss();
                    DFBookmarksPage.this.optionsDialog = null;
                }

                // These ids are fixed button slots. With the launch entry on top, export, import
                // and stock import sit one slot lower, as showBackupMenu placed them.
                boolean cloud = AppUtils.isBaiduPcsAvailable(DFBookmarksPage.this);
                switch (v.getId()) {
                case R.id.dlg_btn1:
                    if (cloud) {
                        DFBookmarksPage.this.startActivity(new Intent(
                            DFBookmarksPage.this, BaiduYidiskActivity.class));
                    } else {
                        DFBookmarksPage.this.launchExporter();
                    }
                    break;

                case R.id.dlg_btn2:
                    if (cloud) {
                        DFBookmarksPage.this.launchExporter();
                    } else {
                        DFBookmarksPage.this.launchImporter();
                    }
                    break;

                case R.id.dlg_btn3:
                    if (cloud) {
                        DFBookmarksPage.this.launchImporter();
                    } else {
                        DFBookmarksPage.this.startImport();
                    }
                    break;

                // Without the cloud entry slot 4 is Cancel, and the dismissal above is all it
                // does.
                case R.id.dlg_btn4:
                    if (cloud) {
                        DFBookmarksPage.this.startImport();
                    }
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * A click listener, to capture click event of the folder selector in the
     * editor and open the folder list.
     *
     */
    private class SelectFolderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (null != v && View.VISIBLE == v.getVisibility()) {
                DFBookmarksPage.this.onSelectFolderClick();
            }
        }
    }

    /**
     * A click listener. Check if it is bookmark or action that should handler.
     *
     */
    private class BookmarkItemClickListener implements
            AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(
            AdapterView<?> parent, View view, int position, long id) {
            DFBookmarksPage.this.onBookmarkItemClick(
                parent, view, position, id
            );
        }
    }

    /**
     * A slide listener of <code>BookmarkListView</code>; a slide on an item
     * switches the list between default, edit and delete state.
     *
     */
    private class ItemSlideListener implements
            BookmarkListView.OnItemSlideListener {
        @Override
        public void onItemSlide(int gesture, int position) {
            DFBookmarksPage.this.onItemSlide(gesture, position);
        }
    }

    /**
     * A DropListener. Called when finish dragging items.
     *
     */
    private class DropListener implements BookmarkListView.OnDropListener {
        @Override
        public void onDrop(int from, int to) {
            DFBookmarksPage.this.moveBookmarks(from, to);
        }
    }

    /**
     * A DragListner. Only bookmarks in same folder can be dragged to another position
     *
     */
    private class DragListener implements BookmarkListView.OnDragListener {
        @Override
        public boolean onDragWillEnd(int from, int to) {
            // Decides whether a drop may land. It is allowed when from equals to, or when the
            // clamped positions share the same folder flag, so a row cannot be dropped among rows
            // of the other flag; with no adapter the move is refused.
            boolean result = true;

            if (from == to) {
                result = true;
            } else {
                ListView listView = DFBookmarksPage.this.listView;
                BookmarkAdapter adapter = (BookmarkAdapter) listView.getAdapter();
                if (null != adapter) {
                    // clamp positions into the range of the adapter
                    from = DFBookmarksPage.this.clampPosition(adapter, from);
                    to = DFBookmarksPage.this.clampPosition(adapter, to);

                    if (from == to) {
                        return true;
                    }

                    int fromAllow = adapter.getFolderFlag(from);
                    int toAllow = adapter.getFolderFlag(to);

                    if (fromAllow == toAllow) {
                        return true;
                    }
                }

                result = false;
            }

            return result;
        }
    }

    /**
     * Click listener to handle listener of list folder view.
     *
     */
    private class FolderItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            DFBookmarksPage.this.onFolderSelected(
                    parent, view, position, id
                    );
        }
    }

    /**
     * Click listener to navigate into sub-folder of history record.
     *
     */
    private class HistoryItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // Taps are ignored while history is empty. Type 2 rows are history entries whose URL
            // is returned to the caller; type 3 rows are date groups, opened as subFolderState
            // with their id as the date group, while historyState is left untouched so
            // cancelHistoryFolder can return to it.
            if (null != parent
                && View.VISIBLE == parent.getVisibility()) {
                FavoritesAdapter adapter3 =
                    (FavoritesAdapter) DFBookmarksPage.this.listView.getAdapter();
                if (!adapter3.isHistoryEmpty()) {
                    FavoriteItem item =
                        (FavoriteItem) adapter3.getItem(position);

                    // The native ad row has no item and is skipped.
                    switch (null == item ? 0 : item.type) {
                    case 2:
                        String url = item.url;
                        if (!TextUtils.isEmpty(url)) {
                            DFBookmarksPage.this.finishWithResult(
                                    Activity.RESULT_OK, url, false);
                        }

                        break;

                    case 3:
                        // 0 is the top-level group, so a group row with id 0 is not opened.
                        if (0 != item.id) {
                            ViewState state = new ViewState();
                            state.viewIndex =
                                DFBookmarksPage.this.setupHistoryView((int) item.id);
                            state.originalFolderId = item.id;
                            state.selectedFolderId = item.id;
                            state.type = 4;
                            state.subState = 0;
                            state.itemId = 0;

                            DFBookmarksPage.this.subFolderState = state;
                            DFBookmarksPage.this.bookmarkMode = false;

                            DFBookmarksPage.this.refreshTitle();
                            DFBookmarksPage.this.refreshHistoryBottomBar();

                            DFBookmarksPage.this.contentAnimator.setDisplayedChild(
                                    state.viewIndex);
                        }

                        break;

                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * Call remove bookmarks logic at backgroud thread.
     *
     */
    private class RemoveBookmarksTask extends AsyncTask implements
            DialogInterface.OnCancelListener {
        /**
         * Created in onPreExecute and cancelable, so cancelling it cancels the task through
         * onCancel.
         */
        ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            // params is the one-element array built by executeRemove, holding the selected
            // positions.
            return this.removeBookmarks((ArrayList[]) params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this.progressDialog = new ProgressDialog(
                DFBookmarksPage.this);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage(DFBookmarksPage.this
                    .getText(R.string.remove_bookmark));
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(this);
            this.progressDialog.show();

            // Adapter updates are paused until onResult unlocks them.
            DFBookmarksPage.this.lockAdapters();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Both completion and cancellation pass through onResult, so the adapters are always
            // unlocked and the dialog closed.
            this.onResult((Void) result);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            this.onResult(null);
        }

        @SuppressWarnings("unchecked")
        protected Void removeBookmarks(ArrayList<?>... imports) {
            BookmarkAdapter adapter =
                (BookmarkAdapter) DFBookmarksPage.this.listView.getAdapter();
            ArrayList<Integer> selectedList = (ArrayList<Integer>) imports[0];
            ArrayList<Long> noFolderList = new ArrayList<Long>();
            ArrayList<Long> folderList = new ArrayList<Long>();

            // Each position is turned into an id with its folder flag and bin. Rows with flag 1 go
            // to removeFolder one at a time inside the loop; other rows with bin 0 are collected
            // for deletion and the rest are collected to be marked as history.
            for (Integer item : selectedList) {
                long id = adapter.getBookmarkId(item);
                int flag = adapter.getFolderFlag(item);
                int bin = adapter.getBin(item);

                if (1 == flag) {
                    BookmarkUtils.removeFolder(DFBookmarksPage.this
                            .getContentResolver(), id);
                } else {
                    if (bin == 0) {
                        noFolderList.add(id);
                    } else {
                        folderList.add(id);
                    }
                }
            }

            // Cancellation is checked before each batch; folders already removed inside the loop
            // stay removed.
            if (!this.isCancelled()) {
                BookmarkUtils.deleteByIds(DFBookmarksPage.this.getContentResolver(),
                        noFolderList);

                if (!this.isCancelled()) {
                    BookmarkUtils.markIdsAsHistory(DFBookmarksPage.this
                            .getContentResolver(), folderList);
                }
            }

            return null;
        }

        protected void onResult(Void result) {
            // onResult calls super.onPostExecute itself, because onPostExecute and onCancelled hand
            // their work over to this method.
            super.onPostExecute(result);

            DFBookmarksPage.this.unlockAdapters();

            BookmarkAdapter adapter =
                (BookmarkAdapter) DFBookmarksPage.this.listView.getAdapter();

            if (null != adapter) {
                // reload data after removal
                adapter.refreshList();

                // check if the bookmarks have been cleaned
                if (adapter.isDataEmpty()) {
                    DFBookmarksPage.this.setBookmarkMode(0);

                    // if this folder is not home view, back to
                    // parent folder later
                    if (null != DFBookmarksPage.this.currentState
                            && 0 != DFBookmarksPage.this.currentState.originalFolderId) {
                        DFBookmarksPage.this.handler.postDelayed(
                            new Runnable() {
                                public void run() {
                                    DFBookmarksPage.this.popViewState();
                                }
                            },
                                    100L);
                    }
                } else {
                    DFBookmarksPage.this.refreshBottomBar();
                }
            }

            if (null != this.progressDialog) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        }
    }

    /**
     * Click listener to capture bottom bar button click event.
     *
     */
    private class BottomBarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Hidden or invisible buttons ignore clicks; refreshBottomBar relies on this for icons
            // it only makes INVISIBLE.
            if (null != v && View.VISIBLE == v.getVisibility()) {
                DFBookmarksPage.this.handleBottomBarClick(v);
            }
        }
    }

    /**
     * This is the click listener to handle top bar button click.
     */
    private class TopBarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Left and right are the bookmarks and history tabs; the third button opens a store
            // listing through AppUtils.openUrlInMarket.
            if (null != v && View.VISIBLE == v.getVisibility()) {
                switch (v.getId()) {
                case R.id.bookmarks_top_title_left_btn:
                    DFBookmarksPage.this.onTopLeftClick();
                    break;
                case R.id.bookmarks_top_title_right_btn:
                    DFBookmarksPage.this.onTopRightClick();
                    break;
                case R.id.bookmarks_top_title_removeads_btn:
                    AppUtils.openUrlInMarket(DFBookmarksPage.this,
                        "market://details?id=com.example.prokey");
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Copies the stock browser's bookmarks into this browser's provider in the background, behind
     * a queued progress dialog whose cancel cancels the task, and resets the bookmark view to the
     * root list whether it finishes or is cancelled.
     */
    private class ImportBookmarkTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ProgressParams params = new ProgressParams();
            params.indeterminate = true;
            params.message = DFBookmarksPage.this
                    .getString(R.string.import_in_progress);
            // The listener reaches the task through importTask, which startImport sets before
            // executing it.
            params.cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (null != DFBookmarksPage.this.importTask) {
                        DFBookmarksPage.this.importTask.cancel(true);
                    }
                }
            };

            DFBookmarksPage.this.showProgress(null, params);

            // The adapters stay locked until resetBookmarkView unlocks them from onResult or
            // onCancelled.
            DFBookmarksPage.this.lockAdapters();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return this.importBookmarks();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.onResult(result);
        }

        protected void onResult(Boolean result) {
            super.onPostExecute(result);

            DFBookmarksPage.this.dismissProgress(null);

            if (result) {
                DFBookmarksPage.this.showToast(null, DFBookmarksPage
                        .this.getString(R.string.import_suc));
            } else {
                DFBookmarksPage.this.showToast(null, DFBookmarksPage
                        .this.getString(R.string.import_fail));
            }

            DFBookmarksPage.this.resetBookmarkView();
        }

        /**
         * Read the bookmarks of the stock browser and save them.
         *
         * @return true if the bookmarks are saved
         */
        private boolean importBookmarks() {
            boolean result = false;

            try {
                AsyncTaskHandle taskHandle = new AsyncTaskHandle(this);

                // get default browser root node
                BookmarkNode root = null;
                // Honeycomb and later read the stock browser through a different structure
                // builder; a null root leaves result false and is reported as a failed import.
                if (AppUtils.isHoneycombOrLater()) {
                    root = BookmarkManager.createStructureFromStockBrowserV11(DFBookmarksPage.this,
                            taskHandle);
                } else {
                    root = BookmarkManager.createStructureFromStockBrowser(DFBookmarksPage.this,
                        taskHandle);
                }

                // save the root node into browser provider
                if (null != root) {
                    result = BookmarkManager.importBookmarks(
                            DFBookmarksPage.this, DFBookmarksPage.this
                                    .getContentResolver(), root, taskHandle);
                }
            } catch (OutOfMemoryError e) {
                // Any exception or out-of-memory error is logged and reported as a failed import
                // instead of ending the task abnormally.
                Logger.error("bookmarkpage", "out of memory error", e);
            } catch (Exception e) {
                Logger.error("bookmarkpage", "import bookmark fail", e);
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // A cancelled import still resets the view, which also unlocks the adapters.
            DFBookmarksPage.this.showToast(
                    null,
                    DFBookmarksPage.this.getString(
                            R.string.async_task_cancelled));
            DFBookmarksPage.this.resetBookmarkView();
        }
    }

    /**
     * A task instance to resolve data base at back ground.
     *
     */
    private class SortTask extends AsyncTask<Void, Void, Void> implements
        DialogInterface.OnCancelListener {
        /**
         * Created in onPreExecute and cancelable; cancelling it cancels the sort through onCancel.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this.progressDialog = new ProgressDialog(DFBookmarksPage.this);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage(DFBookmarksPage.this
                    .getText(R.string.sort));
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(this);
            this.progressDialog.show();

            DFBookmarksPage.this.lockAdapters();
        }

        /**
         * Stop the async task if the progress is cancel.
         *
         * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            this.onResult(null);
        }

        @Override
        protected Void doInBackground(Void... params) {
            this.sortBookmarks();

            return null;
        }

        /**
         * Rewrites order numbers inside the current folder in two passes, folders (is_folder 1)
         * first and then bookmarks (is_folder 0), each ordered by the statement for
         * selectedSortIndex, so each group is sorted on its own. It does nothing when no option
         * was chosen or no bookmark state exists, and checks cancellation before each pass.
         */
        private void sortBookmarks() {
            String orderStatement = null;
            if (null != DFBookmarksPage.this.currentState &&
                -1 != DFBookmarksPage.this.selectedSortIndex) {
                orderStatement = BookmarkUtils.getSortOrder(
                    DFBookmarksPage.this.selectedSortIndex);
            } else {
                return;
            }

            // re-arrange folders, then bookmarks, in current folder
            if (!this.isCancelled()) {
                ContentResolver contentResolver =
                    DFBookmarksPage.this.getContentResolver();
                // Arguments bind to bookmark, folder and is_folder in that order; only the third
                // changes between the two passes.
                String[] queryArgs = {
                    String.valueOf(1),
                    String.valueOf(DFBookmarksPage.this.currentState.originalFolderId),
                    String.valueOf(1)
                };

                String[] columns = new String[] {
                        "_id"
                    };

                try {
                    Cursor cursor3 = contentResolver.query(
                        BookmarkContract.BOOKMARKS_URI,
                        columns,
                        "bookmark==? AND folder==? AND is_folder==?",
                        queryArgs,
                        orderStatement
                        );

                    BookmarkUtils.updateOrderNumbers(
                        cursor3, DFBookmarksPage.this, null);
                } catch (Exception e) {
                    // A failing pass is logged and the second pass still runs.
                    e.printStackTrace();
                }

                if (!this.isCancelled()) {
                    queryArgs[2] = String.valueOf(0);

                    try {
                        Cursor cursor2 = contentResolver.query(
                            BookmarkContract.BOOKMARKS_URI,
                            columns,
                            "bookmark==? AND folder==? AND is_folder==?",
                            queryArgs,
                            orderStatement
                            );

                        BookmarkUtils.updateOrderNumbers(
                            cursor2, DFBookmarksPage.this, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Shared end for completion and cancellation: unlock the adapters, reload the list if it
         * still shows bookmarks, and close the dialog.
         */
        protected void onResult(Void result) {
            super.onPostExecute(result);

            DFBookmarksPage.this.unlockAdapters();

            ListAdapter listAdapter = DFBookmarksPage.this.listView
                    .getAdapter();

            if (null != listAdapter
                    && listAdapter instanceof BookmarkAdapter) {
                ((BookmarkAdapter) listAdapter).refreshList();
            }

            if (null != this.progressDialog) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            this.onResult(result);
        }
    }

    /**
     * To capture click event of sort-options dialog.
     */
    private class SortOptionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (null != view
                && View.VISIBLE == view.getVisibility()) {
                // Slots 1 to 4 map to sort indices 0 to 3, in the order showSortOptions listed the
                // choices; the sort starts right after the dialog is dismissed.
                switch (view.getId()) {
                case R.id.dlg_btn1:
                    DFBookmarksPage.this.selectedSortIndex = 0;
                    break;

                case R.id.dlg_btn2:
                    DFBookmarksPage.this.selectedSortIndex = 1;
                    break;

                case R.id.dlg_btn3:
                    DFBookmarksPage.this.selectedSortIndex = 2;
                    break;

                case R.id.dlg_btn4:
                    DFBookmarksPage.this.selectedSortIndex = 3;
                    break;

                default:
                    break;
                }

                if (null != DFBookmarksPage.this.optionsDialog &&
                        DFBookmarksPage.this.optionsDialog.isShowing()) {

                    DFBookmarksPage.this.optionsDialog.dismiss();
                    DFBookmarksPage.this.optionsDialog = null;
                }

                DFBookmarksPage.this.startSort();
            }
        }
    }

    /**
     * Show the dialog of sort options.
     */
    private void showSortOptions() {
        Resources res = this.getResources();
        // The array must hold at least four choices, since indices 0 to 3 are read.
        String[] choices = res.getStringArray(R.array.sort_bookmark_choices);
        SortOptionClickListener listener = new SortOptionClickListener();

        if (null == this.optionsDialog) {
            this.optionsDialog = new PromptDialog(
                this,
                res.getString(R.string.sort_bookmark),
                choices[0], listener,
                choices[1], listener,
                choices[2], listener,
                choices[3], listener
                );
        } else {
            this.optionsDialog.setContent(
                res.getString(R.string.sort_bookmark),
                choices[0], listener,
                choices[1], listener,
                choices[2], listener,
                choices[3], listener
                );
        }

        this.optionsDialog.show();
    }

    /**
     * Start up the database-resolver to sort bookmarks in a pre-defined sort-method.
     *
     */
    private void startSort() {
        // Thread-pool executor on Honeycomb and later for the same reason as executeRemove.
        SortTask sortTask = new SortTask();
        if (AppUtils.isHoneycombOrLater()) {
            sortTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            sortTask.execute();
        }
    }

    /**
     * Sort, remove and stock import lock on start and unlock when done; launchImporter locks after
     * starting the file importer. The history adapter is never locked.
     */
    private void lockAdapters() {
        Logger.debug("bookmarkpage", "lockAdapters");

        if (null != this.bookmarkAdapter) {
            this.bookmarkAdapter.setAllowUpdate(false);
        }

        if (null != this.folderAdapter) {
            this.folderAdapter.setAllowUpdate(false);
        }
    }

    private void unlockAdapters() {
        Logger.debug("bookmarkpage", "unlockAdapters");

        if (null != this.bookmarkAdapter) {
            this.bookmarkAdapter.setAllowUpdate(true);
        }

        if (null != this.folderAdapter) {
            this.folderAdapter.setAllowUpdate(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The banner container is resized and the banner rebuilt, so a new smart banner is
        // requested for the new screen size.
        if (null != this.adsContainer) {
            // adjust ad view height according to screen size
            this.updateAdsHeight();

            this.adsContainer.removeAllViews();
            this.adView = null;

            // re-initialize ad view and add to container
            this.refreshAdsVisibility();
        }


        // A drag in edit mode is cancelled because the rows are about to be laid out again.
        if (this.bookmarkMode && 0 == this.currentState.type
                && 1 == this.currentState.subState) {
            BookmarkListView listView = this.listView;
            if (listView.isDragging()) {
                listView.cancelDragging();
            }
        }

        int height = 0;
        ThemeManager themeManager = ThemeManager.getInstance();
        Drawable background = null;

        // Bar artwork and heights are re-picked for the new orientation, as applyTopBarTheme and
        // applyBottomBarTheme do at creation.
        if (this.isLandscape()) {
            background = themeManager.getDrawable2(
                R.drawable.bg_bookmark_titlebar_land
            );
            background = ThemeManager.enableTiling(background);
            height = background.getIntrinsicHeight();
        } else {
            background = themeManager.getDrawable2(
                R.drawable.bg_bookmark_titlebar
            );
            background = ThemeManager.enableTiling(background);
            height = background.getIntrinsicHeight();
        }

        this.topBar.setBackgroundDrawable(background);

        ViewGroup.LayoutParams lp = this.topBar.getLayoutParams();
        if (null != lp) {
            lp.height = height;
            this.topBar.setLayoutParams(lp);
        }

        if (this.isLandscape()) {
            background = themeManager.getDrawable2(
                R.drawable.bg_bookmark_toolbar_land
            );
            background = ThemeManager.enableTiling(background);
            height = background.getIntrinsicHeight();
        } else {
            background = themeManager.getDrawable2(
                R.drawable.bg_bookmark_toolbar
            );
            background = ThemeManager.enableTiling(background);
            height = background.getIntrinsicHeight();
        }

        this.bottomBar.setBackgroundDrawable(background);

        ViewGroup.LayoutParams layoutParams = this.bottomBar.getLayoutParams();
        if (null != layoutParams) {
            layoutParams.height = height;
            this.bottomBar.setLayoutParams(layoutParams);
        }

        // The folder picker adapter is told to update its layout for the new configuration when it
        // exists.
        if( folderAdapter != null ) {
        	folderAdapter.updateLayout();
        }
    }

    /**
     * Request for focus and then popup up input method, after a short delay.
     *
     */
    private void scheduleShowIme() {
        // Message 1 runs 300 ms later on the main thread, focusing the title box and showing the
        // keyboard.
        Message message = this.handler
                .obtainMessage(1);
        this.handler.sendMessageDelayed(
                message, 300L);
    }

    /**
     * Hide soft key board.
     *
     */
    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager)
            this.getSystemService(Context.INPUT_METHOD_SERVICE);

        Logger.debug(
            "bookmarkpage", "hideInputMethod isActive=" + imm.isActive());

        // Uses the title box's window token, so nothing happens before the editor has been built.
        if (null != this.titleEditText && imm.isActive()) {
            imm.hideSoftInputFromWindow(this.titleEditText.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        // destroyed makes showPopup, showProgress, showToast and resetBookmarkView do nothing on a
        // finished page.
        super.onDestroy();

        this.destroyed = true;
        this.releaseResources();

        Browser.removeProStateListener(this);

        BrowserHelper.clearBookmarkAdsActive();
    }

    private void releaseResources() {
        if (null != this.optionsDialog
            && this.optionsDialog.isShowing()) {
            this.optionsDialog.dismiss();
            this.optionsDialog = null;
        }

        // Adapters are detached before their cursors are closed, then dialogs, importer and
        // exporter UI and ads are released.
        if (null != this.listView) {
            this.listView.setAdapter(null);
        }

        if (null != this.bookmarkAdapter) {
            this.bookmarkAdapter.closeCursor();
        }

        if (null != this.folderAdapter) {
            this.folderAdapter.closeCursor();
        }

        if (null != this.progressDialog2) {
            this.dismissProgressNow();
            this.progressDialog2 = null;
        }

        if (null != this.popupDialogRef) {
            this.dismissPopupNow();
            this.popupDialogRef = null;
        }

        if (null != this.bookmarkImporter) {
            this.bookmarkImporter.dismissDialog();
            this.bookmarkImporter = null;
        }

        if (null != this.bookmarkExporter) {
            this.bookmarkExporter.dismissFolderPicker();
            this.bookmarkExporter = null;
        }

        if (null != this.adView) {
            this.adView.destroy();
        }

        if (null != this.nativeAdManager) {
            this.nativeAdManager.clearAllAds();
        }
    }

    private void finishWithResult(
            int resultCode, String url, boolean newWindow) {
        // The chosen URL travels as the intent action, with new_window telling whether to open it
        // in a new window. history_cleared is always sent, so the caller learns of history
        // deletions even on cancel.
        Intent results = new Intent();
        if (null != url) {
            results.setAction(url);
            results.putExtra("new_window", newWindow);
        }
        results.putExtra("history_cleared", this.historyCleared2);
        this.setResult(resultCode, results);

        this.finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;

        // Enter released in the folder editor's title box or the bookmark editor's URL box acts as
        // Done; Enter in the bookmark editor's title box is passed on normally. The event is
        // consumed only when it triggered Done.
        if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                && KeyEvent.ACTION_UP == event.getAction()
                && this.bookmarkMode) {
            if (null != this.currentState) {
                switch (this.currentState.type) {
                case 0:
                    break;
                case 3:
                    if (this.titleEditText.hasFocus()) {
                        this.onBottomRightClick();
                        return result;
                    }
                    break;
                case 2:
                    break;
                case 1:
                    if (this.urlEditText.hasFocus()) {
                        this.onBottomRightClick();
                        return result;
                    }
                    break;
                default:
                    break;
                }
            }
        }

        result = super.dispatchKeyEvent(event);

        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = 0;
        long historyId = -1L;
        String name = null;
        String url = null;
        boolean isDragging = false;
        boolean handled = false;

        // position is -1 unless the menu came from an adapter row; canHandleContextItem rejects
        // that and the other unusable cases before any adapter call.
        int position = this.getPosition(item.getMenuInfo());

        if (!this.canHandleContextItem(position)) {
            handled = super.onContextItemSelected(item);
        }
        // bookmark page
        else {
            ListAdapter adapter = this.listView.getAdapter();
            if (this.bookmarkMode) {
                if (adapter instanceof BookmarkAdapter) {
                    BookmarkAdapter adapter2 = (BookmarkAdapter) adapter;
                    name = adapter2.getTitle(position);
                    url = adapter2.getUrl(position);
                    // isDragging here holds whether the row is a folder (or, on history, a date
                    // group); such rows skip every URL-based action below.
                    isDragging = adapter2.isFolder(position);
                    // id 1 records that the row came from a BookmarkAdapter, which edit requires.
                    id = 1;
                }
            }
            // history page
            else {
                if (adapter instanceof FavoritesAdapter) {
                    FavoriteItem item2 =
                        (FavoriteItem) ((FavoritesAdapter) adapter).getItem(position);

                    if (null != item2 &&
                        (3 == item2.type ||
                        2 == item2.type)) {
                        name = item2.title;
                        url = item2.url;
                        historyId = item2.id;
                        isDragging = (3 == item2.type);
                    }
                }
            }

            // The same menu ids serve both sides; edit is only acted on for bookmark rows.
            switch (item.getItemId()) {

            // open in new window
            case R.id.bc_new_window:
                if (!isDragging) {
                    this.openInNewWindow(url);
                }
                break;

            // copy url
            case R.id.bc_copy_url:
                this.copyUrl(url);
                break;

            // edit bookmark
            case R.id.bc_edit:
                if (this.bookmarkMode) {
                    if (id != 0) {
                        this.onEditItem(position);
                    }
                }
                break;

            // share link
            case R.id.bc_share_link:
                if (!isDragging) {
                    this.shareLink(url);
                }
                break;

                // add to speed dial
                case R.id.bc_add_to_speed_dial:
                    if (!isDragging) {
                        this.addToSpeedDial(name, url);
                    }
                    break;

                // set as homepage
                case R.id.bc_set_as_homepage:
                    if (!isDragging) {
                        this.setAsHomepage(url);
                    }
                    break;

                // add to home screen
                case R.id.bc_add_to_home:
                    if (!isDragging) {
                        this.addToHomeScreen(name, url);
                    }
                    break;

                // delete bookmark page
                case R.id.bc_delete_bookmark:
                    // show delete
                    if (this.bookmarkMode) {
                        // Deleting a bookmark folder asks for confirmation first; a single
                        // bookmark is removed at once with no dialog.
                        if (-1 != position) {
                            ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
                            selectedIndices.add(position);

                            if (isDragging) {
                                this.confirmRemove(selectedIndices, true);
                            } else {
                                this.executeRemove(selectedIndices);
                            }
                        }
                    }
                    // single clear in history mode
                    else {
                        // On history a date group clears that whole group after confirmation, and
                        // a single entry is deleted by its URL.
                        if (isDragging) {
                            this.confirmClearHistory((int) historyId);
                        } else {
                            this.removeHistoryEntry(url);
                        }
                    }
                    break;

                default:
                    break;
                }

                // The superclass is always consulted after handling, and its result is returned.
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private void addToSpeedDial(String title, String url) {
        // If hasSpeedDialSpace accepts the bin found by findEmptySpeedDialBin, the page is added
        // there as a normal-visibility dial; otherwise a toast reports there is no room.
        int emptyBin = BookmarkContract.findEmptySpeedDialBin(this);
        if (BookmarkContract.hasSpeedDialSpace(this, emptyBin)) {
            BookmarkContract.addSpeedDial(
                    this, 0,
                    emptyBin, BookmarkContract.DIAL_VISIBLE_NORMAL, url, title);
        } else {
            this.showToast(null, this.getString(R.string.sd_no_space));
        }
    }

    private void addToHomeScreen(String title, String url) {
        AppUtils.addToHomeScreen(this, url, title, null, null);
    }

    /**
     * Returns -1 when menuInfo is not AdapterContextMenuInfo, meaning the menu was not opened from
     * a list row.
     */
    private int getPosition(ContextMenu.ContextMenuInfo menuInfo) {
        int position = -1;
        AdapterView.AdapterContextMenuInfo info = null;

        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }

        if (null != info) {
            position = info.position;
        }

        return position;
    }

    /**
     * visibility 0 asks to clear all history and any other value to clear that date group; OK runs
     * clearHistoryByAge with the same value. The popup is queued through showPopup, so nothing
     * appears while the page is paused.
     */
    private void confirmClearHistory(final int visibility) {
        Resources resources = this.getResources();
        DialogParams params = new DialogParams();
        params.icon = resources.getDrawable(R.drawable.popup_dialog_question);
        params.title = resources.getString(R.string.remove_history_item);

        if (visibility == 0) {
            params.message = resources.getString(R.string.pref_privacy_clear_history_prompt);
        } else {
            params.message = resources.getString(R.string.remove_single_folder_confirm);
        }

        params.hasPositiveButton = true;
        params.positiveText = resources.getString(R.string.ok);

        params.hasNegativeButton = true;
        params.negativeText = resources.getString(R.string.cancel);

        params.buttonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    DFBookmarksPage.this.clearHistoryByAge(visibility);
                }
            }
        };

        this.showPopup(null, params);
    }

    /**
     * Function for delete single bookmark history.
     *
     * @param url
     */
    private void removeHistoryEntry(final String url) {
        // Empty URLs are ignored. The entry is deleted in the background, historyCleared2 is set
        // so the caller is told, and 200 ms after completion the clear button is re-checked.
        if (!TextUtils.isEmpty(url)) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    ProgressParams params = new ProgressParams();
                    params.indeterminate = true;
                    params.message = DFBookmarksPage.this.getString(
                        R.string.pref_privacy_clear_history);
                    DFBookmarksPage.this.showProgress(null, params);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return this.runInBackground(params);
                }

                @Override
                protected void onPostExecute(Void result) {
                    this.onResult(result);
                }

                protected Void runInBackground(Void... params) {
                    ContentResolver resolver = DFBookmarksPage.this
                            .getContentResolver();
                    BookmarkContract.deleteHistoryByUrl(resolver, url);
                    DFBookmarksPage.this.historyCleared2 = true;

                    return null;
                }

                protected void onResult(Void result) {
                    super.onPostExecute(result);

                    // The re-check is posted after the progress dismissal is queued, so it runs
                    // once the deletion has finished.
                    DFBookmarksPage.this.handler.postDelayed(
                        new Runnable() {

                            @Override
                            public void run() {
                                DFBookmarksPage.this.updateNewButtonEnabled();
                            }
                        },
                            200L);

                    DFBookmarksPage.this
                        .dismissProgress(null);
                }
            };

            if (AppUtils.isHoneycombOrLater()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    /**
     * Function for history manage. Clear browser history by age, clear all if
     * visibility is zero.
     *
     * @param visibility
     *            specified by visibility of browser history.
     */
    private void clearHistoryByAge(final int visibility) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                ProgressParams params = new ProgressParams();
                params.indeterminate = true;
                params.message = DFBookmarksPage.this.getString(
                    R.string.pref_privacy_clear_history);
                DFBookmarksPage.this.showProgress(null, params);
            }

            @Override
            protected Void doInBackground(Void... params) {
                return this.runInBackground(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                this.onResult(result);
            }

            protected Void runInBackground(Void... params) {
                // 0 deletes all history. Values 1 to 4 delete the range between two DateSorter
                // boundaries: for 2 it passes getBoundary(2) and getBoundary(1), the range
                // DateSorter gives to bin 2.
                if (visibility == 0) {
                    BookmarkContract.deleteHistory(
                            DFBookmarksPage.this.getContentResolver(), -1L, -1L);
                } else if (visibility > 0
                        && visibility < 5) {
                    DateSorter sorter = new DateSorter(
                            DFBookmarksPage.this);
                    BookmarkContract.deleteHistory(
                            DFBookmarksPage.this.getContentResolver(),
                            sorter.getBoundary(visibility),
                            sorter.getBoundary(visibility - 1));
                }

                // Set even when visibility is outside 0 to 4 and nothing was deleted.
                DFBookmarksPage.this.historyCleared2 = true;

                return null;
            }

            protected void onResult(Void result) {
                super.onPostExecute(result);

                DFBookmarksPage.this.handler
                        .postDelayed(
                            new Runnable() {

                                @Override
                                public void run() {
                                    // After clearing inside an open date group, the page also
                                    // returns to the top-level history list.
                                    DFBookmarksPage.this
                                            .updateNewButtonEnabled();

                                    // if (not in root folder, then back to
                                    // previous view)
                                    if (!DFBookmarksPage.this.bookmarkMode &&
                                            null != DFBookmarksPage.this.subFolderState) {
                                        DFBookmarksPage.this
                                                .cancelHistoryFolder();
                                    }
                                }
                            },
                            200L);

                DFBookmarksPage.this
                        .dismissProgress(null);
            }
        };

        if (AppUtils.isHoneycombOrLater()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Same as tapping a row in edit mode: the row's id goes into the list state's itemId and the
     * matching editor opens; position -1 is ignored.
     */
    private void onEditItem(int position) {
        if (-1 != position) {
            BookmarkAdapter adapter = (BookmarkAdapter)
                this.listView.getAdapter();

            if (null != adapter) {
                String name = adapter.getTitle(position);
                this.currentState.itemId = adapter.getBookmarkId(position);

                if (adapter.isFolder(position)) {
                    // edit folder
                    this.enterEditFolder(name);
                } else {
                    // edit bookmark
                    this.enterEditBookmark(
                            name, adapter.getUrl(position));
                }
            }
        }
    }

    /**
     * create a new window
     *
     * @param url
     */
    private void openInNewWindow(String url) {
        // Finishing with new_window true asks the caller to open the URL in a new window.
        this.finishWithResult(Activity.RESULT_OK, url, true);
    }

    /**
     * Share link
     *
     * @param url
     */
    private void shareLink(String url) {
        if (null != url) {
            // Hands the URL to BookmarkContract.share with the chooser title; a null URL does
            // nothing.
            BookmarkContract.share(
                (Context) this, url,
                this.getString(R.string.choosertitle_sharevia)
                );
        }
    }

    /**
     * Copy url
     *
     * @param url
     */
    private void copyUrl(String url) {
        // android.text.ClipboardManager.setText places the URL on the clipboard as plain text;
        // empty URLs are skipped.
        if (!TextUtils.isEmpty(url)) {
            ClipboardManager clipboard =
                (ClipboardManager) this.getSystemService(
                    Context.CLIPBOARD_SERVICE);
            if (null != clipboard) {
                clipboard.setText(url);
            }
        }
    }

    /**
     * Set bookmark as home page
     *
     * @param url
     */
    private void setAsHomepage(String url) {
        if (!TextUtils.isEmpty(url)) {
            // Opens the preferences page with key homepage and the URL, leaving the actual setting
            // to that page.
            Intent intent = new Intent(this, DFPreferencesPage.class);
            intent.putExtra("key", "homepage");
            intent.putExtra("url", url);
            this.startActivity(intent);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // When the row cannot be handled nothing is inflated, so the menu stays empty.
        int position = this.getPosition(menuInfo);

        if (!this.canHandleContextItem(position)) {
            Logger.debug(
                "bookmarkpage", "not allow to show context menu, just skip");
        }
        // bookmark page
        else {
            // The adapter is picked from the mode rather than read from listView;
            // canHandleContextItem has already checked that listView holds the matching type.
            BaseAdapter adapter = (this.bookmarkMode ? this.bookmarkAdapter
                : this.historyAdapter);
            if (null != adapter) {
                boolean isFolder = false;

                if (this.bookmarkMode) {
                    isFolder =
                        ((BookmarkAdapter) adapter).isFolder(position);
                } else {
                    FavoriteItem item =
                        (FavoriteItem) ((FavoritesAdapter) adapter).getItem(position);
                    isFolder = (null != item && 3 == item.type);
                }

                MenuInflater inflater = this.getMenuInflater();
                inflater.inflate(R.menu.bookmarkcontext, menu);

                // show bookmark menu
                if (this.bookmarkMode) {
                    // Folders hide every URL-based entry; other rows offer new window only when
                    // canCreateNewTab is true.
                    if (isFolder) {
                        menu.findItem(R.id.bc_new_window).setVisible(false);
                        menu.findItem(R.id.bc_copy_url).setVisible(false);

                        menu.findItem(R.id.bc_share_link).setVisible(false);
                        menu.findItem(R.id.bc_add_to_speed_dial).setVisible(false);
                        menu.findItem(R.id.bc_add_to_home).setVisible(false);

                        menu.findItem(R.id.bc_set_as_homepage).setVisible(false);

                    } else {
                        menu.findItem(R.id.bc_new_window).setVisible(this.canCreateNewTab);
                    }
                }
                // show history menu
                else {
                    // History rows cannot be edited, and date groups hide the same URL-based
                    // entries as bookmark folders.
                    menu.findItem(R.id.bc_edit).setVisible(false);

                    if (isFolder) {
                        menu.findItem(R.id.bc_new_window).setVisible(false);
                        menu.findItem(R.id.bc_copy_url).setVisible(false);

                        menu.findItem(R.id.bc_share_link).setVisible(false);
                        menu.findItem(R.id.bc_add_to_speed_dial).setVisible(false);
                        menu.findItem(R.id.bc_add_to_home).setVisible(false);

                        menu.findItem(R.id.bc_set_as_homepage).setVisible(false);

                    } else {
                        menu.findItem(R.id.bc_new_window).setVisible(this.canCreateNewTab);
                    }
                }

                super.onCreateContextMenu(menu, v, menuInfo);
            }
        }

    }

    /**
     * Check whether the item from context menu can be handled.<br>
     * <ul>
     * <li>The position must be valid
     * <li>Bookmark list: only in default state, not empty and not on the ads item
     * <li>History list: only when not empty
     * </ul>
     *
     * @param position
     * @return
     */
    private boolean canHandleContextItem(int position) {
        boolean result = false;

        // A bookmark editor or picker never gets a context menu, because the state type must be 0
        // in default mode.
        if (-1 != position) {
            ListAdapter adapter = null;
            adapter = this.listView.getAdapter();

            if (this.bookmarkMode) {
                if (0 == this.currentState.type &&
                        0 == this.currentState.subState &&
                        adapter instanceof BookmarkAdapter) {
                    BookmarkAdapter adapter2 = (BookmarkAdapter) adapter;

                    result = (adapter2 != null && !adapter2.isDataEmpty()
                            && position != adapter2.getNativeAdPosition());
                }
            } else {
                if (adapter instanceof FavoritesAdapter) {
                    FavoritesAdapter adapter2 = (FavoritesAdapter) adapter;

                    result = (adapter2 != null && !adapter2.isHistoryEmpty());
                }
            }
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
        // Back is tracked on its first down event and acted on in onKeyUp, so a back press the
        // system cancels does not navigate. Both methods return true for back, so the activity's
        // default back handling never runs.
        case KeyEvent.KEYCODE_BACK:
            if (event.getRepeatCount() == 0) {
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
            // Only a tracked, uncancelled back release navigates.
            if (event.isTracking() && !event.isCanceled()) {
                this.handleBackNavigation();
            }
            break;

        default:
            result = super.onKeyUp(keyCode, event);
            break;
        }

        return result;
    }

    /**
     * Do back event for key up <code>KEYCODE_BACK</code>.
     *
     */
    private void handleBackNavigation() {
        // In add mode, back from the picker discards the pick by restoring the editor's folder
        // into the picker state before popping, since the editor's label is read from it; back
        // from the editor cancels the add with RESULT_CANCELED.
        if (this.isAddMode) {
            if (2 == this.currentState.type) {
                ViewState state = this.viewStack.peek();
                this.currentState.selectedFolderId = state.selectedFolderId;
                this.popViewState();
            } else {
                // user don't want to add this bookmark
                this.finishWithResult(Activity.RESULT_CANCELED, null, false);
            }
        } else if (this.bookmarkMode) {
            // On the bookmark side back first leaves edit or delete mode, then climbs folders, and
            // finishes with RESULT_CANCELED only from the root list. Editors and the picker pop
            // without saving.
            switch (this.currentState.type) {
            case 0:
                if (1 == this.currentState.subState
                        || 2 == this.currentState.subState) {
                    this.setBookmarkMode(0);
                } else if (0 == this.currentState.subState) {
                    if (0 != this.currentState.originalFolderId) {
                        this.popViewState();
                    } else {
                        this.finishWithResult(Activity.RESULT_CANCELED, null, false);
                    }
                }
                break;

            case 1:
                this.popViewState();
                break;

            case 2:
                // Same discard of the picked folder as in add mode.
                ViewState state = this.viewStack.peek();
                this.currentState.selectedFolderId = state.selectedFolderId;
                this.popViewState();
                break;

            case 3:
                this.popViewState();
                break;

            default:
                break;
            }
        } else {
            // On history back closes an open date group or finishes the page.
            this.cancelHistoryFolder();
        }
    }

    @Override
    public void refreshViews() {
        // Re-applies every themed piece after a theme change, including the lazily built editor
        // and adapters; each apply step skips views and adapters not yet created.
        super.refreshViews();

        this.applyRootBackground();
        this.applyMainBackground();

        this.applyTopBarTheme();
        this.applyContentTheme();
        this.applyBottomBarTheme();
        this.applyAdsTheme();

        this.applyListStyle(
            (ListView)this.listView
        );
        this.applyEditorTheme();

        if (null != this.bookmarkAdapter) {
            this.bookmarkAdapter.applyThemeResources();
            this.bookmarkAdapter.notifyDataSetChanged();
        }

        if (null != this.folderAdapter) {
            this.folderAdapter.loadResources();
            this.folderAdapter.notifyDataSetChanged();
        }

        if (null != this.historyAdapter) {
            this.historyAdapter.loadThemedDrawables();
            this.historyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // paused starts true, so dialogs can only be queued between onResume and onPause.
        if (this.paused) {
            Logger.error("bookmarkpage", "DFBookmarksPage is already paused.");
        } else {
            this.paused = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.paused = false;
    }

    private void loadAdView() {
        // The banner is built and requested once; later calls only attach it when it has no
        // parent.
        if (null == this.adView) {
            this.adView = new AdView(this);
            this.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            this.adView.setAdSize(AdSize.SMART_BANNER);

            AdRequest request = new AdRequest.Builder()
                        .build();
            AdListener2 listener = new AdListener2();

            this.adView.setAdListener(listener);
            this.adView.loadAd(request);

            // Marked active here and cleared in onDestroy.
            BrowserHelper.setBookmarkAdsActive();
        }

        if (null == this.adView.getParent()) {
            this.adsContainer.setWillNotDraw(false);
            this.adsContainer.addView(this.adView);
        }
    }

    public void showAds() {
        if (null != this.adsContainer) {
            this.loadAdView();
            this.adsContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideAds() {
        if (null != this.adsContainer) {
            this.adsContainer.setVisibility(View.GONE);
        }
    }

    private void refreshAdsVisibility() {
        // The remove-ads button is visible exactly when the banner is.
        if (this.shouldShowAds()) {
            this.showAds();
            this.removeAdsButton.setVisibility(View.VISIBLE);
        } else {
            this.hideAds();
            this.removeAdsButton.setVisibility(View.GONE);
        }
    }

    private boolean shouldShowAds() {
        // Ads show only when the build supports them, pro is not unlocked, the page is not in add
        // mode, and either the remove-ads option is off or ads have not been removed; with
        // adsEnabled true and isAdsRemoved true they are hidden.
        boolean result = AppUtils.isAdsSupported()
            && !Browser.isProUnlocked()
            && !this.isAddMode
            && (!this.adsEnabled || !AdsManager2.isAdsRemoved(this));

        return result;
    }

    /**
     * Only logs the banner's lifecycle events; no page state changes.
     */
    private class AdListener2 extends AdListener {

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            Logger.error(
                    "Ads", "onDismissScreen ===========");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            Logger.error(
                    "Ads", "onFailedToReceiveAd ===========");
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            Logger.error(
                    "Ads", "onLeaveApplication ===========");
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Logger.error(
                    "Ads", "onReceiveAd ===========");
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            Logger.error(
                    "Ads", "onPresentScreen ===========");
        }
    }

    public void dismissPopup(String desc) {
        // Skipped when a dismiss is already queued. A visible popup is dismissed 100 ms later
        // through message 3; with none visible, pending show requests (message 5) are dropped
        // instead, so a show queued just before this call never appears.
        if (!this.handler.hasMessages(3)) {
            if (PopupDialog.isDialogShowing(this.popupDialogRef)) {
                Message msg = this.handler.obtainMessage(3);
                this.handler.sendMessageDelayed(msg,
                        100L);
            } else {
                // unavailable, remove all pending popup-dialog message
                while (this.handler.hasMessages(5)) {
                    Logger.debug(
                        "bookmarkpage",
                        "pending msg to show popup dialog exists, remove them");

                    this.handler.removeMessages(5);
                }
            }
        }
    }

    private void dismissPopupNow() {
        if (PopupDialog.isDialogShowing(this.popupDialogRef)) {
            this.popupDialogRef.dismiss();
        }
    }

    public boolean showPopup(String desc, final DialogParams params) {
        boolean result = false;

        // Queues at most one show request: while one is pending, or when the page is paused or
        // destroyed, the call returns false and the params are dropped. The dialog appears 100 ms
        // later.
        if (!this.destroyed && !this.paused &&
            !this.handler.hasMessages(5)) {
            Message msg = this.handler.obtainMessage(
                5, params);
            this.handler.sendMessageDelayed(msg,
                100L);

            result = true;
        }

        return result;
    }

    public void dismissProgress(String desc) {
        // Same rules as dismissPopup, using message 4 to dismiss and dropping pending message 6
        // requests.
        if (!this.handler.hasMessages(4)) {
            if (PopupDialog.isDialogShowing(progressDialog2)) {
                Message msg = this.handler
                        .obtainMessage(4);
                this.handler.sendMessageDelayed(msg,
                        100L);
            } else {
                // unavailable, remove all pending progress-dialog message
                while (this.handler.hasMessages(6)) {
                    Logger.debug(
                        "bookmarkpage",
                        "pending msg to show progress dialog exists, remove them");

                    this.handler.removeMessages(6);
                }
            }
        }
    }

    private void dismissProgressNow() {
        if (PopupDialog.isDialogShowing(progressDialog2)) {
            this.progressDialog2.dismiss();
        }
    }

    public boolean showProgress(String desc, final ProgressParams params) {
        boolean result = false;

        // Same rules as showPopup with message 6; importers and history clearing ignore the false
        // result.
        if (!this.destroyed && !this.paused &&
            !this.handler.hasMessages(6)) {
            Message msg = this.handler.obtainMessage(
                6, params);
            this.handler.sendMessageDelayed(msg,
                100L);

            result = true;
        }

        return result;
    }

    public boolean showToast(String desc, String message) {
        boolean result = false;

        // Unlike the dialogs, toasts are queued even while paused and sent without delay; they use
        // the application context.
        if (!this.destroyed) {
            Message msg = this.handler.obtainMessage(
                7, message);
            this.handler.sendMessage(msg);

            result = true;
        }

        return result;
    }

    public void resetBookmarkView() {
        // Returns the bookmark side to the root list in default mode: clears the stack, zeroes
        // currentState and reloads the adapter at folder 0. It also unlocks the adapters, ending
        // the lock the import paths took.
        if (!this.destroyed) {
            // reset state
            this.unlockAdapters();
            this.viewStack.removeAllElements();

            this.currentState.type = 0;
            this.currentState.subState = 0;
            this.currentState.originalFolderId = 0;
            this.currentState.selectedFolderId = 0;
            this.currentState.itemId = 0;

            BookmarkAdapter adapter =
                (BookmarkAdapter) this.listView.getAdapter();

            if (null != adapter) {
                adapter.reset();
                adapter.setFolder(this.currentState.originalFolderId);
            }

            this.refreshTitle();

            // The bottom bar is only refreshed on the bookmark side, where its list icons apply.
            if (this.bookmarkMode) {
                this.refreshBottomBar();
            }
        }
    }

    public void launchImporter() {
        // The adapters stay locked after the importer starts until unlockAdapters runs, for
        // example in resetBookmarkView.
        if (null == this.bookmarkImporter) {
            this.bookmarkImporter = new BookmarkImporter(this);
        }

        this.bookmarkImporter.startImport();
        this.lockAdapters();
    }

    public void launchExporter() {
        if (null == this.bookmarkExporter) {
            this.bookmarkExporter = new BookmarkExporter(this);
        }

        this.bookmarkExporter.startExport();
    }

    private void startImport() {
        // A new import starts only when none exists or the last one has FINISHED; otherwise the
        // request is logged and ignored.
        if (null == this.importTask
            || AsyncTask.Status.FINISHED == this.importTask.getStatus()) {
            this.importTask = new ImportBookmarkTask();

            if (AppUtils.isHoneycombOrLater()) {
                this.importTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                this.importTask.execute();
            }
        } else {
            Logger.warn(
                "bookmarkpage",
                "import bookmark task is running, skip.");
        }
    }

    @Override
    public void onProStateChanged(boolean state) {
        // The work is posted with runOnUiThread so it touches views on the main thread whatever
        // thread reports the change; the banner visibility is re-evaluated and every native ad is
        // hidden.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DFBookmarksPage.this.refreshAdsVisibility();

                if (null != DFBookmarksPage.this.nativeAdManager) {
                    DFBookmarksPage.this.nativeAdManager.hideAllAds();
                }
            }
        });
    }

    public void setBookmarkNativeAd(NativeAd ad) {
        Logger.debug("bookmarkpage", "refreshBookmarkNativeAd, ad=" + ad);

        // The list is redrawn so the new ad can be shown; getBookmarkAd returns it from now on.
        this.bookmarkAd = ad;

        if (null != this.bookmarkAdapter) {
            this.bookmarkAdapter.notifyDataSetChanged();
        }
    }

    public NativeAd getBookmarkAd() {
        return this.bookmarkAd;
    }

    public void setHistoryNativeAd(NativeAd ad) {
        Logger.debug("bookmarkpage", "refreshHistoryNativeAd, ad=" + ad);

        // Same as setBookmarkNativeAd for the history list; getHistoryAd returns it from now on.
        this.historyAd = ad;

        if (null != this.historyAdapter) {
            this.historyAdapter.notifyDataSetChanged();
        }
    }

    public NativeAd getHistoryAd() {
        return this.historyAd;
    }

}
