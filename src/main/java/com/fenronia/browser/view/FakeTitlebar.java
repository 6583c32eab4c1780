/*
 * Frame that wraps a BrowserTitlebar with a themed, tiled background image and a panel container
 * whose background, padding and height depend on whether the home page is showing. applyTheme
 * loads the background and rethemes the title bar, then setBg picks the home or web-page layout
 * and passes the same choice on to the title bar's border. The remaining methods forward to the
 * title bar.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.theme.ThemeManager;

public class FakeTitlebar extends FrameLayout {

    private BrowserActivity activity;
    private BrowserTitlebar titleBar;
    private ImageView bgImage;
    private View container;
    /**
     * Both heights are read once from dimension resources in the constructor; setBg applies one of
     * them to the background image.
     */
    private int homeHeight;
    private int webViewHeight;

    public FakeTitlebar(Context context) {
        super(context);
        initActivity(context);
    }

    public FakeTitlebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initActivity(context);
    }

    public FakeTitlebar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initActivity(context);
    }

    private void initActivity(Context context) {
        // Casting throws ClassCastException unless the view is created with a BrowserActivity as
        // its Context.
        activity = (BrowserActivity) context;

        Resources res = activity.getResources();
        homeHeight = res.getDimensionPixelSize(R.dimen.fake_titlebar_height_home);
        webViewHeight = res.getDimensionPixelSize(R.dimen.fake_titlebar_height_webview);
    }

    @Override
    protected void onFinishInflate() {
        // The three views must be found before applyTheme, which uses them all.
        super.onFinishInflate();

        titleBar = (BrowserTitlebar) findViewById(R.id.title_view); // 标题栏，条
        bgImage = (ImageView) findViewById(R.id.bg_image); // 标题栏，背景
        container = findViewById(R.id.container); // 标题栏，外层容器

        applyTheme();
    }

    public void applyTheme() {
        ThemeManager tm = ThemeManager.getInstance();

        Drawable drawable = ThemeManager.getInstance() // BG
                .getDrawable2(R.drawable.bg_browser_root);
        // The theme must supply a BitmapDrawable here, or the cast throws; the tile mode comes
        // from an integer resource converted by ThemeManager.toTileMode and applies to both axes.
        BitmapDrawable bd = (BitmapDrawable) drawable;
        int tileMode = tm.getInteger2(R.integer.shader_tile_mode_type);
        Shader.TileMode tmd = ThemeManager.toTileMode(tileMode);
        bd.setTileModeXY(tmd, tmd);
        bd.setDither(false);
        bgImage.setImageDrawable(bd); // 背景图

        titleBar.refreshTheme(); // 顶部主题栏
        setBg(activity.isHomeShowing()); // 背景绘制
    }

    public void setBg(boolean isHome) {
        ThemeManager themeManager = ThemeManager.getInstance();

        FrameLayout.LayoutParams params = (LayoutParams) bgImage
                .getLayoutParams();

        // Home with a nine-patch panel: its padding moves onto the container and the image gets
        // homeHeight. If that nine-patch reports no padding, the container and height are left as
        // they were. Home with any other drawable falls back to the web-page layout.
        if (isHome) {
            Drawable drawable = themeManager
                    .getDrawable2(R.drawable.bg_browser_panel_above);
            if (drawable instanceof NinePatchDrawable) {
                Rect rect = new Rect();
                if (drawable.getPadding(rect)) {
                    container.setPadding(rect.left, rect.top, rect.right,
                            rect.bottom);
                    container.setBackgroundDrawable(drawable);

                    params.height = homeHeight;
                }
            } else {
                container.setPadding(0, 0, 0, 0);
                container.setBackgroundDrawable(themeManager
                        .getDrawable2(R.drawable.bg_browser_panel_below_nopadding));

                params.height = webViewHeight;
            }
        } else {
            container.setPadding(0, 0, 0, 0);
            container.setBackgroundDrawable(themeManager
                    .getDrawable2(R.drawable.bg_browser_panel_below_nopadding));

            params.height = webViewHeight;
        }
        // Reassigning the layout params makes the height change take effect.
        bgImage.setLayoutParams(params);

        // 设置标题栏，边框
        titleBar.setBorderDrawable(isHome);
    }

    /**
     * These forward to the title bar found in onFinishInflate; before inflation finishes titleBar
     * is null and they throw NullPointerException.
     */
    public void setUrlAndTitle(String title, String url) {
        titleBar.setUrlAndTitle(title, url);
    }

    public void setFavicon(Bitmap icon) {
        titleBar.setFavicon(icon);
    }

    public void setProgress(int newProgress) {
        titleBar.setProgress(newProgress);
    }

    public void setDrawableRight(boolean inLoad) {
        titleBar.setDrawableRight(inLoad);
    }

    public void setCanCreateNew(boolean canCreateNew) {
        titleBar.setCanCreateNew(canCreateNew);
    }

    public void setShow(boolean show) {
        titleBar.setShow(show);
    }

    public boolean isTitlebarShown() {
        return titleBar.isShow();
    }

    public void setInVoiceMode(boolean voiceMode) {
    }

    public void refreshBookmark() {
        titleBar.refreshBookmarkState();
    }

}
