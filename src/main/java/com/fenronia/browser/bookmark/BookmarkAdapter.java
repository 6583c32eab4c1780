/*
 * Shows the bookmarks of one folder in a list, reading them from a content provider query, and can
 * add a single native ad row. The constructor queries the starting folder and may start a
 * background task that adds default bookmarks, depending on two settings flags. queryFolder
 * replaces the cursor and registers observers, so content changes call refreshList. getCount
 * decides where the ad row goes (nativeAdPosition); moveCursor and getItemViewType use that value,
 * so getCount must run before any position accessor. The mode (0 normal, 1 edit, 2 multi-select)
 * controls how rows are drawn and whether an ad appears at all.
 */
package com.fenronia.browser.bookmark;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenronia.browser.DFBookmarksPage;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;

import java.util.ArrayList;

public class BookmarkAdapter extends BaseAdapter {

    private static final String TAG = BookmarkAdapter.class.getSimpleName();

    private Context context;
    private LayoutInflater inflater;
    /**
     * Owned by the adapter: queryFolder closes the previous cursor through closeCursor before it
     * assigns a new one.
     */
    private Cursor cursor;
    // whether the cursor can currently be used
    private boolean cursorValid;

    /**
     * A new pair of observers is made for each query, and closeCursor unregisters them before the
     * cursor is closed.
     */
    private BookmarkContentObserver contentObserver;
    private BookmarkDataObserver dataSetObserver;

    // 0: normal, 1: edit (grabber shown), 2: multi select
    private int mode;
    /**
     * Holds list positions, not cursor rows. Mode 2 never has an ad row, so in that mode the two
     * are the same. It is created lazily and is cleared by every query and every mode change.
     */
    private ArrayList<Integer> selectedPositions;

    // the folder id that we are currently showing
    private long folderId;

    // the id of the parent folder for current folder
    private long parentFolderId = -1;

    // the flag to indicate if the cursor query dataset is stale
    private boolean stale;

    private Drawable bookmarkIcon;
    private Drawable folderIcon;
    private int titleColor;
    private int titleDisabledColor;
    private Drawable enterIcon;
    private Drawable grabberIcon;
    private Drawable selectOnIcon;
    private Drawable selectOffIcon;

    /**
     * These two values are applied only to the title of the empty-folder prompt; real rows reset
     * the title padding to zero.
     */
    private int paddingLr;
    private int paddingTb;

    /**
     * The default-bookmark task started by the constructor.
     */
    private SyncBookmarkTask syncTask;

    /**
     * Set only when the context is a DFBookmarksPage, otherwise null. It supplies the ad and the
     * bottom-bar refresh.
     */
    private DFBookmarksPage page;
    // Allow adapter to be updated by cursor's contentobserver
    private boolean allowUpdate = true;

    /**
     * -1 means no ad row. Otherwise it is the list index of the ad row. Every getCount call
     * recomputes it.
     */
    private int nativeAdPosition = -1;

    /**
     * A negative initialFolder skips the query. cursorValid then stays false, so getCount reports
     * one row and getView draws the empty prompt until setFolder queries a real folder.
     */
    public BookmarkAdapter(Context context, int initialFolder) {

        this.context = context;
        if (context instanceof DFBookmarksPage) {
            page = (DFBookmarksPage) context;
        } else {
            page = null;
        }
        folderId = initialFolder;

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (initialFolder < 0) {
            cursor = null;
            cursorValid = false;

        } else {

            queryFolder(initialFolder);
            mode = 0;
        }

        // The task starts only when one of the two settings flags is set. After it has run, both
        // flags are cleared, so later adapters skip it.
        if (!AppUtils.isTaskRunning(syncTask)) {

            BrowserSettings settings = BrowserSettings.getInstance();
            if (settings.isSyncBookmark() || settings.isAddAskBookmark()) {
                syncTask = new SyncBookmarkTask();
                // The thread-pool executor lets this task run next to other AsyncTasks instead of
                // waiting behind them on the default serial executor.
                if (AppUtils.hasHoneycomb()) {
                    syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    syncTask.execute();
                }
            }
        }

        Resources res = context.getResources();
        paddingLr = res.getDimensionPixelSize(R.dimen.list_item_padding_lr);
        paddingTb = res.getDimensionPixelSize(R.dimen.list_item_padding_tb);
    }

    /**
     * The background step checks the first-sync flag before the single-bookmark flag. The first
     * branch clears both flags and the second clears only its own, so at most one of them runs
     * once. The result step runs on the UI thread.
     */
    private class SyncBookmarkTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            if (isCancelled()) {
                Logger.debug(TAG, "sync bookmark task is cancelled");
            } else {
                BrowserSettings settings = BrowserSettings.getInstance();
                if (settings.isSyncBookmark()) {
                    // we need to execute the synchronization task for the first
                    // time.
                    Logger.debug(TAG, "sync bookmark for the first time");
                    BrowserSettings.addDefaultBookmarks(context);
                    // Both flags are cleared here, so the single-bookmark branch below will not
                    // also run on a later construction.
                    settings.setSyncBookmark(context, false);
                    settings.setAddAskBookmark(context, false);
                } else if (settings.isAddAskBookmark()) {
                    // just insert the ask.com bookmark
                    Logger.debug(TAG, "add ask.com to bookmark");
                    BrowserSettings.addAskBookmark(context);
                    settings.setAddAskBookmark(context, false);
                } else {
                    Logger.debug(TAG,
                            "sync bookmark task, do in background, but do nothing");
                }
            }

            // return nothing
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            onSyncComplete(result);
        }

        protected void onSyncComplete(Void result) {
            super.onPostExecute(result);
            if (context instanceof DFBookmarksPage) {
                DFBookmarksPage page = (DFBookmarksPage) context;
                // The bottom bar is refreshed only while the page is in bookmark mode.
                if (page.isBookmarkMode()) {
                    page.refreshBottomBar();
                }
            }
        }
    }

    /**
     * Closes the old cursor, queries this folder's bookmark rows and looks up the parent folder.
     * It then clears the selection and, if the query returned a cursor, registers observers and
     * notifies the list. If the cursor is null, cursorValid stays false (closeCursor already set
     * it) and the list is not notified.
     */
    private void queryFolder(long folder) {

        closeCursor();
        Logger.debug(TAG, "runQuery fid=" + folder);
        String[] args = {
            String.valueOf(folder)
        };
        // "is_folder DESC" puts folders ahead of bookmarks, and order_number sorts the rows inside
        // each group.
        cursor = context.getContentResolver().query(
                BookmarkContract.BOOKMARKS_URI,
                BookmarkContract.BOOKMARKS_PROJECTION,
                "bookmark==1 AND folder == ?",
                        args,
                        "is_folder DESC, order_number ASC");

        // find who his parent, used for navigate to the parent folder of
        // current folder when back key is pressed
        findParentFolder(folder);

        resetSelectedPositions();
        if (cursor == null) {
            cursorValid = false;
        } else {

            cursorValid = true;
            contentObserver = new BookmarkContentObserver();
            dataSetObserver = new BookmarkDataObserver();
            cursor.registerContentObserver(contentObserver);
            cursor.registerDataSetObserver(dataSetObserver);

            Logger.debug(TAG, "runQuery cursor count=" + cursor.getCount());

            notifyDataSetChanged();
        }

        // stale is cleared even when the query returned null, so setFolder with the same id will
        // not query again until markStale is called.
        stale = false;
    }

    /**
     * Reads the "folder" column of this folder's own row to get its parent. Folder 0 is treated as
     * the top level and gives -1. Example: if folder 5 has folder=0, parentFolderId becomes 0 and
     * isRootFolder returns false.
     */
    private void findParentFolder(long initialFolder) {

        parentFolderId = -1;

        if (0 == initialFolder) {
            Logger.debug(TAG,
                    "current folder id is 0, no need to find whose parent");
            return;
        }

        Uri uri = ContentUris.withAppendedId(BookmarkContract.BOOKMARKS_URI, initialFolder);
        String[] projection = new String[] {
            "folder"
        };
        Cursor parent = null;
        try {

            parent = context.getContentResolver().query(uri, projection, null,
                    null, null);

            // A null result from query throws at this call; the catch below handles it and sets
            // the id to -1. An empty result also leaves -1.
            if (parent.moveToFirst()) {
                parentFolderId = parent.getLong(0);
            }

        } catch (Exception e) {

            parentFolderId = -1;
            e.printStackTrace();
        } finally {

            if (parent != null) {
                parent.close();
            }
        }

        Logger.debug(TAG, "whose parent, mParentFolderId=" + parentFolderId);
    }

    /**
     * True for folder 0 and also whenever the parent lookup found nothing or failed.
     */
    public boolean isRootFolder() {

        return -1 == parentFolderId;
    }

    public long getParentFolderId() {

        return parentFolderId;
    }

    /**
     * Does nothing while cursorValid is false, for example after onInvalidated or with a negative
     * starting folder, so content changes are lost in that state.
     */
    public void refreshList() {

        Logger.debug(TAG, "DFBookmarksAdapter refreshList");
        // previous folder query since the bookmarks that we are list may be
        // changed
        if (cursorValid) {
            queryFolder(folderId);
            resetSelectedPositions();
            notifyDataSetChanged();
        }
    }

    /**
     * Fills the same fields as loadDefaultResources, and whichever runs last wins. One of the two
     * must run before rows are bound, because bindItem, bindEmptyItem and bindNativeAd read these
     * fields.
     */
    public void applyThemeResources() {

        ThemeManager themeManager = ThemeManager.getInstance();
        bookmarkIcon = themeManager
                .getDrawable(R.drawable.ic_bookmark_content_list_item_book);
        folderIcon = themeManager
                .getDrawable(R.drawable.ic_bookmark_content_list_item_folder);
        titleColor = themeManager
                .getColor(R.color.cl_bookmark_content_list_item_title);
        titleDisabledColor = themeManager
                .getColor(R.color.cl_bookmark_content_list_item_title_dis);
        enterIcon = themeManager
                .getDrawable(R.drawable.ic_bookmark_content_list_item_enter);
        grabberIcon = themeManager
                .getDrawable(R.drawable.ic_bookmark_content_list_item_grabber);
        selectOnIcon = themeManager.getDrawable(R.drawable.ic_bookmark_multi_select_on);
        selectOffIcon = themeManager.getDrawable(R.drawable.ic_bookmark_multi_select_off);
    }

    /**
     * The same fields as applyThemeResources, taken from the app resources instead of the theme.
     */
    public void loadDefaultResources() {

        Resources res = context.getResources();
        bookmarkIcon = res.getDrawable(R.drawable.ic_bookmark_content_list_item_book);
        folderIcon = res.getDrawable(R.drawable.ic_bookmark_content_list_item_folder);
        titleColor = res.getColor(R.color.cl_bookmark_content_list_item_title);
        titleDisabledColor = res.getColor(R.color.cl_bookmark_content_list_item_title_dis);
        enterIcon = res.getDrawable(R.drawable.ic_bookmark_content_list_item_enter);
        grabberIcon = res.getDrawable(R.drawable.ic_bookmark_content_list_item_grabber);
        selectOnIcon = res.getDrawable(R.drawable.ic_bookmark_multi_select_on);
        selectOffIcon = res.getDrawable(R.drawable.ic_bookmark_multi_select_off);
    }

    /**
     * Creating the list lazily means the selection methods can run right after the first query.
     */
    private void resetSelectedPositions() {

        if (null == selectedPositions) {

            selectedPositions = new ArrayList<Integer>();
        }

        selectedPositions.clear();
    }

    /**
     * Integer.valueOf makes remove match by value and not by index. Example: with selection [3],
     * toggling 3 removes the value 3, while remove(3) would try to remove index 3 and fail.
     */
    public void toggleSelection(int position) {

        if (cursorValid) {

            if (selectedPositions.contains(position)) {
                selectedPositions.remove(Integer.valueOf(position));
            } else {
                selectedPositions.add(Integer.valueOf(position));

            }
            notifyDataSetChanged();
        }
    }

    /**
     * Adds every cursor row as a position. Example: 3 rows give [0, 1, 2]. These equal list
     * positions only when there is no ad row, which holds in mode 2.
     */
    public void selectAll() {

        if (cursorValid) {

            resetSelectedPositions();

            for (int i = 0; i < cursor.getCount(); i++) {
                selectedPositions.add(Integer.valueOf(i));
            }

            notifyDataSetChanged();
        }
    }

    public void clearSelection() {

        if (cursorValid) {
            resetSelectedPositions();
            notifyDataSetChanged();
        }
    }

    /**
     * Compares the selection size with the number of cursor rows. Example: an empty folder with
     * nothing selected returns true.
     */
    public boolean isAllSelected() {

        return cursorValid && selectedPositions.size() == cursor.getCount();
    }

    public boolean hasSelection() {

        return cursorValid && selectedPositions.size() != 0;
    }

    /**
     * Returns the live list, so a caller's changes affect the adapter. Its contents are cleared by
     * the next query or mode change.
     */
    public ArrayList<Integer> getSelectedPositions() {

        return selectedPositions;
    }

    /**
     * Observers are unregistered before the cursor is closed, and the field is set to null, so a
     * second call does nothing.
     */
    public void closeCursor() {

        if (cursor != null) {

            cursor.unregisterContentObserver(contentObserver);
            cursor.unregisterDataSetObserver(dataSetObserver);
            cursorValid = false;
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Always at least 1, because an empty or unusable folder shows one prompt row. Only in mode 0
     * with an ad is one extra row added. Examples: 2 rows gives the ad at 2 and a count of 3; 10
     * rows gives the ad at 4 and a count of 11; an empty folder gives the ad at 1 after the prompt
     * and a count of 2.
     */
    @Override
    public int getCount() {

        int dataCount = 1;
        if (cursorValid) {
            dataCount = (cursor.getCount() != 0 ? cursor.getCount() : 1);
            if (getNativeAd() == null) {
                nativeAdPosition = -1;
            } else {
                switch (mode) {
                    case 0:
                        if (dataCount < 4) {
                            // short list: place the ad after the last item
                            nativeAdPosition = dataCount;
                        } else {
                            // otherwise place the ad at position 4
                            nativeAdPosition = 4;
                        }
                        dataCount++;
                        break;
                    case 1:
                        nativeAdPosition = -1;
                        break;
                    case 2:
                        nativeAdPosition = -1;
                        break;
                    default:
                        nativeAdPosition = -1;
                        break;
                }
            }
        } else {
            nativeAdPosition = -1;
        }

        return dataCount;
    }

    /**
     * Only real bookmark rows are counted, not the prompt row or the ad row.
     */
    public int getCursorCount() {

        return cursorValid ? cursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {

        // we have little interest on this one so simply return null
        return null;
    }

    /**
     * Each accessor moves the shared cursor, so these calls must not interleave across threads.
     * Column indices follow BookmarkContract.BOOKMARKS_PROJECTION.
     */
    public long getBookmarkId(int position) {

        if (cursorValid && cursor.getCount() != 0) {
            moveCursor(cursor, position);
            return cursor.getInt(0);
        } else {
            // 0 when there is no row to read, whether the cursor is invalid or the folder is
            // empty.
            return 0;
        }
    }

    /**
     * With no rows this returns the same prompt text that bindEmptyItem shows, not null.
     */
    public String getUrl(int position) {

        if (cursorValid && cursor.getCount() != 0) {
            moveCursor(cursor, position);
            return cursor.getString(1);
        } else {
            return context.getResources().getString(R.string.history_empty);
        }
    }

    public String getTitle(int position) {

        if (cursorValid && cursor.getCount() != 0) {
            moveCursor(cursor, position);
            return cursor.getString(4);
        } else {
            return "";
        }
    }

    /**
     * -1 when there is no row to read.
     */
    public int getBookmarkType(int position) {

        if (cursorValid && cursor.getCount() != 0) {
            moveCursor(cursor, position);
            return cursor.getInt(3);
        } else {
            return -1;
        }
    }

    public int getOrderNumber(int position) {

        if (cursorValid && cursor.getCount() != 0) {
            moveCursor(cursor, position);
            return cursor.getInt(7);
        } else {
            return 0;
        }
    }

    /**
     * The visit count: a bookmark with no visits is deleted, one with visits becomes history.
     */
    public int getBin(int position) {

        if (cursorValid && cursor.getCount() != 0) {
            moveCursor(cursor, position);
            return cursor.getInt(9);
        } else {
            return 0;
        }
    }

    /**
     * Reads the same column that isFolder compares with 1.
     */
    public int getFolderFlag(int position) {

        if (cursorValid && cursor.getCount() != 0) {
            moveCursor(cursor, position);
            return cursor.getInt(6);
        } else {
            return 0;
        }
    }

    /**
     * Unlike the other accessors, this one does not check cursorValid and needs a non-null cursor.
     * bindItem calls it only after getView has confirmed the cursor is non-null and has rows.
     */
    public boolean isFolder(int position) {

        boolean isFolder = false;
        if (cursor.getCount() != 0) {
            moveCursor(cursor, position);
            isFolder = (cursor.getInt(6) == 1);
        }

        return isFolder;
    }

    // list positions after the ad row are shifted by one in the cursor
    private void moveCursor(Cursor cursor, int position) {

        // Example with the ad at 4: position 3 reads row 3, and position 5 reads row 4. Position 4
        // is the ad row and is never bound as a bookmark.
        if (-1 == nativeAdPosition) {
            cursor.moveToPosition(position);
        } else {
            if (position < nativeAdPosition) {
                cursor.moveToPosition(position);
            } else {
                cursor.moveToPosition(position - 1);
            }
        }
    }

    /**
     * Tracks whether the cursor can be used. onChanged makes it usable again, and onInvalidated
     * blocks the accessors and refreshList.
     */
    private class BookmarkDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {

            cursorValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {

            cursorValid = false;
            notifyDataSetInvalidated();
        }
    }

    /**
     * Self notifications are delivered too, so this adapter's own inserts and deletes also trigger
     * a re-query. While allowUpdate is false, a change is dropped and nothing re-queries on its
     * own later.
     */
    private class BookmarkContentObserver extends ContentObserver {

        public BookmarkContentObserver() {

            // The Handler binds to the Looper of the thread building the observer, and onChange
            // runs on that thread, so queryFolder must run on a looper thread such as the UI
            // thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {

            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            Logger.debug(TAG, "bookmark adpater, onChange selfChange=" + selfChange
                    + ", allowUpdateAdapter=" + allowUpdate);
            if (allowUpdate) {
                // previous folder query since the bookmarks that we are list
                // may be changed
                refreshList();
            }
        }
    }

    /**
     * Ids here are list positions; use getBookmarkId for the database id.
     */
    @Override
    public long getItemId(int position) {

        return position;
    }

    /**
     * Does not notify the list. The ad position for the new mode is set on the next getCount.
     */
    public void setMode(int newMode) {

        mode = newMode;

        // clear the selected items if any is being selected
        resetSelectedPositions();
    }

    /**
     * Queries only when the id changes or the data was marked stale. Example: two calls of
     * setFolder(3) run one query unless markStale is called between them.
     */
    public void setFolder(long newId) {

        Logger.debug(TAG, "setFolder id=" + newId);

        if (newId != folderId || stale) {
            queryFolder(newId);
        }

        // keep the new id
        folderId = newId;
    }

    /**
     * Makes the next setFolder query again even if the id is unchanged.
     */
    public void markStale() {

        stale = true;
    }

    /**
     * Type 0 is a bookmark or prompt row and type 1 is the ad container, as getItemViewType
     * reports.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 1:
                LinearLayout container = null;
                // A recycled view passed for type 1 was itself made for type 1, so the cast to
                // LinearLayout holds.
                if (null == view) {
                    container = (LinearLayout) inflater.inflate(
                            R.layout.native_ad_container, parent, false);
                } else {
                    container = (LinearLayout) view;
                }
                bindNativeAd(container, getNativeAd());
                return container;

            case 0:
            default:
                if (null == view) {
                    view = inflater.inflate(R.layout.bookmark_item, parent,
                            false);
                }
                // This checks the cursor itself, not cursorValid, so an invalidated but non-null
                // cursor with rows still goes to bindItem.
                if (null == cursor || cursor.getCount() == 0) {
                    // if this cursor of this adapter is empty, simply show a
                    // prompt message
                    bindEmptyItem(view);
                } else {
                    bindItem(position, view);
                }
                return view;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the nativeAdPosition from the last getCount; with -1, every position is type 0.
        return position == nativeAdPosition ? 1 : 0;
    }

    /**
     * Hides every part except the title and shows the prompt text in the disabled color.
     */
    private void bindEmptyItem(View v) {

        ImageView selectBox = (ImageView) v
                .findViewById(R.id.bookmark_select_box);
        ImageView iconBox = (ImageView) v.findViewById(R.id.bookmark_icon);
        TextView titleBox = (TextView) v
                .findViewById(R.id.bookmark_item_title);
        ImageView enterFlag = (ImageView) v
                .findViewById(R.id.bookmark_enter_flag);
        ImageView grabberBox = (ImageView) v
                .findViewById(R.id.bookmark_item_grabber);

        selectBox.setVisibility(View.GONE);
        iconBox.setVisibility(View.GONE);
        // set prompt message
        titleBox.setText(R.string.history_empty);
        titleBox.setTextColor(titleDisabledColor);
        // unify the padding when compared to normal state of this kind of item
        titleBox.setPadding(paddingLr, paddingTb, paddingLr, paddingTb);
        enterFlag.setVisibility(View.GONE);
        grabberBox.setVisibility(View.GONE);
    }

    /**
     * Mode 0 shows the enter arrow only for folders. Mode 1 shows the grabber and the arrow on
     * every row. Mode 2 shows the select box, checked from selectedPositions. With any other mode
     * value the switch sets nothing, so those views keep the recycled view's visibility.
     */
    private void bindItem(int position, View view) {

        // Worked out first because getTitle moves the shared cursor again.
        boolean isFolder = isFolder(position);

        ImageView selectBox = (ImageView) view
                .findViewById(R.id.bookmark_select_box);
        ImageView iconBox = (ImageView) view.findViewById(R.id.bookmark_icon);
        TextView titleBox = (TextView) view
                .findViewById(R.id.bookmark_item_title);
        ImageView enterFlag = (ImageView) view
                .findViewById(R.id.bookmark_enter_flag);
        ImageView grabberBox = (ImageView) view
                .findViewById(R.id.bookmark_item_grabber);

        // Unify the padding when compared with empty item
        titleBox.setPadding(0, 0, 0, 0);
        titleBox.setText(getTitle(position));
        titleBox.setTextColor(titleColor);

        if (isFolder) {
            iconBox.setImageDrawable(folderIcon);
        } else {
            iconBox.setImageDrawable(bookmarkIcon);
        }
        iconBox.setVisibility(View.VISIBLE);

        switch (mode) {

            case 0: {

                selectBox.setVisibility(View.GONE);
                grabberBox.setVisibility(View.GONE);
                if (isFolder) {

                    enterFlag.setVisibility(View.VISIBLE);
                    enterFlag.setImageDrawable(enterIcon);

                } else {

                    enterFlag.setVisibility(View.GONE);
                }
            }
                break;

            case 1: {

                selectBox.setVisibility(View.GONE);
                grabberBox.setVisibility(View.VISIBLE);
                grabberBox.setImageDrawable(grabberIcon);

                enterFlag.setVisibility(View.VISIBLE);
                enterFlag.setImageDrawable(enterIcon);
            }
                break;

            case 2: {

                selectBox.setVisibility(View.VISIBLE);
                // position is boxed here, which matches the Integer values stored by
                // toggleSelection and selectAll.
                if (selectedPositions.contains(position)) {
                    selectBox.setImageDrawable(selectOnIcon);
                } else {
                    selectBox.setImageDrawable(selectOffIcon);
                }
                grabberBox.setVisibility(View.GONE);
                enterFlag.setVisibility(View.GONE);
            }
                break;
        }
    }

    /**
     * False while the cursor is invalid; isDataEmpty covers both cases.
     */
    public boolean isFolderEmpty() {

        return cursorValid && cursor.getCount() == 0;
    }

    /**
     * Null when the host is not a DFBookmarksPage or the page has no ad, and getCount then leaves
     * out the ad row.
     */
    private NativeAd getNativeAd() {
        return page != null ? page.getBookmarkAd() : null;
    }

    /**
     * Turning updates back on does not re-query; changes that arrived while off need a refreshList
     * call.
     */
    public void setAllowUpdate(boolean allow) {
        Logger.debug(TAG, "bookmark adpater setAllowUpdateAdapter b=" + allow);
        allowUpdate = allow;
    }

    /**
     * The value from the most recent getCount.
     */
    public int getNativeAdPosition() {
        return nativeAdPosition;
    }

    /**
     * The container tag records which ad it already shows, so a recycled container is rebuilt only
     * when the ad changes. Colors are taken at render time, so a theme change appears on an
     * unchanged ad only after it is rendered again.
     */
    private void bindNativeAd(LinearLayout container, NativeAd ad) {
        Logger.debug(TAG, "bookmark bindNativeAdView, ad=" + ad);
        Object tag = container.getTag();
        if (tag == null || tag != ad) {
            Logger.debug(TAG, "bookmark render adview");
            container.removeAllViews();
            NativeAdViewAttributes attributes = new NativeAdViewAttributes();
            attributes.setBackgroundColor(Color.TRANSPARENT);
            attributes.setTitleTextColor(titleColor);
            attributes.setDescriptionTextColor(titleDisabledColor);

            View adView = NativeAdView.render(context, ad,
                    NativeAdView.Type.HEIGHT_100, attributes);
            // Registers the rendered view with the ad so the library can track its interactions.
            ad.registerViewForInteraction(adView);
            container.addView(adView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.setTag(ad);
        }
    }

    /**
     * True also while the folder's cursor is not valid.
     */
    public boolean isDataEmpty() {
        return !cursorValid || isFolderEmpty();
    }

    /**
     * Ignores the ad row: a folder with no bookmarks counts as empty even when getCount includes
     * an ad.
     */
    public boolean isListEmpty() {
        return isDataEmpty();
    }

    /**
     * Returns to normal mode, which clears the selection, and forces the next setFolder to query
     * again. It does not query itself.
     */
    public void reset() {
        setMode(0);
        markStale();
    }
}
