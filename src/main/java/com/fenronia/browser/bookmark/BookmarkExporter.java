/*
 * Exports the bookmark tree to an HTML file chosen by the user. startExport checks storage, then
 * shows a dialog where a folder and file name are entered; confirming validates the name, builds
 * the full path, asks before overwriting an existing file, and starts BackupTask. The task shows a
 * cancelable progress dialog, writes the tree through BookmarkManager on a background thread, then
 * reports the result with a toast and deletes the file on failure. The dialog view and its path
 * and name fields are inflated once and reused across openings, and exportTask is kept so the
 * progress dialog's cancel listener can stop the running task.
 */
package com.fenronia.browser.bookmark;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenronia.browser.DFBookmarksPage;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.FilePickerDialog;
import com.fenronia.browser.widget.ProgressParams;

import java.io.File;
import java.io.IOException;

/*
 * Bookmark exporter
 * (used to export bookmarks to specified file with html format)
 */
public class BookmarkExporter {
	
	//parent page
	private DFBookmarksPage page;
	
	//file path text view
	private TextView pathView;
	
	//file name edit view
	private EditText filenameView;
	
	//folder picker
	private FilePickerDialog folderPicker;
	
	//dialog view
	private View dialogView;
	
	//export mode
	private int exportMode;
	
	//async task
	private AsyncTask<String, Void, String> exportTask;
	
	/**
	 * Constructor
	 */
	public BookmarkExporter(DFBookmarksPage page) {
		this.page = page;
	}
	
	/**
	 * start export 
	 */
	public void startExport() {
		
		// When the storage check fails only an informational popup is shown, and no export dialog
		// or task is created.
		if(AppUtils.isSdcardAvailable(page)) {
			showExportDialog();
		} else {
			DialogParams sdcardAccess = buildNoSdcardDialog();
			page.showPopup(null, sdcardAccess);
		}
		
	}
	
	/**
	 * build export parameters
	 */
	private DialogParams buildExportDialog() {
		DialogParams params = new DialogParams();
		Resources resources = page.getResources();
		
		params.title = resources.getString(R.string.export_title);
		
		//content
		initLayout();
		
		//buttons
		params.icon = resources.getDrawable(R.drawable.popup_dialog_question);
		params.customView = dialogView;
		params.customWidth = -1;
		params.customHeight = -2;
		params.leftText = resources.getString(R.string.ok);
		params.leftListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isFilenameValid()) {
					
					// Closes the export dialog before either the overwrite popup or the backup
					// task's progress dialog is shown.
					page.dismissPopup((String)null);
					
					// Also creates the target folder if missing, so the exists check below tests
					// the final path, e.g. folder "/sdcard/bm" and name "my" give
					// "/sdcard/bm/my.html".
					String exportFile = getExportFilePath();
					
					// Only mode 0 is ever assigned in this class, by showExportDialog; any other
					// value would close the dialog without exporting.
					switch(exportMode) {
					case 0:
						
						if(new File(exportFile).exists()) {
							//shows override dialog
							DialogParams override = buildOverwriteDialog();
							page.showPopup(null, override);
						} else {
							startBackupTask(exportFile);
						}
						
						break;
						
					default:
						break;
					}
					
				} else {
					// On an invalid name the dialog stays open and the error is shown on the name
					// field.
					showFilenameError(R.string.export_error_message);
				}
				
			}
		};
		params.leftEnabled = true;
		params.rightText = resources.getString(R.string.cancel);
		params.rightListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				page.dismissPopup((String) null);
			}
		};
		params.rightEnabled = true;
		
		return params;
	}
	
	
	/**
	 * shows export dialog
	 */
	private void showExportDialog() {
		//set export mode
		exportMode = 0;
		
		//update folder
		DialogParams export = buildExportDialog();
		// Resets the reused path view to the stored bookmarks folder, discarding any folder picked
		// during an earlier opening.
		pathView.setText(BrowserSettings.getBookmarksPath());
		
		//shows dialog with params, if visibile,request focus
		if(page.showPopup(null, export)) {
			// Focus is requested only when showPopup reports that the dialog was shown.
			pathView.requestFocus();
		}
		
	}
	
	/**
	 * build override dialog parameters
	 */
	private DialogParams buildOverwriteDialog() {
		Resources resources = page.getResources();
		DialogParams params = new DialogParams();
		params.icon = resources.getDrawable(R.drawable.popup_dialog_question);
		params.title = resources.getString(R.string.export_override_title);
		params.message = resources.getString(R.string.export_override_desc);
		params.leftEnabled = true;
		params.leftText = resources.getString(R.string.ok);
		params.rightEnabled = true;
		params.rightText = resources.getString(R.string.cancel);
		
		//button clicks: 0 overwrites, 2 goes back to the export dialog
		params.buttonClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0) {
					// Recomputes the path from the export dialog's fields, which still hold the
					// values confirmed before this popup appeared.
					startBackupTask(getExportFilePath());
				} else if(2 == which) {
					//back to export dialog
					DialogParams export = buildExportDialog();
					page.showPopup(null, export);
				}
			}
		};
		
		return params;
	}
	
	/**
	 * build no sdcard dialog parameters
	 */
	private DialogParams buildNoSdcardDialog() {
		
		Resources resources = page.getResources();
		DialogParams params = new DialogParams();
		
		params.icon = resources.getDrawable(R.drawable.popup_dialog_information);
		params.title = resources.getString(R.string.download_no_sdcard_dlg_title);
		params.message = resources.getString(R.string.import_export_sdcard_unavailable);
		params.leftText = resources.getString(R.string.ok);
		params.leftEnabled = true;
		
		return params;
	}
	
	
	/**
	 * init layout parameters
	 */
	private void initLayout() {
		// Inflation and listener setup happen only once; later calls skip this block and just
		// refresh the file name.
		if(dialogView == null) {
			LayoutInflater inflater = (LayoutInflater) page.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialogView = inflater.inflate(R.layout.bookmark_backup, null, false);
			
			//export path
			pathView = (TextView) dialogView.findViewById(R.id.bookmark_export_saving_path);
			pathView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The stored bookmarks folder is created before the picker opens, although the
					// picker starts from whatever path text pathView currently shows.
					if(v != null && v.getVisibility() == View.VISIBLE) {
						String path = BrowserSettings.getBookmarksPath();
						File dir = new File(path);
						
						//if not exists or is not directory, creates it
						if(!dir.exists() || !dir.isDirectory()) {
							dir.mkdirs();
						}	
						
						showFolderPicker();
					}
				}
				
			});
			pathView.setText(BrowserSettings.getBookmarksPath());
			
			//export filename
			filenameView = (EditText) dialogView.findViewById(R.id.bookmark_export_filename);
			
			//disable input suggestions
			if(AppUtils.isHoneycombOrLater()) {				
				// Adds the no-suggestions flag to the existing input type bits instead of
				// replacing them.
				int inputType = filenameView.getInputType();
				inputType = inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				filenameView.setInputType(inputType);	
			}
			
			filenameView.setSelectAllOnFocus(true);
			//adjust selection after get focus
			filenameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(v != null && v instanceof EditText && hasFocus) {
						EditText editText = (EditText) v;
						String text = editText.getText().toString().trim();
						int pos = -1;
						if(!TextUtils.isEmpty(text)) {
							// Narrows the select-all to the base name before the last dot, e.g.
							// "bookmarks.html" selects positions 0 to 9 ("bookmarks"); text with
							// no dot is selected entirely.
							pos = text.lastIndexOf('.');	
							if(-1 == pos) {
								pos = text.length();
							}
													
							editText.setSelected(true);					
							editText.setSelection(0, pos);
						}
					}
				}						
			});
		}
		
		
		
		// Runs on every build, so each opening of the dialog starts from the stored default export
		// name.
		updateFilename();
	}
	
	/**
	 * update filename in filneView
	 */
	private void updateFilename() {
		if(filenameView != null) {
			String filename = BrowserSettings.getBookmarkExportName();
			applyFilename(filenameView, filename);
		}
	}
	
	/**
	 * show folder picker dialog
	 */
	private void showFolderPicker() {
		if(pathView != null) {
			CharSequence path = pathView.getText();
			
			switch(exportMode) {
			case 0:
				// Request code 1 pairs this picker with the listener below, which ignores results
				// carrying any other code.
				folderPicker = new FilePickerDialog(page, 1, path.toString());
				folderPicker.setPickListener(new FilePickerDialog.PickListener() {

					@Override
					public void onPicked(int requestCode, String filePath) {
						if(1 == requestCode) {
							pathView.setText(filePath);
						}
					}
					
				});
				folderPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Clearing the reference lets dismissFolderPicker do nothing once the
						// picker has closed.
						folderPicker = null;
					}
				});
				
				folderPicker.show();
				
				break;
			default:
				break;
			}
			
		}
	}
	
	
	/**
	 * start backup task 
	 */
	private void startBackupTask(String exportFile) {
		Logger.debug("backup", "create async task for backup bookmarks to local disk");
		// Each export creates a new task and replaces exportTask, so the progress dialog's cancel
		// listener always targets the latest one.
		exportTask = new BackupTask();
		
		if(AppUtils.isHoneycombOrLater()) {			
			// From Honeycomb on, plain execute runs tasks one at a time on a serial executor, so
			// the thread pool executor is requested explicitly.
			exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, exportFile);	
		} else {
			exportTask.execute(exportFile);
		}
	}
	
	/**
	 * backup bookmark task(async)
	 */
	private class BackupTask extends AsyncTask<String, Void, String> {
		
		//target file path of this task
		private String targetFile;
		
		@Override
		protected String doInBackground(String... params) {
			return backupInBackground(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			onBackupFinished(result);
		}

		/**
		 * background work
		 */
		protected String backupInBackground(String... args) {
			//backup file path
			String bookmarkFile = args[0];
			// Stored before the write so onBackupFinished can still delete the file when
			// backupBookmarks returns null.
			targetFile = bookmarkFile;
			return backupBookmarks(page, bookmarkFile);
		}
		
		/**
		 * post stuff after export finished
		 */
		protected void onBackupFinished(String bookmarkFile) {
			
			super.onPostExecute(bookmarkFile);
			
			//dismiss progress dialog
			page.dismissProgress((String) null);
			
			//show result
			if(!TextUtils.isEmpty(bookmarkFile)) {
				//ok, show message
				Logger.debug("backup", "backup bookmark ok");
				
				// The success message is formatted with the full path of the written file.
				String tpl = page.getResources().getString(R.string.export_success_notif,
						bookmarkFile);
				page.showToast((String) null, tpl);
			} else {
				//failed, delete file
				Logger.debug("backup", "backup bookmark failed, remove file, result=" + bookmarkFile);
				// Uses the path the task was started with, since backupBookmarks returns null on failure.
				if(targetFile != null) {
					File file = new File(targetFile);
					if(file.exists()) {
						file.delete();
					}
				}
				
				//show failure message
				String failureNotif = page.getResources().getString(R.string.export_failure_notif);
				page.showToast((String) null, failureNotif);
			}
		}
		
		/**
		 * before execution
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the progress dialog is visible for
			// the whole write.
			showProgressDialog();
		}
	}
	
	/**
	 * show progress dialog
	 */
	private void showProgressDialog() {
		
		ProgressParams params = new ProgressParams();
		params.cancelable = true;
		params.message = page.getString(R.string.exporting);
		params.cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(exportTask != null) {
					Logger.debug("backup", "cancel async task, status=" + exportTask.getStatus());
					
					// With true the background thread may be interrupted, and a cancelled
					// AsyncTask calls onCancelled instead of onPostExecute, so onBackupFinished
					// does not run in that case.
					boolean result = exportTask.cancel(true);
					
					Logger.debug("backup", "cancel async task, result=" + result);
					
					// cancel returns false when the task has already completed or was cancelled
					// before, and then no toast is shown.
					if(result) {
						page.showToast(null, page.getString(R.string.async_task_cancelled));
					}
				}
			}
		};
		
		page.showProgress(null, params);
	}
	
	/**
	 * backup bookmarks to the given file, returns the file path or null on failure
	 */
	public static String backupBookmarks(Context context, String filename) {
		// Static and context-based, so it can run on the background thread; it reads the whole
		// bookmark tree from the content resolver before writing.
		BookmarkFolder root = BookmarkManager.createStructureFromDb(context.getContentResolver(), null);
		String path = null;
		
		try {
			boolean result = BookmarkManager.saveBookmarksToFile(root, filename);
			// Both a false result and an IOException leave path null, which callers treat as
			// failure.
			if(result) {
				path = filename;
			}	
		} catch (IOException e) {
			Logger.error("backup", "save bookmark failed, IOException", e);
		}

		return path;
	}
	
	/**
	 * get backup directory
	 */
	private String getExportDirectory() {
		String dir = "";
		
		// Falls back to the stored bookmarks folder when the view does not exist yet or holds only
		// whitespace.
		if((pathView == null) || TextUtils.isEmpty(pathView.getText().toString().trim())) {
			dir = BrowserSettings.getBookmarksPath();
		} else {
			dir = pathView.getText().toString().trim();
		}
		
		//create directory
		File f = new File(dir);
		if(!f.exists() || !f.isDirectory()) {
			// A failed mkdirs is only logged; the directory string is still returned and used for
			// the path.
			boolean result = f.mkdirs();
			if(result == false) {
				Logger.error("backup", "create dir failed, dir=" + dir);
			}
		}
		
		return dir;
	}
	
	/**
	 * get backup filename
	 */
	private String getExportFilePath() {
		StringBuilder pathBuilder = new StringBuilder();
		
		//get directory
		String path = getExportDirectory();
		//get file name
		String filename = filenameView.getText().toString().trim();
		
		pathBuilder.append(path);
		// Adds a separator only when missing, e.g. "/sdcard/" with "a" gives "/sdcard/a.html", not
		// "/sdcard//a.html".
		if(!path.endsWith("/")) {
			pathBuilder.append('/');
		}
		pathBuilder.append(filename);
		// Case-insensitive: "List.HTML" is kept as is, "list" becomes "list.html", and "list.htm"
		// becomes "list.htm.html".
		if(!filename.toLowerCase().endsWith(".html")) {
			pathBuilder.append(".html");
		}
		
		return pathBuilder.toString();
	}
	
	/**
	 * check if filename which user entered is valid
	 */
	private boolean isFilenameValid() {
		String filename = filenameView.getText().toString().trim();
		// Rejects a blank name and a name that is only the extension in any letter case, such as
		// ".HTML", since either would leave no base name.
		if(filename.length() == 0 || filename.toLowerCase().equals(".html")) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * shows filename error
	 */
	private void showFilenameError(int errorStrId) {
		Resources res = page.getResources();
		String tpl = res.getString(R.string.export_error_message);
		if(filenameView != null) {
			filenameView.setError(tpl);
		}
	}
	
	/**
	 * apply filename to view
	 */
	private void applyFilename(EditText view, String filename) {
		view.setText(filename);
		
		// Clears an earlier error only when the new name is valid, so an invalid default keeps any
		// error already shown.
		if(isFilenameValid()) {
			view.setError(null);
		}
		
	}
	
	/**
	 * dismiss open folder picker
	 */
	public void dismissFolderPicker() {
		// Does nothing when no picker is open, because the picker's dismiss listener resets
		// folderPicker to null.
		if(folderPicker != null) {
			folderPicker.dismiss();
		}
	}
	
}
