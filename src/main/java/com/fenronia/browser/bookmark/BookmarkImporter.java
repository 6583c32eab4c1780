/*
 * Imports bookmarks from a file the user picks, on behalf of a bookmarks page. startImport first
 * checks that an SD card is available and otherwise shows an alert. If a card is available, a file
 * picker opens at the configured bookmarks folder, and a confirmed, existing file starts an
 * ImportTask. The task shows a cancellable progress dialog, then parses and imports the file on a
 * background thread through importBookmarksFromFile, and finally reports success, failure or
 * cancellation with a toast and resets the bookmark view.
 */
package com.fenronia.browser.bookmark;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;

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

public class BookmarkImporter {
	/**
	 * Set when the picker is shown and cleared by its dismiss listener, so dismissDialog acts only
	 * on a picker that is still open.
	 */
	private FilePickerDialog dialog;
	private DFBookmarksPage page;
	/**
	 * The most recently started task, kept so the progress dialog's cancel listener can cancel it.
	 */
	private AsyncTask<String, Void, Boolean> importTask;

	public BookmarkImporter(DFBookmarksPage bookmarkPage) {
		page = bookmarkPage;
	}

	public void startImport() {
		if (AppUtils.isSdCardAvailable(page)) {
			showFileChooser();
		} else
			page.showPopup(null, buildNoSdCardAlert());
	}

	private DialogParams buildNoSdCardAlert() {
		DialogParams params = new DialogParams();
		Resources res = page.getResources();
		params.icon = res
				.getDrawable(R.drawable.popup_dialog_information);
		params.title = res.getString(R.string.download_no_sdcard_dlg_title);
		params.message = res
				.getString(R.string.import_export_sdcard_unavailable);
		params.leftText = res.getString(R.string.ok);
		params.leftEnabled = true;
		return params;
	}

	private void showFileChooser() {
		final String initialPath = BrowserSettings.getBookmarksPath();
		File initialDir = new File(initialPath);
		// Creates the bookmarks folder and any missing parents so the picker has a directory to
		// open. The result of mkdirs is not checked.
		if (!initialDir.exists() || !initialDir.isDirectory())
			initialDir.mkdirs();
		dialog = new FilePickerDialog(page, 0, initialPath);
		dialog.setPickListener(new FilePickerDialog.PickListener() {
			@Override
			public void onPicked(int which, String filePath) {
				// 1 means the user confirmed a file
				if (1 == which) {
					// An empty path and a path that is not an existing regular file both end in
					// the same failure toast, and neither starts a task.
					if (TextUtils.isEmpty(filePath)) {
						page.showToast(null,
								page.getString(R.string.import_failure_notif));
					} else {
						File history = new File(filePath);
						if (history.exists() && history.isFile()) {
							importTask = new ImportTask();
							// From Honeycomb on, execute runs tasks one after another, so the
							// thread pool executor is chosen explicitly there.
							if (AppUtils.hasHoneycomb())
								importTask.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										filePath);
							else
								importTask.execute(filePath);
						} else
							page.showToast(null, page
									.getString(R.string.import_failure_notif));
					}
				}
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				BookmarkImporter.this.dialog = null;
			}
		});
		dialog.show();
	}

	private void showProgress() {
		ProgressParams params = new ProgressParams();
		// When the user cancels, onCancel calls cancel(true), which may interrupt the background
		// thread.
		params.cancelable = true;
		params.message = page.getString(R.string.importing);
		params.cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (null != importTask) {
					Logger.info("restore",
							"cancel async task, status=" + importTask.getStatus());
					importTask.cancel(true);
				}
			}
		};
		page.showProgress(null, params);
	}

	/**
	 * Returns true only when the file parses to a non-null root node and
	 * BookmarkManager.importBookmarks reports success. Any IOException, OutOfMemoryError or other
	 * Exception is logged and yields false, so callers see a single failure outcome.
	 */
	public static boolean importBookmarksFromFile(Context context, String path,
			AsyncTaskHandle asyncHandler) {
		boolean result = false;
		try {
			BookmarkNode bookmarks = BookmarkManager.loadFromFile(path);
			// A null root from loadFromFile leaves result false without attempting an import.
			if (null != bookmarks) {
				result = BookmarkManager.importBookmarks(context,
						context.getContentResolver(), bookmarks, asyncHandler);
			}
		} catch (IOException e) {
			Logger.error("restore", "import bookmark from local file failed", e);
		} catch (OutOfMemoryError e) {
			Logger.error("restore", "out of memory error", e);
		} catch (Exception e) {
			Logger.error("restore", "import bookmark fail", e);
		}
		return result;
	}

	public void dismissDialog() {
		if (null != dialog)
			dialog.dismiss();
	}

	private class ImportTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			return runImport(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}

		protected Boolean runImport(String... params) {
			final String path = params[0];
			// Passes this task to the import through a handle.
			AsyncTaskHandle asyncHandler = new AsyncTaskHandle(this);
			return importBookmarksFromFile(page, path, asyncHandler);
		}

		protected void showResult(Boolean result) {
			// onPostExecute is not called after cancel, so the result message and resetBookmarkView here
			// run only for an import that finished uncancelled.
			super.onPostExecute(result);
			// Closes the progress dialog that onPreExecute opened.
			page.dismissProgress((String) null);
			String message = result ? page
					.getString(R.string.import_success_notif) : page
					.getString(R.string.import_failure_notif);
			page.showToast(null, message);
			page.resetBookmarkView();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			page.showToast(null, page
					.getString(R.string.async_task_cancelled));
			// reset to root when task cancelled.
			page.resetBookmarkView();
		}
	}
}
