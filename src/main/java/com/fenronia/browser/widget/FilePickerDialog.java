/*
 * Shows a popup that lets the user pick a file or a folder. The popup holds a path label, a
 * new-folder button, and a list backed by FileListAdapter, which keeps the current directory and
 * selection. Clicking a folder or the up row asks the adapter to load another directory and
 * updates the label. Clicking a file only marks it selected. OK reports result 1 through
 * PickListener with the chosen path, or with null when nothing valid is picked, while the cancel
 * button or cancelling the popup reports 0 with null. Clicks that change directory are ignored
 * while the adapter is still listing. A second small popup creates a folder and then opens it.
 */
package com.fenronia.browser.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenronia.browser.Browser;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;

import java.io.File;

public class FilePickerDialog implements OnItemClickListener{
	
	/**
	 * These values are passed to FileListAdapter as its mode and checked there through isFilesOnly
	 * and isFoldersOnly.
	 */
	public static final int FILES_ONLY = 0;
	public static final int FOLDERS_ONLY = 1;
	
	public static interface PickListener{
		
		/**
		 * 用户选择回调
		 * @param result 0 为取消，1 为确定
		 * @param path 当result为1，返回路径，如果文件或文件夹不存在，返回null，否则不为null
		 */
		void onPicked(int result, String path);
	}
	
	/**
	 * Built once by createDialog from the constructor, then reused for every show.
	 */
	protected PopupDialog dialog;
	protected LinearLayout contentView;
	protected ListView listView;
	protected TextView pathView;
	protected ImageView newFolderButton;
	protected EditText folderNameInput;
	protected Context context;
	
	/**
	 * Built lazily on the first new-folder click and reused afterwards, along with
	 * folderNameInput.
	 */
	protected PopupDialog createFolderDialog;
	/**
	 * Included in isAnyDialogShowing and closed by dismiss along with the other popups.
	 */
	protected ProgressDialog2 optionsDialog;

	protected PickListener listener;
	protected FileListAdapter adapter;
	
	/**
	 * 
	 * @param context 上下文
	 * @param type 请参考 FILES_ONLY、FOLDERS_ONLY
	 * @param startPath 起始路径
	 */
	public FilePickerDialog(Context context, int type, String startPath){
		// All views and the first load start here. context must be an Activity, because
		// getDialogHeight casts it.
		this.context = context;
		createDialog(type, startPath);
	}
	
	private void createDialog(int type, String startPath){
		// The guard makes a second call a no-op, so views and the adapter are never rebuilt.
		if(null == dialog){
			// 以下为创建Dialog
			// Resources获取
			Resources resources = context.getResources();
			final DialogParams params = new DialogParams();
			
			// 标题
			params.title = titleFor(type);
			// 图标
			params.icon = getDialogIcon();
			// 自定义内容
			initContent(type, startPath);
			// contentView exists only after initContent above has run, so that call has to come
			// first.
			params.customView = contentView;
			params.customWidth = LayoutParams.MATCH_PARENT;
			params.customHeight = getDialogHeight();
			// 按钮
			params.leftText = resources.getString(R.string.ok);
			params.leftEnabled = true;
			params.leftListener = new OnClickListener(){
				@Override
				public void onClick(View view){
					// Clicks are acted on only while the button is visible.
					if(null != view && view.getVisibility() == View.VISIBLE){
						confirm();
					}
				}
			};
			params.rightText = resources.getString(R.string.cancel);
			params.rightEnabled = true;
			params.rightListener = new OnClickListener(){
				
				@Override
				public void onClick(View view) {
					if(null != view && view.getVisibility() == View.VISIBLE){
						cancel();
					}
				}
			};
			// Covers cancelling the popup itself, for example with the back key, and reports the
			// same 0 as the cancel button.
			params.cancelListener = new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(null != listener){
						listener.onPicked(0, null);
					}
				}
			};
			
			// 创建
			dialog = new PopupDialog(context, params){
				@Override
				protected void onConfigChanged(){
					super.onConfigChanged();
					// After a configuration change such as rotation, the display height and
					// therefore the popup height may differ, so the sizes are recomputed.
					resizeLayout();
				}
			};
		}
	}
	
	/**
	 * A type other than the two modes gives a null title.
	 */
	private CharSequence titleFor(int type) {
		String title = null;
		switch (type) {
		case FILES_ONLY:
			title = context.getString(R.string.file_picker_title);
			break;	
		case FOLDERS_ONLY:
			title = context.getString(R.string.folder_picker_title);
			break;
		}
		return title;
	}

	public Drawable getDialogIcon(){
		// 图标
		Drawable icon = context.getResources().getDrawable(R.drawable.popup_dialog_information);
		return icon;
	}

	private void initContent(int type, String startPath) {
		// The adapter must exist first, because the label below shows its currentPath. The
		// constructor's load sets currentPath synchronously, before any listing finishes.
		initAdapter(type, startPath);
		if(null == contentView){
			contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.file_picker_content, null);
			pathView = (TextView) contentView.findViewById(R.id.file_picker_content_title);
			// Truncating at the start keeps the deepest folder names visible.
			pathView.setEllipsize(TruncateAt.START);	
			pathView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (null == view || !(view instanceof TextView)) {
						return;
					}
					
					TextView tv = (TextView) view;
					TruncateAt ellipsize = tv.getEllipsize();
					// Each tap cycles the label's truncation START, then MARQUEE, then END, then
					// back to START.
					if (TruncateAt.END == ellipsize) {
						tv.setEllipsize(TruncateAt.START);
					} else if (TruncateAt.START == ellipsize) {
						tv.setEllipsize(TruncateAt.MARQUEE);
					} else if (TruncateAt.MARQUEE == ellipsize) {
						tv.setEllipsize(TruncateAt.END);
					}
				}
			});
			
			String startPathText = adapter.getCurrentPath();
			pathView.setText(startPathText);
			newFolderButton = (ImageView) contentView.findViewById(R.id.file_picker_content_img);
			newFolderButton.setImageResource(R.drawable.ic_file_picker_newfolder);
			newFolderButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (null == view || view.getVisibility() != View.VISIBLE) {
						return;
					}
					onNewFolderClick();
				}
			});
			listView = (ListView) contentView.findViewById(R.id.file_picker_content_list);
			listView.setOnItemClickListener(this);
			applyListStyle();
			// The list style is applied before the adapter is attached.
			listView.setAdapter(adapter);
		}
		
		// Runs on every call, although the views are created only once.
		if(FOLDERS_ONLY == type){
			// 要选文件夹，允许新建文件夹
			newFolderButton.setVisibility(View.VISIBLE);
		}else{
			// 只选择文件不允许新建文件夹
			newFolderButton.setVisibility(View.GONE);
		}
	}
	
	protected void initAdapter(int type, String startPath) {
		if (null == adapter) {
			// loadResources is called right away, before the list can draw any row, so rows never
			// use the zero defaults.
			adapter = new FileListAdapter(context, type, startPath);
			adapter.loadResources();
		}
	}

	public void setPickListener(PickListener listener){
		this.listener = listener;
	}
	
	/**
	 * 确认选择
	 */
	protected void confirm(){
		// The popup closes before the listener runs, so the listener sees it already dismissed.
		if(PopupDialog.isDialogShowing(dialog)){
			dialog.dismiss();
		}
		if(null != adapter && null != listener){
			String path = null;
			// In folder mode the result is the directory currently shown, whether or not anything
			// is selected.
			if(adapter.isFoldersOnly()){
				path = adapter.getCurrentPath();
			}else if(adapter.isFilesOnly()){
				if(-1 != adapter.getSelectedPosition()){
					int selectedPos = adapter.getSelectedPosition();
					FileItem item = (FileItem) adapter.getItem(selectedPos);
					String currentPath = adapter.getCurrentPath();
					// Only a file row counts. The path is built from the current directory and the
					// row's title, then checked again on disk, since the file may have gone since
					// listing.
					if(null != item && FileItem.FILE_ICON == item.type){
						// 文件
						File file = new File(currentPath, item.title);
						if(file.exists() && file.isFile()){
							path = file.getAbsolutePath();
						}
					}
				}
			}
			
			// Result is 1 even when path stayed null, such as in file mode with no file selected.
			listener.onPicked(1, path);
		}
	}
	
	/**
	 * Same outcome as cancelling the popup: it is dismissed and reports 0 with no path.
	 */
	private void cancel(){
		if(PopupDialog.isDialogShowing(dialog)){
			dialog.dismiss();
		}
		
		if(null != listener){
			listener.onPicked(0, null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(null != adapter){
			 
			// While loading, positions may refer to a list about to be replaced, so clicks are
			// dropped.
			if(adapter.isLoading()){
				Logger.warn("pickfile", "click on item when adapter is listing file, skip");
				return;
			}
			
			FileItem item = (FileItem) adapter.getItem(position);
			if(null != item){
				String currentPath = adapter.getCurrentPath();
				switch(item.type){
				case FileItem.NAV_UP_ICON:
					navigateUp();
					break;
				case FileItem.FILE_ICON:
				{
					// Selecting a file only moves the highlight; the redraw makes getView paint
					// the new row.
					adapter.setSelectedPosition(position);
					adapter.notifyDataSetChanged();
					break;
				}
				case FileItem.FOLDER_ICON:{
					// The folder is checked again on disk; if it has gone, neither the list nor
					// the label changes.
					File file = new File(currentPath, item.title);
					if (file.exists() && file.isDirectory()) {
						String newPath = file.getAbsolutePath();
						adapter.loadPath(newPath);
						pathView.setText(newPath);
					}
					break;
				}
				}
			}
		}
	}
	
	/**
	 * Ignored while loading, like item clicks, so the label can't drift from the adapter's path.
	 */
	protected void navigateUp(){
		if(null != adapter){
			if(adapter.isLoading()){
				Logger.warn("pickfile", "click on item when adapter is listing file, skip");
				return;
			}
			
			// 返回上级菜单
			String currentPath = adapter.getCurrentPath();
			File file = new File(currentPath);
			String parent = file.getParent();
			// File.getParent is null at the top, for example for "/", so navigation falls back to
			// the storage root.
			if (TextUtils.isEmpty(parent)) {
				// 向上级到底
				parent = BrowserSettings.EXTERNAL_STORAGE_PATH;
			}
			adapter.loadPath(parent);
			pathView.setText(parent);
		}
	}
	
	/**
	 * New folders are created under currentPath, which must not change while the dialog is open,
	 * so the request is refused during a load.
	 */
	private void onNewFolderClick(){
		if(null != adapter){
			// 新建文件夹
			if(adapter.isLoading()){
				Logger.warn("pickfile", "click on item when adapter is listing file, skip");
				return;
			}
			
			showCreateFolderDialog();
		}
	}
	
	/**
	 * Nothing is done until contentView is attached to the popup, which is why show calls this
	 * after dialog.show().
	 */
	private void resizeLayout(){
		if(null == contentView || null == contentView.getParent() 
				|| null == pathView || null == listView){
			return;
		}
		
		int customHeight = getDialogHeight();
		
		// Both the popup's container and contentView get the same height so they stay in step.
		View diagAllView = (View) contentView.getParent();
		LayoutParams dialogViewParams = diagAllView.getLayoutParams();
		dialogViewParams.height = customHeight;
		diagAllView.setLayoutParams(dialogViewParams);
		
		// 设置内容的布局
		LayoutParams customViewParams = contentView.getLayoutParams();
		customViewParams.height = customHeight;
		contentView.setLayoutParams(customViewParams);
		
		// 设置列表内容的高度	
		int titleHeight = pathView.getHeight();
		// The label's height is 0 before its first layout; then the list height is left alone.
		// Example: 960 minus a label of 80 gives a list of 880.
		if (titleHeight != 0) {
			int listHeight = customViewParams.height;
			listHeight -= titleHeight;
			LayoutParams listParams = listView.getLayoutParams();
			listParams.height = listHeight;
			listView.setLayoutParams(listParams);
		}
	}
	
	/**
	 * 外部请求某个模式，需要更新标题
	 */
	public void changeMode(int type, String startPath){
		// The title is replaced only when the mode actually changes.
		if(null != dialog && null != adapter){
			if(type != adapter.getMode()){
				// 改变类型了，改变标题
				dialog.setTitleText(titleFor(type));
			}
			// setMode is ignored during a load; the button and label below are still updated, and
			// the label shows whatever path the adapter holds.
			adapter.setMode(type, startPath);
			adapter.notifyDataSetChanged();
			newFolderButton.setVisibility(FOLDERS_ONLY == type ? View.VISIBLE : View.GONE);
			pathView.setText(adapter.getCurrentPath());
		}
	}

	/**
	 * 显示对话框
	 */
	public void show(){
		if(null != dialog && !dialog.isShowing()){
			if(null != newFolderButton){
				// The new-folder button is disabled while storage is unavailable, checked anew on
				// each show.
				newFolderButton.setEnabled(AppUtils.isSdCardAvailable(context));
			}
			
			// The layout is forced right after showing, once contentView has a parent.
			dialog.show();
			// 强制调正
			resizeLayout();
		}
	}
	
	/**
	 * 是否任何一个对话框在显示
	 */
	public boolean isAnyDialogShowing(){
		// True if any of the three popups is showing.
		return PopupDialog.isDialogShowing(createFolderDialog) || PopupDialog.isDialogShowing(optionsDialog)
				|| PopupDialog.isDialogShowing(dialog);
	}
	

	/**
	 * 隐藏对话框，并取消列表的加载任务
	 */
	public void dismiss(){
		// Loading is cancelled first, so the task can't replace items after the popups close.
		if(null != adapter){
			adapter.cancelLoading();
		}
		
		if(PopupDialog.isDialogShowing(createFolderDialog)){
			createFolderDialog.dismiss();
		}
		
		if(PopupDialog.isDialogShowing(optionsDialog)){
			optionsDialog.dismiss();
		}
		
		if(PopupDialog.isDialogShowing(dialog)){
			dialog.dismiss();
		}
	}
	
	// 设置列表样式
	private void applyListStyle() {
		if(null == listView){
			return;
		}
		
		final Resources resources = context.getResources();
		// The cache color hint matches the list background, so the list doesn't flash a different
		// color while scrolling.
		int cacheColorHint = resources.getColor(R.color.list_bg);
		Drawable divider = resources.getDrawable(R.drawable.di_base_content_list);
		listView.setBackgroundResource(R.color.list_bg);
		listView.setCacheColorHint(cacheColorHint);
		listView.setSelector(R.drawable.sl_base_content_list);
		listView.setDivider(divider);
	}
	
	/**
	 * 动态计算对话框的高度
	 */
	private int getDialogHeight(){
		// Example: a display height of 1920 gives a popup of 960.
		Activity activity = (Activity) context;
		WindowManager manager = activity.getWindowManager();
		Display display = manager.getDefaultDisplay();
		int height = Browser.getDisplayHeight(display);
		float heightPercent = 0.50f;
		return (int) (height * heightPercent);
	}
	
	private void showCreateFolderDialog(){
		// 新建文件夹
		if(null == folderNameInput){
			folderNameInput = new EditText(context);
		}
		
		if(null == createFolderDialog){
			Resources resources = context.getResources();
			final DialogParams params = new DialogParams();
			params.title = resources.getString(R.string.add_folder_mini);
			params.icon = resources.getDrawable(R.drawable.popup_dialog_information);
			params.customView = folderNameInput;
			params.customWidth = LayoutParams.MATCH_PARENT;
			params.customHeight = LayoutParams.WRAP_CONTENT;
			params.leftText = resources.getString(R.string.ok);
			params.leftEnabled = true;
			params.leftListener = new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The popup closes only when creation succeeded; on failure it stays open
					// showing the input's error.
					boolean done = createFolder();
					
					if(done && PopupDialog.isDialogShowing(createFolderDialog)){
						createFolderDialog.dismiss();
					}
				}
			};
			params.rightText = resources.getString(R.string.cancel);
			params.rightEnabled = true;
			params.rightListener = new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(PopupDialog.isDialogShowing(createFolderDialog)){
						createFolderDialog.dismiss();
					}
				}
			};
			
			params.showListener = new OnShowListener() {
				
				@Override
				public void onShow(DialogInterface dialog) {
					// 显示时弹出输入法
					if(null != context && null != folderNameInput){
						InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMgr.showSoftInput(folderNameInput, 0);
						folderNameInput.requestFocus();
					}
				}
			};
			createFolderDialog = new PopupDialog(context, params);
		}
		
		// Text and error from the previous use are cleared each time.
		folderNameInput.setText("");
		folderNameInput.setError(null);
		createFolderDialog.show();
	}

	/**
	 * 开始创建文件夹
	 * @return 成功为true，否则为false
	 */
	protected boolean createFolder() {
		boolean done = false;
		// Returns true without doing anything, so the caller just closes the popup.
		if(null == folderNameInput || null == adapter){
			return true;
		}
		
		final Resources resources = context.getResources();
		// 判断用户输入是否完整
		String text = folderNameInput.getText().toString();
		// Trimming means input of only spaces counts as empty.
		text = text.trim();
		
		if (TextUtils.isEmpty(text)) {
			folderNameInput
					.setError(resources.getString(R.string.folder_picker_empty_name));
		} else {
			String currentPath = adapter.getCurrentPath();
			File folder = new File(currentPath, text);
			// An existing folder gets its own error. A plain file with that name falls through to
			// mkdir, which fails and shows the invalid-name error.
			if (folder.exists() && folder.isDirectory()) {
				// 文件夹已经存在
				folderNameInput
						.setError(resources.getString(R.string.folder_already_exists));
			} else {
				// 尝试去创建文件夹
				if(AppUtils.isSdCardAvailable(context)){
					// mkdir creates one level only; names with several missing levels fail here.
					boolean succ = folder.mkdir();
					if (!succ) {
						// 创建失败
						folderNameInput
								.setError(resources
										.getString(R.string.folder_picker_invalid_name));
					} else {
						// 通知适配器刷新列表,刷新当前文件列表路径
						String newPath = folder.getAbsolutePath();
						// After creation the list opens the new, empty folder rather than
						// reloading its parent.
						adapter.loadPath(newPath);
						pathView.setText(newPath);
						done = true;
					}
					
				}else{
					folderNameInput.setError(resources.getString(R.string.download_sdcard_busy_dlg_title));
				}
			}
		}
		
		return done;
	}
	
	/**
	 * 设置dismiss事件的回调方法
	 */
	public void setOnDismissListener(OnDismissListener listener){
		// Has effect only once the dialog exists, which the constructor always ensures.
		if(null != dialog){
			dialog.setOnDismissListener(listener);
		}
	}
}
