package com.fenronia.browser.bookmark;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenronia.browser.Browser;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.Logger;

import java.util.ArrayList;

/**
 * folder adapter
 */
public class FolderAdapter extends BaseAdapter {
	
	//adapter can allow to update?
	private boolean allowUpdate = true;
	
	//folder id
	private long folderId;
	
	//selected folder id
	private long selectedId;
	
	//cursor
	private Cursor cursor;
	
	//cursor valid
	private boolean cursorValid;
	
	//content observer
	private FolderContentObserver contentObserver;
	
	//data set observer
	private FolderDataObserver dataObserver;
	
	//context
	private Context context;
	
	//rows
	private ArrayList<Row> rows;
	
	//folder icon
	private Drawable folderIcon;
	
	//checked icon
	private Drawable checkedIcon; 
	
	//uncheched icon
	private Drawable uncheckedIcon;
	
	//layout inflater
	private LayoutInflater inflater;
	
	//item title color
	private int titleColor;
	
	//icon width
	private int iconWidth;
	
	//max indent
	private int maxIndent;
	
	//max depth
	private final int maxDepth = 100;
	
	/**
	 * Constructor
	 */
	public FolderAdapter(Context context, long selectedId, long rootId) {
		// The cursor is loaded at once, but loadResources must be called before views are bound,
		// or the icons and color stay unset.
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//set selected id
		this.selectedId = selectedId;
		//set folder id
		this.folderId = rootId;
		
		//load cursor
		reloadCursor();
	}
	
	/**
	 * get theme resources
	 */
	public void loadResources() {
		ThemeManager themeManager = ThemeManager.getInstance();
		this.titleColor = themeManager.getColor2(R.color.cl_bookmark_content_list_item_title);
		this.checkedIcon = themeManager.getDrawable2(R.drawable.ic_bookmark_single_select_on);
		this.uncheckedIcon = themeManager.getDrawable2(R.drawable.ic_bookmark_single_select_off);
		this.folderIcon = themeManager.getDrawable2(R.drawable.ic_bookmark_content_list_item_folder);
		this.iconWidth = folderIcon.getIntrinsicWidth();
		
		//update max indent
		updateMaxIndent();
	}
	
	/**
	 * used to select a folder
	 */
	public void setSelectedId(long selectedId) {
		this.selectedId = selectedId;
		notifyDataSetChanged();
	}
	
	/**
	 * used to change root folder(folder which container child folders)
	 */
	public void setFolderId(long folderId) {
		// Requerying is skipped when the id is unchanged.
		if(folderId != this.folderId) {
			this.folderId = folderId;
			reloadCursor();
		}
	}
	
	/**
	 * load cursor into memory
	 */
	private void reloadCursor() {
		//close old cursor
		closeCursor();
		
		//where args
		String[] args = new String[]{String.valueOf(folderId)};
		
		//query all folders except the current one
		cursor = context.getContentResolver().query(
				BookmarkContract.BOOKMARKS_URI, BookmarkContract.BOOKMARKS_PROJECTION, "bookmark==1 AND is_folder == 1 AND _id <> ?", 
				args, "folder ASC, order_number ASC");
		// A failed query leaves the adapter with only the root row.
		if(cursor == null) {
			cursorValid = false;
			buildRows();
			notifyDataSetChanged();
			return;
		}
		
		cursorValid = true;
		contentObserver = new FolderContentObserver();
		dataObserver = new FolderDataObserver();
		// New observers are made for each cursor; closeCursor unregisters the old pair first.
		cursor.registerContentObserver(contentObserver);
		cursor.registerDataSetObserver(dataObserver);
		
		//build rows
		buildRows();
		//notify data changed
		notifyDataSetChanged();
	}
	
	public void refresh() {
		// Only requeries while the cursor is valid, so a closed or invalidated cursor is not
		// reopened by content changes.
		if(cursorValid) {
			reloadCursor();
			notifyDataSetChanged();
		}
	}	
	
	/**
	 * build rows
	 */
	public void buildRows() {
		// Row 0 is always the root entry (cursor position -1, depth 0), present even when the
		// query returns nothing.
		if(rows == null) {
			rows = new ArrayList<Row>();
		}
		
		rows.clear();
		//add root folder entry
		rows.add(new Row(-1, 0));
		if(cursorValid && (cursor != null)) {
			addRows(cursor, 0, 1, rows);
		}
	}
	
	/**
	 * add rows recursively
	 */
	private void addRows(Cursor cursor, int parent, int depth, ArrayList<Row> result) {
		// Scans the whole cursor once per visited folder, so the cost grows with folders times
		// tree nodes. Recursion stops past depth maxDepth, which also ends cycles in parent ids.
		ArrayList<ChildEntry> children = queryChildren(this.cursor, parent);
		if(depth <= maxDepth && children != null && children.size() > 0) {
			depth += 1;
			for(ChildEntry child: children) {
				// Each child's row sits directly before its subtree, giving depth-first order;
				// top-level folders get depth 1.
				result.add(new Row(child.position, depth - 1));
				addRows(cursor, child.id, depth, result);
			}
		}
	}
	
	/**
	 * returns children of parent which specified by parentId argument
	 */
	private ArrayList<ChildEntry> queryChildren(Cursor cursor, int parentId) {
		ArrayList<ChildEntry> result = null;
		
		if((cursor != null) && cursor.moveToFirst()) {
			result = new ArrayList<ChildEntry>();
			do {
				//column 0: folder id, column 5: parent id
				int id = cursor.getInt(0);
				int parent = cursor.getInt(5);
				if(parent == parentId) {
					ChildEntry entry = new ChildEntry();
					entry.id = id;
					entry.position = cursor.getPosition();
					result.add(entry);
				}
			} while(cursor.moveToNext());
		}
		
		return result;
	}
	
	/**
	 * close cursor
	 */
	public void closeCursor() {
		Logger.debug("folderadapter", "closeCursor");
		if(cursor != null) {
			// Observers are removed before close so callbacks from the closing cursor do not reach
			// this adapter.
			cursor.unregisterContentObserver(contentObserver);
			cursor.unregisterDataSetObserver(dataObserver);
			cursorValid = false;
			cursor.close();
			cursor = null;
		}
	}

	/**
	 * get item count
	 */
	@Override
	public int getCount() {
		return rows.size();
	}

	/**
	 * get item specified by position
	 */
	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	/**
	 * get item id
	 */
	@Override
	public long getItemId(int position) {
		
		long id = 0;

		Row row = (Row) getItem(position);
		// The root row has no cursor position and reports id 0.
		if(row.cursorPosition != -1) {
			cursor.moveToPosition(row.cursorPosition);			
			id = (long) cursor.getInt(0);
		}
			
		return id;
	}
	
	/**
	 * get folder name
	 */
	public String getFolderName(int position) {
		String filename;
		
		Row row = (Row) getItem(position);
		if(row.cursorPosition != -1) {
			cursor.moveToPosition(row.cursorPosition);
			filename = cursor.getString(4);
		} else {
			filename = context.getResources().getString(R.string.bookmark_root_folder);
		}
		
		return filename;
	}
	
	/**
	 * get folder depth
	 */
	public int getDepth(int position) {
		Row row = (Row) getItem(position);
		return row.depth;
	}

	/**
	 * get folder view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view; 
		
		if(convertView == null) {
			view = inflater.inflate(R.layout.list_item_t, parent, false);
		} else {
			view = convertView;
		}
		
		bindView(position, view);
		return view;
	}

	/**
	 * bind view
	 */
	private void bindView(int position, View view) {
		
		TextView textView = (TextView)view.findViewById(R.id.list_item_title);

		//adjust padding
		int depth = getDepth(position) ;
		// Indent is depth times icon width, capped at two thirds of the display width once that is
		// known; for example, depth 5 with a 48 px icon gives 240 px.
		int newPadding = depth * iconWidth;	
		if(this.maxIndent != 0)
			newPadding = Math.min(newPadding, (this.maxIndent * 2) / 3);
		
		textView.setPadding(newPadding, 0, 0, 0);
		textView.setText(getFolderName(position));
		textView.setTextColor(titleColor);
		
		// Compares against getItemId, so selecting id 0 checks the root row.
		Drawable right = selectedId == getItemId(position) ? checkedIcon : uncheckedIcon;
		
		textView.setCompoundDrawablesWithIntrinsicBounds(folderIcon, null, right, null);
	}
	
	/**
	 * set update swith
	 */
	public void setAllowUpdate(boolean b) {
		Logger.debug("folderadapter", "folder adpater setAllowUpdateAdapter b=" + b);
		this.allowUpdate = b;
	}
	
	
	private class FolderDataObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			Logger.debug("folderadapter", "dataset observer onChanged");
			// Any cursor change marks it valid again, even after an earlier invalidation.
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
	 * cursor content changeed listener
	 */
	private class FolderContentObserver extends ContentObserver {

		public FolderContentObserver() {
			// The Handler binds callbacks to the looper of the thread that builds the adapter.
			super(new Handler());
		}
		
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			Logger.debug("folderadapter", "folder adapter, onChange, selfchange=" + selfChange + ", allowUpdateAdapter=" + allowUpdate);
			// While updates are switched off, changes are dropped rather than queued, so call
			// refresh after switching back on.
			if(allowUpdate) {
				refresh();
			}
		}
	}
	
	private void updateMaxIndent(){
		// maxIndent stays 0 for a non-Activity context, which disables the indent cap.
		if( this.context instanceof Activity ) {
			WindowManager wm = ((Activity) this.context).getWindowManager();
			Display disp = wm.getDefaultDisplay();
			this.maxIndent = Browser.getDisplayWidth(disp);
		}
	}
	
	public void updateLayout() {
		updateMaxIndent();
		this.notifyDataSetChanged();
	}
	
	private class Row {
		int depth;
		int cursorPosition;
		
		Row(int pos, int dept) {
			cursorPosition = pos;
			depth = dept;
		}
	}
	
	/**
	 * used to record cursor position and folder id
	 */
	private class ChildEntry {
		int id;
		int position;
	}
}
