/*
 * Shows a two-page screen whose pager holds a downloads list and a file manager, with two
 * clickable tab titles above it and a left and right toolbar button below. Tab clicks and pager
 * swipes both end in onPageSelected, which keeps currentPage, the tab colors and the toolbar
 * buttons in step. Key events and right-button presses go to the fragment on the current page,
 * found through the tags passed to the two setters. All visuals come from the current theme and
 * are reapplied when the theme or orientation changes. Dialogs are shown and dismissed through
 * Handler messages posted 100 ms late, with at most one pending message of each kind.
 */
package com.fenronia.browser;

import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenronia.browser.browser.BrowserHelper;
import com.fenronia.browser.browser.TabPagerAdapter;
import com.fenronia.browser.download.DownloadsFragment;
import com.fenronia.browser.download.FileManagerFragment;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.PopupDialog;
import com.fenronia.browser.widget.ProgressDialog2;
import com.fenronia.browser.widget.ProgressParams;
import com.facebook.ads.NativeAd;

/**
 * Registered as the pager's page listener, the click listener for both tabs and both toolbar
 * buttons, and a theme listener from onCreate until onDestroy.
 */
public class DFDownloadPage extends FragmentActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, ThemeManager.ThemeListener {
    private View rootView;
    private View panelView;
    private TextView downloadsTab;
    private TextView fileManagerTab;
    private ViewPager pager;
    private Button leftButton;
    private Button rightButton;
    /**
     * Index of the selected page, 0 for downloads and 1 for the file manager; only onCreate and
     * onPageSelected assign it.
     */
    private int currentPage;
    /**
     * Null until setDownloadFragmentTag is called; lookups with a tag that no fragment carries
     * return no fragment.
     */
    private String downloadFragmentTag;
    private String fileManagerTag;
    private int selectedTextColor;
    private int unselectedTextColor;
    private PopupDialog floatingDialog;
    private ProgressDialog2 actionDialog;
    private Toast toast;
    /**
     * File path handed to selectPage for page 1, held until the file manager refreshes to it and
     * then cleared.
     */
    private String pendingFilePath;
    /**
     * Message codes: 1 shows the floating dialog, 2 shows the action dialog, 3 and 4 dismiss them;
     * obj carries the params for 1 and 2.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: // show the floating dialog
                DialogParams params = (DialogParams) msg.obj;
                // A null params object or a dialog already on screen drops the request; otherwise
                // one PopupDialog instance is reused with new params.
                if (params != null && !PopupDialog.isDialogShowing(floatingDialog)) {
                    if (floatingDialog == null) {
                        floatingDialog = new PopupDialog(DFDownloadPage.this, params);
                    } else {
                        floatingDialog.setParams(params);
                    }
                    floatingDialog.show();
                }
                break;

            case 2: // show the action dialog
                ProgressParams progressParams = (ProgressParams) msg.obj;
                // Same reuse rule as case 1, with the ProgressDialog2 instance and its
                // ProgressParams.
                if (progressParams != null && !PopupDialog.isDialogShowing(actionDialog)) {
                    if (actionDialog == null) {
                        actionDialog = new ProgressDialog2(DFDownloadPage.this,
                                                           progressParams);
                    } else {
                        actionDialog.setProgressParams(progressParams);
                    }
                    actionDialog.show();
                }
                break;

            case 3: // dismiss the floating dialog
                dismissFloatingDialog();
                break;

            case 4: // dismiss the action dialog
                dismissActionDialog();
                break;

            default:
                super.handleMessage(msg);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("downloadpage", "DownloadPage.onCreate");
        super.onCreate(savedInstanceState);
        BaseActivity.init(this);
        // The platform requires window features to be requested before setContentView, so this
        // call must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ThemeManager themeManager = ThemeManager.getInstance();
        // Removed again in onDestroy.
        themeManager.addListener(this);
        currentPage = 0;
        setContentView(R.layout.download_page);
        // Must run before the adapter is built, because the adapter takes the pager field that
        // initViews fills.
        initViews();

        TabPagerAdapter adapter =
            new TabPagerAdapter(this, pager, getSupportFragmentManager());
        adapter.addPage(DownloadsFragment.class, null, getString(R.string.menu_view_download));
        adapter.addPage(FileManagerFragment.class, null, getString(R.string.file_manager));
        pager.setOnPageChangeListener(this);
        // Starts on the downloads page with no animation.
        selectPage(currentPage, false);
        // Runs after the views exist; a fragment not yet registered under its tag is skipped and
        // keeps its own look.
        applyTheme(themeManager.getCurrentTheme());
        Analytics.logEvent(this, "download_total");
    }

    /**
     * Finds the root, panel, both tab titles, the pager and both toolbar buttons, and makes this
     * activity the click listener for the four clickable ones.
     */
    private void initViews() {
        rootView = findViewById(R.id.download_root);
        panelView = findViewById(R.id.download_panel);

        View titleView = panelView.findViewById(R.id.download_title);
        downloadsTab = (TextView) titleView.findViewById(R.id.download_title_downloads);
        downloadsTab.setOnClickListener(this);
        fileManagerTab = (TextView) titleView.findViewById(R.id.download_title_filemanager);
        fileManagerTab.setOnClickListener(this);
        pager = (ViewPager) panelView.findViewById(R.id.download_pager);

        View toolbarView = rootView.findViewById(R.id.download_toolbar);
        leftButton = (Button) toolbarView.findViewById(R.id.download_left_btn);
        leftButton.setOnClickListener(this);
        rightButton = (Button) toolbarView.findViewById(R.id.download_right_btn);
        rightButton.setOnClickListener(this);
    }

    /**
     * Themes the activity's own views first, then hands the theme to each fragment that the
     * fragment manager can find under its stored tag.
     */
    private void applyTheme(Theme theme) {
        applyRootBackground(theme);
        applyTitleBarTheme(theme);
        applyPanelTheme(theme);
        applyToolbarTheme(theme);

        DownloadsFragment downloadFragment =
            (DownloadsFragment)getSupportFragmentManager().findFragmentByTag(downloadFragmentTag);
        if (downloadFragment != null) {
            downloadFragment.applyTheme(theme);
        }

        FileManagerFragment fileManagerFragment =
            (FileManagerFragment)getSupportFragmentManager().findFragmentByTag(fileManagerTag);
        if (fileManagerFragment != null) {
            fileManagerFragment.applyTheme(theme);
        }
    }

    /**
     * A bitmap background is tiled on both axes in the theme's tile mode, taken from its
     * shader_tile_mode_type integer, with dithering off; any other drawable is set unchanged.
     */
    private void applyRootBackground(Theme theme) {
        if (rootView != null) {
            Drawable background = theme.getDrawable(R.drawable.bg_browser_root);
            if (background instanceof BitmapDrawable) {
                BitmapDrawable bitmapDraw = (BitmapDrawable)background;
                Shader.TileMode tileMode = ThemeManager.toTileMode(
                    theme.getInteger(R.integer.shader_tile_mode_type));
                bitmapDraw.setTileModeXY(tileMode, tileMode);
                bitmapDraw.setDither(false);
                rootView.setBackgroundDrawable(bitmapDraw);
            } else {
                rootView.setBackgroundDrawable(background);
            }
        }
    }

    /**
     * Picks the landscape or portrait title-bar image and sizes the bar to that image's intrinsic
     * height, so the bar's height follows the theme.
     */
    private void applyTitleBarTheme(Theme theme) {
        if (rootView != null) {
            View titleView = rootView.findViewById(R.id.download_title);
            Drawable background;
            if (isLandscape()) {
                background = theme.getDrawable(R.drawable.bg_base_titlebar_land);
            } else {
                background = theme.getDrawable(R.drawable.bg_base_titlebar);
            }
            background = ThemeManager.enableTiling(background);
            titleView.setBackgroundDrawable(background);
            ViewGroup.LayoutParams lp = titleView.getLayoutParams();
            if (lp != null) {
                lp.height = background.getIntrinsicHeight();
                titleView.setLayoutParams(lp);
            }

            selectedTextColor = theme.getColor(R.color.cl_base_titlebar_title);
            // Clearing the top bit of the alpha byte dims the unselected tab, for example
            // 0xFFFFFFFF becomes 0x7FFFFFFF (alpha 255 to 127). A color whose alpha is already
            // below 0x80 keeps it unchanged.
            unselectedTextColor = (selectedTextColor & 0x7fffffff);

            // Needs both colors above, so it must follow their assignment.
            updateTabColors();

            ImageView divider = (ImageView) titleView.findViewById(R.id.download_title_divider);
            divider.setImageDrawable(theme.getDrawable(R.drawable.di_download_titlebar_sep));
        }
    }

    /**
     * Reads the theme from ThemeManager rather than taking a parameter, so it also works when
     * called from onPageSelected. Any page other than 0 styles the file manager tab as selected.
     */
    private void updateTabColors() {
        Theme theme = ThemeManager.getInstance().getCurrentTheme();

        if (currentPage == 0) {
            downloadsTab.setTextColor(selectedTextColor);
            downloadsTab.setBackgroundDrawable(
                theme.getDrawable(R.drawable.bg_download_titlebar_title_selected));
            fileManagerTab.setTextColor(unselectedTextColor);
            fileManagerTab.setBackgroundDrawable(
                theme.getDrawable(R.drawable.bg_download_titlebar_title_unselected));
        } else {
            downloadsTab.setTextColor(unselectedTextColor);
            downloadsTab.setBackgroundDrawable(
                theme.getDrawable(R.drawable.bg_download_titlebar_title_unselected));
            fileManagerTab.setTextColor(selectedTextColor);
            fileManagerTab.setBackgroundDrawable(
                theme.getDrawable(R.drawable.bg_download_titlebar_title_selected));
        }
    }

    /**
     * Gives the panel, its head and tail strips and the pager each a tiled themed background.
     */
    private void applyPanelTheme(Theme theme) {
        if (panelView != null) {
            Drawable drawable = theme.getDrawable(R.drawable.bg_base_panel_full);
            drawable = ThemeManager.enableTiling(drawable);
            panelView.setBackgroundDrawable(drawable);

            ImageView head = (ImageView) panelView.findViewById(R.id.download_content_head);
            ImageView tail = (ImageView) panelView.findViewById(R.id.download_content_tail);

            drawable = theme.getDrawable(R.drawable.bg_base_content_head);
            head.setBackgroundDrawable(ThemeManager.enableTiling(drawable));
            drawable = theme.getDrawable(R.drawable.bg_base_content_tail);
            tail.setBackgroundDrawable(ThemeManager.enableTiling(drawable));

            drawable = theme.getDrawable(R.drawable.bg_base_content);
            pager.setBackgroundDrawable(ThemeManager.enableTiling(drawable));
        }
    }

    /**
     * Like the title bar, the toolbar is sized to its orientation-specific image's height. Both
     * buttons share one background and one text color list.
     */
    private void applyToolbarTheme(Theme theme) {
        if (rootView != null) {
            View toolbarView = rootView.findViewById(R.id.download_toolbar);
            Drawable background;
            if (isLandscape()) {
                background = theme.getDrawable(R.drawable.bg_base_toolbar_land);
            } else {
                background = theme.getDrawable(R.drawable.bg_base_toolbar);
            }
            background = ThemeManager.enableTiling(background);
            toolbarView.setBackgroundDrawable(background);
            ViewGroup.LayoutParams lp = toolbarView.getLayoutParams();
            if (lp != null) {
                lp.height = background.getIntrinsicHeight();
                toolbarView.setLayoutParams(lp);
            }

            leftButton.setBackgroundDrawable(theme.getDrawable(R.drawable.bt_base_toolbar));
            leftButton.setTextColor(theme.getColorStateList(R.color.cl_base_toolbar_button_text));
            rightButton.setBackgroundDrawable(theme.getDrawable(R.drawable.bt_base_toolbar));
            rightButton.setTextColor(theme.getColorStateList(R.color.cl_base_toolbar_button_text));
        }
    }

    /**
     * Hands both toolbar buttons to the fragment on the current page so it can set them up. The
     * lookup assumes that fragment is already registered under its tag; other page values do
     * nothing.
     */
    public void refreshToolbarButtons() {
        switch (currentPage) {
        case 0: // downloads
            DownloadsFragment downloadFragment = (DownloadsFragment)getSupportFragmentManager().findFragmentByTag(downloadFragmentTag);
            downloadFragment.updateButtons(leftButton, rightButton);
            break;
        case 1: // file manager
            FileManagerFragment fileManagerFragment = (FileManagerFragment)getSupportFragmentManager().findFragmentByTag(fileManagerTag);
            fileManagerFragment.updateButtons(leftButton, rightButton);
            break;
        }
    }

    private boolean isLandscape() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Called when the activity handles configuration changes itself instead of being recreated.
     * Only the bars whose images depend on orientation are redone.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Theme theme = ThemeManager.getInstance().getCurrentTheme();
        applyOrientationTheme(theme);
    }

    /**
     * Repeats the title bar and toolbar sizing from applyTitleBarTheme and applyToolbarTheme. Tab
     * colors, the divider and the button styling are left as they are, since they do not vary with
     * orientation.
     */
    private void applyOrientationTheme(Theme theme) {
        if (rootView != null) {
            View titleView = rootView.findViewById(R.id.download_title);
            Drawable background;
            if (isLandscape()) {
                background = theme.getDrawable(R.drawable.bg_base_titlebar_land);
            } else {
                background = theme.getDrawable(R.drawable.bg_base_titlebar);
            }
            background = ThemeManager.enableTiling(background);
            titleView.setBackgroundDrawable(background);
            ViewGroup.LayoutParams lp = titleView.getLayoutParams();
            if (lp != null) {
                lp.height = background.getIntrinsicHeight();
                titleView.setLayoutParams(lp);
            }

            View toolbarView = rootView.findViewById(R.id.download_toolbar);
            if (isLandscape()) {
                background = theme.getDrawable(R.drawable.bg_base_toolbar_land);
            } else {
                background = theme.getDrawable(R.drawable.bg_base_toolbar);
            }
            background = ThemeManager.enableTiling(background);
            toolbarView.setBackgroundDrawable(background);
            lp = toolbarView.getLayoutParams();
            if (lp != null) {
                lp.height = background.getIntrinsicHeight();
                toolbarView.setLayoutParams(lp);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("downloadpage", "DownloadPage.onDestroy");
        super.onDestroy();
        // A null token clears every pending message, so no dialog is shown or dismissed after
        // destruction. The dialogs are then dismissed and dropped.
        handler.removeCallbacksAndMessages(null);

        if (actionDialog != null) {
            dismissActionDialog();
            actionDialog = null;
        }

        if (floatingDialog != null) {
            dismissFloatingDialog();
            floatingDialog = null;
        }
        // Matches the addListener in onCreate, so ThemeManager no longer holds this activity.
        ThemeManager.getInstance().removeListener(this);
        BrowserHelper.release();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // Tab clicks only move the pager; the state updates happen in onPageSelected.
        case R.id.download_title_downloads:
            selectPage(0, true);
            break;
        case R.id.download_title_filemanager:
            selectPage(1, true);
            Analytics.logEvent(this, "download_tofilemanager");
            break;
        // The left button always closes the page, whatever labels the fragments give it.
        case R.id.download_left_btn:
            finish();
            break;
        // The right button's action depends on the page: page 0 clears downloaded entries and page
        // 1 opens the add-folder dialog.
        case R.id.download_right_btn:
            if (currentPage == 0) {
                DownloadsFragment downloadFragment = (DownloadsFragment)getSupportFragmentManager().findFragmentByTag(downloadFragmentTag);
                downloadFragment.clearDownloaded();
            } else if (1 == currentPage) {
                FileManagerFragment fileManagerFragment = (FileManagerFragment)getSupportFragmentManager().findFragmentByTag(fileManagerTag);
                fileManagerFragment.showAddFolderDialog();
            }
            break;
        }
    }

    /**
     * Moves the pager to page 0 or 1 and ignores other values. For page 1, exactly one extra
     * argument is taken as a file path for the file manager. With zero or two extras no path is
     * stored, so onPageSelected refreshes with whatever path is already pending.
     */
    public void selectPage(int page, boolean smoothScroll, Object... data) {
        if (pager != null) {
            switch (page) {
            case 0:
                pager.setCurrentItem(page, smoothScroll);
                break;

            case 1:
                if (data != null && 1 == data.length) {
                    pendingFilePath = (String) data[0];
                    // If the pager is already on page 1, the path is used and cleared here.
                    // Otherwise it waits in pendingFilePath for onPageSelected.
                    if (pager.getCurrentItem() == page) {
                        // No page-selected callback fires for the current page, so open it here.
                        FileManagerFragment fileManagerFragment = (FileManagerFragment)getSupportFragmentManager().findFragmentByTag(fileManagerTag);
                        fileManagerFragment.refreshFolder(pendingFilePath);
                        pendingFilePath = null;
                    }
                }
                pager.setCurrentItem(page, smoothScroll);
                break;
            }
        }
    }

    /**
     * Each stored tag is what every later fragment lookup uses, so a fragment must pass its tag
     * here before those lookups can find it.
     */
    public void setDownloadFragmentTag(String tag) {
        downloadFragmentTag = tag;
    }

    public void setFileManagerTag(String tag) {
        fileManagerTag = tag;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Single point where a page change updates state: currentPage first, since updateTabColors and
     * refreshToolbarButtons both read it.
     */
    @Override
    public void onPageSelected(int position) {
        Logger.debug("downloadpage", "onPageSelected, position=" + position);
        currentPage = position;
        updateTabColors();
        refreshToolbarButtons();
        // Entering the file manager refreshes it to the pending path, which may be null, and then
        // clears it so a later swipe does not reuse it.
        if (position == 1) {
            FileManagerFragment fileManagerFragment = (FileManagerFragment)getSupportFragmentManager().findFragmentByTag(fileManagerTag);
            fileManagerFragment.refreshFolder(pendingFilePath);
            pendingFilePath = null;
            Analytics.logEvent(this, "download_tofilemanager");
        }
    }

    /**
     * The current page's fragment sees the key first. Because || short-circuits, the activity's
     * default handling, such as back finishing it, runs only when the fragment returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean status = true;
        switch (currentPage) {
        case 0:
            DownloadsFragment downloadFragment = (DownloadsFragment)getSupportFragmentManager().findFragmentByTag(downloadFragmentTag);
            status = downloadFragment.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
            break;
        case 1:
            FileManagerFragment fileManagerFragment = (FileManagerFragment)getSupportFragmentManager().findFragmentByTag(fileManagerTag);
            status = fileManagerFragment.handleKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
            break;
        default:
            status = super.onKeyDown(keyCode, event);
            break;
        }
        return status;
    }

    /**
     * Same routing as onKeyDown; the file manager uses handleKeyUp, while the downloads fragment
     * uses its own onKeyUp.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean status = true;
        switch (currentPage) {
        case 0:
            DownloadsFragment downloadFragment = (DownloadsFragment)getSupportFragmentManager().findFragmentByTag(downloadFragmentTag);
            status = downloadFragment.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
            break;
        case 1:
            FileManagerFragment fileManagerFragment = (FileManagerFragment)getSupportFragmentManager().findFragmentByTag(fileManagerTag);
            status = fileManagerFragment.handleKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
            break;
        default:
            status = super.onKeyUp(keyCode, event);
            break;
        }
        return status;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        applyTheme(theme);
    }

    @Override
    public void onThemeListChanged() {
    }

    public void showToastResource(int resid) {
        showToast(getString(resid));
    }

    /**
     * One Toast made from the application context is reused, so a new message replaces the text of
     * the current one instead of queuing a second toast.
     */
    public void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    /**
     * Returns false and drops the request while a show-action message is still pending, so only
     * the first of several quick requests within 100 ms is used.
     */
    public boolean requestActionDialog(ProgressParams progressParams) {
        boolean status = true;
        if (handler.hasMessages(2)) {
            status = false;
        } else {
            Message msg = handler.obtainMessage(2, progressParams);
            handler.sendMessageDelayed(msg, 100L);
        }
        return status;
    }

    /**
     * Does nothing while a dismiss is already queued. A showing dialog is dismissed 100 ms later.
     * If it is not showing, pending show messages are removed so a requested dialog never appears.
     */
    public void dismissActionDialogDelayed() {
        if (handler.hasMessages(4)) {
            return;
        }
        if (PopupDialog.isDialogShowing(actionDialog)) {
            Message msg = handler.obtainMessage(4);
            handler.sendMessageDelayed(msg, 100L);
        } else {
            while (handler.hasMessages(2))
                handler.removeMessages(2);
        }
    }

    /**
     * Only a dialog that is on screen is dismissed, so calling this twice or with no dialog has no
     * effect.
     */
    private void dismissActionDialog() {
        if (PopupDialog.isDialogShowing(actionDialog)) {
            actionDialog.dismiss();
        }
    }

    /**
     * Same one-pending-request rule as requestActionDialog, with message code 1 and the floating
     * dialog's params.
     */
    public boolean requestFloatingDialog(DialogParams params) {
        boolean status = true;
        if (handler.hasMessages(1)) {
            status = false;
        } else {
            Message msg = handler.obtainMessage(1, params);
            handler.sendMessageDelayed(msg, 100L);
        }
        return status;
    }

    /**
     * Mirrors dismissActionDialogDelayed for the floating dialog: it queues code 3 if the dialog
     * is showing, else it cancels pending code 1 shows.
     */
    public void dismissFloatingDialogDelayed() {
        if (handler.hasMessages(3)) {
            return;
        }
        if (PopupDialog.isDialogShowing(floatingDialog)) {
            Message msg = handler.obtainMessage(3);
            handler.sendMessageDelayed(msg, 100L);
        } else {
            while (handler.hasMessages(1))
                handler.removeMessages(1);
        }
    }

    private void dismissFloatingDialog() {
        if (PopupDialog.isDialogShowing(floatingDialog)) {
            floatingDialog.dismiss();
        }
    }

    /**
     * Pausing and resuming the Analytics helper follow the activity's foreground state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Analytics.pause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.resume(this);
    }

    /**
     * Start and stop are reported to the analytics tracker so it can track this screen's visible
     * lifetime.
     */
    @Override
    protected void onStart() {
        super.onStart();
        com.google.analytics.tracking.android.EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        com.google.analytics.tracking.android.EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Passes a loaded ad to the downloads fragment, or drops it if no fragment is registered under
     * the downloads tag.
     */
    public void onNativeAdLoaded(NativeAd ad) {
        DownloadsFragment fragment = (DownloadsFragment) getSupportFragmentManager().findFragmentByTag(downloadFragmentTag);
        if (fragment != null)
            fragment.addAd(ad);
    }

    /**
     * Same lookup as onNativeAdLoaded, asking the fragment to remove the ad.
     */
    public void onNativeAdRemoved(NativeAd ad) {
        DownloadsFragment fragment = (DownloadsFragment) getSupportFragmentManager().findFragmentByTag(downloadFragmentTag);
        if (fragment != null)
            fragment.removeAd(ad);
    }

}
