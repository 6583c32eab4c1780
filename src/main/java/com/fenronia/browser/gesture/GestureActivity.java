/*
 * Shows the gesture settings screen: a list whose first five rows are fixed, followed by one row
 * for each gesture held by GestureManager, plus a bottom bar with Back and Create buttons. The
 * fixed rows are two section headers and three switches: gestures on/off, trail and tips. Tapping
 * a gesture row, or choosing Edit from its context menu, opens CreateGestureActivity with that
 * gesture's data, and Delete removes the gesture from the content provider and from
 * GestureManager. Create runs a chain of checks and then a dialog that chooses between an action
 * gesture and a URL gesture. applyTheme caches theme colours in fields, and the adapter reads them
 * when it builds rows; gestureCount lets onResume scroll to a gesture that was added while the
 * screen was hidden.
 */
package com.fenronia.browser.gesture;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenronia.browser.BaseBarActivity;
import com.fenronia.browser.Browser;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.widget.DialogCallbacks;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.PopupDialog;
import com.fenronia.browser.widget.YesOrNoButton;

/**
 * Hosts the gesture list and bottom bar, and acts as the click listener for both bottom buttons.
 */
public class GestureActivity extends BaseBarActivity implements View.OnClickListener {
    private ListView gestureList;
    private GestureAdapter adapter;
    /**
     * Starts as yellow, but initContent replaces it with the theme-independent gesture colour
     * resource before any row is drawn; it is passed to BoatGesture.createIcon for each thumbnail.
     */
    private int gestureColor = Color.YELLOW;
    /**
     * Inset in pixels, read from a dimension resource and passed to createIcon along with the
     * gesture colour.
     */
    private int thumbnailInset;
    private BrowserSettings browserSettings = BrowserSettings.getInstance();
    private int titleColor;
    private int disabledTitleColor;
    /**
     * Set to true after the create, enable and action-picker dialogs are shown, and cleared by
     * their dismiss listeners; onClick ignores the Create button while it is true, so a second tap
     * cannot stack dialogs. showProDialog does not touch this flag.
     */
    private boolean dialogShowing = false;
    /**
     * Gesture count at the last adapter refresh; onResume compares the current count with it to
     * decide whether to scroll to the end.
     */
    private int gestureCount = 0;
    private ViewGroup bottomBar3;
    private Button leftButton3;
    private Button rightButton3;
    /**
     * sepTextColor and sepDrawable are filled by applyTheme and used by getView for the two header
     * rows.
     */
    private int sepTextColor;
    private Drawable sepDrawable;
    /**
     * A single Toast that showToast reuses, so repeated limit warnings update the text of one
     * Toast instead of creating a new one each time.
     */
    private Toast toast = null;

    @Override
    public void initContent() {
        super.initContent();

        titleView.setText(R.string.gesture);

        gestureColor = getResources().getColor(R.color.cl_browser_gesture);
        thumbnailInset = getResources().getDimensionPixelSize(R.dimen.gesture_thumbnail_inset);

        // Inflated without a parent; it is attached to content further down with MATCH_PARENT
        // layout params.
        ViewGroup root = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.gesture_page, null);
        // Swaps the base bar's views for this screen's Back/Create bar before the list is set up.
        setupBottomBar();

        gestureList = (ListView) root.findViewById(R.id.preset_gestures);
        gestureList.setOnCreateContextMenuListener(this);
        // The listener reads adapter only when a row is clicked, so it can be registered before
        // the adapter is created.
        gestureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Switch rows toggle their YesOrNoButton, so the whole row acts as the switch;
                // gesture rows open the editor with the stored id, action, URL and label; header
                // rows do nothing.
                switch (adapter.getItemViewType(position)) {
                	case GestureAdapter.TYPE_GW:
                		ViewGroup vg = (ViewGroup)view;
                		YesOrNoButton yesOrNoButton;
                		yesOrNoButton = (YesOrNoButton) vg.findViewById(R.id.pref_item_tb_button);
                		yesOrNoButton.toggle();                	
                		break;
	                case GestureAdapter.TYPE_GESTURE:
	                    final BoatGesture g = adapter.getGesture(position);
	                    startCreateGesture(g.getId(), g.getActionId(), g.getUrl(), g.getLabel());
	                    break;
	                default:
	                    break;
                }
            }
        });

        adapter = new GestureAdapter(this);
        gestureList.setAdapter(adapter);
        content.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Must run after gestureList is assigned, because applyListTheme does nothing while the
        // list is null.
        applyListTheme(ThemeManager.getInstance().getCurrentTheme());

        // Baseline for onResume; if a gesture is added before the next refresh, onResume sees a
        // larger count and scrolls.
        gestureCount = GestureManager.getGestures(this).size();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int pos = getMenuPosition(menuInfo);

        if (adapter.getItemViewType(pos) == GestureAdapter.TYPE_GESTURE) {
            getMenuInflater().inflate(R.menu.gesturecontext, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = getMenuPosition(item.getMenuInfo());
        // Rejects -1, which getMenuPosition returns for non-list menu info, and any position past
        // the end, for example after the list has shrunk.
        if (pos >= adapter.getCount() || pos < 0) {
            return true;
        }
        BoatGesture g = adapter.getGesture(pos);
        // getGesture returns null for the five fixed rows, so only gesture rows reach the switch
        // below.
        if (g == null) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.edit_context_menu_id:
                startCreateGesture(g.getId(), g.getActionId(), g.getUrl(), g.getLabel());
                break;
            case R.id.del_context_menu_id:
                // Deleting needs the pro unlock; without it the pro dialog is shown and nothing is
                // removed.
                if (!Browser.isProUnlocked()) {
                    showProDialog();
                    break;
                }
                // The gesture is removed from the stored data and from GestureManager's list, so
                // the refresh below drops the row and resets gestureCount.
                BookmarkContract.deleteGesture(getContentResolver(), g.getId());
                GestureManager.removeGesture(g);
                adapter.notifyDataSetChanged();
                break;
        }

        return true;
    }

    /**
     * Returns the adapter position from an AdapterContextMenuInfo, or -1 for any other or null
     * menu info.
     */
    private int getMenuPosition(ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = null;
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
        return info != null ? info.position : -1;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Must be computed before notifyDataSetChanged, because the adapter's override overwrites
        // gestureCount with the current size. Example: 3 gestures before the creator opened and 4
        // on return gives true, and the list then selects row 5 + 4 - 1 = 8.
        boolean needScroll = GestureManager.getGestures(this).size() > gestureCount;
        adapter.notifyDataSetChanged();
        if (needScroll) {
            // Posted so the selection runs after the list has handled the refresh and knows the
            // new row count.
            gestureList.post(new Runnable() {
                public void run() {
                    gestureList.setSelection(adapter.getCount() - 1);
                }
            });
        }
    }

    /**
     * Maps rows 0 and 4 to headers, rows 1 to 3 to switches, and row 5 onward to gestures at index
     * position - 5. getViewTypeCount reports 3 types, so a recycled convertView always matches the
     * type of the row it is reused for.
     */
    private class GestureAdapter extends BaseAdapter {
        public static final int TYPE_SEPERATOR = 0; // 分隔条
        public static final int TYPE_GW = 1; // 手势向导
        public static final int TYPE_GESTURE = 2; // 自定义手势

        private final LayoutInflater inflater;

        public GestureAdapter(Context context) {
            super();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Five fixed rows plus the gestures, so 2 gestures give 7 rows.
            return 5 + GestureManager.getGestures(GestureActivity.this).size();
        }

        @Override
        public Object getItem(int position) {
            return getGesture(position);
        }

        public BoatGesture getGesture(int position) {
            if (position < 5) {
                return null;
            } else {
                // Position 5 is gesture index 0, position 6 is index 1, and so on.
                return (BoatGesture) GestureManager.getGestures(GestureActivity.this).get(position - 5);
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the settings header, 1 to 3 are the switches, 4 is the "my gestures"
            // header, and everything above 4 is a gesture.
            switch (position) {
                case 0:
                case 4:
                    return TYPE_SEPERATOR;
                case 1:
                case 2:
                case 3:
                	return TYPE_GW;
                default:
                    return TYPE_GESTURE;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int type = getItemViewType(position);
            if (type == TYPE_SEPERATOR) {
                // Row 4 keeps the "my gestures" title and row 0 switches to the settings title.
                int titleRes = R.string.gesture_my;
                if (position == 0) {
                    titleRes = R.string.gesture_setting;
                }
                TextView sep;
                if (convertView == null) {
                    sep = new TextView(GestureActivity.this);
                    view = sep;
                } else {
                    sep = (TextView) convertView;
                }
                // Only the second header, and only for pro users, gets the maximum gesture count
                // appended in parentheses.
                if (position == 4 && Browser.isProUnlocked()) {
                    sep.setText(getText(titleRes) + " ("
                            + getString(R.string.gesture_max_num_tips,
                            GestureManager.maxGestureCount) + ")");
                } else {
                    sep.setText(titleRes);
                }
                sep.setTextColor(sepTextColor);
                sep.setTextSize(16.0f);
                // Converts 6 dp to pixels for the left padding; at density 2.0 this gives 12 px.
                float scale = getResources().getDisplayMetrics().density;
                sep.setPadding((int) (6 * scale), 0, 0, 0);
                sep.setBackgroundDrawable(sepDrawable);
            } else if (type == TYPE_GW) {
            	final YesOrNoButton yesOrNoButton;
            	final LinearLayout linearLayout;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.gesture_setting_item, null);
                    linearLayout = (LinearLayout)view;
                }else {
                	linearLayout = (LinearLayout) convertView;
                }
                
                TextView titleView = (TextView) linearLayout.findViewById(R.id.pref_item_tb_title);
                yesOrNoButton = (YesOrNoButton)linearLayout.findViewById(R.id.pref_item_tb_button);
                
            	// Row 3 is tips and row 2 is trail; both are greyed out and their buttons disabled
            	// while gestures are off. Any other switch row, which is row 1, is the master
            	// enable switch.
            	if(position == 3) {// 启用手势提示
            		titleView.setText(R.string.gesture_tips_enable);
            		titleView.setTextColor(browserSettings.isGestureEnabled() ? titleColor : disabledTitleColor);
            		yesOrNoButton.setYesNoEnabled(browserSettings.isGestureEnabled());
            		yesOrNoButton.setStatus(browserSettings.isGestureTips());
            		// A new listener is set each time the row is bound, so a recycled row never
            		// keeps the listener of its previous position.
            		yesOrNoButton.setYesOrNoListener(new YesOrNoButton.OnStatusChangedListener() {
						
						@Override
						public void onStatusChanged(View button, Boolean enabled) {
							browserSettings.setGestureTips(GestureActivity.this, enabled);
							adapter.notifyDataSetChanged();
						}
					});
            	}else if(position == 2) {// 启用手势轨迹
            		titleView.setText(R.string.enable_gesture_trail);
            		titleView.setTextColor(browserSettings.isGestureEnabled() ? titleColor : disabledTitleColor);
            		yesOrNoButton.setYesNoEnabled(browserSettings.isGestureEnabled());
            		yesOrNoButton.setStatus(browserSettings.isGestureTrail());
            		yesOrNoButton.setYesOrNoListener(new YesOrNoButton.OnStatusChangedListener() {
						
						@Override
						public void onStatusChanged(View button, Boolean enabled) {
							browserSettings.setGestureTrail(GestureActivity.this, enabled);
							adapter.notifyDataSetChanged();
						}
					});
            	}else {// 启用手势
                    titleView.setText(R.string.enable_gesture);
                    titleView.setTextColor(titleColor);
                    yesOrNoButton.setYesNoEnabled(true);
                    yesOrNoButton.setStatus(browserSettings.isGestureEnabled());
                    // After the master switch changes, the refresh rebinds rows 2 and 3, so their
                    // enabled state and colour follow the new setting.
                    yesOrNoButton.setYesOrNoListener(new YesOrNoButton.OnStatusChangedListener() {
						
						@Override
						public void onStatusChanged(View button, Boolean enabled) {
							Analytics.logEvent(GestureActivity.this, enabled ? "gesture_on" : "gesture_off");
							browserSettings.setGestureEnabled(GestureActivity.this, enabled);
                            adapter.notifyDataSetChanged();
						}
					});
            	}
            	
            	Theme theme = ThemeManager.getInstance().getCurrentTheme();
                // applyTheme is skipped when differsFrom reports that the button's tag matches the
                // current theme, so a bind that changes nothing restyles nothing.
                if (ThemeManager.differsFrom(theme, yesOrNoButton.getTag())){
                	yesOrNoButton.applyTheme(theme);
                } 
            	
            }else {
                // Gesture rows show the gesture's URL as text, with an icon drawn from the gesture
                // using the inset and colour fields.
                if (view == null) {
                    view = inflater.inflate(R.layout.gesture_item, parent, false);
                }
                BoatGesture g = getGesture(position);
                TextView item = (TextView) view;
                item.setText(g.getUrl());
                item.setCompoundDrawablesWithIntrinsicBounds(g.createIcon(getThumbnailInset(), getGestureColor()), null, null,
                        null);
                item.setTextColor(titleColor);
            }
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            gestureCount = GestureManager.getGestures(GestureActivity.this).size();
        }

    }

    public int getGestureColor() {
        return gestureColor;
    }

    public int getThumbnailInset() {
        return thumbnailInset;
    }

    private void setupBottomBar() {
        bottomBar3 = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.bottom_buttons, null);

        leftButton3 = (Button) bottomBar3.findViewById(R.id.bottom_bar_left_btn);
        leftButton3.setOnClickListener(this);
        leftButton3.setText(R.string.back);

        rightButton3 = (Button) bottomBar3.findViewById(R.id.bottom_bar_right_btn);
        rightButton3.setOnClickListener(this);
        rightButton3.setText(R.string.gesture_create);

        applyBottomBarTheme(ThemeManager.getInstance().getCurrentTheme());

        // The inherited bottomBar is assumed to be a LinearLayout; its old children are removed
        // and the new bar is added with -1 (MATCH_PARENT) width and height.
        LinearLayout layout = (LinearLayout) bottomBar;
        layout.removeAllViews();
        layout.addView(bottomBar3, -1, -1);
    }

    private void applyBottomBarTheme(Theme theme) {
        // Guarded because applyTheme can call this before setupBottomBar has created the bar.
        if (bottomBar3 != null) {
            Drawable bg;
            if (isLandscape()) { // 横屏
                bg = ThemeManager.enableTiling(theme.getDrawable(R.drawable.bg_bookmark_toolbar_land));
            } else {
                bg = ThemeManager.enableTiling(theme.getDrawable(R.drawable.bg_bookmark_toolbar));
            }
            bottomBar3.setBackgroundDrawable(bg);
            // The bar's height follows the intrinsic height of the background, which has a
            // separate landscape drawable.
            bottomBar3.setLayoutParams(new LinearLayout.LayoutParams(-1, bg.getIntrinsicHeight()));

            leftButton3.setBackgroundDrawable(theme.getDrawable(R.drawable.bt_bookmark_toolbar));
            int color = theme.getColor(R.color.cl_bookmark_toolbar_button_text);
            leftButton3.setTextColor(color);

            rightButton3.setBackgroundDrawable(theme.getDrawable(R.drawable.bt_bookmark_toolbar));
            rightButton3.setTextColor(color);
        }
    }

    @Override
    public void applyTheme(Theme theme) {
        super.applyTheme(theme);

        titleColor = theme.getColor(R.color.cl_base_content_list_item_title);
        disabledTitleColor = theme.getColor(R.color.cl_base_content_list_item_title_dis);
        sepTextColor = theme.getColor(R.color.cl_addspeedial_sep_text);
        sepDrawable = theme.getDrawable(R.drawable.bg_addspeedial_sep);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        applyListTheme(theme);
        applyBottomBarTheme(theme);
    }

    private void applyListTheme(Theme theme) {
        if (gestureList != null) {
            gestureList.setDivider(theme.getDrawable(R.drawable.di_base_content_list));
            gestureList.setSelector(theme.getDrawable(R.drawable.sl_base_content_list));
            gestureList.setCacheColorHint(theme.getColor(R.color.cl_base_content_list_cache_hint));
        }
    }

    /**
     * Starts the URL gesture capture screen with a fresh id taken from GestureManager.getNextId.
     */
    private void openUrlGestureCreator() {
        Intent intent = new Intent(this, GetGestureForUrlActivity.class);
        intent.putExtra("gesture_id", GestureManager.getNextId());
        startActivity(intent);
    }

    private void showCreateDialog() {
        int[] actions = GestureManager.getUnassignedActionIds();
        // When no action is left unassigned, the action/URL choice is skipped and the URL creator
        // opens directly.
        if (actions == null || actions.length == 0) {
            openUrlGestureCreator();
            return;
        }

        Resources res = getResources();
        DialogParams param = new DialogParams();
        param.checkedIndex = -1;
        param.icon = res.getDrawable(R.drawable.popup_dialog_question);
        param.title = res.getString(R.string.gesture_create);
        param.singleChoice = true;
        param.items = new CharSequence[] { getString(R.string.gesture_create_action),
                getString(R.string.gesture_create_url) };
        param.singleChoiceListener = new DialogCallbacks.ChoiceClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                // Choice 0 is an action gesture and choice 1 is a URL gesture, in the order of the
                // items array.
                if (which == 0) {
                    showActionPicker();
                } else {
                    openUrlGestureCreator();
                }
                return true;
            }
        };
        param.leftEnabled = true;
        param.leftText = res.getString(R.string.cancel);
        param.dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        };
        PopupDialog dialog = new PopupDialog(this, param);
        dialog.show();
        dialogShowing = true;
    }

    /**
     * Shared by editing existing gestures and creating action gestures. It applies the same
     * enabled and pro checks as the Create button, then passes every field as an extra; url is
     * null for new action gestures.
     */
    private void startCreateGesture(int id, int action, String url, String label) {
        if (!BrowserSettings.getInstance().isGestureEnabled()) {
            showEnableDialog();
            return;
        }
        if (!Browser.isProUnlocked()) {
            showProDialog();
            return;
        }
        Intent intent = new Intent(this, CreateGestureActivity.class);
        intent.putExtra("gesture_id", id);
        intent.putExtra("action_id", action);
        intent.putExtra("gesture_url", url);
        intent.putExtra("gesture_label", label);
        startActivity(intent);
    }

    private void showEnableDialog() {
    	final DialogParams param = new DialogParams();
        // The dialog is built before its params are filled, so the left-button listener can
        // capture it and dismiss it.
        final PopupDialog dialog = new PopupDialog(this, param);
        Resources res = getResources();
        param.icon = res.getDrawable(R.drawable.popup_dialog_question);
        param.title = res.getString(R.string.gesture_tips);
        param.leftListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Confirming turns gestures on and refreshes the list, so the switch rows lose
                // their greyed state.
                BrowserSettings.getInstance().setGestureEnabled(GestureActivity.this, true);
                adapter.notifyDataSetChanged();
            }
        };

        param.leftEnabled = true;
        param.leftText = res.getString(R.string.enable_gesture);

        // With no listener, the right button only serves as Cancel.
        param.rightListener = null;
        param.rightEnabled = true;
        param.rightText = res.getString(R.string.cancel);
        param.message = res.getString(R.string.gesture_enable_prompt);
        param.dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        };

        dialog.show();
        dialogShowing = true;

    }

    private void showActionPicker() {
        // Only called from showCreateDialog after it has checked that this array is non-empty;
        // each choice label comes from the action's normalized type.
        final int[] actions = GestureManager.getUnassignedActionIds();
        CharSequence[] choices = new CharSequence[actions.length];
        CharSequence choice = null;
        for (int i = 0; i < choices.length; i++) {
            int action = actions[i];
            int type = GestureManager.normalizeType(action);
            choice = GestureManager.getActionLabel(this, action, type, null);
            choices[i] = choice;
        }

        Resources res = getResources();
        DialogParams param = new DialogParams();
        param.checkedIndex = -1;
        param.icon = res.getDrawable(R.drawable.popup_dialog_question);
        param.title = res.getString(R.string.gesture_create);
        param.singleChoice = true;
        param.items = choices;
        param.singleChoiceListener = new DialogCallbacks.ChoiceClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                // which indexes the same actions array the labels were built from, so the chosen
                // row maps to its action. The label is computed again here and passed on as the
                // new gesture's label.
                int action = actions[which];
                String label = GestureManager.getActionLabel(GestureActivity.this, action, GestureManager.normalizeType(action), null);
                startCreateGesture(GestureManager.getNextId(), action, null, label);
                return true;
            }
        };
        param.leftEnabled = true;
        param.leftText = res.getString(R.string.cancel);
        param.dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        };

        PopupDialog dialog = new PopupDialog(this, param);
        dialog.show();

        dialogShowing = true;
    }

    /**
     * Left button opens the in-app purchase screen; right button opens a store page and logs an
     * analytics event.
     */
    private void showProDialog() {
        final DialogParams param = new DialogParams();
        final PopupDialog dialog = new PopupDialog(this, param);
        param.title = getString(R.string.pro_tips);

        param.leftListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Browser.startBuyProActivity(GestureActivity.this, "gesture_pro_dlg_more");
            }
        };
        param.leftEnabled = true;
        param.leftText = getString(R.string.more);

        param.rightListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppUtils.openUrl(GestureActivity.this, "market://details?id=com.fenronia.license.key");
                Analytics.logEvent(GestureActivity.this, "gesture_pro_dlg_buy");
            }
        };

        param.rightEnabled = true;
        param.rightText = getString(R.string.buy);
        param.message = getString(R.string.gesture_pro_tips);

        param.icon = getResources().getDrawable(R.drawable.popup_dialog_question);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Create applies its checks in order: an open dialog, the gesture limit (shown as a
        // toast), gestures disabled, then the pro unlock. Only a tap that passes all of them
        // reaches the create dialog. The analytics event is logged before the limit check, so
        // blocked taps are counted as well.
        if (v == leftButton3) {
            finish();
        } else if (v == rightButton3) {
            if (dialogShowing) {
                return;
            }
            Analytics.logEvent(this, "click_create_gesture");

            if (!GestureManager.canAddGesture()) {
                showToast(R.string.gesture_tips_max, Toast.LENGTH_LONG);
                return;
            }
            if (!BrowserSettings.getInstance().isGestureEnabled()) {
                showEnableDialog();
                return;
            }
            if (!Browser.isProUnlocked()) {
                showProDialog();
                return;
            }
            showCreateDialog();
        }
    }
    
    /**
     * Creates the Toast on first use with the application context; later calls only change its
     * text and show it again.
     */
    private void showToast(int resId, int duration) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(),
                    resId, duration);
        } else {
            toast.setText(resId);
        }
        toast.show();
    }
}
