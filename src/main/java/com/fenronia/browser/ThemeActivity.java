/*
 * Hosts the theme picker, with a top bar that switches between locally installed themes and online
 * theme listings shown in one grid. initContent reads the starting tab from the intent or the
 * saved setting, then builds the tab bar and the grid. Tapping a theme previews it through
 * selectTheme and applyTheme, which restyle the tab bar and grid; the choice is committed to
 * ThemeManager only when the right button is pressed. Update and incompatibility prompts share one
 * PopupDialog, and the open tab is written back to BrowserSettings when the activity is destroyed.
 */
package com.fenronia.browser;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeAdapter;
import com.fenronia.browser.theme.ThemeAdapter.ThemeItem;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.theme.ThemeManager.ThemeListener;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.PopupDialog;

public class ThemeActivity extends BaseBarActivity implements MenuItem.OnMenuItemClickListener,
        AdapterView.OnItemClickListener, ThemeListener {

    private TextView             localButton;
    private TextView             onlineButton;

    private PopupDialog          themeDialog;

    /**
     * Theme that was active when the screen opened; onRightClick compares currentTheme against it
     * by reference to choose the flag passed to setCurrentTheme.
     */
    private Theme                originalTheme;
    /**
     * Theme being previewed; starts equal to originalTheme and changes through selectTheme or
     * onThemeChanged.
     */
    private Theme                currentTheme;

    private GridView             themeGrid;

    private LinearLayout         contentLayout;
    private LinearLayout         topBar2;

    private ThemeAdapter         themeAdapter;
    /**
     * Set to null in onDestroy, so the button handlers null-check it before use.
     */
    private ThemeManager         themeManager = ThemeManager.getInstance();

    /**
     * True while the local tab is shown, false for the online tab; saved as tab 0 or 1
     * respectively.
     */
    private boolean              localMode;
    /**
     * Cached from the theme by applyTopBarTheme before updateTabColors reads them, so both colours
     * follow the theme last applied to the bar.
     */
    private int                  selectedTextColor;
    private int                  unselectedTextColor;

    private LinearLayout         loadingContainer;
    private TextView             loadingTitle;
    /**
     * Grid's empty view, showing the no-online-theme text when the adapter reports no items.
     */
    private TextView             emptyView;

    /**
     * An explicit "local_theme" extra picks the tab and is saved at once as the new default;
     * without extras the saved tab decides (0 means local). With no intent at all the local tab is
     * used and saved. The top bar must exist before the grid because both are styled during setup.
     */
    @Override
    public void initContent() {
        super.initContent();

        originalTheme = themeManager.getCurrentTheme();
        currentTheme = originalTheme;

        Intent intent = getIntent();
        localMode = true;
        if (null != intent) {
            Bundle extras = intent.getExtras();
            if (null != extras) {
                if (extras.containsKey("local_theme")) {
                    localMode = extras.getBoolean("local_theme");
                    setThemeMode(localMode ? 0 : 1);
                } else {
                    localMode = (0 == BrowserSettings.getInstance().getThemeTab() ? true : false);
                }
            } else {
                localMode = (0 == BrowserSettings.getInstance().getThemeTab() ? true : false);
            }
        } else {
            localMode = true;
            setThemeMode(0);
        }

        initTopBar();
        initGrid();
        setButtons(R.string.back, true, R.string.done, true);
    }

    /**
     * Mode 0 is the local tab and 1 the online tab; the setting is written only when it differs
     * from the stored value, so repeated calls do not rewrite it.
     */
    private void setThemeMode(int mode) {
        BrowserSettings browserSettings = BrowserSettings.getInstance();
        if (mode != browserSettings.getThemeTab()) {
            browserSettings.setThemeTab(ThemeActivity.this, mode);
        }
    }

    /**
     * Clears the default title out of the top bar only when titleView is still its child, then
     * inflates the two-tab bar once; later calls find topBar2 already set and do nothing.
     */
    private void initTopBar() {
        if (null != topBar) {
            ViewGroup vg = (ViewGroup) topBar;
            if (null != titleView && titleView.getParent() == topBar) {
                vg.removeAllViews();
            }

            if (null == topBar2) {
                topBar2 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.top_bar_theme, null);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks on hidden buttons are ignored, and each tab handler returns early
                        // when that tab is already open.
                        if (null != v && v.getVisibility() == View.VISIBLE) {
                            switch (v.getId()) {
                            case R.id.top_bar_theme_left_button:
                                showLocalThemes();
                                break;
                            case R.id.top_bar_theme_right_button:
                                showOnlineThemes();
                                break;
                            }
                        }
                    }
                };
                localButton = (TextView) topBar2.findViewById(R.id.top_bar_theme_left_button);
                localButton.setOnClickListener(listener);
                localButton.setText(R.string.theme_title_local);
                onlineButton = (TextView) topBar2.findViewById(R.id.top_bar_theme_right_button);
                onlineButton.setOnClickListener(listener);
                onlineButton.setText(R.string.theme_title_online);
                applyTopBarTheme(originalTheme);
                vg.addView(topBar2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

    }

    /**
     * Refreshes the grid so the adapter rebuilds its items for the new mode, then recolours the
     * tabs with the previewed theme rather than the original one.
     */
    private void showLocalThemes() {
        if (!localMode) {
            localMode = true;
            if (null != themeAdapter) {
                themeAdapter.notifyDataSetChanged();
            }
            updateTabColors(currentTheme, localMode);
        }
    }

    private void showOnlineThemes() {
        if (localMode) {
            localMode = false;
            if (null != themeAdapter) {
                themeAdapter.notifyDataSetChanged();
            }
            updateTabColors(currentTheme, localMode);
        }
    }

    /**
     * Must store the two text colours before calling updateTabColors, which reads them; running it
     * earlier would paint the tabs with the previous theme's colours.
     */
    private void applyTopBarTheme(Theme theme) {
        if (null != topBar2) {
            ((ImageView) topBar2.findViewById(R.id.top_bar_theme_sep)).setImageDrawable(theme
                    .getDrawable(R.drawable.di_download_titlebar_sep));
            selectedTextColor = theme.getColor(R.color.cl_download_titlebar_text_selected);
            unselectedTextColor = theme.getColor(R.color.cl_download_titlebar_text_unselected);
            updateTabColors(theme, localMode);
        }
    }

    /**
     * Needs localButton and onlineButton to exist, which holds once initTopBar has inflated
     * topBar2; the selected background and colour go to the active tab and the unselected ones to
     * the other.
     */
    private void updateTabColors(Theme theme, boolean localMode) {
        if (localMode) {
            localButton.setBackgroundDrawable(theme.getDrawable(R.drawable.bg_download_titlebar_title_selected));
            localButton.setTextColor(selectedTextColor);
            onlineButton.setBackgroundDrawable(theme.getDrawable(R.drawable.bg_download_titlebar_title_unselected));
            onlineButton.setTextColor(unselectedTextColor);
        } else {
            localButton.setBackgroundDrawable(theme.getDrawable(R.drawable.bg_download_titlebar_title_unselected));
            localButton.setTextColor(unselectedTextColor);
            onlineButton.setBackgroundDrawable(theme.getDrawable(R.drawable.bg_download_titlebar_title_selected));
            onlineButton.setTextColor(selectedTextColor);
        }
    }

    public boolean isLocalMode() {
        return localMode;
    }

    /**
     * The adapter and the content views are each created only once. emptyView has to exist before
     * applyContentTheme runs because that method sets its text colour. The second argument to
     * addView is an index, and MATCH_PARENT's value of -1 there appends each view at the end of
     * content.
     */
    private void initGrid() {
        if (null == themeAdapter) {
            themeAdapter = new ThemeAdapter(this);
        }

        if (null == contentLayout) {
            contentLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.theme, null);
            themeGrid = (GridView) contentLayout.findViewById(R.id.theme_content_grid);
            // Column count comes from the display width, and updateBarHeights recomputes it after
            // bar changes.
            themeGrid.setNumColumns(calculateColumnCount());
            themeGrid.setOnItemClickListener(this);
            themeGrid.setAdapter(themeAdapter);
            themeGrid.setOnCreateContextMenuListener(this);

            // init loading view
            loadingContainer = (LinearLayout) contentLayout.findViewById(R.id.theme_loading_container);
            loadingTitle = (TextView) loadingContainer.findViewById(R.id.theme_loading_title);

            // init empty view
            emptyView = new TextView(this);
            emptyView.setVisibility(View.GONE);
            emptyView.setText(R.string.no_online_theme);
            emptyView.setGravity(Gravity.CENTER);
            themeGrid.setEmptyView(emptyView);

            applyContentTheme(originalTheme);
            content.addView(contentLayout, ViewGroup.LayoutParams.MATCH_PARENT, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            content.addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Falls back to 3 before the grid exists; otherwise divides the display width by the item
     * width with integer truncation, so a 720 px display and 220 px items give 720 / 220 = 3
     * columns.
     */
    private int calculateColumnCount() {
        if (null == themeGrid) {
            return 3;
        }

        int generalItemWidth = getResources().getDimensionPixelOffset(R.dimen.theme_gridview_item_general_width);
        Display display = getWindowManager().getDefaultDisplay();
        int displayWidth = Browser.getDisplayWidth(display);
        return displayWidth / generalItemWidth;
    }

    private void applyContentTheme(Theme theme) {
        ThemeManager tm = ThemeManager.getInstance();
        if (null != themeGrid) {
            // The grid takes its padding from the background drawable, for example a nine-patch's
            // content insets; when the drawable reports none, getPadding returns false and the
            // padding is reset to zero so a previous theme's padding does not remain.
            final Drawable bg = ThemeManager.enableTiling(tm.getThemeDrawable(theme, R.drawable.bg_theme_content_gridview));
            themeGrid.setBackgroundDrawable(bg);
            Rect padding = new Rect();
            if (bg.getPadding(padding)) {
                themeGrid.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            } else {
                themeGrid.setPadding(0, 0, 0, 0);
            }
            themeGrid.setCacheColorHint(theme.getColor(R.color.cl_theme_content_gridview_cache_hint));
            // A transparent selector stops the default list highlight from showing over the themed
            // item backgrounds.
            themeGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            emptyView.setTextColor(theme.getColor(R.color.cl_base_content_list_item_title_dis));
        }
        // Title colours live in the adapter, so it is updated and redrawn after each theme change.
        if (null != themeAdapter) {
            themeAdapter.updateTitleColor(theme);
            themeAdapter.notifyDataSetChanged();
        }

        // loading view apply theme
        if (null != loadingContainer) {
            final Drawable bg = ThemeManager.enableTiling(tm.getThemeDrawable(theme, R.drawable.bg_theme_loading_container));
            loadingContainer.setBackgroundDrawable(bg);
            loadingTitle.setTextColor(tm.getThemeColor(theme, R.color.cl_theme_loading_title));
        }
    }

    /**
     * Detaches the adapter from the grid and cancels its pending tasks before dropping it, then
     * saves the tab that was open last so the next launch without an explicit extra reopens it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        themeManager = null;

        themeGrid.setAdapter(null);
        if (null != themeAdapter) {
            themeAdapter.cancelTasks();
            themeAdapter = null;
        }
        final int mode = localMode ? 0 : 1;
        setThemeMode(mode);
    }

    /**
     * Base bar styling first, then the tab bar and the grid content, all from the same theme.
     */
    @Override
    public void applyTheme(Theme theme) {
        super.applyTheme(theme);
        applyTopBarTheme(theme);
        applyContentTheme(theme);
    }

    /**
     * Passes currentTheme to the superclass instead of the theme argument, and refreshes the
     * column count because the width it divides may have changed.
     */
    @Override
    protected void updateBarHeights(Theme theme) {
        super.updateBarHeights(currentTheme);
        if (null != themeGrid) {
            themeGrid.setNumColumns(calculateColumnCount());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (null != themeAdapter) {
            final Object obj = themeAdapter.getItem(position);
            if (null != obj) {
                if (isLocalMode()) {
                    if (obj instanceof Theme) {
                        Theme theme = (Theme) themeAdapter.getItem(position);
                        if (0 == theme.getStatus()) {
                            if (theme.needsUpdate()) {
                                showUpdateDialog(theme);
                            } else {
                                selectTheme(theme);
                            }
                        } else {
                            showIncompatibleDialog(theme);
                        }
                    }
                } else {
                    if (obj instanceof ThemeItem) {
                        ThemeItem themeItem = (ThemeItem) themeAdapter.getItem(position);
                        Theme theme = ThemeManager.getInstance().findTheme(themeItem.packageName);
                        if (null == theme) {
                            installFromMarket(themeItem);
                        } else if (0 == theme.getStatus()) {
                            if (theme.needsUpdate()) {
                                showUpdateDialog(theme);
                            } else {
                                selectTheme(theme);
                            }
                        } else {
                            showIncompatibleDialog(theme);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (isLocalMode() && null != themeAdapter) {
            int menu_position = getContextPosition(menuInfo);
            if (-1 != menu_position) {
                final Object obj = themeAdapter.getItem(menu_position);
                if (null != obj && obj instanceof Theme) {
                    final Theme theme = (Theme) obj;
                    if (ThemeManager.THEME_TYPE_FULL == theme.getType()) {
                        menu.add(R.string.addon_uninstall).setOnMenuItemClickListener(this);
                    }
                }
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Returns -1 when the menu was not opened on an adapter item, and callers skip their work in
     * that case.
     */
    private int getContextPosition(ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
                ? (AdapterView.AdapterContextMenuInfo) menuInfo : null;
        int menu_position = (info != null) ? info.position : -1;
        return menu_position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (isLocalMode() && null != themeAdapter) {
            int menu_position = getContextPosition(item.getMenuInfo());
            if (-1 != menu_position) {
                final Object obj = themeAdapter.getItem(menu_position);
                if (null != obj && obj instanceof Theme) {
                    final Theme theme = (Theme) obj;
                    if (ThemeManager.THEME_TYPE_FULL == theme.getType()) {
                        uninstallPackage(theme.getPackageName());
                    }
                }
            }
        }
        return true;
    }

    /**
     * ACTION_DELETE with a "package:" URI asks the system to show its uninstall screen; a failure
     * to start it is printed rather than thrown, and an empty name does nothing.
     */
    private void uninstallPackage(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            Uri packageUri = Uri.parse("package:" + packageName);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            try {
                startActivity(uninstallIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while the shared dialog is already visible. When the tapped theme is the one
     * being previewed, the market page opens directly with no dialog. Otherwise a which value of 0
     * opens the theme's market page and, only if that succeeded, stores it as the pending theme to
     * apply, while 2 previews the theme as it is.
     */
    private void showUpdateDialog(final Theme theme) {
        if (null != theme && !PopupDialog.isDialogShowing(themeDialog)) {
            if (currentTheme.isSameAs(theme)) {
                AppUtils.openMarket(ThemeActivity.this, "market://details?id=" + theme.getPackageName());
            } else {
                Resources resources = getResources();
                DialogParams params = new DialogParams();
                params.icon = resources.getDrawable(R.drawable.popup_dialog_information);
                params.title = resources.getString(R.string.theme_warning_update_theme_title);
                params.message = resources.getString(R.string.theme_warning_update_theme_desc);

                params.leftText = resources.getString(R.string.update);
                params.leftEnabled = true;

                params.rightText = resources.getString(R.string.cancel);
                params.rightEnabled = true;

                params.buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            if (AppUtils.openMarket(ThemeActivity.this, "market://details?id=" + theme.getPackageName())) {
                                BrowserSettings.getInstance().setPendingApplyTheme(ThemeActivity.this, theme.getPackageName());
                            }
                            break;
                        case 2:
                            selectTheme(theme);
                            break;
                        }
                    }
                };
                // One PopupDialog is kept and reused; later prompts replace its parameters and
                // restyle it with currentTheme.
                if (null == themeDialog) {
                    themeDialog = new PopupDialog(this, params);
                } else {
                    themeDialog.setParams(params, currentTheme);
                }

                themeDialog.show();
            }
        }
    }

    /**
     * Previews only; nothing reaches ThemeManager until onRightClick. A null theme or one equal to
     * the current preview is ignored.
     */
    private void selectTheme(Theme theme) {
        if (null != theme && !currentTheme.isSameAs(theme)) {
            currentTheme = theme;
            applyTheme(theme);
        }
    }

    /**
     * Status 1 uses the browser-incompatible strings and, on which value 0, opens the browser's
     * own market page; status 2 uses the theme-incompatible strings and opens the theme's page,
     * recording it as pending only if the market opened.
     */
    private void showIncompatibleDialog(final Theme theme) {
        if (null != theme && !PopupDialog.isDialogShowing(themeDialog)) {
            Resources resources = getResources();
            DialogParams params = new DialogParams();
            params.icon = resources.getDrawable(R.drawable.popup_dialog_alert);
            if (1 == theme.getStatus()) {
                params.title = resources.getString(R.string.theme_warning_incompatible_browser_title);
                params.message = resources.getString(R.string.theme_warning_incompatible_browser_desc);
            } else if (2 == theme.getStatus()) {
                params.title = resources.getString(R.string.theme_warning_incompatible_theme_title);
                params.message = resources.getString(R.string.theme_warning_incompatible_theme_desc);
            }

            params.buttonClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0:
                        if (1 == theme.getStatus()) {
                            AppUtils.openMarket(ThemeActivity.this, "market://details?id=com.fenronia.browser");
                        } else if (2 == theme.getStatus()) {
                            if (AppUtils.openMarket(ThemeActivity.this, "market://details?id=" + theme.getPackageName())) {
                                BrowserSettings.getInstance().setPendingApplyTheme(ThemeActivity.this, theme.getPackageName());
                            }
                        }
                        break;
                    }
                }
            };

            params.leftText = resources.getString(R.string.update);
            params.leftEnabled = true;

            params.rightText = resources.getString(R.string.cancel);
            params.rightEnabled = true;

            if (null == themeDialog) {
                themeDialog = new PopupDialog(this, params);
            } else {
                themeDialog.setParams(params, currentTheme);
            }

            themeDialog.show();
        }
    }

    /**
     * The pending-apply entry is saved only when the market page actually opened.
     */
    private void installFromMarket(ThemeItem themeItem) {
        if (null != themeItem && AppUtils.openMarket(this, "market://details?id=" + themeItem.packageName)) {
            BrowserSettings.getInstance().setPendingApplyTheme(this, themeItem.packageName);
        }
    }

    /**
     * Discards any preview: ThemeManager is left untouched and the caller receives
     * RESULT_CANCELED.
     */
    @Override
    public void onLeftClick() {
        super.onLeftClick();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Commits currentTheme, passing true only when it is a different object from originalTheme,
     * then reports RESULT_OK.
     */
    @Override
    public void onRightClick() {
        super.onRightClick();
        if (currentTheme != originalTheme) {
            if (null != themeManager) {
                themeManager.setCurrentTheme(currentTheme, true);
            }
        } else {
            if (null != themeManager) {
                themeManager.setCurrentTheme(currentTheme, false);
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        currentTheme = theme;
        applyTheme(theme);
    }

    @Override
    public void onThemeListChanged() {
        closeContextMenu();
        if (ThemeManager.getInstance().findTheme(currentTheme.getPackageName()) == null) {
            selectTheme(ThemeManager.getInstance().findTheme("_green"));
        }
        if (null != themeAdapter) {
            themeAdapter.loadOnlineThemes(false);
        }
    }

    public Theme getCurrentTheme() {
        return currentTheme;
    }

    public Theme getOriginalTheme() {
        return originalTheme;
    }

    /**
     * Visibility is set only when it actually changes; before initGrid has created the loading
     * container the call does nothing.
     */
    public void setLoadingVisible(boolean visible) {
        if (null != loadingContainer) {
            if (visible) {
                if (loadingContainer.getVisibility() != View.VISIBLE) {
                    loadingContainer.setVisibility(View.VISIBLE);
                }
            } else {
                if (View.GONE != loadingContainer.getVisibility()) {
                    loadingContainer.setVisibility(View.GONE);
                }
            }
        }
    }

}
