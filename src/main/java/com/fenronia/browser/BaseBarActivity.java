/*
 * Provides a base screen of a title bar, a content panel framed by head and tail images, and a
 * bottom bar with two optional buttons. onCreate inflates the layout, caches its views in fields,
 * themes them, then calls the initContent hook before wiring the buttons to the onLeftClick and
 * onRightClick hooks. Subclasses fill the content frame, set the title and configure buttons
 * through setButtons, which hides any button given no text. applyTheme sizes both bars from their
 * background drawables' intrinsic heights, and onConfigurationChanged repeats only that bar sizing
 * for the new orientation.
 */
package com.fenronia.browser;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;

public class BaseBarActivity extends BaseActivity {

    /**
     * Views from R.layout.baseactivity, assigned in onCreate and null before it, which is why the
     * title and button setters check for null first.
     */
    protected LinearLayout rootLayout;
    protected LinearLayout panel;
    protected View topBar;
    protected TextView titleView;
    protected ImageView contentHead;
    protected FrameLayout content;
    protected ImageView contentTail;
    protected View bottomBar;
    protected Button leftButton;
    protected Button rightButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baseactivity);
        
        // Every view field is assigned here, before theming and initContent, because later code,
        // including applyTheme, uses these fields without null checks.
        rootLayout = (LinearLayout) findViewById(R.id.base_root);
        panel = (LinearLayout) findViewById(R.id.base_panel);
        topBar = panel.findViewById(R.id.base_top_bar);
        titleView = (TextView) topBar.findViewById(R.id.base_top_bar_title);
        contentHead = (ImageView) panel.findViewById(R.id.base_content_head);
        content = (FrameLayout) panel.findViewById(R.id.base_content);
        contentTail = (ImageView) panel.findViewById(R.id.base_content_tail);
        bottomBar = findViewById(R.id.base_bottom_bar);
        leftButton = (Button) bottomBar.findViewById(R.id.base_bottom_bar_left_btn);
        rightButton = (Button) bottomBar.findViewById(R.id.base_bottom_bar_right_btn);
        
        applyCurrentTheme();
        initContent();
        
        leftButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Clicks are forwarded only while the button is visible, so a button that
                // setButtons has hidden with GONE never triggers its hook.
                if (v != null && v.getVisibility() == View.VISIBLE) {
                    onLeftClick();
                }
            }
        });
        
        rightButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (v != null && v.getVisibility() == View.VISIBLE) {
                    onRightClick();
                }
            }
        });
    }
    
    /**
     * Hook for subclasses, called from onCreate after theming and before the button listeners are
     * attached; the default does nothing.
     */
    public void initContent() {
        
    }

    public void setTitleRes(int id) {
        if (titleView != null) {
            titleView.setText(id);
        }
    }

    public void setTitleText(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A resource ID of 0 means no button: its text becomes null and the other overload hides it.
     * For example, a string ID with true on the left and 0 with false on the right shows an
     * enabled left button and hides the right one.
     */
    public void setButtons(int leftBtnID, boolean leftBtnEnable,
            int rightBtnID, boolean rightBtnEnable) {
    	CharSequence leftBtnText = leftBtnID != 0 ? getText(leftBtnID) : null;
    	CharSequence rightBtnText = rightBtnID != 0 ? getText(rightBtnID) : null;
    	
    	setButtons(leftBtnText, leftBtnEnable, rightBtnText, rightBtnEnable);
    }
    
    /**
     * Null text hides a button with GONE, removing it from the layout; otherwise text, enabled
     * state and visibility are set together, so a previously hidden button reappears. A button not
     * yet assigned by onCreate is skipped.
     */
    public void setButtons(CharSequence leftBtnText, boolean leftBtnEnable,
            CharSequence rightBtnText, boolean rightBtnEnable) {
        if (leftButton != null) {
            if (leftBtnText != null) {
            	leftButton.setText(leftBtnText);
            	leftButton.setEnabled(leftBtnEnable);
            	leftButton.setVisibility(View.VISIBLE);
            } else {
            	leftButton.setVisibility(View.GONE);
            }
        }
        
        if (rightButton != null) {
        	if (rightBtnText != null) {
        		rightButton.setText(rightBtnText);
        		rightButton.setEnabled(rightBtnEnable);
        		rightButton.setVisibility(View.VISIBLE);
        	} else {
        		rightButton.setVisibility(View.GONE);
        	}
        }
    }

    public void onLeftClick() {
        // Override this API to define the action when the left button has been clicked
    }

    public void onRightClick() {
        // Override this API to define the action when the right button has been clicked
    }
    
    @Override
    public void applyTheme(Theme theme) {
        super.applyTheme(theme);
        
        Drawable background = theme.getDrawable(R.drawable.bg_browser_root);
        // The theme integer is converted by ThemeManager.toTileMode and applied on both axes; the
        // casts require the root background to be a BitmapDrawable.
        Shader.TileMode tileMode = ThemeManager.toTileMode(
                theme.getInteger(R.integer.shader_tile_mode_type));
        ((BitmapDrawable) background).setTileModeXY(tileMode, tileMode);
        ((BitmapDrawable) background).setDither(false);
        rootLayout.setBackgroundDrawable(background);
        
        Drawable toolbarBg;
        Drawable titleBg;
        
        // Landscape has its own bar drawables, and each bar's height below is taken from its
        // drawable, so the theme's images decide bar sizes.
        if (isLandscape()) {
            toolbarBg = ThemeManager.enableTiling(theme.getDrawable(R.drawable.bg_base_toolbar_land));
            titleBg = ThemeManager.enableTiling(theme.getDrawable(R.drawable.bg_base_titlebar_land));
        } else {
            toolbarBg = ThemeManager.enableTiling(theme.getDrawable(R.drawable.bg_base_toolbar));
            titleBg = ThemeManager.enableTiling(theme.getDrawable(R.drawable.bg_base_titlebar));
        }
        
        bottomBar.setBackgroundDrawable(toolbarBg);
        // Width fills the parent and height matches the toolbar image, so a 48-pixel-high image
        // gives a 48-pixel-high bar.
        LinearLayout.LayoutParams bottomBarLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, toolbarBg.getIntrinsicHeight());
        bottomBar.setLayoutParams(bottomBarLp);
        
        titleView.setTextColor(theme.getColor(R.color.cl_base_titlebar_title));
        topBar.setBackgroundDrawable(titleBg);
        LinearLayout.LayoutParams topBarLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, titleBg.getIntrinsicHeight());
        topBar.setLayoutParams(topBarLp);
        
        leftButton.setBackgroundDrawable(theme.getDrawable(R.drawable.bt_base_toolbar));
        leftButton.setTextColor(theme.getColorStateList(R.color.cl_base_toolbar_button_text));
        rightButton.setBackgroundDrawable(theme.getDrawable(R.drawable.bt_base_toolbar));
        rightButton.setTextColor(theme.getColorStateList(R.color.cl_base_toolbar_button_text));
        
        background = theme.getDrawable(R.drawable.bg_base_panel_full);
        background = ThemeManager.enableTiling(background);
        panel.setBackgroundDrawable(background);
        // The drawable's own padding, such as a nine-patch content area, becomes the panel's
        // padding; when it reports none, padding is reset to zero so a previous theme's padding
        // does not remain. The same Rect is reused for the content frame below.
        Rect rect = new Rect();
        if (background.getPadding(rect)) {
            panel.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        } else {
            panel.setPadding(0, 0, 0, 0);
        }
        
        background = theme.getDrawable(R.drawable.bg_base_content);
        background = ThemeManager.enableTiling(background);
        content.setBackgroundDrawable(background);
        if (background.getPadding(rect)) {
            content.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        } else {
            content.setPadding(0, 0, 0, 0);
        }
        
        // Head and tail images get only a tiled background, with no padding or size change.
        background = theme.getDrawable(R.drawable.bg_base_content_head);
        background = ThemeManager.enableTiling(background);
        contentHead.setBackgroundDrawable(background);
        
        background = theme.getDrawable(R.drawable.bg_base_content_tail);
        background = ThemeManager.enableTiling(background);
        contentTail.setBackgroundDrawable(background);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the bar backgrounds and heights follow the orientation change, using the current
        // theme; other themed views keep what applyTheme gave them.
        ThemeManager tm = ThemeManager.getInstance();
        Theme theme = tm.getCurrentTheme();
        updateBarHeights(theme);
    }
    
    /**
     * Unlike applyTheme, this edits each bar's existing layout params in place, keeping their
     * width and type, and leaves a bar's height unchanged when its params are null.
     */
    protected void updateBarHeights(Theme theme) {
        Drawable normalBg;
        int height;
        ViewGroup.LayoutParams lp;
        if (isLandscape()) {
            normalBg = ThemeManager.enableTiling(theme.getDrawable(R.drawable.bg_base_titlebar_land));
            height = normalBg.getIntrinsicHeight();
        } else {
            normalBg = ThemeManager.enableTiling(theme.getDrawable(R.drawable.bg_base_titlebar));
            height = normalBg.getIntrinsicHeight();
        }
        
        topBar.setBackgroundDrawable(normalBg);
        lp = topBar.getLayoutParams();
        if (lp != null) {
            lp.height = height;
            topBar.setLayoutParams(lp);
        }
        
        if (isLandscape()) {
            normalBg = ThemeManager.enableTiling(theme.getDrawable(R.drawable.bg_base_toolbar_land));
            height = normalBg.getIntrinsicHeight();
        } else {
            normalBg = ThemeManager.enableTiling(theme.getDrawable(R.drawable.bg_base_toolbar));
            height = normalBg.getIntrinsicHeight();
        }
        bottomBar.setBackgroundDrawable(normalBg);
        lp = bottomBar.getLayoutParams();
        if (lp != null) {
            lp.height = height;
            bottomBar.setLayoutParams(lp);
        }
    }
    
    /**
     * Both finish overrides only delegate to the superclass.
     */
    @Override
    public void finish() {
        super.finish();
    }
    
    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
    }
}
