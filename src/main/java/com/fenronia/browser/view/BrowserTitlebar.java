/*
 * Browser title bar showing the page title, a bookmark toggle, reload/stop, search and new-tab
 * buttons, plus a progress strip that doubles as the bar's bottom border. Every button action and
 * state query goes through the hosting BrowserActivity, so the view must be inflated in one.
 * onFinishInflate binds the views and then applies the theme and bookmark state; after that the
 * host drives the bar through setUrlAndTitle, setProgress, setDrawableRight, setBorderDrawable and
 * refreshBookmarkState. The progressing flag, set and cleared by setProgress, decides whether the
 * strip shows progress or a home/web border.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.bookmark.BookmarkUtils;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.util.UrlUtils;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.PopupDialog;

public class BrowserTitlebar extends LinearLayout implements View.OnLongClickListener {

    private LinearLayout urlContainer;
    private TextView addressBar; // 地址栏
    private ImageView bookmarkButton; // 加入书签的按钮
    private ImageView reloadButton; // 刷新按钮
    private ImageView searchButton; // 搜索按钮
    private ImageView newPageButton; // 新页，点击，新建一个标签页
    private PageProgressView progressView;// 进度条（自定义）

    /**
     * Obtained by casting the constructor's Context; a Context that is not a BrowserActivity makes
     * the constructor throw ClassCastException.
     */
    private BrowserActivity activity;

    private Drawable stopIcon = null; // 停止按钮
    private Drawable refreshIcon = null; // 刷新按钮

    private Drawable homeBorder;
    private Drawable webViewBorder;

    private Drawable urlPressBackground; // urlbar的按下背景
    private Drawable urlNormalBackground; // urlbar的正常背景

    private String url; // 当前url
    /**
     * Set by refreshBookmarkState; toggleBookmark adds when it is null and asks to remove
     * otherwise. It is not updated for empty or internal urls, but the button is disabled then.
     */
    private Uri bookmarkUri; // 书签地址
    private boolean progressing; // 标记 progressView 是否在加载进度条

    /**
     * Shared by all buttons and dispatched by view id; the reload button checks isPageLoading at
     * click time, so it stops a loading page and reloads a finished one whichever icon is shown.
     */
    private OnClickListener clickListener = new OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.address_bar:
                activity.openUrlInput();
                break;
            case R.id.titlebar_add_bk: // 添加/移除书签
                toggleBookmark();
                break;
            case R.id.titlebar_reload:
                if (activity.isPageLoading()) {
                    activity.stopLoading();
                } else {
                    activity.reloadPage();
                }
                break;
            case R.id.search: // 放大镜，搜索
                activity.openSearch();
                break;
            case R.id.newpage: // 点击，新建一个标签页
                activity.openNewTab("titlebar");
                break;
            }
        }

    };
    /**
     * Only stored and returned here; FakeTitlebar forwards setShow and isTitlebarShown to it.
     */
    private boolean show = false;

    public BrowserTitlebar(Context context) {
        super(context);

        initActivity(context);
    }

    public BrowserTitlebar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initActivity(context);
    }

    private void initActivity(Context context) {
        activity = (BrowserActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // All views must be bound before applyTheme and refreshBookmarkState below, which use them
        // without null checks.
        urlContainer = (LinearLayout) findViewById(R.id.titlebar_url_container);

        addressBar = (TextView) findViewById(R.id.address_bar);
        bookmarkButton = (ImageView) findViewById(R.id.titlebar_add_bk);
        reloadButton = (ImageView) findViewById(R.id.titlebar_reload);

        searchButton = (ImageView) findViewById(R.id.search);
        newPageButton = (ImageView) findViewById(R.id.newpage);
        progressView = (PageProgressView) findViewById(R.id.progress);

        addressBar.setOnClickListener(clickListener); // 进入地址栏
        addressBar.setOnLongClickListener(this);
        // Only swaps the url container background between pressed and normal; click and long click
        // still reach the listeners set above.
        addressBar.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    urlContainer.setBackgroundDrawable(urlPressBackground); // 切按下背景
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    urlContainer.setBackgroundDrawable(urlNormalBackground); // 切普通背景
                    break;
                }
                // 返回false以维持ontouch与onclick的优先状态
                return false;
            }
        });

        bookmarkButton.setOnClickListener(clickListener); // 添加书签
        reloadButton.setOnClickListener(clickListener); // 刷新
        searchButton.setOnClickListener(clickListener); // 放大镜，搜索

        newPageButton.setOnClickListener(clickListener); // 点击，新建一个标签页

        applyTheme();
        refreshBookmarkState(); // 刷新下书签状态
    }

    private void applyTheme() {
        // Reloads every themed drawable and color, then reapplies the state-dependent ones, the
        // reload icon and the bottom border, from the activity's current loading and home state so
        // a theme change keeps them in step.
        ThemeManager themeManager = ThemeManager.getInstance();

        setBackgroundDrawable(ThemeManager // 背景图
                .enableTiling(themeManager.getDrawable2(R.drawable.bg_browser_titlebar)));
        urlPressBackground = themeManager
                .getDrawable2(R.drawable.bg_browser_titlebar_urlbar_press);
        urlNormalBackground = themeManager
                .getDrawable2(R.drawable.bg_browser_titlebar_urlbar_nor);
        urlContainer.setBackgroundDrawable(urlNormalBackground);

        addressBar.setTextColor(themeManager // 颜色
                .getColor2(R.color.cl_browser_titlebar_title_url));

        stopIcon = themeManager.getDrawable2(R.drawable.ic_browser_titlebar_urlbar_stop_nor);
        refreshIcon = themeManager
                .getDrawable2(R.drawable.ic_browser_titlebar_urlbar_refresh_nor);
        // The stop and refresh icons must be loaded before this call, since setDrawableRight puts
        // one of them on the reload button.
        setDrawableRight(activity.isPageLoading());

        // 新页的图标
        Drawable drawable = themeManager // 图标
                .getDrawable2(R.drawable.ic_browser_titlebar_newpage);
        newPageButton.setScaleType(ThemeManager.getScaleType(drawable));
        newPageButton.setImageDrawable(drawable);

        // 放大镜
        drawable = themeManager // 图标
                .getDrawable2(R.drawable.ic_browser_titlebar_search);
        searchButton.setScaleType(ThemeManager.getScaleType(drawable));
        searchButton.setImageDrawable(drawable);

        // Both borders are cached for setBorderDrawable; refreshTheme must run for a new theme to
        // reach them.
        homeBorder = themeManager
                .getDrawable2(R.drawable.bg_browser_titlebar_bottom_boarder_home);
        webViewBorder = themeManager
                .getDrawable2(R.drawable.bg_browser_titlebar_bottom_boarder_webview);
        setBorderDrawable(activity.isHomeShowing());
    }

    /**
     * 设置下边框
     * @param isHome 是否是首页
     */
    public void setBorderDrawable(boolean isHome) {
        // While progress is showing, the progress-bar drawable takes precedence and isHome is
        // ignored; the border appears once setProgress reports completion and calls back here.
        if (isProgressing()) {
            ThemeManager themeManager = ThemeManager.getInstance();
            progressView.setImageDrawable(themeManager
                    .getDrawable2(R.drawable.bg_browser_titlebar_progress_bar));

        } else {
            if (isHome) {
                progressView.setImageDrawable(homeBorder);
            } else {
                progressView.setImageDrawable(webViewBorder);
            }
        }
    }

    public void refreshTheme() {
        applyTheme();
    }

    public void setFavicon(Bitmap icon) {

    }

    public void setLock(Drawable d) {

    }

    public void setInVoiceMode(boolean voice) {

    }

    /**
     * 设置地址栏内容
     * @param title 为null时，加载中显示"加载中"，否则显示默认标题
     * @param url 当前url
     */
    public void setUrlAndTitle(String title, String url) {
        // Empty, null or internal urls tell the activity that no page url is shown; the url is
        // still stored below as given.
        if (url == null || url.length() == 0 || UrlUtils.isInternalUrl(url)) {
            activity.setPageUrlShown(false);
        } else {
            activity.setPageUrlShown(true);
        }

        // A null title shows a loading text while the page loads and a default title otherwise.
        if (title == null) {
            if(activity.isPageLoading()){
                addressBar.setText(R.string.title_bar_loading);
            }else{
                addressBar.setText(R.string.gallery_default_title);
            }
        } else {
            addressBar.setText(title);
        }
        addressBar.invalidate(); // 改变后刷新下
        addressBar.requestLayout();
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return "";
    }

    /**
     * Progress is on a 0..100 scale and progressView uses 0..10000, so 45 becomes 45 * 10000 / 100
     * = 4500. Both 0 and 100 or more count as finished: progressing is cleared, progressView gets
     * -1 and the border is restored for the current home state.
     */
    public void setProgress(int newProgress) {
        if (newProgress != 0 && newProgress < 100) {
            progressView.setProgress(newProgress * 10000 / 100); // 10000 - 100%
        } else {
            progressing = false;
            progressView.setProgress(-1);
            // 设置下边框
            setBorderDrawable(activity.isHomeShowing());
        }

        // Runs only on the first in-range update after a finished state, so the progress drawable
        // is loaded once per load rather than on every update.
        if (newProgress != 0 && newProgress < 100 && !progressing) {
            // 开始显示ProgressBar.
            ThemeManager themeManager = ThemeManager.getInstance();
            progressView.setImageDrawable(themeManager
                    .getDrawable2(R.drawable.bg_browser_titlebar_progress_bar));

            progressing = true;
        }
    }

    /**
     * 检查当前进度条是否在显示中, 上述 setProgress -1，关闭显示
     * 
     * @return true if the loading progress is being displayed in the title bar
     */
    public boolean isProgressing() {
        return progressing;
    }

    /**
     * @param inPageLoad 是否正在加载页面
     */
    public void setDrawableRight(boolean inPageLoad) {
        // 是的话，显示 stop，否则 refreshIcon
        if (inPageLoad) {
            reloadButton.setImageDrawable(stopIcon);
        } else {
            reloadButton.setImageDrawable(refreshIcon);
        }
    }

    public boolean isCreateNewAllowed() {
        return false;
    }

    public void setCanCreateNew(boolean canCreateNew) {
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    /**
     * 地址栏长按
     */
    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the address bar's click listener does not
        // also fire.
        activity.handleTitlebarLongClick(0);
        return true;
    }

    public void refreshBookmarkState() {
        // Reads the url from the activity rather than the stored url field, and asks BookmarkUtils
        // through the content resolver on every call.
        String url = activity.getCurrentUrl();

        ThemeManager themeManager = ThemeManager.getInstance();
        // Empty and internal urls cannot be bookmarked: the button is disabled and shows the
        // disabled icon.
        boolean error = TextUtils.isEmpty(url) || UrlUtils.isInternalUrl(url);
        if (error) { // 空url或内部页面
            bookmarkButton.setImageDrawable(themeManager
                    .getDrawable2(R.drawable.ic_browser_titlebar_add_bookmark_dis));
            bookmarkButton.setEnabled(false);
        } else {
            bookmarkButton.setEnabled(true);

            bookmarkUri = BookmarkUtils.getBookmarkUri(activity.getContentResolver(), url);
            if (bookmarkUri == null) {
                bookmarkButton.setImageDrawable(themeManager // 空心bm
                        .getDrawable2(R.drawable.ic_browser_titlebar_add_bookmark));
            } else {
                bookmarkButton.setImageDrawable(themeManager // 满心bm
                        .getDrawable2(R.drawable.ic_browser_titlebar_add_bookmark_full));
            }
        }

    }

    private void toggleBookmark() {
        // Adding happens at once; removing needs confirmation in a PopupDialog.
        if (bookmarkUri == null) { // 空心bookmark，加入bookmark
            BookmarkContract.addBookmark(activity, activity.getCurrentTitle(), activity.getCurrentUrl());
        } else { // 满心bm，点一下，移除bookmark
            final PopupDialog dialog = new PopupDialog(activity);
            DialogParams params = new DialogParams();

            params.leftListener = new OnClickListener() {

                // Removes by the activity's current url at the time OK is pressed, then
                // refreshBookmarkState switches the icon back to the empty one.
                public void onClick(View v) {
                    BookmarkUtils.removeBookmark(activity,
                            activity.getContentResolver(), activity.getCurrentUrl());
                    refreshBookmarkState(); // 切为空心，移除bookmark
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            };
            params.leftEnabled = true;
            params.leftText = activity.getText(R.string.ok);

            // The cancel button has no listener of its own; what it does is up to PopupDialog.
            params.rightListener = null;
            params.rightEnabled = true;
            params.rightText = activity.getText(R.string.cancel);

            params.message = activity.getText(R.string.remove_bookmark_confirm);
            params.title = activity.getText(R.string.remove_bookmark);
            dialog.setParams(params);
            dialog.show();
        }
    }

}
