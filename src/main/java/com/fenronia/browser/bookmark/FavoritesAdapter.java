/*
 * Feeds a list with visited, non-folder bookmark rows grouped by day. A content query sorted
 * newest first is split with DateSorter into entries for the chosen day group; for group 0 it also
 * adds one section row for each older day that has entries. getCount fixes the row layout: entries
 * first, then sections, then one empty-message row if there is nothing else, with a native ad from
 * the hosting page slotted at row 1. getItem and getItemViewType read the ad position that
 * getCount sets, so they depend on getCount having run first. A content observer on the cursor
 * re-queries and rebuilds after every change until closeCursor closes it.
 */
package com.fenronia.browser.bookmark;

import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DateSorter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenronia.browser.DFBookmarksPage;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.Logger;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;

import java.util.ArrayList;

public class FavoritesAdapter extends BaseAdapter {

    /**
     * Row description returned by getItem: type is one of the ITEM_TYPE constants, and id is the
     * cursor _id for an entry or the day index for a labelled section.
     */
    public static class FavoriteItem {

        public int type;
        public long id;
        public String title;
        public String url;

    }

    /**
     * A fresh FavoriteItem starts as ITEM_TYPE_NULL because int fields default to 0, and getItem
     * relies on that to tell whether it has assigned a type yet.
     */
    private static final int ITEM_TYPE_NULL = 0;
    private static final int ITEM_TYPE_EMPTY = 1;
    private static final int ITEM_TYPE_POSITION = 2;
    private static final int ITEM_TYPE_SECTION = 3;

    private final static String TAG = FavoritesAdapter.class.getSimpleName();

    /**
     * Column order is read by index: getItem takes column 0 as id, 1 as url and 2 as title, and
     * buildSections takes the last column as the visit date.
     */
    private static final String[] PROJECTION = new String[] { "_id", "url", "title", "date" };

    private Context context;
    private Cursor cursor;
    /**
     * Created on the first successful query and reused for every later cursor, so closeCursor
     * unregisters the same instance it registered.
     */
    private HistoryObserver observer;

    private Drawable arrowDrawable;
    private Drawable clockDrawable;
    private Drawable folderDrawable;

    private int titleColor;

    private int disabledTitleColor;

    private int paddingH;

    private int paddingV;

    private String[] subLabels;

    private LayoutInflater inflater;

    /**
     * DateSorter day index whose entries are listed; index 0 also adds one section row per older
     * day.
     */
    private int dateGroup;

    /**
     * Cursor row positions of the entries in the current group, in cursor order.
     */
    private ArrayList<Integer> entryPositions;
    /**
     * DateSorter indexes of older days that hold entries; filled only for group 0.
     */
    private ArrayList<Integer> sectionIndexes;

    /**
     * List row of the ad, or -1 when no ad is shown; it is set as a side effect of getCount.
     */
    private int adPosition = -1;

    /**
     * Non-null only when the adapter was built with a DFBookmarksPage context, and it is the only
     * source of the ad.
     */
    private DFBookmarksPage page;

    public FavoritesAdapter(Context context, int dateGroup) {
        this.context = context;
        if (context instanceof DFBookmarksPage) {
            page = (DFBookmarksPage) context;
        } else {
            page = null;
        }

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Resources r = this.context.getResources();
        paddingH = r.getDimensionPixelSize(R.dimen.list_item_padding_lr);
        paddingV = r.getDimensionPixelSize(R.dimen.list_item_padding_tb);

        subLabels = r.getStringArray(R.array.subhistory_labels);
        this.dateGroup = dateGroup;

        // The order matters because buildSections walks the cursor that reloadCursor just opened.
        // Drawables and colors are not loaded here; they stay null or 0 until loadThemedDrawables
        // or loadDefaultDrawables runs.
        reloadCursor();
        buildSections();
    }

    private void reloadCursor() {
        // Closing first unregisters the observer from the old cursor and sets cursor to null, so a
        // failing query below leaves no cursor rather than a stale one.
        closeCursor();

        try {
            cursor = context.getContentResolver().query(BookmarkContract.BOOKMARKS_URI, PROJECTION,
                    "visits > 0 AND date > 0 AND is_folder == 0", null,
                    "date DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a cursor no observer is registered, so later data changes go unnoticed.
        if (cursor != null) {
            if (observer == null) {
                observer = new HistoryObserver();
            }
            cursor.registerContentObserver(observer);
        }
    }

    public void closeCursor() {
        if (cursor != null) {
            cursor.unregisterContentObserver(observer);
            cursor.close();
            cursor = null;
        }
    }

    private void buildSections() {
        final int offset = 1; // other than 0
        final int count = DateSorter.DAY_COUNT;
        final int[] sectionCount = new int[count];
        for (int i = 0; i < count; i++) {
            sectionCount[i] = 0;
        }

        // split the histories into date sections.
        int group = -1;
        DateSorter sorter = new DateSorter(context);
        ArrayList<Integer> entryList = new ArrayList<Integer>();
        ArrayList<Integer> sectionList = new ArrayList<Integer>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The last projection column is date, and because rows arrive newest first, the
                // day index grows as the loop advances.
                long timestamp = cursor.getLong(PROJECTION.length - 1);
                int index = sorter.getIndex(timestamp);

                if (dateGroup == index) {
                    // entry for target date group
                    entryList.add(cursor.getPosition());
                }

                // group follows the largest index seen so far, and each row is counted in that
                // day; for example, rows on days 0, 0 and 2 give count 2 for day 0 and count 1 for
                // day 2.
                if (dateGroup == 0) {
                    // for the DateGroup ALL, find and record all sections
                    if (index > group) {
                        group = index;
                    }
                    sectionCount[group]++;
                }

                cursor.moveToNext();
            }

            // Day 0 is skipped because its rows are already listed as entries; with the counts
            // above, sectionIndexes becomes [2].
            if (dateGroup == 0) {
                for (int i = offset; i < sectionCount.length; i++) {
                    if (sectionCount[i] > 0) {
                        sectionList.add(i);
                    }
                }
            }

        }

        // Both lists are replaced whole at the end, so the previous lists stay in use while the
        // new ones are built.
        entryPositions = entryList;
        sectionIndexes = sectionList;
    }

    /**
     * Reads icons and title colors from the current theme; loadDefaultDrawables reads the same
     * resource ids straight from resources.
     */
    public void loadThemedDrawables() {
        Theme theme = ThemeManager.getInstance().getCurrentTheme();

        arrowDrawable = theme
                .getThemeDrawable(R.drawable.ic_bookmark_content_list_item_enter);
        folderDrawable = theme
                .getThemeDrawable(R.drawable.ic_bookmark_content_list_item_folder);
        clockDrawable = theme.getThemeDrawable(R.drawable.ic_history_content_list_item_clock);
        titleColor = theme.getThemeColor(R.color.cl_bookmark_content_list_item_title);
        disabledTitleColor = theme.getThemeColor(R.color.cl_bookmark_content_list_item_title_dis);
    }

    public void loadDefaultDrawables() {
        Resources resources = context.getResources();

        arrowDrawable = resources.getDrawable(R.drawable.ic_bookmark_content_list_item_enter);
        folderDrawable = resources.getDrawable(R.drawable.ic_bookmark_content_list_item_folder);
        clockDrawable = resources.getDrawable(R.drawable.ic_history_content_list_item_clock);
        titleColor = resources.getColor(R.color.cl_bookmark_content_list_item_title);
        disabledTitleColor = resources
                .getColor(R.color.cl_bookmark_content_list_item_title_dis);
    }

    /**
     * False both before any successful query and after closeCursor; row logic then falls back to
     * the single empty-message row.
     */
    private boolean isCursorOpen() {
        return (cursor != null && !cursor.isClosed());
    }

    public void setDateGroup(int group) {
        // Selecting the same group returns early, which skips a new query and rebuild.
        if (group == dateGroup) {
            return;
        } else {
            dateGroup = group;

            // modifies the entry position list;
            refresh();
        }

    }

    public int getDateGroup() {
        return dateGroup;
    }

    /**
     * Re-queries only while a cursor is open, so once closeCursor has run, neither this nor
     * setDateGroup brings rows back.
     */
    public void refresh() {
        if (isCursorOpen()) {
            reloadCursor();
            buildSections();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        if (isCursorOpen()) {
            // at lease one empty div representing "no history" messages
            if (entryPositions != null) {
                count += entryPositions.size();
            }
            if (dateGroup == 0 && sectionIndexes != null) {
                count += sectionIndexes.size();
            }
            // An empty result still yields one row for the no-history message.
            if (count == 0) {
                ++count; // the "no history" messages
            }

            // With an ad, count is already at least 1 here, so the ad lands at row 1 and adds one
            // row; for example, 3 entries and 2 sections give 5 rows, the ad goes to row 1, and
            // the total is 6.
            if (getNativeAd() == null) {
                adPosition = -1;
            } else {
                if (count < 1) {
                    adPosition = count;
                } else {
                    adPosition = 1;
                }
                count++;
            }

        } else {
            // With no open cursor there is no ad, only the empty-message row.
            adPosition = -1;
            ++count; // the "no history" messages
        }

        return count;
    }

    /**
     * Counts only real entries and sections, ignoring the empty-message row and the ad; a closed
     * cursor reads as empty.
     */
    public boolean isHistoryEmpty() {
        boolean b = true;
        if (isCursorOpen()) {
            if (entryPositions != null) {
                if (entryPositions.size() > 0) {
                    b = false;
                }
            }

            if (dateGroup == 0 && sectionIndexes != null) {
                if (sectionIndexes.size() > 0) {
                    b = false;
                }
            }
        }
        return b;
    }

    @Override
    public Object getItem(int position) {
        int pos = -1;
        // Rows after the ad shift down by one to map back to data, and the ad row itself has no
        // item and yields null.
        if (-1 != adPosition && position >= adPosition) {
            if (position == adPosition) {
                return null;
            }
            pos = position - 1;
        } else {
            pos = position;
        }

        FavoriteItem item = new FavoriteItem();
        if (isCursorOpen()) {
            // Data positions run entries first, then sections. With 3 entries, sections [2, 5] and
            // the ad at row 1, row 4 becomes data position 3, which is past the entries, so it
            // becomes section slot 0 and takes day 2's label.
            if (entryPositions != null && entryPositions.size() > 0
                    && pos < entryPositions.size()) {
                item.type = ITEM_TYPE_POSITION;

                pos = entryPositions.get(pos);
                // The cursor is moved on every entry lookup, so its position follows the last row
                // read.
                cursor.moveToPosition(pos);
                item.id = cursor.getLong(0);
                item.title = cursor.getString(2);
                item.url = cursor.getString(1);
            } else {
                if (sectionIndexes != null && sectionIndexes.size() > 0) {
                    if (entryPositions != null) {
                        pos -= entryPositions.size();
                    }

                    if (pos < sectionIndexes.size()) {
                        item.type = ITEM_TYPE_SECTION;
                        item.id = 0;

                        pos = sectionIndexes.get(pos);
                        // A day index beyond the label array gets an empty title and keeps id 0.
                        if (pos < subLabels.length) {
                            item.title = subLabels[pos];
                            item.id = pos;
                        } else {
                            item.title = "";
                        }

                        return item;
                    }
                }
                // This is the single extra row getCount adds when there are no entries or
                // sections.
                if (item.type == ITEM_TYPE_NULL) {
                    item.type = ITEM_TYPE_EMPTY;
                    item.title = context.getString(R.string.history_empty);
                }
            }
        } else {
            item.type = ITEM_TYPE_EMPTY;
            item.title = context.getString(R.string.history_empty);
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, not the cursor _id.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 1 is the ad row and type 0 is every other row; the list recycles a convertView only
        // within its own type, so an ad container never reaches bindItemView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == adPosition ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        switch (getItemViewType(position)) {
        case 1:
            if (view == null) {
                // Attach is false because the ListView adds the row itself.
                view = inflater.inflate(R.layout.native_ad_container, parent, false);
            }
            bindNativeAdView((LinearLayout) view, getNativeAd());
            break;

        default:
            FavoriteItem item = (FavoriteItem) getItem(position);
            if (view == null) {
                // Ordinary rows are inflated without a parent, so the layout's root layout
                // parameters are not applied.
                view = inflater.inflate(R.layout.list_item_t, null);
            }
            bindItemView(view, item);
            break;
        }
        return view;
    }

    private void bindItemView(View view, FavoriteItem item) {
        if (view != null && item != null) {
            TextView title = (TextView) view.findViewById(R.id.list_item_title);
            // Each branch resets padding, icons and text color because a recycled view keeps them
            // from its previous row; ITEM_TYPE_NULL rows are left as they were.
            switch (item.type) {
            case ITEM_TYPE_EMPTY:
                title.setText(item.title);
                title.setPadding(paddingH, paddingV, paddingH, paddingV);
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                title.setTextColor(disabledTitleColor);
                break;
            case ITEM_TYPE_POSITION:
                title.setText(item.title);
                title.setPadding(0, 0, 0, 0);
                title.setCompoundDrawablesWithIntrinsicBounds(clockDrawable, null, null, null);
                title.setTextColor(titleColor);
                break;
            case ITEM_TYPE_SECTION:
                title.setText(item.title);
                title.setPadding(0, 0, 0, 0);
                title.setCompoundDrawablesWithIntrinsicBounds(folderDrawable, null, arrowDrawable,
                        null);
                title.setTextColor(titleColor);
                break;
            default:
                break;
            }
        }
    }

    private void bindNativeAdView(LinearLayout parent, NativeAd nativeAd) {
        Logger.debug(TAG, "history bindNativeAdView, ad=" + nativeAd);

        Object tag = parent.getTag();
        // Tagging the container with the ad it shows turns a rebind of the same ad object into a
        // no-op, so the ad is not rendered and registered again each time the row is reused.
        if (tag != null && tag == nativeAd) {
            return;
        }
        Logger.debug(TAG, "history render view");

        parent.removeAllViews();
        NativeAdViewAttributes attributes = new NativeAdViewAttributes();
        // The background is transparent so the row shows the list behind it, and the text colors
        // reuse the loaded title colors, so a drawables loader should run before ads are bound.
        attributes.setBackgroundColor(0x00000000);
        attributes.setTitleTextColor(titleColor);
        attributes.setDescriptionTextColor(disabledTitleColor);
        View v = NativeAdView.render(context, nativeAd, NativeAdView.Type.HEIGHT_100, attributes);
        nativeAd.registerViewForInteraction(v);
        parent.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        parent.setTag(nativeAd);
    }

    private NativeAd getNativeAd() {
        return page != null ? page.getHistoryAd() : null;
    }

    private class HistoryObserver extends ContentObserver {

        public HistoryObserver() {
            // A Handler built with no arguments uses the creating thread's looper, so onChange
            // runs on the thread that built the adapter.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes made through this cursor also trigger a refresh.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // refresh replaces the cursor and registers this same observer on the new one.
            refresh();
        }
    }

    public void loadDefaultResources() {
        loadDefaultDrawables();
    }

    public void setFolder(int group) {
        // The folder id here is the day group, so this behaves exactly like setDateGroup.
        setDateGroup(group);
    }

    public int getCurrentFolderId() {
        return getDateGroup();
    }

    public boolean isListEmpty() {
        return isHistoryEmpty();
    }
}
