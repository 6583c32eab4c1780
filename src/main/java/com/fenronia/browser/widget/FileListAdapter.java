/*
 * Lists one directory's entries for a ListView, with the listing done off the UI thread.
 * loadDirectory first resolves the requested path into currentPath, plus an optional file name to
 * highlight. It then starts a ListFilesTask: the background step calls listFiles, and the
 * post-execute step swaps in the new items and refreshes the list. While a task is pending or
 * running, further load requests are dropped, so currentPath, mode and items change only once per
 * load. getView draws each FileItem with an icon, padding and color chosen by its type, and
 * highlights selectedPosition.
 */
package com.fenronia.browser.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListAdapter extends BaseAdapter{
	protected LayoutInflater inflater;
	/**
	 * These five values are filled only by loadResources and stay 0 until it runs, so rows drawn
	 * earlier would get zero padding and fully transparent colors; FilePickerDialog calls it right
	 * after construction.
	 */
	private int itemPadding;
	private int textColorNormal;
	private int textColorSelected;
	private int textColorDisabled;
	private int highlightColor;
	
	// 上次选择的位置
	protected int selectedPosition;
	
	// 当前显示的路径
	protected String currentPath;
	
	// 当前列表
	protected ArrayList<FileItem> items;
	
	// 后台加载列表的任务
	protected AsyncTask<String, Void, ArrayList<FileItem>> loadTask;
	
	// 上下文
	protected Context context;
	// 列表显示的文件模式：FILES_ONLY 或 FOLDERS_ONLY
	private int mode;

	/**
	 * The first load starts here, so currentPath is already resolved when the constructor returns,
	 * while items arrive later from the task.
	 */
	public FileListAdapter(Context context, int mode, String startPath){
		this.context = context;
		this.mode = mode;
		inflater = LayoutInflater.from(context);
		loadDirectory(startPath);
	}
	
	/**
	 * 是否正在加载，已执行listFiles后返回false
	 */
	public boolean isLoading(){
		// PENDING counts as loading as well as RUNNING. An adapter whose loads never started a
		// task, such as when storage was unavailable, reports false.
		boolean isLoading;
		if(null != loadTask){
			Status status = loadTask.getStatus();
			isLoading = (Status.PENDING == status || Status.RUNNING==status);
		}else{
			isLoading = false;
		}
		
		return isLoading;
	}
	
	/**
	 *  在后台线程列出指定文件夹的文件
	 */
	public void loadPath(String directory){
		// Keeps the current mode and only changes the directory.
		setMode(mode, directory);
	}
	
	/**
	 * 在后台线程列出指定文件夹的文件
	 */
	public void setMode(int mode, String directory){
		// The whole request, including the new mode, is dropped while a load is running, and the
		// caller gets no signal that it was ignored.
		if(isLoading()){
			return;
		}
		this.mode = mode;
		loadDirectory(directory);
	}
	
	public int getMode(){
		return mode;
	}
	
	public boolean isFilesOnly(){
		return FilePickerDialog.FILES_ONLY == mode;
	}
	
	public boolean isFoldersOnly(){
		return FilePickerDialog.FOLDERS_ONLY == mode;
	}
	
	protected void loadDirectory(String directory) {
		// A second task would race the first to replace items and currentPath, so overlapping
		// requests are refused here.
		if(isLoading()){
			Logger.warn("localfilepicker", "try to build file data, existing async task is running");
			return;
		}
		
		// 重置状态
		selectedPosition = -1;
		// 判断SD卡可用
		if(!AppUtils.isSdCardAvailable(context)){
			// Without storage the list becomes a single greyed notice row and no task runs.
			// currentPath takes the requested value unresolved, which may be null.
			FileItem item = new FileItem();
			item.title = context.getString(R.string.download_sdcard_busy_dlg_title);
			item.type = FileItem.EMPTY_NOTIC;
			// items is still null on the constructor's first load.
			if(null == items){
				items = new ArrayList<FileItem>();
			}else{
				items.clear();;
			}
			items.add(item);
			this.currentPath = directory;
			notifyDataSetChanged();
			return;
		}
			
		String startFileName;
		// 解析出当前路径
		if(null == directory){
			// 无指定路径，直接从存储卡开始
			currentPath = BrowserSettings.EXTERNAL_STORAGE_PATH;
			startFileName = null;
		}else{
			// Example: for an existing file "/sdcard/a/b.txt", currentPath becomes "/sdcard/a" and
			// startFileName becomes "b.txt", so the file is highlighted once listed.
			File directoryFile = new File(directory);
			if(!directoryFile.exists()){
				// 指定路径不存在，从存储卡开始
				currentPath = BrowserSettings.EXTERNAL_STORAGE_PATH;
				startFileName = null;
			}else{
				if(directoryFile.isDirectory()){
					// 文件夹直接作为当前路径
					currentPath = directory;
					startFileName = null;
				} else if(directoryFile.isFile()){
					// 文件的父目录作为当前路径，记录文件名用于显示文件列表时高亮文件
					String parent = directoryFile.getParent();
					// getParent is null for a bare name with no directory part; the storage root
					// is used then.
					currentPath = parent == null ? BrowserSettings.EXTERNAL_STORAGE_PATH : parent;
					startFileName = directoryFile.getName();
				}else{
					// 既非文件也非文件夹，保留当前路径
					startFileName = null;
				}
			}
		}
		
		// 启动异步列表当前路径的任务
		loadTask = new ListFilesTask();
		
		// With pool support the pool executor is passed explicitly; otherwise execute uses the
		// platform's default executor.
		if(AppUtils.isThreadPoolSupported()){
			// 支持时使用线程池执行
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startFileName);
		}else{
			// 否则使用默认方式执行
			loadTask.execute(startFileName);
		}
	}
	
	
	/**
	 * As an inner class, both steps use the adapter's own fields: listFiles runs on a background
	 * thread and reads currentPath and mode, and applyResult runs on the UI thread and replaces
	 * items. A cancelled task does not reach onPostExecute, so the previous items stay.
	 */
	private class ListFilesTask extends AsyncTask<String, Void, ArrayList<FileItem>>{

		@Override
		protected ArrayList<FileItem> doInBackground(String... params) {
			return listInBackground(params);
		}

		@Override
		protected void onPostExecute(ArrayList<FileItem> result) {
			applyResult(result);
		}
		
		protected ArrayList<FileItem> listInBackground(String... params) {
			// loadDirectory always passes exactly one argument, which is null when there is no
			// file to highlight.
			String startFileName = params[0];
			Logger.debug("localfilepicker", "AsyncTask.doInBackground, list files, filename=" + startFileName);
			
			return listFiles(startFileName);
		}
		
		protected void applyResult(ArrayList<FileItem> result) {
			super.onPostExecute(result);
			items = result;
			// 更新到UI
			notifyDataSetChanged();
		}
	}
	
	/**
	 * 列出当前文件夹下的文件
	 * @param startFileName 需要高亮显示的文件名
	 * @return 当前文件夹下的文件列表，包括返回上级项
	 */
	private ArrayList<FileItem> listFiles(String startFileName) {
		Logger.debug("localfilepicker", "list files in disk");
		// A fresh list is built, so the adapter's current items stay untouched until applyResult
		// swaps them in.
		ArrayList<FileItem> result = new ArrayList<FileItem>();
	
		// 主目录不加上返回上级
		if (hasParent(currentPath)) {
			FileItem item = new FileItem();
			item.title = context.getString(R.string.folder_picker_upfolder);
			item.type = FileItem.NAV_UP_ICON;
			result.add(item);
		}
	
		// 列出当前文件夹下的文件
		File directory = new File(currentPath);
		// A missing or non-directory path yields at most the up row.
		if (!directory.exists() || !directory.isDirectory()) {
			return result;
		}
	
		// File.listFiles returns null when the directory can't be read.
		File[] dirListTmp = directory.listFiles();
		if (null == dirListTmp) {
			return result;
		}
	
		// Arrays.asList wraps the array, so the sort reorders it in place.
		List<File> dirList = Arrays.asList(dirListTmp);
		Collections.sort(dirList, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return compareFiles(lhs, rhs);
			}
	
			public int compareFiles(File lhs, File rhs) {
				// 目录排在文件前面
				if (lhs.isDirectory() && rhs.isFile()) {
					return -1;
				} else if (lhs.isFile() && rhs.isDirectory()) {
					return 1;
				} else {
					// 按字符顺序比较
					return lhs.getName().compareTo(rhs.getName());
				}
			}
		});
	
		for (File file : dirList) {
			File f = (File) file;
			// Skips entries removed between the listing and this check.
			if (f == null || !f.exists()) {
				continue;
			}
	
			FileItem item = new FileItem();;
			// Folders are listed in both modes; plain files only in FILES_ONLY mode.
			if (f.isDirectory()) {
				item.title = f.getName();
				item.type = FileItem.FOLDER_ICON;
				result.add(item);
			} else if (f.isFile() && mode == FilePickerDialog.FILES_ONLY) {
				String filename = f.getName();
				item.title = filename;
				item.type = FileItem.FILE_ICON;
				result.add(item);
				
				// 记录指定文件在列表中的位置，高亮显示
				if (!TextUtils.isEmpty(startFileName) && !TextUtils.isEmpty(filename)
						&& startFileName.equals(filename)) {
					// Example: with an up row at 0 and a folder at 1, a matching file added third
					// gives size 3, so selectedPosition is 2.
					selectedPosition = result.size() - 1;
				}
			}
		}
	
		return result;
	}
	
	/**
	 * The up row appears only when the parent exists, is a readable directory, and the path itself
	 * exists. An empty path or "/" (whose parent is null) gives false.
	 */
	private boolean hasParent(String directory){
		if(!TextUtils.isEmpty(directory)){
			File directoryFile = new File(directory);
			if(directoryFile.exists()){
				File parentFile = directoryFile.getParentFile();
				if(null != parentFile && parentFile.exists() && parentFile.isDirectory() && parentFile.canRead()){
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Returns true when no task was ever started. cancel(true) also interrupts the background
	 * thread, and items keep their last value.
	 */
	public boolean cancelLoading(){
		if(null != loadTask){
			return loadTask.cancel(true);
		}
		return true;
	}
	
	/**
	 * -1 means no row is selected. Each load that passes the loading check resets it, and it is
	 * set either by listFiles on a start-file match or by the picker when a file is clicked.
	 */
	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public String getCurrentPath() {
		return currentPath;
	}
	
	@Override
	public int getCount() {
		// items is null until the first load fills it.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they point to different entries after every reload.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every branch below resets background, icon, padding and color
		// rather than relying on the inflated defaults.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_t, parent, false);
		}
		
		// 设置背景
		if (position == selectedPosition) {
			convertView.setBackgroundColor(highlightColor);
		} else {
			// Clears a highlight left on a recycled row from another position.
			convertView.setBackgroundDrawable(null);
		}
		
		TextView title = (TextView) convertView.findViewById(R.id.list_item_title);
		// 先填充内容，根据类型显示前面的文件/文件夹图标
		FileItem item = items.get(position);
		String text = item.title;
		int iconType = item.type;
		
		title.setText(text);
		switch (iconType) {
		// The notice row has no icon, equal padding on all sides, and the disabled color.
		case FileItem.EMPTY_NOTIC:
			title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			title.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
			title.setTextColor(textColorDisabled);
			break;
		case FileItem.FILE_ICON:
			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file_picker_file, 0, 0, 0);
			title.setPadding(0, 0, itemPadding, 0);
			// Only the selected row gets the selected text color; the others are reset to normal.
			if(position == selectedPosition){
				title.setTextColor(textColorSelected);
			}else{
				title.setTextColor(textColorNormal);
			}
			break;
		// Like the other cases, this sets padding, so a recycled view does not keep whatever
		// padding it had before.
		case FileItem.FOLDER_ICON:
			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file_picker_folder, 0, 0, 0);
			title.setPadding(0, 0, itemPadding, 0);
			if(position == selectedPosition){
				title.setTextColor(textColorSelected);
			}else{
				title.setTextColor(textColorNormal);
			}
			break;
		case FileItem.NAV_UP_ICON:
			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file_picker_up, 0, 0, 0);
			title.setPadding(0, 0, itemPadding, 0);
			if(position == selectedPosition){
				title.setTextColor(textColorSelected);
			}else{
				title.setTextColor(textColorNormal);
			}
			break;
		}
		
		return convertView;
	}
	
	/**
	 * The dimension is read as a pixel offset, so fractional sizes are truncated.
	 */
	public void loadResources(){
		Resources resources = context.getResources();
		itemPadding = resources.getDimensionPixelOffset(R.dimen.list_item_padding_lr);
		textColorNormal = resources.getColor(R.color.list_item_title_dark);
		textColorSelected = resources.getColor(R.color.list_item_title_light);
		textColorDisabled = resources.getColor(R.color.list_item_title_dark_dis);
		highlightColor = resources.getColor(R.color.list_item_hl);
	}
	
}
