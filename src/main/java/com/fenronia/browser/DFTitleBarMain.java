/*
 * The browser title bar. It wires the URL field, the icon and action buttons to a shared click
 * handler, and sends long clicks to the activity. It shows the title and formatted URL, and turns
 * page actions on or off by URL. setProgress passes load progress to the URL field, which paints
 * the fill and switches between the stop and reload icons, and shows or hides the progress
 * spinner. applyTheme and refresh re-skin the bar for the current theme.
 */
package com.fenronia.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Title bar: title label and progress bar, text field view.
 */
public class DFTitleBarMain extends LinearLayout implements View.OnLongClickListener
{
    /** text field */
    protected DFTextView urlField;

    /** action button */
    private ImageView actionButton;

    /** icon button */
    protected ImageView iconButton;

    /** title label */
    private TextView titleView;

    /** progress bar */
    private ProgressBar progressBar;

    /** default title */
    private String defaultTitle = "Search";

    /** paddings */
    private int paddingLeft, paddingRight, paddingTop, paddingBottom;

    /** cache the url loading now */
    private String currentUrl;

    int pendingProgress;

    /** reference to activity */
    protected BrowserActivity activity;

    /**
     * One click handler is shared by the URL field, the icon button and the action button.
     */
    private View.OnClickListener clickHandler = new TitleBarClickListener(this);

    private boolean secure = false;


    public DFTitleBarMain(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.activity = (BrowserActivity) context;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        this.urlField = (DFTextView) findViewById(R.id.url);

        this.iconButton = (ImageView) findViewById(R.id.star);

        this.actionButton = (ImageView) findViewById(R.id.action);

        this.titleView = (TextView) findViewById(R.id.tileText);

        this.progressBar = (ProgressBar) findViewById(R.id.progressWindow);

        final String def;
        {
            // The resource string replaces the "Search" initial value.
            def = activity.getResources().getString(R.string.new_page);

            this.defaultTitle = def;
        }

        // Listener of click
        {
            urlField.setOnClickListener(clickHandler);
            urlField.setOnLongClickListener(this);
        }

        // paddings kept for reapplying the theme
        {
            // Padding is captured before applyTheme, since setting a background drawable can
            // replace the view's padding. It is restored at the end of applyTheme.
            this.paddingLeft = urlField.getPaddingLeft();
            this.paddingRight = urlField.getPaddingRight();
            this.paddingTop = urlField.getPaddingTop();
            this.paddingBottom = urlField.getPaddingBottom();

            // Listener of click
            {
                this.iconButton.setOnClickListener(clickHandler);
                this.actionButton.setOnClickListener(clickHandler);
            }

            // title bar
            {
                // Touches on the URL field go through TitleBarTouchListener, alongside its click
                // and long-click listeners.
                urlField.setOnTouchListener(new TitleBarTouchListener(this));
            }
        }

        applyTheme();
    }

    private void applyTheme()
    {
        this.setBackgroundDrawable(getContext().getResources().getDrawable(
                BrowserUtils.getThemedResource(this.activity, R.drawable.selector_tab)));

        {
            actionButton.setImageResource(BrowserUtils.getThemedResource(activity, R.drawable.addtab_button));

            iconButton.setImageResource(BrowserUtils.getThemedResource(activity, R.drawable.toolbar_back));

            urlField.setBackgroundResource(BrowserUtils.getThemedResource(activity, R.drawable.selector_urlbar_field));

            urlField.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

    }

    /**
     * Refresh tool bar colors and reload the url field icons
     */
    public final void refresh()
    {
        this.applyTheme();
        // Icons are reloaded after the theme so that the stop and reload drawables match it too.
        urlField.loadIcons();
    }

    /**
     * Set title and url
     */
    final void setTitleAndUrl(String newTitle, String newUrl)
    {
        // Null, empty or internal URLs disable page actions; any other URL enables them.
        if ((newUrl == null) || (newUrl.length() == 0) || (UrlUtils.isInternalUrl(newUrl)))
        {
            activity.setPageActionsEnabled(false);
        }
        else
        {
            activity.setPageActionsEnabled(true);
        }

        if (newTitle == null)
        {
            // A null title falls back to a desktop-mode title or to a fixed string resource id.
            if(activity.isDesktopMode()){
                titleView.setText(R.string.hp_desktop_mode_default_title);
            }else{
                titleView.setText(2131296560);}

        }
        else
        {
            titleView.setText(newTitle);
        }

        // The field shows the formatted URL, while currentUrl keeps the raw one for getUrl.
        urlField.setText(BrowserUtils.formatUrl(newUrl));
        this.currentUrl = newUrl;
    }

    final String getUrl()
    {
        return this.currentUrl;
    }

    final String getTitle()
    {
        // Returns an empty string instead of null when the label has no text.
        return this.titleView.getText() != null ? this.titleView.getText().toString() : "";
    }

    /**
     * Set progress bar
     */
    public final void setProgress(int newProgress)
    {
        // Must come before updateIcon, which reads this progress to choose between stop and
        // reload.
        this.urlField.setProgress(newProgress);

        // Example: 50 shows the spinner, while 0, 100 or anything above hides it. A negative value
        // leaves its visibility unchanged.
        if ((newProgress < 100) && (newProgress != 0))
        {
            if (newProgress > 0)
            {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            progressBar.setVisibility(View.GONE);
        }

        this.urlField.updateIcon();
        // Queues a redraw so the URL field repaints its progress fill.
        this.urlField.postInvalidate();
    }

    public final void setActionEnabled(boolean isEnabled)
    {
        actionButton.setEnabled(isEnabled);
    }

    public final boolean isSecure()
    {
        return secure;
    }

    public final void setSecure(boolean isSecure)
    {
        // Only stored here; no shown code in this class reads it except isSecure.
        this.secure = isSecure;
    }

    /**
     * Long click on the url field is passed on to the activity.
     */
    @Override
    public boolean onLongClick(View v)
    {
        activity.onUrlLongClick();
        // Returning true consumes the long press, so the click handler does not also fire.
        return true;
    }

}
