/*
 * Themed dialog that builds its content from a DialogParams: a title row with icon, a message, a
 * single- or multi-choice list or a custom view, and up to three buttons. onCreate inflates the
 * layout once, then applyParams pushes the params into the views; setParams may run before or
 * after that, because every view access is null-checked and onCreate applies the params again.
 * Buttons without their own listener share ButtonClickHandler, which dismisses and reports the
 * button index to params.buttonClickListener. While started, a configuration receiver resizes the
 * dialog to a share of the display width and caps a long list at half the display height.
 */
package com.fenronia.browser.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenronia.browser.Browser;
import com.fenronia.browser.R;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;

public class PopupDialog extends Dialog {

    protected LinearLayout buttonSection;
    protected Button leftButton;
    protected Button middleButton;
    protected Button rightButton;

    /**
     * One shared handler for every button that has no listener of its own.
     */
    private ButtonClickHandler buttonClickListener = new ButtonClickHandler();
    /**
     * resetState sets this to null and setParams then replaces it; applyParams does nothing while
     * it is null.
     */
    private DialogParams params;

    private ViewGroup rootView;
    private TextView titleView;
    private ImageView iconView;
    private LinearLayout titleSection;
    private FrameLayout containerView;
    private TextView messageView;
    /**
     * Keeps onStart and onStop from registering or unregistering configReceiver twice.
     */
    private boolean receiverRegistered;
    /**
     * Kept as given so computeWidth and computeListHeight can cast it to Activity to reach the
     * window manager; a non-Activity context makes those casts throw.
     */
    private Context ownerContext;

    /**
     * Shared by all instances and filled by the first constructor: iconHeight is the row height
     * used to estimate list height, maxWidth the cap in computeWidth.
     */
    private static int iconHeight = 0;
    private static int maxWidth = 0;

    /* Button indices passed to the button click listener */
    private static final int BUTTON_LEFT = 0;
    private static final int BUTTON_MIDDLE = 1;
    private static final int BUTTON_RIGHT = 2;

    public PopupDialog(Context context) {
        super(context, R.style.DFDialogTheme);
        params = new DialogParams();
        initResources(context);
    }

    public PopupDialog(Context context, DialogParams params) {
        super(context, R.style.DFDialogTheme);
        this.params = params;
        initResources(context);
    }

    private void initResources(Context ctx) {
        // The static sizes are read only while still 0, so later instances reuse the values taken
        // from the first instance's resources.
        ownerContext = ctx;

        Resources res = ctx.getResources();
        if (iconHeight == 0)
            iconHeight = res.getDrawable(R.drawable.ic_multi_select).getIntrinsicHeight();
        if (maxWidth == 0)
            maxWidth = res.getDimensionPixelSize(R.dimen.popup_dialog_max_width);
    }

    /**
     * Replaces every setting on an existing dialog: the old icon, title, content, button listeners
     * and dialog listeners are cleared first so nothing from the previous params stays, then the
     * new ones are applied and themed with the current theme.
     */
    public void setParams(DialogParams p) {
        resetState();

        params = p;
        applyParams();
        applyTheme(ThemeManager.getInstance().getCurrentTheme());
    }

    public void setParams(DialogParams p, Theme theme) {
        resetState();

        params = p;
        applyParams();
        applyTheme(theme);
    }

    public void reapplyTheme() {
        applyTheme(ThemeManager.getInstance().getCurrentTheme());
    }

    /**
     * Button backgrounds are reset only while the button row is visible; the window background
     * comes from params.background or, when that is null, from the theme.
     */
    public void applyTheme(Theme theme) {
        tintButtons();
        if (params != null) {
            applyWindowBackground(theme, params.background);
        }
    }

    /**
     * Reset text, icons, event listeners to default state
     */
    private void resetState() {
        // Cleared first so nothing below is refilled until setParams assigns the new params.
        params = null;
        setIcon((Drawable) null);
        setTitleText((CharSequence) null);
        clearContent();
        if (leftButton != null) {
            leftButton.setOnClickListener(null);
        }
        if (middleButton != null) {
            middleButton.setOnClickListener(null);
        }
        if (rightButton != null) {
            rightButton.setOnClickListener(null);
        }

        // Calls the super setters because the overrides below also write into params, which is
        // null at this point.
        super.setOnDismissListener(null);
        super.setOnCancelListener(null);
        // Matches setOnShowListener, which reaches the platform call only when AppUtils reports
        // support.
        if (AppUtils.supportsOnShowListener()) {
            super.setOnShowListener(null);
        }
        super.setOnKeyListener(null);
    }

    /**
     * Each content setter calls this first, so only one of message, list and custom view shows at
     * a time.
     */
    private void clearContent() {
        Logger.debug("popupdialog", "clear content");
        /* Clear textview */
        if (messageView != null) {
            messageView.setVisibility(View.GONE);
        }
        /* Clear view container */
        if (containerView != null) {
            containerView.setVisibility(View.GONE);
            containerView.removeAllViews();
        }
    }

    private void applyParams() {
        if (params == null) {
            return;
        }
        // Running it again changes nothing, since each alias is copied only while its target field
        // is still unset.
        foldAliases(params);

        /* Icon and title */
        setIcon(params.icon);
        setTitleText(params.title);
        // The title row shows when either part is present; an icon alone still shows the row, with
        // empty title text.
        if (params.icon != null || params.title != null) {
            if (titleSection != null) {
                titleSection.setVisibility(View.VISIBLE);
            }
        } else {
            if (titleSection != null) {
                titleSection.setVisibility(View.GONE);
            }
        }

        /* Buttons */
        if (leftButton != null) {
            if (params.leftListener != null) {
                setLeftButton(params.leftText, params.leftListener, params.leftEnabled);
            } else {
                setLeftButton(params.leftText, buttonClickListener, params.leftEnabled);
            }
        }
        if (middleButton != null) {
            if (params.middleListener != null) {
                setMiddleButton(params.middleText, params.middleListener, params.middleEnabled);
            } else {
                setMiddleButton(params.middleText, buttonClickListener, params.middleEnabled);
            }
        }
        if (rightButton != null) {
            if (params.rightListener != null) {
                setRightButton(params.rightText, params.rightListener, params.rightEnabled);
            } else {
                setRightButton(params.rightText, buttonClickListener, params.rightEnabled);
            }
        }
        // The row is hidden only when all three texts are null.
        if (params.leftText != null || params.middleText != null || params.rightText != null) {
            if (buttonSection != null) {
                buttonSection.setVisibility(View.VISIBLE);
            }
        } else {
            if (buttonSection != null) {
                buttonSection.setVisibility(View.GONE);
            }
        }

        /* Message */
        if (params.message != null) {
            setMessage(params.message);
        }

        /* Choice list, checklist or custom view */
        if (containerView != null) {
            if (params.items != null) {
                showChoiceList(params.items,
                        params.singleChoice, params.checkedIndex, params.checkedItems,
                        params.singleChoiceListener, params.multiChoiceListener);
            }
            if (params.customView != null) {
                setCustomView(params.customView, params.customWidth, params.customHeight);
            }
        }

        /* Listeners */
        if (params.cancelListener != null) {
            super.setOnCancelListener(params.cancelListener);
        }
        if (params.showListener != null && AppUtils.supportsOnShowListener()) {
            super.setOnShowListener(params.showListener);
        }
        if (params.dismissListener != null) {
            super.setOnDismissListener(params.dismissListener);
        }
        if (params.keyListener != null) {
            super.setOnKeyListener(params.keyListener);
        }
    }

    /**
     * Copies the other names of DialogParams into the fields read above, once: a positive or
     * negative text shows its button (left or right) as the plain text does.
     */
    private void foldAliases(DialogParams p) {
        // Example: positiveText "OK" with positiveListener L and positiveDismissOnClick true gives
        // leftText "OK", enabled, and a wrapper that dismisses and then calls L; with no positive
        // listener leftListener becomes null and applyParams falls back to ButtonClickHandler.
        if (p.leftText == null && p.positiveText != null) {
            p.leftText = p.positiveText;
            p.leftEnabled = true;
            p.leftListener = dismissFirst(p.positiveListener != null ? p.positiveListener
                    : p.positiveClickListener, p.positiveDismissOnClick);
        }
        if (p.rightText == null && p.negativeText != null) {
            p.rightText = p.negativeText;
            p.rightEnabled = true;
            p.rightListener = dismissFirst(p.negativeListener != null ? p.negativeListener
                    : p.negativeClickListener, p.negativeDismissOnClick);
        }
        // Filled only while unset, taking buttonListener over clickListener.
        if (p.buttonClickListener == null) {
            p.buttonClickListener = p.buttonListener != null ? p.buttonListener : p.clickListener;
        }
        if (p.customView == null && p.contentView != null) {
            p.customView = p.contentView;
            p.customWidth = p.contentWidth;
            p.customHeight = p.contentHeight;
        }
    }

    /**
     * Returns the listener unchanged when it is null or no dismissal is asked; otherwise wraps it
     * so the dialog is dismissed before the listener runs.
     */
    private View.OnClickListener dismissFirst(final View.OnClickListener listener, boolean dismiss) {
        if (listener == null || !dismiss) {
            return listener;
        }
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(v);
            }
        };
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        // Each override also stores the listener in params, so the applyParams run by onCreate
        // installs it again.
        super.setOnCancelListener(listener);
        params.cancelListener = listener;
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        super.setOnDismissListener(listener);
        params.dismissListener = listener;
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        super.setOnKeyListener(listener);
        params.keyListener = listener;
    }

    @Override
    public void setOnShowListener(OnShowListener listener) {
        // Stored in params even without platform support, so params still reflect the caller's
        // choice.
        if (AppUtils.supportsOnShowListener()) {
            super.setOnShowListener(listener);
        }
        params.showListener = listener;
    }

    /**
     * v must be non-null. It is detached from any current parent first, because addView throws for
     * a view that already has one; before onCreate the container is null and nothing is added.
     */
    public void setCustomView(View v, int width, int height) {
        Logger.debug("popupdialog", "set content v=" + v);
        clearContent();
        if (containerView != null) {
            containerView.setVisibility(View.VISIBLE);
            if (v.getParent() != null) {
                ViewParent vp = v.getParent();
                if (vp instanceof ViewGroup) {
                    ((ViewGroup) vp).removeView(v);
                }
            }
            containerView.addView(v, width, height);
        }
    }

    public void setMessage(CharSequence message) {
        clearContent();
        if (messageView != null) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
    }

    private void showChoiceList(CharSequence[] items, boolean isSingleChoice,
            int checkedIndex, boolean[] checkedItems, DialogCallbacks.ChoiceClickListener callback,
            OnMultiChoiceClickListener listener) {
        // Builds a new ListView on every call, replacing any earlier content.
        clearContent();
        if (containerView != null) {
            final ListView listView;
            listView = new ListView(getContext());
            listView.setBackgroundResource(R.color.list_bg);
            listView.setDivider(getContext().getResources()
                    .getDrawable(R.drawable.di_base_content_list));
            listView.setSelector(R.drawable.sl_base_content_list);
            if (isSingleChoice) {
                listView.setAdapter(new ArrayAdapter<CharSequence>(
                        getContext(), R.layout.single_choice_item,
                        R.id.single_choice_title, items));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The callback's return value decides dismissal: true dismisses after the
                        // click, false keeps the dialog open; with no callback the click does
                        // nothing.
                        if (callback != null && callback.onClick(PopupDialog.this, position)) {
                            dismiss();
                        }
                    }
                });
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Example: the default checkedIndex 0 checks the first row, while -1 leaves every
                // row unchecked.
                if (checkedIndex > -1) {
                    listView.setItemChecked(checkedIndex, true);
                }
            } else {
                listView.setAdapter(new ArrayAdapter<CharSequence>(
                    getContext(), R.layout.multi_choice_item,
                        R.id.multi_choice_title, items) {
                            @Override
                            public View getView(
                                    int position, View convertView, ViewGroup parent) {
                                // Each time a row is built, its checked state is set again from
                                // checkedItems, so the array needs an entry for every item.
                                View v = super.getView(position, convertView, parent);
                                if (checkedItems != null) {
                                    listView.setItemChecked(
                                        position, checkedItems[position]);
                                }
                                return v;
                            }
                    }
                );
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (listener != null) {
                            // In multiple-choice mode the ListView toggles the row before calling
                            // this listener, so isChecked is the row's new state.
                            boolean isChecked = listView.isItemChecked(position);
                            listener.onClick(PopupDialog.this, position, isChecked);
                        }
                    }
                });
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
            containerView.setVisibility(View.VISIBLE);
            // Width fills the container; computeListHeight limits the height of long lists.
            containerView.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, computeListHeight());
        }
    }

    /**
     * Example: a display height of 1600 gives a cap of 800; with iconHeight 64, 13 items estimate
     * 832 and get 800, while 12 items estimate 768 and wrap. updateSizes calls this again after a
     * configuration change.
     */
    private int computeListHeight() {
        if ((params != null) && (params.items != null)) {
            Display d = ((Activity) ownerContext).getWindowManager().getDefaultDisplay();
            int desireHeight = Browser.getDisplayHeight(d) / 2;
            if (params.items.length * iconHeight > desireHeight) {
                return desireHeight;
            }
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (params.customView != null) {
            return params.customHeight;
        }
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void setLeftButton(CharSequence text, View.OnClickListener listener, boolean enabled) {
        updateButton(BUTTON_LEFT, text, listener, enabled);
    }

    public void setRightButton(CharSequence text, View.OnClickListener listener, boolean enabled) {
        updateButton(BUTTON_RIGHT, text, listener, enabled);
    }

    public void setMiddleButton(CharSequence text, View.OnClickListener listener, boolean enabled) {
        updateButton(BUTTON_MIDDLE, text, listener, enabled);
    }

    /**
     * An unknown index finds no button, and nothing changes.
     */
    private void updateButton(int whichButton, CharSequence text, View.OnClickListener listener, boolean enabled) {
        Button button = null;
        switch (whichButton) {
            case BUTTON_RIGHT:
                button = rightButton;
                break;
            case BUTTON_LEFT:
                button = leftButton;
                break;
            case BUTTON_MIDDLE:
                button = middleButton;
                break;
        }
        if (button != null) {
            // Null text hides the button, removes its listener and resets enabled to true, so a
            // later call with text starts from the default state.
            if (text == null) {
                button.setVisibility(View.GONE);
                button.setOnClickListener(null);
                button.setEnabled(true);
            } else {
                button.setVisibility(View.VISIBLE);
                button.setText(text);
                button.setOnClickListener(listener);
                button.setEnabled(enabled);
            }
        }
    }

    public void setIcon(Drawable icon) {
        if (iconView != null) {
            iconView.setImageDrawable(icon);
        }

    }

    public void setTitleText(CharSequence text) {
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setGravity(Gravity.CENTER);

        // Inflated only once; if onCreate runs again the existing views are kept and only the
        // params and theme are applied again.
        if (rootView == null) {
            rootView = (ViewGroup) getLayoutInflater()
                    .inflate(R.layout.dlg_popup, null, false);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            setContentView(rootView, lp);
            // Touches outside the dialog do not cancel it; only the back key or code can.
            setCanceledOnTouchOutside(false);

            /* Title */
            titleSection = (LinearLayout) rootView.findViewById(R.id.popup_dialog_title_section);
            iconView = (ImageView) titleSection.findViewById(R.id.popup_dialog_icon);
            titleView = (TextView) titleSection.findViewById(R.id.popup_dialog_title);

            /* Content */
            containerView = (FrameLayout) rootView.findViewById(R.id.popup_dialog_containter);
            messageView = (TextView) rootView.findViewById(R.id.popup_dialog_textview);

            /* Button */
            buttonSection = (LinearLayout) rootView.findViewById(R.id.popup_dialog_button_section);
            leftButton = (Button) buttonSection.findViewById(R.id.popup_dialog_button_left);
            middleButton = (Button) buttonSection.findViewById(R.id.popup_dialog_button_middle);
            rightButton = (Button) buttonSection.findViewById(R.id.popup_dialog_button_right);
        }

        // Applies params given before show, because the views did not exist when the constructor
        // or an earlier setParams ran.
        applyParams();
        applyTheme(ThemeManager.getInstance().getCurrentTheme());
    }

    /**
     * Gives each button the toolbar background; skipped while the button row is hidden.
     */
    private void tintButtons() {
        if (buttonSection != null
                && buttonSection.getVisibility() == View.VISIBLE) {
            if (leftButton != null) {
                leftButton.setBackgroundResource(R.drawable.bt_base_toolbar);
            }
            if (rightButton != null) {
                rightButton.setBackgroundResource(R.drawable.bt_base_toolbar);
            }
            if (middleButton != null) {
                middleButton.setBackgroundResource(R.drawable.bt_base_toolbar);
            }
        }
    }

    private void applyWindowBackground(Theme theme, Drawable d) {
        Window w = getWindow();
        // Without a window there is nothing to paint, so the call is skipped.
        if (w == null) {
            return;
        }

        if (d == null) {
            // No explicit background: the themed drawable is used with tiling enabled, and the
            // root padding is adjusted to match it.
            Drawable bg = theme.getDrawable(R.drawable.bg_browser_popup_dialog);
            bg = ThemeManager.enableTiling(bg);
            w.setBackgroundDrawable(bg);

            /* If background has paddings in .9 file, remove
             * default padding offset.
             */
            if (rootView != null) {
                Rect padding = new Rect();
                bg.getPadding(padding);
                // A background without nine-patch padding gets the default inner padding on the
                // root; one with padding gets zero root padding, so the inset comes from the
                // drawable alone.
                if (padding.left == 0 && padding.top == 0
                        && padding.right == 0 && padding.bottom == 0) {
                    int defaultPadding = getContext()
                            .getResources().getDimensionPixelOffset(
                            R.dimen.popup_dialog_default_inner_padding);
                    rootView.setPadding(defaultPadding, defaultPadding,
                            defaultPadding, defaultPadding);
                } else {
                    rootView.setPadding(0, 0, 0, 0);
                }
            }
        } else {
            w.setBackgroundDrawable(d);
        }
    }

    @Override
    public void show() {
        // Any exception from super.show is printed and swallowed, so callers never see a failed
        // show.
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerConfigReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
            getContext().registerReceiver(configReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterConfigReceiver() {
        if (receiverRegistered) {
            getContext().unregisterReceiver(configReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onStart() {
        // Sizes are recomputed at every start and the receiver is registered; onStop unregisters
        // it, so registration spans the started period only.
        super.onStart();
        updateSizes();
        registerConfigReceiver();
    }

    @Override
    protected void onStop() {
        unregisterConfigReceiver();
        super.onStop();
    }

    /* Broadcast receiver */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only configuration-change intents trigger a resize.
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                onConfigChanged();
            }
        }
    };

    protected void onConfigChanged() {
        updateSizes();
    }

    /**
     * Needs onCreate to have run, since rootView and containerView are used without checks. The
     * width is changed only when it differs, and the container height is recomputed only while the
     * container is visible.
     */
    private void updateSizes() {
        int width = computeWidth(ownerContext);
        if (rootView.getWidth() != width) {
            ViewGroup.LayoutParams param = rootView.getLayoutParams();
            param.width = width;
            rootView.setLayoutParams(param);
        }
        if (rootView.findViewById(R.id.popup_dialog_containter)
                .getVisibility() == View.VISIBLE) {
            int height = computeListHeight();
            if (containerView.getHeight() != height) {
                ViewGroup.LayoutParams param = containerView.getLayoutParams();
                param.height = height;
                containerView.setLayoutParams(param);
            }
        }
    }

    /**
     * Check if a dialog is showing or not safely.
     */
    public static boolean isDialogShowing(Dialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    /**
     * ctx must be an Activity. Example: rotation 0 with width 1080 gives 918, rotation 90 with
     * width 1920 gives 1248, each then capped at maxWidth, which stays 0 until a PopupDialog has
     * been constructed.
     */
    public static int computeWidth(Context ctx) {
        Display d = ((Activity) ctx).getWindowManager().getDefaultDisplay();
        int width = Browser.getDisplayWidth(d);
        int display = Browser.getDisplayOrientation(d);
        if ((display == Surface.ROTATION_90) ||
                display == Surface.ROTATION_270) {
            return Math.min((int) (width * 0.65f), maxWidth);
        } else {
            return Math.min((int) (width * 0.85f), maxWidth);
        }
    }

    /**
     * Dismisses before notifying, so params.buttonClickListener always runs after the dialog is
     * dismissed.
     */
    private class ButtonClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismiss();
            if (params.buttonClickListener != null) {
                int whichButton;
                // Maps the clicked view's id back to its button index; an unknown id is reported
                // as the left button.
                switch (v.getId()) {
                    case R.id.popup_dialog_button_left:
                        whichButton = BUTTON_LEFT;
                        break;
                    case R.id.popup_dialog_button_middle:
                        whichButton = BUTTON_MIDDLE;
                        break;
                    case R.id.popup_dialog_button_right:
                        whichButton = BUTTON_RIGHT;
                        break;
                    default:
                        whichButton = BUTTON_LEFT;
                }
                params.buttonClickListener.onClick(PopupDialog.this, whichButton);
            }
        }

    }

}
