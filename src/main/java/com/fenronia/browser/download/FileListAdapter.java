/*
 * Shows the entries of a FileListResult as rows with a single title and an icon at the start.
 * setData swaps in a new listing and refreshes the list, and getCurrentPath and containsName read
 * that same listing. applyTheme sets the title color that bindView applies whenever a row is
 * bound, and rows are inflated once and then reused through convertView.
 */
package com.fenronia.browser.download;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenronia.browser.R;
import com.fenronia.browser.download.FileListResult.FileEntry;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.util.Logger;

public class FileListAdapter extends BaseAdapter {

    private int paddingEnd;
    private LayoutInflater mInflater;
    private FileListResult data;

    public FileListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        paddingEnd = context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_lr);
    }

    @Override
    public int getCount() {
        // With no result or no entries the list reports itself empty, so no row is ever requested.
        return (data != null && data.entries != null) ? data.entries.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Relies on getCount having reported a non-empty listing for this position.
        return data.entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever a new listing is set.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.list_item_t, parent, false);
        } else {
            view = convertView;
        }
        bindView(view, position);
        return view;
    }

    /**
     * Stays 0 until applyTheme sets it; applyTheme does not refresh the list, so rows already
     * shown keep their old color until they are bound again.
     */
    private int textColor;
    private void bindView(View view, int position) {
        TextView txtTitle = (TextView) view.findViewById(R.id.list_item_title);
        txtTitle.setTextColor(textColor);
        // Long names are cut in the middle so both the start and the extension stay visible;
        // padding is applied on the end side only.
        txtTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        txtTitle.setPadding(0, 0, paddingEnd, 0);
        FileEntry item = (FileEntry) getItem(position);
        txtTitle.setText(item.name);
        txtTitle.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
    }

    public void setData(FileListResult result) {
        Logger.debug("filelistadapter", "FileListAdapter.setData");
        data = result;
        // notifyDataSetChanged makes the list call getCount and getView again for the new result.
        notifyDataSetChanged();
    }

    public String getCurrentPath() {
        return data != null ? data.path : null;
    }

    public boolean containsName(String name) {
        if (!TextUtils.isEmpty(name) && data != null && data.entries != null) {
            for (FileEntry item : data.entries) {
                // Exact, case-sensitive match; an empty name or a missing listing gives false.
                if (item.name.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void applyTheme(Theme theme) {
        textColor = theme.getThemeColor(R.color.cl_base_content_list_item_title);
    }
}
