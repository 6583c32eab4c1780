/*
 * Feeds an expandable list with two groups, downloads in progress and finished downloads, both
 * built from one shared Cursor. changeCursor scans the cursor once and splits its row positions
 * into two lists by status. getChildrenCount, getChildType, getChild and getChildId then map each
 * visible child index back to a cursor row, adding a placeholder row when a group has no rows and
 * an optional native ad row per group. getChildrenCount sets the ad index that the other lookups
 * read, so it must run for a group before those lookups. applyTheme must be called before binding,
 * since colours and icons start unset.
 */
package com.fenronia.browser.download;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenronia.browser.R;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.HtmlOutput;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;

import java.io.File;
import java.util.ArrayList;

public class DownloadListAdapter extends BaseExpandableListAdapter {
    private static final String LOGTAG = "downloadadapter";
    
    /**
     * Child index given to an ad row once a group has at least this many children; smaller groups
     * get the ad at the tail instead (see getChildrenCount).
     */
    private static final int WEIXIN_POS = 2;
    private LayoutInflater inflater;
    private Cursor cursor;

    /**
     * Group headers: index 0 for downloads in progress, index 1 for finished ones; getGroup
     * appends the row count.
     */
    private ArrayList<String> groupTitles;
    /**
     * Cursor row positions of unfinished downloads, in cursor order; child index i maps to entry i
     * once the ad row is skipped.
     */
    private ArrayList<Integer> downloadingPositions;
    /**
     * Cursor row positions of finished downloads, mapped to child indexes the same way as
     * downloadingPositions.
     */
    private ArrayList<Integer> finishedPositions;

    private Context context;

    /**
     * Shown as the placeholder child when a group has no rows.
     */
    private String emptyText;
    private int horizontalPadding;
    private int verticalPadding;

    private int disabledTitleColor;
    private int titleColor;

    private Drawable pauseIcon;
    private Drawable resumeIcon;
    private Drawable retryIcon;

    private HtmlOutput iconProvider;

    private NativeAd topAd;
    private NativeAd bottomAd;
    /**
     * Child index of the ad row in group 0, or -1 when there is no top ad; recomputed on every
     * getChildrenCount(0) call.
     */
    private int downloadingAdIndex = -1;
    /**
     * Child index of the ad row in group 1, or -1 when there is no bottom ad; recomputed on every
     * getChildrenCount(1) call.
     */
    private int finishedAdIndex = -1;

    public DownloadListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        iconProvider = new HtmlOutput(this.context.getResources());

        groupTitles = new ArrayList<String>(2);
        groupTitles.add(context.getString(R.string.downloading));
        groupTitles.add(context.getString(R.string.downloaded));

        downloadingPositions = new ArrayList<Integer>();
        finishedPositions = new ArrayList<Integer>();

        Resources res = context.getResources();
        emptyText = res.getString(R.string.history_empty);
        horizontalPadding = res.getDimensionPixelSize(R.dimen.list_item_padding_lr);
        verticalPadding = res.getDimensionPixelSize(R.dimen.list_item_padding_tb);
    }

    /**
     * Swaps in a new cursor and rebuilds both position lists; a null cursor empties both groups.
     * The previous cursor is not closed here.
     */
    public void changeCursor(Cursor cursor) {
        if (null != cursor) {
            this.cursor = cursor;

            buildDataFromCursor();
        }
        else {
            downloadingPositions.clear();
            finishedPositions.clear();

            this.cursor = null;
        }
        notifyDataSetChanged();
    }
    
    /**
     * Walks every row once and files its position by the status in column 3: finished rows go into
     * one list, all others into the other. Fresh lists are built and assigned at the end, so the
     * adapter's lists are replaced in one step. An empty cursor leaves both lists empty.
     */
    private void buildDataFromCursor() {
        if (null != cursor) {
            Logger.log(LOGTAG, "DownloadExpandableListAdapter.buildDataFromCursor");
            ArrayList<Integer> downing = new ArrayList<Integer>();
            ArrayList<Integer> downed = new ArrayList<Integer>();

            int position;
            int status;
            if (cursor.moveToFirst()) {
                do {
                    position = cursor.getPosition();
                    status = cursor.getInt(3);
                    if (DownloadStatus.isFinished(status)) {
                        downed.add(position);
                    }
                    else {
                        downing.add(position);
                    }
                } while(cursor.moveToNext());
            }
            downloadingPositions = downing;
            finishedPositions = downed;
        }
    }

    /**
     * Gets the data associated with the given child
     * @param groupPosition the position of the group that contains the child
     * @param childPosition the position of the child (for which the data is
     * wanted) within the group
     * @return the empty text for the placeholder row, the Cursor moved to the
     *         child's row, or null for an ad row, an invalid group or an index
     *         past the end.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object child = null;
        switch (groupPosition) {
            case 0: {
                switch (getChildType(groupPosition, childPosition)) {
                    case 0: {
                        child = emptyText;
                    } break;
                    case 2: {
                    } break;
                    default: {
                        // Indexes after the ad row are shifted down by one to index into
                        // downloadingPositions. Example: ad at 2, child 4 reads list entry 3.
                        if (-1 != downloadingAdIndex && childPosition >= downloadingAdIndex) {
                            childPosition--;
                        }

                        // An index past the end of the list leaves child null.
                        if (childPosition < downloadingPositions.size()) {
                            int index = downloadingPositions.get(childPosition);
                            // The shared cursor is moved, not copied, so the caller must read it
                            // before the next call that moves it again.
                            cursor.moveToPosition(index);
                            child = cursor;
                        }
                    } break;
                }
            } break;
            case 1: {
                switch (getChildType(groupPosition, childPosition)) {
                    case 0: {
                        child = emptyText;
                    } break;
                    case 3: {
                    } break;
                    default: {
                        // Same shift past the ad row as in group 0, using the finished group's ad
                        // index.
                        if (-1 != finishedAdIndex && childPosition >= finishedAdIndex) {
                            childPosition--;
                        }

                        if (childPosition < finishedPositions.size()) {
                            int index = finishedPositions.get(childPosition);
                            cursor.moveToPosition(index);
                            child = cursor;
                        }
                    } break;
                }
            } break;
        }
        return child;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Placeholders get -1 and -2, ad rows -3 and -4, and download rows the value in cursor
        // column 0.
        long id = 0L;
        switch (groupPosition) {
            case 0: {
                switch (getChildType(groupPosition, childPosition)) {
                    case 0: {
                        id = -1L;
                    } break;
                    case 2: {
                        id = -3L;
                    } break;
                    default: {
                        // A null result (index past the end) leaves the id at 0.
                        Cursor cursor = (Cursor) getChild(groupPosition, childPosition);
                        if (null != cursor) {
                            id = cursor.getLong(0);
                        }
                    } break;
                }
            } break;
            case 1: {
                switch (getChildType(groupPosition, childPosition)) {
                    case 0: {
                        id = -2L;
                    } break;
                    case 3: {
                        id = -4L;
                    } break;
                    default: {
                        Cursor cursor = (Cursor) getChild(groupPosition, childPosition);
                        if (null != cursor) {
                            id = cursor.getLong(0);
                        }
                    } break;
                }
            } break;
        }
        return id;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        View ret = null;
        int childType = getChildType(groupPosition, childPosition);
        // On tablets convertView is reused as given, relying on the four view types to keep
        // layouts apart; otherwise a Boolean tag marks each inflated view, false for a title row
        // and true for a download row.
        boolean isTablet = AppUtils.isTablet();
        if (isTablet) {
            switch (childType) {
                case 0: {
                    View view = convertView;
                    if (null == view) {
                        view = inflater.inflate(R.layout.list_item_t, parent, false);
                    }

                    bindTitleItem(view, (String) getChild(groupPosition, childPosition));
                    ret = view;
                } break;
                case 1: {
                    View view = convertView;
                    if (null == view) {
                        view = inflater.inflate(R.layout.browser_download_item, parent, false);
                    }

                    bindDownloadItem(view, (Cursor) getChild(groupPosition, childPosition));
                    ret = view;
                } break;
                case 2: {
                    View view = convertView;
                    if (null == view) {
                        view = inflater.inflate(R.layout.native_ad_container, parent, false);
                    }

                    bindAd((LinearLayout) view, topAd);
                    ret = view;
                } break;
                case 3: {
                    View view = convertView;
                    if (null == view) {
                        view = inflater.inflate(R.layout.native_ad_container, parent, false);
                    }

                    bindAd((LinearLayout) view, bottomAd);
                    ret = view;
                } break;
            }
        }
        else {
            switch (childType) {
                case 0: {
                    View view = convertView;
                    // A recycled download-row view (tag true) is not reused for the placeholder; a
                    // fresh title layout is inflated and tagged false.
                    if (null == view || view.getTag().equals(true)) {
                        view = inflater.inflate(R.layout.list_item_t, parent, false);
                        view.setTag(false);
                    }

                    bindTitleItem(view, (String) getChild(groupPosition, childPosition));
                    ret = view;
                } break;
                case 1: {
                    View view = convertView;
                    // A recycled title-row view (tag false) is not reused for a download; a fresh
                    // download layout is inflated and tagged true.
                    if (null == view || view.getTag().equals(false)) {
                        view = inflater.inflate(R.layout.browser_download_item, parent, false);
                        view.setTag(true);
                    }

                    bindDownloadItem(view, (Cursor) getChild(groupPosition, childPosition));
                    ret = view;
                } break;
            }
        }

        return ret;
    }

    /**
     * Styles the placeholder row in the dimmed colour with the list padding.
     */
    private void bindTitleItem(View view, String title) {
        TextView titleView = (TextView) view.findViewById(R.id.list_item_title);
        titleView.setText(title);
        titleView.setTextColor(disabledTitleColor);
        titleView.setPadding(horizontalPadding, verticalPadding,
                horizontalPadding, verticalPadding);
    }
    
    /**
     * Reads the row from the cursor that getChild has already moved: column 1 path, 2 filename, 3
     * status, 4 bytes done, 5 total bytes, 6 MIME type, 7 control, 8 last-modified time, 9 speed.
     * The row then takes one of three forms: finished, error, or in progress (running or paused).
     */
    private void bindDownloadItem(View view, Cursor cursor) {
        String filename = cursor.getString(2);
        String path = cursor.getString(1);
        long current = cursor.getLong(4);
        long total = cursor.getLong(5);
        int status = cursor.getInt(3);
        int control = cursor.getInt(7);
        long speed = cursor.getLong(9);
        long lastModified = cursor.getLong(8);
        String mimeType = cursor.getString(6);

        // get the views id.
        ImageView mimeTypeIcon = (ImageView) view.findViewById(R.id.mimetype_icon);

        View layoutContent = view.findViewById(R.id.download_content);
        TextView filenameView = (TextView) layoutContent.findViewById(R.id.download_filename);
        TextView description1 = (TextView) layoutContent.findViewById(R.id.download_progress_desc_left);
        TextView description2 = (TextView) layoutContent.findViewById(R.id.download_progress_desc_right);
        TextView errorView = (TextView) layoutContent.findViewById(R.id.download_error_message);

        Theme theme = ThemeManager.getInstance().getCurrentTheme();
        ProgressBar progressBar = (ProgressBar) layoutContent.findViewById(R.id.download_progress_bar);
        // The progress drawable is reloaded only when the theme differs from the one the bar was
        // last styled with; the theme's package name kept in the bar's tag records that.
        if (ThemeManager.differsFrom(theme, progressBar.getTag())) {
            progressBar.setProgressDrawable(ThemeManager.getInstance().getDrawable2(R.drawable.bg_download_progress_bar));
            progressBar.setTag(theme.getPackageName());
        }

        ImageView reactionView = (ImageView) view.findViewById(R.id.download_icon);

        // set theme color.
        filenameView.setTextColor(titleColor);
        description1.setTextColor(disabledTitleColor);
        description2.setTextColor(disabledTitleColor);
        // Error text is a fixed opaque red, whatever the theme.
        errorView.setTextColor(0xFFFF0000);

        // get download icon.
        mimeTypeIcon.setImageDrawable(iconProvider.getIcon(mimeType));

        // set download filename.
        Resources res = context.getResources();
        // Falls back to the last segment of the path, then to a generic string, when no filename
        // is stored.
        filenameView.setText(TextUtils.isEmpty(filename) ?
                (TextUtils.isEmpty(path) ? res.getString(R.string.download_unknown_filename) : new File(path).getName())
                : filename);

        // reset content layout.
        progressBar.setIndeterminate(false);

        if (DownloadStatus.isFinished(status)) {
            // Finished rows keep right padding because the action icon is hidden.
            layoutContent.setPadding(0, 0, horizontalPadding, 0);

            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            reactionView.setVisibility(View.GONE);

            StringBuilder sb = new StringBuilder();
            // The size shown prefers total, then bytes done, with -1 marking an unknown value; if
            // both are -1 a success string is shown. Example: total 2048 gives "2.00KB".
            if (-1L != total) {
                sb.append(formatSize(total));
            }
            else if (-1L != current) {
                sb.append(formatSize(current));
            }
            else {
                sb.append(context.getString(R.string.download_success));
            }

            // 0 means no time is stored, so the date is left out; otherwise the millisecond time
            // is shown with date, 12-hour time and AM/PM marker.
            if (0L != lastModified) {
                sb.append("   ").append(DateFormat.format("yyyy-MM-dd h:mmaa", lastModified));
            }

            description1.setText(sb);
            description2.setText(null);
        }
        else {
            layoutContent.setPadding(0, 0, 0, 0);

            // Hidden here and shown again only for an error status.
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            reactionView.setVisibility(View.VISIBLE);

            if (DownloadStatus.isError(status)) {
                errorView.setVisibility(View.VISIBLE);

                StringBuilder sb = new StringBuilder();
                sb.append(formatSize(current)).append('/');
                // A non-positive total counts as unknown: the text gets a placeholder string and
                // progress stays 0, which also keeps the division below from running on zero.
                if (0 < total) {
                    sb.append(formatSize(total));
                }
                else {
                    sb.append(res.getString(R.string.download_unknown_filename));
                }

                description1.setText(sb);
                description2.setText(null);

                // The status value itself is the code looked up by getErrorMessageRes.
                errorView.setText(getErrorMessageRes(status));

                int progress = 0;
                if (0 < total) {
                    // Integer percentage, truncated, computed in long: 512 of 2048 bytes gives 25.
                    progress = (int) (current * 100L / total);
                }
                progressBar.setProgress(progress);

                reactionView.setImageDrawable(retryIcon);
            }
            else {
                int progress = 0;

                StringBuilder sb = new StringBuilder();
                sb.append(formatSize(current)).append('/');
                if (0 < total) {
                    sb.append(formatSize(total));
                    progress = (int) (current * 100L / total);

                    sb.append("   ").append(progress).append('%');
                }
                else {
                    sb.append(res.getString(R.string.download_unknown_filename));
                }

                description1.setText(sb);
                progressBar.setProgress(progress);

                // Pause state comes from the control column, not status; a paused row shows a
                // paused label and the resume icon instead of the speed.
                if (DownloadStatus.isPaused(control)) {
                    description2.setText(res.getString(R.string.paused));
                    reactionView.setImageDrawable(resumeIcon);
                }
                else {
                    sb = new StringBuilder();
                    sb.append(formatSize(speed)).append("/s");
                    description2.setText(sb);

                    reactionView.setImageDrawable(pauseIcon);
                }
            }
        } // end of finished and not finished.
    }
    
    /**
     * Divides by 1024 while the value exceeds 900, stopping at PB, and always prints two decimals
     * in the default locale. Example: 1,500,000 bytes becomes 1464.84, still over 900, so 1.43MB.
     * Values of 900 or less, negatives included, stay in bytes: -1 gives "-1.00B".
     */
    private String formatSize(long size) {
        String suffix = "B";
        float fSize = size;
        if (fSize > 900) {
            suffix = "KB";
            fSize /= 1024;
        }
        if (fSize > 900) {
            suffix = "MB";
            fSize /= 1024;
        }
        if (fSize > 900) {
            suffix = "GB";
            fSize /= 1024;
        }
        if (fSize > 900) {
            suffix = "TB";
            fSize /= 1024;
        }
        if (fSize > 900) {
            suffix = "PB";
            fSize /= 1024;
        }
        return String.format("%.2f", fSize) + suffix;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group shows at least one child, the placeholder when it has no rows. An ad takes
        // index WEIXIN_POS, or the tail when the group is shorter, and adds one to the count.
        // Example: 1 row plus ad puts the ad at 1, count 2; 5 rows plus ad puts it at 2, count 6.
        int count = 0;
        switch (groupPosition) {
            case 0: {
                count = downloadingPositions.size();
                if (0 == count) {
                    ++count;
                }

                // if there is no top ad, the count is normal.
                // 1. if is smaller than index, add ad at the tail.
                // 2. else, it's common case, add ad at third position.
                if (null == topAd) {
                    // This is where the ad index read by getChildType and getChild is set or
                    // cleared.
                    downloadingAdIndex = -1;
                } else if (count < WEIXIN_POS) {
                    downloadingAdIndex = count;
                    ++count;
                } else {
                    downloadingAdIndex = WEIXIN_POS;
                    ++count;
                }
            } break;
            case 1: {
                count = finishedPositions.size();
                if (0 == count) {
                    ++count;
                }

                // if there is no bottom ad, the count is normal.
                // 1. if is smaller than index, add ad at the tail.
                // 2. else, it's common case, add ad at third position.
                if (null == bottomAd) {
                    finishedAdIndex = -1;
                } else if (count < WEIXIN_POS) {
                    finishedAdIndex = count;
                    ++count;
                } else {
                    finishedAdIndex = WEIXIN_POS;
                    ++count;
                }
            } break;
        }
        return count;
    }

    // child types: 0 empty placeholder, 1 download row, 2 downloading ad, 3 finished ad.
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // In a group with no rows every non-ad index is the placeholder type 0, otherwise the
        // download type 1; ad rows are 2 in group 0 and 3 in group 1. Other group numbers give 0.
        int type = 2;
        switch (groupPosition) {
            case 0: {
                if (0 == downloadingPositions.size()) {
                    type = (downloadingAdIndex == childPosition) ? 2
                            : 0;
                } else {
                    type = (downloadingAdIndex == childPosition) ? 2
                            : 1;
                }
            } break;
            case 1: {
                if (0 == finishedPositions.size()) {
                    type = (finishedAdIndex == childPosition) ? 3
                            : 0;
                } else {
                    type = (finishedAdIndex == childPosition) ? 3
                            : 1;
                }
            } break;
            default: {
                type = 0;
            } break;
        }
        return type;
    }

    @Override
    public int getChildTypeCount() {
        // Matches the four values getChildType returns, so each type is recycled only into views
        // of the same type.
        return 4;
    }

    /**
     * Header text is the group title with the row count in brackets, counting neither placeholder
     * nor ad, such as "(3)".
     */
    @Override public Object getGroup(int groupPosition) {
        StringBuilder builder = new StringBuilder();
        builder.append(groupTitles.get(groupPosition)).append(" (");
        
        switch (groupPosition) {
            case 0: {
                builder.append(downloadingPositions.size());
            } break;
            case 1: {
                builder.append(finishedPositions.size());
            } break;
        }
        
        return builder.append(")").toString();
    }

    @Override
    public int getGroupCount() { return 2; }

    /**
     * Group ids are the fixed positions 0 and 1.
     */
    @Override public long getGroupId(int groupPosition) { return groupPosition; }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        
        View view = convertView;
        if (null == view) {
            view = inflater.inflate(R.layout.browser_download_header, parent, false);
        }
        
        bindGroupHeader(view, groupPosition);
        return view;
    }
    
    private void bindGroupHeader(View view, int groupPosition) {
        TextView title = (TextView) view.findViewById(R.id.download_header_title);
        title.setText((String) getGroup(groupPosition));
        title.setTextColor(titleColor);
    }

    @Override public boolean hasStableIds() { return true; }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Loads colours and action icons from the theme; rows already bound pick them up only when
     * rebound, as this does not notify the list.
     */
    public void applyTheme(Theme theme) {
        titleColor = theme.getColor(R.color.cl_base_content_list_item_title);
        disabledTitleColor = theme.getColor(R.color.cl_base_content_list_item_title_dis);
        
        pauseIcon = theme.getDrawable(R.drawable.ic_download_content_list_pause);
        resumeIcon = theme.getDrawable(R.drawable.ic_download_content_list_resume);
        retryIcon = theme.getDrawable(R.drawable.ic_download_content_list_retry);
    }
    
    /**
     * Maps a status code to a message; codes not listed fall back to the generic download error
     * string.
     */
    private int getErrorMessageRes(int errorCode) {
        int messageRes = R.string.download_error;
        switch (errorCode) {
            case 198:
            case 492: {
                messageRes = R.string.download_file_error;
            } break;
            case 411: {
                messageRes = R.string.download_length_required;
            } break;
            case 412:
            case 489:{
                messageRes = R.string.download_precondition_failed;
            } break;
            case 406: {
                messageRes = R.string.download_not_acceptable;
            } break;
            case 490: {
                messageRes = R.string.download_canceled;
            } break;
        }
        return messageRes;
    }

    /**
     * True only for download rows, false for placeholders and ads.
     */
    public boolean isDownloadChild(int groupPosition, int childPosition) {
        return (1 == getChildType(groupPosition, childPosition));
    }
    
    /**
     * Collects the column 0 value of each finished row in cursor order, moving the shared cursor
     * as it goes; empty when there is no cursor.
     */
    public ArrayList<Long> getFinishedIds() {
        ArrayList<Long> finishedIds = new ArrayList<Long>();
        if (null != cursor) {
            for (Integer integer : finishedPositions) {
                int position = integer;
                cursor.moveToPosition(position);
                finishedIds.add(cursor.getLong(0));
            }
        }
        return finishedIds;
    }
    
    public boolean hasDownloading() { return downloadingPositions.size() != 0; }
    public boolean hasFinished() { return finishedPositions.size() != 0; }

    /**
     * Notifying makes the list call getChildrenCount again, which places the ad row, or removes it
     * when ad is null.
     */
    public void setTopAd(NativeAd ad) {
        topAd = ad;
        notifyDataSetChanged();
    }

    public void setBottomAd(NativeAd ad) {
        bottomAd = ad;
        notifyDataSetChanged();
    }

    /**
     * Renders the native ad into the container, unless it already shows this ad.
     * @param view the container for the ad view
     * @param ad the ad to render
     */
    private void bindAd(LinearLayout view, NativeAd ad) {
        // The container's tag holds the ad last rendered into it, so a recycled container already
        // showing this same object is left as is.
        Object weixin = view.getTag();
        if (null == weixin || weixin != ad) {
            try {
                view.removeAllViews();
                NativeAdViewAttributes attributes = new NativeAdViewAttributes();
                attributes.setBackgroundColor(Color.TRANSPARENT);
                attributes.setTitleTextColor(titleColor);
                attributes.setDescriptionTextColor(disabledTitleColor);

                // Renders a fixed-height template with the theme's colours on a transparent
                // background, then registers it so interactions go to the ad.
                View child = NativeAdView.render(context, ad, NativeAdView.Type.HEIGHT_100, attributes);
                ad.registerViewForInteraction(child);
                view.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                view.setTag(ad);
            } catch (Exception e) {
                Logger.log(LOGTAG, "RENDER AD VIEW FAILED", e);
                view.removeAllViews();
                view.setTag(null);
            }
        }
    }
}
