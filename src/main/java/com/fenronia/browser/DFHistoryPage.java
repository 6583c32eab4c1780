/*
 * Shows browsing history as two lists in a ViewAnimator: a root list of time groups and entries,
 * and a folder list holding one group's entries. Tapping a group loads it into the shared folder
 * adapter and slides to it; back returns to the root list or finishes the page. Picking an entry,
 * or opening it in a new window from the context menu, finishes with the URL in the result
 * intent's action plus new_window and history_cleared extras. Each list's animator index is
 * recorded when the list is first added, and getActiveAdapter compares those indexes with the
 * displayed child to decide which adapter context actions use.
 */
package com.fenronia.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.fenronia.browser.adapter.HistoryAdapter;
import com.fenronia.browser.adapter.HistoryItem;
import com.fenronia.browser.browser.BookmarkUtils;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.browser.ThemeResources;
import com.fenronia.browser.util.Toaster;
import com.fenronia.browser.widget.ConfirmDialog;

public class DFHistoryPage extends BaseActivity {

    /**
     * Root adapter, built with group 0 and refreshed whenever the root list is shown again.
     */
    private HistoryAdapter historyAdapter;
    /**
     * A single adapter reused for whichever group was opened; setGroup switches it instead of
     * building a new one.
     */
    private HistoryAdapter folderAdapter;
    private ListView historyList;
    private ListView folderList;
    private ViewAnimator viewAnimator;

    private Animation inAnimation;
    private Animation outAnimation;
    private Animation inAnimationReverse;
    private Animation outAnimationReverse;

    /**
     * When false, setAnimation clears both animations so view switches happen instantly.
     */
    private boolean animationsEnabled = true;

    private Drawable leftIcon;
    private Drawable rightIcon;

    /**
     * Child indexes in viewAnimator, -1 until the matching list is added; they are taken from
     * viewCount, so the first list created gets 0 and the next gets 1.
     */
    private int historyListIndex = -1;
    private int folderListIndex = -1;
    private int viewCount = 0;

    /**
     * Sent in every result intent by finishWithResult and reset to false right after.
     */
    boolean historyCleared;
    /**
     * Created on the first right-button click, reused after that, and dismissed in onDestroy.
     */
    ConfirmDialog clearDialog;

    @Override
    public void setupViews() {
        super.setupViews();

        // create view animator and set the title
        viewAnimator = new ViewAnimator(this);
        // Order matters: the animator must exist before initHistoryList adds the root list to it,
        // and setTitleButtons reads historyAdapter, which initHistoryList creates.
        setTitleText(getTitleResId(0));

        // setup the root history list
        initHistoryList();

        // update the title bar buttons
        setTitleButtons(leftIcon, !historyAdapter.isHistoryEmpty(), rightIcon, true);

        // let the animator take up the remaining space
        contentFrame.addView(viewAnimator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        loadAnimations();
    }

    // create animations
    private void loadAnimations() {
        inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        outAnimation = AnimationUtils.loadAnimation(this,
                R.anim.push_left_out);
        inAnimationReverse = AnimationUtils.loadAnimation(this,
                R.anim.push_right_in);
        outAnimationReverse = AnimationUtils.loadAnimation(this,
                R.anim.push_right_out);
    }

    /**
     * Maps a group number to a title: 0 root history, 1 last hour, 2 today, 3 yesterday, 4 older;
     * any other value returns 0.
     */
    private int getTitleResId(int time) {
        int str = 0;
        switch (time) {
            case 0:
                str = R.string.history_page_title;
                break;

            case 1:
                str = R.string.last_hour_page_title;
                break;

            case 2:
                str = R.string.today_page_title;
                break;

            case 3:
                str = R.string.yesterday_page_title;
                break;

            case 4:
                str = R.string.older_page_title;
                break;

            default:
                break;
        }

        return str;
    }

    // create all the histories in the root folder
    private void initHistoryList() {
        // The first call builds and themes the adapter; later calls, from handleBackKey, refresh
        // its data when returning from a folder.
        if (historyAdapter == null) {
            historyAdapter = new HistoryAdapter(this, 0);
            historyAdapter.applyTheme(BrowserSettings.getInstance().getThemeResources());
        } else {
            historyAdapter.refresh();
        }
        // The ListView is created and added to the animator only once, so its index stays fixed
        // afterwards.
        if (historyList == null) {
            historyList = new ListView(this);
            historyList.setAdapter(historyAdapter);
            historyList.setOnCreateContextMenuListener(this);
            historyList.setOnItemClickListener(new HistoryItemClickListener(this));
            historyListIndex = viewCount;
            viewAnimator.addView(historyList, historyListIndex,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT));
            viewCount++;

            // set the right theme for ListView
            applyHistoryListTheme(BrowserSettings.getInstance().getThemeResources());
        }
    }

    // create items in the specified folder
    private void initFolderList(int startIndex) {
        // The first group opened creates the adapter; later groups call setGroup on the same
        // adapter, so only one folder list ever exists.
        if (folderAdapter == null) {
            folderAdapter = new HistoryAdapter(this, startIndex);
            folderAdapter.applyTheme(BrowserSettings.getInstance().getThemeResources());
        } else {
            folderAdapter.setGroup(startIndex);
        }
        if (folderList == null) {
            folderList = new ListView(this);
            folderList.setAdapter(folderAdapter);
            folderList.setOnCreateContextMenuListener(this);
            folderList.setOnItemClickListener(new FolderItemClickListener(this));
            folderListIndex = viewCount;
            viewAnimator.addView(folderList, folderListIndex,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT));
            viewCount++;

            // set the right theme for ListView
            applyFolderListTheme(BrowserSettings.getInstance().getThemeResources());
        }
    }

    // set the animation type.
    private void setAnimation(boolean reverse) {
        // reverse is true when entering a folder, which uses the push_right animations, and false
        // when going back to the root list.
        if (viewAnimator != null) {
            if (animationsEnabled) {
                if (reverse) {
                    viewAnimator.setInAnimation(inAnimationReverse);
                    viewAnimator.setOutAnimation(outAnimationReverse);
                } else {
                    viewAnimator.setInAnimation(inAnimation);
                    viewAnimator.setOutAnimation(outAnimation);
                }
            } else {
                viewAnimator.setInAnimation(null);
                viewAnimator.setOutAnimation(null);
            }
        }
    }

    @Override
    public void onRightButtonClicked() {

        Resources resources = getResources();
        // The listeners are rebuilt on every click and passed both to a new dialog and to
        // setContent, so a reused dialog always gets fresh listeners.
        final PositiveClickListener popListener = new PositiveClickListener(this);
        final NegativeClickListener negListener = new NegativeClickListener(this);
        if (clearDialog == null) {
            clearDialog = new ConfirmDialog(this,
                    resources.getString(R.string.delete_history_title),
                    null,
                    null,
                    resources.getString(R.string.delete_history),
                    popListener,
                    null,
                    null,
                    resources.getString(R.string.cancel_text),
                    negListener);
        } else {
            clearDialog.setContent(
                    resources.getString(R.string.delete_history_title),
                    null,
                    null,
                    resources.getString(R.string.delete_history),
                    popListener,
                    null,
                    null,
                    resources.getString(R.string.cancel_text),
                    negListener);
        }
        clearDialog.show();
    }

    @Override
    public void onLeftButtonClicked() {
        handleBackKey();
    }

    private void onHistoryItemClick(AdapterView parent, View v, int position, long id) {
        if (historyAdapter == null) {
            return;
        }

        // View type 0 is a group row that opens the folder list; type 1 is a URL entry that
        // finishes the page; other types do nothing.
        int type = historyAdapter.getItemViewType(position);
        switch (type) {
            case 0:
                HistoryItem item = (HistoryItem) historyAdapter.getItem(position);
                if (item != null) {
                    // set the title
                    setTitleText(getTitleResId(item.group));

                    // get the folder contents
                    initFolderList(item.group);

                    // update the title bar buttons
                    setTitleButtons(leftIcon, !folderAdapter.isHistoryEmpty(), rightIcon, true);

                    // view change
                    setAnimation(true);
                    // Switches to the folder list at the index recorded when it was added.
                    viewAnimator.setDisplayedChild(folderListIndex);
                }
                break;

            case 1:

                item = (HistoryItem) historyAdapter.getItem(position);
                if (item != null) {
                    String url = item.url;
                    // A null or empty URL is ignored and the page stays open.
                    if (url == null || url.length() == 0) {
                        break;
                    }
                    finishWithResult(Activity.RESULT_OK, url, false);
                }
                break;

            default:
                break;
        }
    }

    final void onFolderItemClick(AdapterView parent, View v, int position, long id) {
        if (folderAdapter == null) {
            return;
        }

        HistoryItem item = (HistoryItem) folderAdapter.getItem(position);
        if (item != null) {
            // load this URL
            String url = item.url;
            if (url == null || url.length() == 0) {
                return;
            }
            finishWithResult(Activity.RESULT_OK, url, false);
        }
    }

    private void handleBackKey() {
        // Back from the root list finishes with no URL, so only history_cleared is reported; back
        // from the folder refreshes the root list and slides back to it.
        int key = viewAnimator.getDisplayedChild();

        if (key == historyListIndex) {
            finishWithResult(Activity.RESULT_OK, null, false);
        } else if (key == folderListIndex) {
            // set the title
            setTitleText(getTitleResId(0));

            // get the root history list
            initHistoryList();

            // update the title bar buttons
            setTitleButtons(leftIcon, !historyAdapter.isHistoryEmpty(), rightIcon, true);

            // view change
            setAnimation(false);
            viewAnimator.setDisplayedChild(historyListIndex);
        }
    }

    @Override
    public void applyTheme(ThemeResources resource) {
        super.applyTheme(resource);
        // The icons are stored for later setTitleButtons calls; list themes apply only to lists
        // that already exist, and new lists are themed in their init methods.
        leftIcon = resource.a(R.drawable.menu_left_icon);
        rightIcon = resource.a(R.drawable.menu_right_icon);
        applyHistoryListTheme(resource);
        applyFolderListTheme(resource);
    }

    private void applyHistoryListTheme(ThemeResources resource) {
        if (historyList != null) {
            historyList.setDivider(resource.a(R.drawable.history_title_bg));
            historyList.setSelector(resource.a(R.drawable.history_title_bg_selected));
            historyList.setCacheColorHint(resource.b(R.color.white));
        }
    }

    private void applyFolderListTheme(ThemeResources resource) {
        if (folderList != null) {
            folderList.setDivider(resource.a(R.drawable.history_title_bg));
            folderList.setSelector(resource
                    .a(R.drawable.history_title_bg_selected));
            folderList.setCacheColorHint(resource.b(R.color.white));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed and tracked on its first press; onKeyUp acts only on a tracked
                // press that was not canceled, so repeats and canceled presses do nothing.
                if (event.getRepeatCount() == 0) {
                    event.startTracking();
                }
                handled = true;
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.isTracking() && !event.isCanceled()) {
                    handleBackKey();
                }
                handled = true;
                break;

            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Position is -1 when the menu info is not adapter info, leaving entry null; opening and
        // deleting then do nothing, while addBookmark still checks the folder first.
        int position = getPosition(item.getMenuInfo());
        HistoryAdapter adapter = getActiveAdapter();

        HistoryItem entry = null;
        if (adapter != null && (-1 != position)) {
            entry = (HistoryItem) adapter.getItem(position);
        }
        boolean handled;
        switch (item.getItemId()) {
            case R.id.new_window_context_menu_id:
                openEntryInNewWindow(entry);
                handled = true;
                break;

            case R.id.dialog_history_open_bookmark:
                addBookmark(entry);
                handled = true;
                break;

            case R.id.dialog_history_delete_entry:
                deleteEntry(entry);
                handled = true;
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        ContextMenu.ContextMenuInfo info = menuInfo;
        int pos = getPosition(info);
        // Only type-1 entries in the active list get a menu; group rows get none.
        if (!isHistoryEntry(pos)) {
            return;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.history_context, menu);
        super.onCreateContextMenu(menu, v, info);
    }

    private void deleteEntry(HistoryItem entry) {
        if (entry != null && !TextUtils.isEmpty(entry.url)) {
            BookmarkUtils.deleteFromHistory(getContentResolver(), entry.url);
            // Only the active adapter is notified of the change.
            HistoryAdapter adapter = getActiveAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void addBookmark(HistoryItem entry) {
        int curentFolderId = BookmarkUtils.getCurrentFolderId(this);
        
        // When the current bookmark folder cannot accept more bookmarks, a toast is shown and
        // nothing is added.
        if (BookmarkUtils.canAddToFolder(this, curentFolderId) == false) {
            Toaster.show(this, R.string.addnew_dialog_fail);
            return;
        }

        String title = null;
        String url = null;
        if (entry != null) {
            // A missing title or URL is stored as an empty string rather than null.
            title = TextUtils.isEmpty(entry.title) ? "" : entry.title;
            url = TextUtils.isEmpty(entry.url) ? "" : entry.url;
            BookmarkUtils.addBookmark(this, 0, 
                    curentFolderId, BookmarkUtils.DEFAULT_TYPE, url, title);
        }
     }

    private boolean isHistoryEntry(int pos) {
        if (pos == -1) {
            return false;
        }
        HistoryAdapter adapter = getActiveAdapter();
        if (adapter != null) {
            HistoryItem entry = (HistoryItem) adapter.getItem(pos);
            if (entry != null) {
                return 1 == entry.type;
            }
        }
        return false;
    }

    private int getPosition(ContextMenu.ContextMenuInfo info) {
        AdapterView.AdapterContextMenuInfo i;
        if (info instanceof AdapterView.AdapterContextMenuInfo) {
            i = (AdapterView.AdapterContextMenuInfo) info;
        } else {
            i = null;
        }
        // Returns -1 for null or non-adapter menu info, which callers treat as no item.
        return i != null ? i.position : -1;
    }

    final HistoryAdapter getActiveAdapter() {
        // With the root list at 0 and the folder at 1, showing child 1 returns folderAdapter; null
        // when neither index matches.
        if (historyListIndex == viewAnimator.getDisplayedChild()) {
            return historyAdapter;
        } else if (folderListIndex == viewAnimator.getDisplayedChild()) {
            return folderAdapter;
        } else {
            return null;
        }
    }

    private void openEntryInNewWindow(HistoryItem entry) {
        // Open in a new window
        if (entry != null) {
            finishWithResult(Activity.RESULT_OK, entry.url, true);
        }
    }

    @Override
    protected void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    private void cleanup() {
        // The dialog is dismissed before the activity goes away, and each adapter is detached from
        // its list before release.
        dismissDialog(clearDialog);
        clearAdapters();
    }

    private void clearAdapters() {
        if (historyList != null) {
            historyList.setAdapter(null);
        }
        if (historyAdapter != null) {
            historyAdapter.release();
        }
        if (folderList != null) {
            folderList.setAdapter(null);
        }
        if (folderAdapter != null) {
            folderAdapter.release();
        }
    }

    // pass the data across
    private void finishWithResult(int code, String url, boolean b) {
        // With a null URL only history_cleared is set; new_window is added only alongside a URL.
        Intent intent = new Intent();
        if (url != null) {
            // report the result
            intent.setAction(url);
            intent.putExtra("new_window", b);
        }
        intent.putExtra("history_cleared", historyCleared);
        setResult(Activity.RESULT_OK, intent);
        // Reset after setResult so a clear is reported in only one result.
        historyCleared = false;
        finish();
    }

    // dismiss the dialog if it is showing
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
