/*
 * Lists the bookmarks and folders stored directly in one folder for a ListView, loading them off
 * the main thread. The constructor and openFolder start a FolderLoadTask that queries the
 * bookmarks provider. On the main thread its result replaces items and currentFolderId together
 * and then notifies the list. While a load is running, further load requests are dropped, not
 * queued. When a folder has no rows, the adapter still reports one row, which getView draws as a
 * disabled empty message.
 */
package com.fenronia.browser.floating;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenronia.browser.R;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;

import java.util.ArrayList;

public class BookmarkFolderAdapter extends BaseAdapter {

    /**
     * Rows are matched on their parent folder column, and the folder id is bound as the single
     * selection argument.
     */
    private final static String selection = "folder = ?";
    /**
     * Column order matters because queryItems reads these by index 0 to 3.
     */
    private final static String[] projection = { "_id", "title", "url", "is_folder", };

    /**
     * Each finished load replaces this list as a whole; it is never edited in place. It starts
     * empty, so the list shows the empty row until the first load ends.
     */
    private ArrayList<BookmarkItem> items = new ArrayList<BookmarkItem>();

    /**
     * Set only when a load finishes, so during a load it still names the folder on screen. Before
     * the first load ends it holds the default 0.
     */
    private long currentFolderId;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Latest task started; cancelLoad sets it back to null.
     */
    private FolderLoadTask loadTask;

    /**
     * Drawables, colors and paddings are resolved once here and shared by every row that getView
     * binds.
     */
    private Drawable folderIcon;
    private Drawable bookIcon;
    private Drawable enterIcon;
    private int titleColor;
    private int disabledTitleColor;
    private int horizontalPadding;
    private int verticalPadding;

    public BookmarkFolderAdapter(Context context, long folderId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        Resources res = context.getResources();
        this.horizontalPadding = (int) res
                .getDimensionPixelSize(R.dimen.list_item_padding_lr);
        this.verticalPadding = (int) res.getDimensionPixelSize(R.dimen.list_item_padding_tb);
        this.folderIcon = res.getDrawable(R.drawable.ic_bookmark_content_list_item_folder);
        this.bookIcon = res.getDrawable(R.drawable.ic_bookmark_content_list_item_book);
        this.enterIcon = res.getDrawable(R.drawable.ic_bookmark_content_list_item_enter);

        this.titleColor = res.getColor((R.color.cl_bookmark_content_list_item_title));
        this.disabledTitleColor = res.getColor((R.color.cl_bookmark_content_list_item_title_dis));

        // Starts the first asynchronous load; until it finishes the list shows the single empty
        // row.
        this.loadFolder(folderId);
    }

    private void loadFolder(long newFolderId) {
        // A request that arrives while a task runs is dropped, so the old folder stays on screen
        // and the caller must ask again after the load ends.
        if (this.isLoading()) {
            Logger.debug("sdadapter", "async task is running, skip, folderid=" + newFolderId);
        } else {
            this.loadTask = new FolderLoadTask();

            // On this branch the task runs on the shared thread pool rather than the default
            // serial executor, so it is not held behind other AsyncTasks.
            if (AppUtils.isHoneycombOrLater()) {
                this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newFolderId);
            } else {
                this.loadTask.execute(newFolderId);
            }
        }
    }

    public boolean isLoading() {
        return AppUtils.isTaskRunning(this.loadTask);
    }

    public void cancelLoad() {
        if (this.isLoading()) {
            // cancel(true) may interrupt the query, and a cancelled AsyncTask does not reach
            // onPostExecute, so items and currentFolderId keep the last finished load.
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
    }

    public void openFolder(long newFolderId) {
        // Compares with the folder already shown, not one being loaded. Reopening the current
        // folder does nothing, while a new id starts a load or is dropped if one is running.
        if (newFolderId != this.currentFolderId) {
            this.loadFolder(newFolderId);
        }
    }

    @Override
    public int getCount() {
        int count = this.items.size();
        // An empty folder still yields one row so the list can show the empty message; callers
        // must check isListEmpty before treating row 0 as an item.
        return count == 0 ? /* empty */ 1 : count;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the placeholder row, for example position 0 when items is empty.
        return position < this.items.size() ? this.items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The placeholder row reports ROOT_FOLDER_ID, so passing its id to openFolder leads to the
        // root folder.
        long id = BookmarkContract.ROOT_FOLDER_ID;

        BookmarkItem item = (BookmarkItem) this.getItem(position);
        if (item != null) {
            id = item.id;
        }

        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row may come from either the empty or the item binding, so both bind methods
        // set every child view they rely on.
        View view = convertView;
        if (view == null) {
            view = this.inflater.inflate(R.layout.bookmark_item, null, false);
        }

        if (this.isListEmpty()) {
            bindEmptyView(view);
        } else {
            bindItemView(view, position);
        }

        return view;
    }

    /**
     * Hides all four icons and shows the empty text in the disabled color, using list padding
     * because no icon sits beside it.
     */
    private void bindEmptyView(View view) {
        ImageView icon = null;
        TextView title = null;

        icon = (ImageView) view.findViewById(R.id.bookmark_select_box);
        icon.setVisibility(View.GONE);

        icon = (ImageView) view.findViewById(R.id.bookmark_icon);
        icon.setVisibility(View.GONE);

        icon = (ImageView) view.findViewById(R.id.bookmark_enter_flag);
        icon.setVisibility(View.GONE);

        icon = (ImageView) view.findViewById(R.id.bookmark_item_grabber);
        icon.setVisibility(View.GONE);

        title = (TextView) view.findViewById(R.id.bookmark_item_title);
        title.setText(R.string.history_empty);
        title.setTextColor(this.disabledTitleColor);
        title.setPadding(this.horizontalPadding, this.verticalPadding, this.horizontalPadding,
                this.verticalPadding);
    }

    /**
     * Resets the text color and padding that bindEmptyView changes, since a recycled empty row may
     * be bound here.
     */
    private void bindItemView(View view, int position) {
        ImageView icon = null;
        TextView title = null;

        icon = (ImageView) view.findViewById(R.id.bookmark_select_box);
        icon.setVisibility(View.GONE);

        icon = (ImageView) view.findViewById(R.id.bookmark_item_grabber);
        icon.setVisibility(View.GONE);

        BookmarkItem item = (BookmarkItem) this.getItem(position);
        String text = item.title;
        // Falls back to the URL when the title is null or empty.
        if (TextUtils.isEmpty(text)) {
            text = item.url;
        }

        title = (TextView) view.findViewById(R.id.bookmark_item_title);
        title.setText(text);
        title.setTextColor(this.titleColor);
        title.setPadding(0, 0, 0, 0);

        // Folders show the folder icon plus the enter arrow. Bookmarks show the book icon and hide
        // the arrow, so a recycled folder row loses its arrow.
        if (item.isFolder) {
            icon = (ImageView) view.findViewById(R.id.bookmark_icon);
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(this.folderIcon);

            icon = (ImageView) view.findViewById(R.id.bookmark_enter_flag);
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(this.enterIcon);
        } else {
            icon = (ImageView) view.findViewById(R.id.bookmark_icon);
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(this.bookIcon);

            icon = (ImageView) view.findViewById(R.id.bookmark_enter_flag);
            icon.setVisibility(View.GONE);
        }

    }

    public boolean isListEmpty() {
        return this.items.size() == 0;
    }

    /**
     * Returns false for the placeholder row.
     */
    public boolean isFolderAt(int position) {
        boolean isFolder = false;

        BookmarkItem item = (BookmarkItem) this.getItem(position);
        if (item != null) {
            isFolder = item.isFolder;
        }

        return isFolder;
    }

    /**
     * Returns null for the placeholder row.
     */
    public String getUrlAt(int position) {
        String url = null;

        BookmarkItem item = (BookmarkItem) this.getItem(position);
        if (item != null) {
            url = item.url;
        }

        return url;
    }

    public long getFolderId() {
        return this.currentFolderId;
    }

    /**
     * Runs queryItems on a worker thread and applyResult on the main thread. folderId remembers
     * the requested folder so that both adapter fields are updated from the same load.
     */
    private class FolderLoadTask extends AsyncTask<Long, Void, ArrayList<BookmarkItem>> {

        private long folderId = BookmarkContract.ROOT_FOLDER_ID;

        @Override
        protected ArrayList<BookmarkItem> doInBackground(Long... params) {
            return this.queryItems(params);
        }

        @Override
        protected void onPostExecute(ArrayList<BookmarkItem> result) {
            this.applyResult(result);
        }

        protected ArrayList<BookmarkItem> queryItems(Long... params) {

            // Only the first parameter is used; loadFolder always passes exactly one id.
            this.folderId = params[0];

            String[] selectionArgs = new String[] { String.valueOf(this.folderId) };
            ArrayList<BookmarkItem> items = new ArrayList<BookmarkItem>();
            Cursor cr = null;
            try {
                cr = context.getContentResolver().query(BookmarkContract.BOOKMARKS_URI, projection,
                        selection, selectionArgs, "order_number ASC");
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop body
                // is skipped and an empty list is returned.
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    BookmarkItem item = new BookmarkItem();
                    item.id = cr.getLong(0);
                    item.title = cr.getString(1);
                    item.url = cr.getString(2);
                    // Only the value 1 counts as a folder; any other value is a bookmark.
                    item.isFolder = cr.getInt(3) == 1 ? true : false;
                    
                    if (TextUtils.isEmpty(item.url) || !item.url.startsWith("boat://")) {
                        items.add(item);
                    }
                    cr.moveToNext();
                }

            } catch (Exception e) {
                // A failure during the query yields the rows read so far, possibly none, instead
                // of throwing out of the task.
                e.printStackTrace();
            }

            // Closed after the try block, so the cursor is released whether or not the loop threw.
            if (cr != null) {
                cr.close();
            }
            return items;
        }

        protected void applyResult(ArrayList<BookmarkItem> result) {
            super.onPostExecute(result);

            // The whole list and the folder id it belongs to are swapped before notifying, so
            // getView never pairs rows from one folder with the id of another.
            BookmarkFolderAdapter.this.items = result;
            BookmarkFolderAdapter.this.currentFolderId = this.folderId;
            BookmarkFolderAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Plain holder that queryItems fills, one for each cursor row that it keeps.
     */
    public static class BookmarkItem {
        public long id;
        public String title;
        public String url;
        public boolean isFolder;
    }
}
