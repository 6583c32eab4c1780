/*
 * Shows download records from the downloads content provider in a two-group expandable list and
 * turns taps, context-menu choices and dialog buttons into provider updates, file renames and
 * deletions. A CursorLoader with id 0 feeds the adapter. Each reload decides which group is
 * expanded, and the first load after attach also starts the native ad requests. User actions build
 * DialogParams that the host DFDownloadPage shows, and the dialog callbacks call the pause,
 * resume, retry, rename or delete helpers. Renames and deletions run on AsyncTasks that show a
 * cancelable progress dialog through the page, while deleteIds and deleteWithFile carry the
 * pending delete choice from the dialogs to doClearDownloads.
 */
package com.fenronia.browser.download;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenronia.browser.Browser;
import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.DFDownloadPage;
import com.fenronia.browser.R;
import com.fenronia.browser.ads.NativeAdManager;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.ProgressParams;
import com.facebook.ads.NativeAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ExpandableListView.OnChildClickListener, Browser.ProStateListener {
	/**
	 * Other methods read these columns by index: 1 is the file path, 2 the title, 3 the status, 6
	 * the MIME type, 7 the control value and 10 the byte_range value. Inserting or reordering
	 * columns shifts every getInt and getString call in onChildClick, onCreateContextMenu and
	 * onContextItemSelected.
	 */
	static final String[] PROJECTION = new String[] { "_id", "_data", "title", "status", "current_bytes", "total_bytes", "mimetype", "control", "lastmod", "download_speed", "byte_range" };

	/**
	 * Every dialog, toast, content resolver call and page switch goes through this host page.
	 */
	private DFDownloadPage downloadPage;
	private ExpandableListView listView;
	private DownloadListAdapter adapter;

	/**
	 * IDs to remove when the delete dialog is confirmed. clearDownloaded replaces the list and
	 * confirmDelete refills it, and DeleteDownloadsTask copies it so later changes don't reach a
	 * running task.
	 */
	private ArrayList<Long> deleteIds = new ArrayList();
	/**
	 * Whether completed downloads also lose their file. It is reset to false whenever the checkbox
	 * dialog opens, toggled by its checkbox, and forced true for the dialog without a checkbox.
	 */
	private boolean deleteWithFile;

	/**
	 * True from onAttach until the first load finishes; onLoadFinished uses it to run the initial
	 * group selection and ad setup once per attach.
	 */
	private boolean attached;
	/**
	 * Created lazily by initAdHelper on the first finished load and cleared in onDestroy, so it is
	 * null until a load finishes.
	 */
	private NativeAdManager adManager;

	@Override
	public void onAttach(Activity activity) {
		Logger.debug("downloadfragment", "DownloadsFragment.onAttach");
		super.onAttach(activity);
		this.attached = true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		Logger.debug("downloadfragment", "DownloadsFragment.onCreate");
		super.onCreate(bundle);
		// The cast throws ClassCastException unless the host activity is a DFDownloadPage; the
		// page is then given this fragment's tag.
		this.downloadPage = ((DFDownloadPage) getActivity());
		this.downloadPage.setDownloadFragmentTag(getTag());
		// Registered here and removed in onDestroy, so pro-state changes reach onProStateChanged
		// for the fragment's whole created lifetime.
		Browser.addProStateListener(this);
	}

	/**
	 * Only the first call has any effect: once adManager exists, later loads never request ads
	 * again. The section expanded on the first load gets delay 0 and the other gets 2000, as
	 * passed by onLoadFinished.
	 */
	private void initAdHelper(int downloadingDelay, int finishedDelay) {
		if (this.adManager == null) {
			this.adManager = new NativeAdManager(this.downloadPage, false);
			this.adManager.requestDownload1Ad(downloadingDelay);
			this.adManager.requestDownload2Ad(finishedDelay);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug("downloadfragment", "DownloadsFragment.onCreateView");
		// The list is built in code rather than inflated; listView and adapter stay null until
		// onViewCreated and are null again after onDestroyView.
		this.listView = new ExpandableListView(this.downloadPage);
		return this.listView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logger.debug("downloadfragment", "DownloadsFragment.onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		// Registering this fragment as the context-menu listener routes long presses to
		// onCreateContextMenu here.
		this.listView.setOnChildClickListener(this);
		this.listView.setOnCreateContextMenuListener(this);
		this.adapter = new DownloadListAdapter(this.downloadPage);
		this.listView.setAdapter(this.adapter);
		// The theme is applied after the adapter is set, so applyThemeViews reaches both the list
		// and the adapter.
		applyTheme(ThemeManager.getInstance().getCurrentTheme());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.debug("downloadfragment", "DownloadsFragment.onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// Started here, after onCreate has set downloadPage, because onCreateLoader builds the
		// loader with that page as its context.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroyView() {
		Logger.debug("downloadfragment", "DownloadsFragment.onDestroyView");
		super.onDestroyView();
		// Listeners and the adapter are unhooked, then the cursor is released and loader 0
		// destroyed. After this, onLoadFinished and onLoaderReset find a null adapter and update
		// nothing.
		this.listView.setOnChildClickListener(null);
		this.listView.setOnCreateContextMenuListener(null);
		this.listView.setAdapter((DownloadListAdapter) null);
		this.listView = null;
		this.adapter.changeCursor(null);
		this.adapter = null;
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public void onDestroy() {
		Logger.debug("downloadfragment", "DownloadsFragment.onDestroy");
		super.onDestroy();
		Browser.removeProStateListener(this);
		// Releases any ads the manager holds; the manager is null when no load ever finished.
		if (this.adManager != null) {
			this.adManager.clearAllAds();
			this.adManager = null;
		}
	}

	@Override
	public void onDetach() {
		Logger.debug("downloadfragment", "DownloadsFragment.onDetach");
		super.onDetach();
		this.attached = false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Logger.debug("downloadfragment", "DownloadsFragment.onCreateLoader");
		// Only loader id 0 is known; any other id yields null.
		Loader<Cursor> loader = null;
		switch (id) {
		case 0:
			loader = new DownloadsCursorLoader(this.downloadPage);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Logger.debug("downloadfragment", "DownloadsFragment.onLoadFinished, cursor=" + cursor);
		switch (loader.getId()) {
		case 0:
			if (this.adapter != null && this.listView != null) {
				// Sampled before changeCursor, so it reflects the previous cursor;
				// needSwitchToDownloaded records whether group 1 was collapsed before the update.
				boolean isDownloading = this.adapter.hasDownloading();
				boolean needSwitchToDownloaded = !this.listView.isGroupExpanded(1);
				this.adapter.changeCursor(cursor);
				// The first load after attach picks the expanded group from the new data and
				// starts ads. Downloading tasks, or an empty list, expand group 0 with ad delays 0
				// and 2000. Finished-only data expands group 1 with delays 2000 and 0.
				if (this.attached) {
					this.attached = false;
					if (this.adapter.hasDownloading()) {
						setSectionExpanded(this.listView, true);
						initAdHelper(0, 2000);
					} else if (this.adapter.hasFinished()) {
						setSectionExpanded(this.listView, false);
						initAdHelper(2000, 0);
					} else {
						setSectionExpanded(this.listView, true);
						initAdHelper(0, 2000);
					}
				} else {
					boolean hasDownloading = this.adapter.hasDownloading();
					boolean hasFinished = this.adapter.hasFinished();
					// Later loads switch groups only when the last running task just ended. For
					// example, the old cursor had a running task, the new one has none but has
					// finished items, and group 1 was collapsed, so group 1 opens and group 0
					// closes. If group 1 was already open, nothing changes.
					if ((isDownloading) && (!hasDownloading) && (hasFinished) && (needSwitchToDownloaded)) {
						setSectionExpanded(this.listView, false);
					}
				}
			}
			// Called on every load, even when the view is gone and adapter is null.
			this.downloadPage.refreshToolbarButtons();
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Logger.debug("downloadfragment", "DownloadsFragment.onLoaderReset");
		switch (loader.getId()) {
		case 0:
			// Drops the adapter's cursor when the loader resets; skipped once onDestroyView has
			// cleared adapter.
			if (this.adapter != null)
				this.adapter.changeCursor(null);
			break;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int group, int child, long id) {
		Logger.debug("downloadfragment", "onChildClick, group=" + group + ", child=" + child + ", id=" + id);
		if (this.adapter != null) {
			// Children the adapter does not report as download tasks are ignored, but the click is
			// still consumed.
			if (!this.adapter.isDownloadChild(group, child)) {
				Logger.debug("downloadfragment", "child is not a download task, skip");
			} else {
				Cursor cursor = (Cursor) this.adapter.getChild(group, child);
				if (null == cursor) {
					Logger.error("downloadfragment", "child clicked, cursor is null, skip");
				} else {
					int status = cursor.getInt(3);
					int control = cursor.getInt(7);
					String title = cursor.getString(2);
					String fname = cursor.getString(1);
					// The checks run in a fixed order. A resumable control value wins over status,
					// so such a record resumes even if its status is failed. Otherwise finished
					// records are marked and opened, failed ones prompt a retry, and anything else
					// goes through confirmPause.
					if (DownloadStatus.downloads.isControlResumable(control)) {
						resumeDownload(id, control, status, cursor.getString(1));
					} else if (DownloadStatus.downloads.isFinished(status)) {
						// Writes visibility 0 for complete records before opening the file.
						setRecordVisible(id, status);
						openDownload(status, cursor.getString(1), cursor.getString(6));
					} else if (DownloadStatus.downloads.isFailed(status)) {
						confirmRetry(id, status, title, fname);
					} else {
						confirmPause(id, control, cursor.getInt(10));
					}
				}
			}
		}
		// Always returns true, so the list never does its own child-click handling.
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		ExpandableListView.ExpandableListContextMenuInfo mi = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int group = ExpandableListView.getPackedPositionGroup(mi.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(mi.packedPosition);
		// A child position of -1 means the long press was on a group header, which gets no
		// download menu.
		if (-1 == child) {
			super.onCreateContextMenu(menu, view, menuInfo);
		} else {
			Logger.debug("downloadfragment", "create context menu, group=" + group + ", child=" + child);
			DownloadListAdapter adapter = (DownloadListAdapter) ((ExpandableListView) view).getExpandableListAdapter();
			if (adapter.isDownloadChild(group, child)) {
				Cursor cursor = (Cursor) adapter.getChild(group, child);
				if (cursor != null) {
					// The DOWNLOADED_MENU group is shown only for a finished record whose control
					// is not resumable. Resumable, failed and other records hide it, with the same
					// precedence as onChildClick.
					this.downloadPage.getMenuInflater().inflate(R.menu.downloadcontext, menu);
					int status = cursor.getInt(3);
					if (DownloadStatus.downloads.isControlResumable(cursor.getInt(7))) {
						menu.setGroupVisible(R.id.DOWNLOADED_MENU, false);
					} else if (DownloadStatus.downloads.isFinished(status)) {
						menu.setGroupVisible(R.id.DOWNLOADED_MENU, true);
					} else if (DownloadStatus.downloads.isFailed(status)) {
						menu.setGroupVisible(R.id.DOWNLOADED_MENU, false);
					} else {
						menu.setGroupVisible(R.id.DOWNLOADED_MENU, false);
					}
				}
			}
			// The superclass hook still runs for download children even when no menu was inflated.
			super.onCreateContextMenu(menu, view, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The files tab's choices carry its own list's menu info; FileManagerFragment takes them.
		if (!(item.getMenuInfo() instanceof ExpandableListView.ExpandableListContextMenuInfo)) {
			return false;
		}
		ExpandableListView.ExpandableListContextMenuInfo mi = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		int groupPos = ExpandableListView.getPackedPositionGroup(mi.packedPosition);
		int childPos = ExpandableListView.getPackedPositionChild(mi.packedPosition);
		Logger.debug("downloadfragment", "oncontext item clicked group=" + groupPos + ", child=" + childPos);
		// Only download children with a cursor reach the switch, and mi.id is passed on as the
		// record id. Returns true for every item carrying this menu info, even one matching no
		// case.
		if (-1 != childPos && this.adapter != null && (this.adapter.isDownloadChild(groupPos, childPos))) {
			Cursor cursor = (Cursor) this.adapter.getChild(groupPos, childPos);
			if (cursor == null) {
				return true;
			}
			int status = cursor.getInt(3);
			long id = mi.id;
			String title = cursor.getString(2);
			String fname = cursor.getString(1);
			switch (item.getItemId()) {
			case R.id.dc_rename:
				renameDownload(id, status, fname);
				break;
			case R.id.dc_openfolder:
				openFolder(id, fname);
				break;
			case R.id.dc_delete:
				confirmDelete(id, status, title);
				break;
			}
		}
		return true;
	}

	/**
	 * Handles only the back key; every other key returns false so other handlers may take it.
	 */
	public boolean onKeyDown(int key, KeyEvent event) {
		boolean result;
		switch (key) {
		// Tracking starts on the first back press so onKeyUp can check
		// isTracking and close only on a completed, uncancelled press.
		case KeyEvent.KEYCODE_BACK:
			if (event.getRepeatCount() == 0) {
				event.startTracking();
			}
			result = true;
			break;
		default:
			result = false;
		}
		return result;
	}

	public boolean onKeyUp(int key, KeyEvent event) {
		boolean result;
		switch (key) {
		case KeyEvent.KEYCODE_BACK:
			// Closes the page only for the press tracked in onKeyDown that was not cancelled; the
			// back key is reported as handled either way.
			if (event.isTracking() && !event.isCanceled()) {
				closePage();
			}
			result = true;
			break;
		default:
			result = false;
		}
		return result;
	}

	private void closePage() {
		this.downloadPage.finish();
	}

	public void applyTheme(Theme theme) {
		applyThemeViews(theme);
	}

	/**
	 * Can be called before onViewCreated or after onDestroyView: each part is skipped when its
	 * list or adapter is null.
	 */
	private void applyThemeViews(Theme theme) {
		if (this.listView != null) {
			this.listView.setDivider(ThemeManager.enableTiling(theme.getDrawable(R.drawable.di_base_content_list)));
			this.listView.setChildDivider(ThemeManager.enableTiling(theme.getDrawable(R.drawable.di_base_content_list)));
			this.listView.setSelector(theme.getDrawable(R.drawable.sl_base_content_list));
			// A failure setting the cache color hint is only logged; the group indicator and
			// adapter are still themed.
			try {
				this.listView.setCacheColorHint(theme.getColor(R.color.cl_base_content_list_cache_hint));
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.listView.setGroupIndicator(theme.getDrawable(R.drawable.ic_history_list_group_indicator));
			int indicatorWidth = this.downloadPage.getResources().getDimensionPixelSize(R.dimen.expandable_list_group_indicator_width);
			// Places the group indicator from x=0 to the dimension's pixel width.
			this.listView.setIndicatorBounds(0, indicatorWidth);
		}
		if (this.adapter != null) {
			this.adapter.applyTheme(theme);
			// notifyDataSetChanged redraws the rows with the adapter's new theme.
			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clear is enabled only when the adapter exists and reports finished records; with no adapter,
	 * as after onDestroyView, it stays disabled.
	 */
	public void updateButtons(Button backButton, Button clearButton) {
		backButton.setText(R.string.back);
		clearButton.setText(R.string.clear_downloaded);
		if ((this.adapter != null) && (this.adapter.hasFinished())) {
			clearButton.setEnabled(true);
		} else {
			clearButton.setEnabled(false);
		}
	}

	/**
	 * Exactly one group ends up expanded: group 0 when expandDownloading is true, group 1
	 * otherwise.
	 */
	private void setSectionExpanded(ExpandableListView list, boolean expandDownloading) {
		if (expandDownloading) {
			list.expandGroup(0);
			list.collapseGroup(1);
		} else {
			list.collapseGroup(0);
			list.expandGroup(1);
		}
	}

	/**
	 * Only complete records get visibility 0. Provider errors are logged and ignored, so opening
	 * still proceeds.
	 */
	private void setRecordVisible(long id, int status) {
		if (!DownloadStatus.downloads.isComplete(status))
			Logger.debug("downloadfragment", "status is not completed, status=" + status);
		else {
			ContentValues values = new ContentValues();
			values.put("visibility", Integer.valueOf(0));
			Uri uri = ContentUris.withAppendedId(DownloadStatus.downloads.contentUri, id);
			try {
				this.downloadPage.getContentResolver().update(uri, values, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void openDownload(int status, String path, String mimeType) {
		// Only successful statuses open; anything else is only logged.
		if (!DownloadStatus.downloads.isSuccessful(status)) {
			Logger.error("downloadfragment", "cannot open current download, status error, status=" + status);
		} else {
			// A null MIME type becomes empty so the equals checks below cannot throw, and the
			// intent then carries an empty type.
			if (null == mimeType) {
				mimeType = "";
			}
			Uri uri = Uri.parse(path);
			// A plain path has no scheme and is wrapped as a file Uri, so a stored path starting
			// with a slash becomes a file Uri for that path. A value that already has a scheme is
			// used as parsed.
			if (null == uri.getScheme()) {
				File f = new File(path);
				uri = Uri.fromFile(f);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeType);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// These four HTML or text types are sent explicitly to BrowserActivity instead of
			// letting the system pick a viewer.
			if ((mimeType.equals("text/html")) || (mimeType.equals("text/plain")) || (mimeType.equals("application/xhtml+xml")) || (mimeType.equals("application/vnd.wap.xhtml+xml")))
				intent.setClass(this.downloadPage, BrowserActivity.class);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				// When no app handles the type, the no-application dialog is shown; other launch
				// errors are only logged.
				this.downloadPage.requestFloatingDialog(createNoAppDialog());
			} catch (Exception e) {
				Logger.exception("downloadfragment", "open current download failed", e);
			}
		}
	}

	private DialogParams createNoAppDialog() {
		DialogParams dialog = new DialogParams();
		Resources res = this.downloadPage.getResources();
		dialog.title = res.getString(R.string.failed);
		dialog.icon = res.getDrawable(R.drawable.popup_dialog_information);
		dialog.message = res.getString(R.string.download_no_application);
		dialog.positiveText = res.getString(R.string.ok);
		dialog.positiveVisible = true;
		return dialog;
	}

	private void confirmPause(final long id, final int control, int byteRange) {
		// A byte_range value of 1 first asks for confirmation with the not_support_byte_range
		// message, and only button index 0 then pauses. Any other value pauses at once.
		if (byteRange == 1) {
			DialogParams dialog = new DialogParams();
			Resources res = this.downloadPage.getResources();
			dialog.icon = res.getDrawable(R.drawable.popup_dialog_alert);
			dialog.title = res.getString(R.string.pause);
			dialog.message = res.getString(R.string.not_support_byte_range);
			dialog.positiveText = res.getString(R.string.pause);
			dialog.positiveVisible = true;
			dialog.negativeText = res.getString(R.string.cancel);
			dialog.negativeVisible = true;
			dialog.buttonClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if (which == 0)
						DownloadsFragment.this.pauseDownload(id, control);
				}
			};
			this.downloadPage.requestFloatingDialog(dialog);
		} else {
			pauseDownload(id, control);
		}
	}

	private void pauseDownload(long id, int control) {
		// A control value that is already resumable means there is nothing to pause, so it is only
		// logged.
		if (DownloadStatus.downloads.isControlResumable(control))
			Logger.error("downloadfragment", "cannot pause downloda, control error, control=" + control);
		else {
			Cursor cursor = null;
			String[] projection = { "total_bytes", "current_bytes", "status" };
			Uri uri = ContentUris.withAppendedId(DownloadStatus.downloads.contentUri, id);
			try {
				cursor = this.downloadPage.getContentResolver().query(uri, projection, null, null, null);
				// A record that is already complete is left alone, with the cursor closed before
				// returning. A query exception also aborts without writing.
				if ((cursor != null) && (cursor.moveToFirst()) && (DownloadStatus.downloads.isComplete(cursor.getInt(2)))) {

					cursor.close();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (cursor != null) {
					cursor.close();
				}
				return;
			}
			ContentValues values = new ContentValues();
			// Control 1 is the value resumeDownload checks for when it resets the status to 190.
			values.put("control", Integer.valueOf(1));
			try {
				this.downloadPage.getContentResolver().update(uri, values, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The first cursor stays open across the update and is closed here before the re-query
			// reuses the variable.
			if (cursor != null) {
				cursor.close();
			}
			try {
				cursor = this.downloadPage.getContentResolver().query(uri, projection, null, null, null);
				// If the task finished while the pause was being written, the re-read sees
				// current_bytes equal to total_bytes and above zero, so control goes back to 0 and
				// status to 200. For example, 500 of 500 bytes resets, but 0 of 0 does not,
				// because currentBytes must be above zero.
				if ((cursor != null) && (cursor.moveToFirst())) {
					int currentBytes = cursor.getInt(1);
					if ((currentBytes > 0) && (currentBytes == cursor.getInt(0))) {
						Logger.debug("downloadfragment", "reset status from pause to complete");
						values = new ContentValues();
						values.put("control", Integer.valueOf(0));
						values.put("status", Integer.valueOf(200));
						this.downloadPage.getContentResolver().update(uri, values, null, null);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cursor != null)
				cursor.close();
		}
	}

	private void resumeDownload(long id, int control, int status, String path) {
		// Does nothing but log unless the control value is resumable.
		if (!DownloadStatus.downloads.isControlResumable(control)) {
			Logger.error("downloadfragment", "cannot resume download, control error, control=" + control);
		} else {
			Uri uri = ContentUris.withAppendedId(DownloadStatus.downloads.contentUri, id);
			ContentValues values = new ContentValues();
			// Control always returns to 0 and numfailed to 0. Status is rewritten to 190 only for
			// a failed record or a control value of 1; any other resumable control value keeps the
			// current status.
			values.put("control", Integer.valueOf(0));
			if (DownloadStatus.downloads.isFailed(status)) {
				values.put("status", Integer.valueOf(190));
				values.put("numfailed", Integer.valueOf(0));
			} else if (1 == control) {
				values.put("status", Integer.valueOf(190));
				values.put("numfailed", Integer.valueOf(0));
			}
			values.put("numfailed", Integer.valueOf(0));
			try {
				this.downloadPage.getContentResolver().update(uri, values, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Non-failed records get no dialog. The message falls back to the unknown-filename string when
	 * the title is empty.
	 */
	private void confirmRetry(final long id, final int status, String title, String path) {
		if (!DownloadStatus.downloads.isFailed(status)) {
			Logger.debug("downloadfragment", "skip retry download, status error, status=" + status);
		} else {
			DialogParams dialog = new DialogParams();
			Resources res = this.downloadPage.getResources();
			dialog.title = res.getString(R.string.retry);
			dialog.icon = res.getDrawable(R.drawable.popup_dialog_question);
			String message = res.getString(R.string.download_failed_generic_dlg_desc, TextUtils.isEmpty(title) ? this.downloadPage.getString(R.string.download_unknown_filename) : title);

			dialog.message = message;
			dialog.positiveText = res.getString(R.string.retry);
			dialog.positiveVisible = true;
			dialog.negativeText = res.getString(R.string.cancel);
			dialog.negativeVisible = true;
			dialog.buttonClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if (which == 0)
						DownloadsFragment.this.retryDownload(id, status);
				}
			};
			this.downloadPage.requestFloatingDialog(dialog);
		}
	}

	/**
	 * Rechecks the status captured when the dialog was built, then writes control 0, status 190
	 * and numfailed 0 in one update; provider errors are logged.
	 */
	private void retryDownload(long id, int status) {
		if (!DownloadStatus.downloads.isFailed(status)) {
			Logger.debug("downloadfragment", "doRetryDownload, skip, status error, status=" + status);
		} else {
			Uri uri = ContentUris.withAppendedId(DownloadStatus.downloads.contentUri, id);
			ContentValues values = new ContentValues();
			values.put("control", Integer.valueOf(0));
			values.put("status", Integer.valueOf(190));
			values.put("numfailed", Integer.valueOf(0));
			try {
				this.downloadPage.getContentResolver().update(uri, values, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rename is offered only for successful records whose path names an existing regular file; a
	 * missing file shows the cannot_find_file toast. The dialog gets the parent folder and the
	 * bare name separately.
	 */
	private void renameDownload(long id, int status, String path) {
		if (!DownloadStatus.downloads.isSuccessful(status))
			Logger.debug("downloadfragment", "skip rename, invalid status=" + status);
		else if (TextUtils.isEmpty(path))
			Logger.error("downloadfragment", "locate file failed, path=" + path);
		else {
			File file = new File(path);
			if ((!file.exists()) || (!file.isFile())) {
				Logger.error("downloadfragment", "invalid source file");
				this.downloadPage.showToastResource(R.string.cannot_find_file);
			} else {
				DialogParams dialog = createRenameDialog(id, file.getParent(), file.getName());
				this.downloadPage.requestFloatingDialog(dialog);
			}
		}
	}

	private DialogParams createRenameDialog(final long id, final String folder, final String name) {
		DialogParams dialog = new DialogParams();
		Resources res = this.downloadPage.getResources();
		dialog.title = res.getString(R.string.rename);
		dialog.icon = res.getDrawable(R.drawable.popup_dialog_question);
		final EditText editText = (EditText) LayoutInflater.from(this.downloadPage).inflate(R.layout.single_edittext, null);
		editText.setText(name);
		editText.setMaxLines(3);
		editText.setTextColor(res.getColor(R.color.black));
		// On SDKs that AppUtils deems modern, suggestions are switched off while the existing
		// input type bits are kept.
		if (AppUtils.isModernSdk()) {
			editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
		editText.setSelectAllOnFocus(true);
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ((v != null) && (v instanceof EditText) && (hasFocus)) {
					EditText etv = (EditText) v;
					// A blank field keeps the default select-all.
					if (TextUtils.isEmpty(etv.getText().toString().trim())) {
						return;
					}
					// select the name without its extension
					String text = etv.getText().toString();
					// Selects from 0 to the last dot, or the whole text when there is no dot. For
					// example, report.final.pdf selects report.final (0 to 12), README selects all
					// 6 characters, and .bashrc has its dot at 0, so the selection is empty.
					int pos = text.lastIndexOf('.');
					pos = -1 == pos ? text.length() : pos;
					etv.setSelected(true);
					etv.setSelection(0, pos);
				}
			}
		});
		dialog.contentView = editText;
		dialog.contentHeight = -2;
		dialog.contentWidth = -1;
		dialog.showListener = new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Shows the keyboard and then takes focus, which fires the focus listener above so
				// only the name part is selected.
				InputMethodManager imm = (InputMethodManager) DownloadsFragment.this.downloadPage.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
				editText.requestFocus();
			}
		};
		dialog.positiveText = res.getString(R.string.done);
		dialog.positiveVisible = true;
		dialog.positiveClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The checks run in order. An invalid name shows an error and keeps the dialog
				// open, an unchanged name just closes it, and an existing regular file with the
				// new name in the same folder shows the duplicate error. Otherwise the dialog
				// closes and either the extension warning opens or the rename starts. The text is
				// trimmed first, so surrounding spaces never count as a change.
				String newName = editText.getText().toString().trim();
				if (!AppUtils.isValidFileName(newName)) {
					editText.setError(DownloadsFragment.this.downloadPage.getString(R.string.export_error_message));
				} else if (name.equals(newName)) {
					Logger.debug("downloadfragment", "file name is not changed");
					DownloadsFragment.this.downloadPage.dismissFloatingDialogDelayed();
				} else {
					File file = new File(folder, newName);
					if ((file.exists()) && (file.isFile())) {
						editText.setError(DownloadsFragment.this.downloadPage.getString(R.string.rename_filename_duplicate));
					} else {
						DownloadsFragment.this.downloadPage.dismissFloatingDialogDelayed();
						if (AppUtils.isExtensionChanged(name, newName)) {
							DialogParams warning = DownloadsFragment.this.createExtensionWarningDialog(id, folder, name, newName);
							DownloadsFragment.this.showDialog(warning);
						} else
							DownloadsFragment.this.startRename(id, folder, name, newName);
					}
				}
			}
		};
		dialog.negativeText = res.getString(R.string.cancel);
		dialog.negativeVisible = true;
		dialog.negativeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				DownloadsFragment.this.downloadPage.dismissFloatingDialogDelayed();
			}
		};
		return dialog;
	}

	/**
	 * Second-step dialog for renames that change the extension; only button index 0 runs
	 * startRename with the same arguments.
	 */
	private DialogParams createExtensionWarningDialog(final long id, final String folder, final String name, final String newName) {
		DialogParams dialog = new DialogParams();
		Resources res = this.downloadPage.getResources();
		dialog.title = res.getString(R.string.rename);
		dialog.icon = res.getDrawable(R.drawable.popup_dialog_question);
		dialog.message = res.getString(R.string.rename_file_extension_changed_warning);
		dialog.positiveText = res.getString(R.string.rename);
		dialog.positiveVisible = true;
		dialog.negativeText = res.getString(R.string.cancel);
		dialog.negativeVisible = true;
		dialog.buttonClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (which == 0)
					DownloadsFragment.this.startRename(id, folder, name, newName);
			}
		};
		return dialog;
	}

	private void showDialog(DialogParams dialog) {
		this.downloadPage.requestFloatingDialog(dialog);
	}

	/**
	 * Arguments go in the order id, folder, old name, new name, and
	 * RenameDownloadTask.doInBackground casts them by that position. The thread pool executor is
	 * used when AppUtils.supportsExecutor is true, otherwise plain execute.
	 */
	private void startRename(long id, String folder, String name, String newName) {
		RenameDownloadTask task = new RenameDownloadTask();
		if (AppUtils.supportsExecutor())
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { Long.valueOf(id), folder, name, newName });
		else
			task.execute(new Object[] { Long.valueOf(id), folder, name, newName });
	}

	/**
	 * Switches the page to page 1 with the parent directory's absolute path as its single
	 * argument. Nothing happens when the path is empty or the parent is not an existing directory.
	 */
	private void openFolder(long id, String fullname) {
		if (TextUtils.isEmpty(fullname))
			Logger.error("downloadfragment", "full file name is empty");
		else {
			File file = new File(fullname);
			file = file.getParentFile();
			if ((file != null) && (file.exists()) && (file.isDirectory())) {
				String path = file.getAbsolutePath();
				Logger.debug("downloadfragment", "open folder, path=" + path);
				this.downloadPage.selectPage(1, true, new Object[] { path });
			}
		}
	}

	/**
	 * Fills deleteIds with the adapter's finished IDs; with no adapter the list stays empty after
	 * clear, and the confirmed task deletes nothing. This dialog offers the file checkbox.
	 */
	public void clearDownloaded() {
		this.deleteIds.clear();
		if (this.adapter != null) {
			this.deleteIds = this.adapter.getFinishedIds();
		}
		String desc = this.downloadPage.getString(R.string.clear_downloaded_desc);
		showClearDialog(desc, true);
	}

	/**
	 * Targets a single record. Successful downloads get the checkbox dialog so the file can be
	 * kept; others get the plain dialog, which forces deleteWithFile to true.
	 */
	private void confirmDelete(long id, int status, String title) {
		this.deleteIds.clear();
		this.deleteIds.add(Long.valueOf(id));
		Resources res = getResources();
		String message;
		if (TextUtils.isEmpty(title)) {
			title = res.getString(R.string.download_unknown_filename);
		}
		if (DownloadStatus.downloads.isSuccessful(status)) {
			message = res.getString(R.string.clear_one_record, new Object[] { title });
			showClearDialog(message, true);
		} else {
			message = res.getString(R.string.delete_file_desc, new Object[] { title });

			showClearDialog(message, false);
		}
	}

	/**
	 * Both variants share the cancel button and start doClearDownloads only on button index 0,
	 * reading deleteWithFile at that moment.
	 */
	private void showClearDialog(CharSequence message, boolean showCheckbox) {
		Logger.debug("downloadfragment", "showClearDialog, title=" + message.toString());
		Resources res = getResources();
		DialogParams dialog = new DialogParams();
		dialog.icon = res.getDrawable(R.drawable.popup_dialog_question);
		dialog.title = res.getString(R.string.delete_bookmark);
		if (showCheckbox) {
			View cv = LayoutInflater.from(this.downloadPage).inflate(R.layout.delete_download_dialog_content, null, false);

			TextView tv = (TextView) cv.findViewById(R.id.delete_download_desc);
			ImageView iv = (ImageView) cv.findViewById(R.id.icon);
			View.OnClickListener clicker = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The same listener sits on the icon and its parent row, so a tap on either
					// toggles the flag; updateCheckIcon finds the icon from whichever view was
					// tapped.
					DownloadsFragment.this.deleteWithFile = !DownloadsFragment.this.deleteWithFile;
					DownloadsFragment.this.updateCheckIcon(view, DownloadsFragment.this.deleteWithFile);
				}
			};
			iv.setOnClickListener(clicker);
			((View) iv.getParent()).setOnClickListener(clicker);
			tv.setText(message);
			// Each opening starts unchecked, so a previous dialog's choice never carries over.
			this.deleteWithFile = false;
			updateCheckIcon(iv, this.deleteWithFile);
			dialog.contentView = cv;
			dialog.contentWidth = -1;
			dialog.contentHeight = -2;
			dialog.positiveText = res.getString(R.string.delete_bookmark);
			dialog.positiveVisible = true;
			dialog.buttonClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if (which == 0)
						DownloadsFragment.this.doClearDownloads();
				}
			};
		} else {
			this.deleteWithFile = true;
			dialog.message = message;
			dialog.positiveText = res.getString(R.string.delete_bookmark);
			dialog.positiveVisible = true;
			dialog.buttonClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0)
						DownloadsFragment.this.doClearDownloads();
				}
			};
		}
		dialog.negativeText = res.getString(R.string.cancel);
		dialog.negativeVisible = true;
		this.downloadPage.requestFloatingDialog(dialog);
	}

	/**
	 * Accepts either the icon itself or a parent that contains R.id.icon; if no ImageView is
	 * found, the call does nothing.
	 */
	private void updateCheckIcon(View view, boolean checked) {
		ImageView iv = null;
		if (R.id.icon == view.getId())
			iv = (ImageView) view;
		else {
			iv = (ImageView) view.findViewById(R.id.icon);
		}
		if (iv != null)
			if (checked)
				iv.setImageResource(R.drawable.ic_preference_multi_select_on);
			else
				iv.setImageResource(R.drawable.ic_preference_multi_select_off);
	}

	private void doClearDownloads() {
		Logger.debug("downloadfragment", "doClearDownloads, mDeleteWithFile=" + this.deleteWithFile);
		Logger.debug("downloadfragment", "doClearDownloads, mDeleteIds=" + this.deleteIds);
		// Both branches pass the current deleteIds and deleteWithFile. Here AppUtils.isModernSdk
		// decides whether the thread pool executor is used, whereas startRename checks
		// supportsExecutor.
		if (AppUtils.isModernSdk())
			new DeleteDownloadsTask(this.deleteIds, this.deleteWithFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			new DeleteDownloadsTask(this.deleteIds, this.deleteWithFile).execute(new Void[0]);
	}

	/**
	 * Loads every row of the downloads content Uri with PROJECTION, with no selection, in
	 * descending _id order.
	 */
	private static class DownloadsCursorLoader extends CursorLoader {
		public DownloadsCursorLoader(Context context) {
			super(context, DownloadStatus.downloads.contentUri, DownloadsFragment.PROJECTION, null, null, "_id DESC");
		}
	}

	private class DeleteDownloadsTask extends AsyncTask<Void, Void, Boolean> {
		private ArrayList<Long> ids;
		private boolean deleteFiles;

		/**
		 * Builds a separate list so the task's IDs stay fixed if the fragment's deleteIds is
		 * cleared or refilled while the task runs.
		 */
		private ArrayList<Long> copyIds(ArrayList<Long> source) {
			ArrayList copy = new ArrayList(source.size());
			Iterator iterator = source.iterator();
			while (iterator.hasNext())
				copy.add(Long.valueOf(((Long) iterator.next()).longValue()));
			return copy;
		}

		public DeleteDownloadsTask(ArrayList<Long> idsToDelete, boolean withFiles) {
			this.ids = copyIds(idsToDelete);
			this.deleteFiles = withFiles;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressParams params = new ProgressParams();
			params.message = DownloadsFragment.this.downloadPage.getString(R.string.please_wait);
			params.cancelable = true;
			// Canceling the progress dialog cancels the task with interruption; doInBackground
			// checks isCancelled between records.
			params.cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					DownloadsFragment.DeleteDownloadsTask.this.cancel(true);
				}
			};
			DownloadsFragment.this.downloadPage.requestActionDialog(params);
		}

		@Override
		protected Boolean doInBackground(Void[] params) {
			ContentResolver resolver = null;
			String[] projection = { "_data", "status" };
			// Checks cancellation before starting and after each record. Returns true once every
			// ID is handled and false when cancelled, so a cancel stops after the current record.
			// For example, with IDs 7, 5, 3 and a cancel during 5, record 5 is finished and 3 is
			// never touched.
			if (isCancelled())
				return Boolean.valueOf(false);
			Iterator iterator = this.ids.iterator();
			do {
				if (!iterator.hasNext())
					return Boolean.valueOf(true);
				Long id = (Long) iterator.next();
				Uri uri = ContentUris.withAppendedId(DownloadStatus.downloads.contentUri, id.longValue());
				Cursor cursor = null;
				try {
					resolver = DownloadsFragment.this.downloadPage.getContentResolver();
					cursor = resolver.query(uri, projection, null, null, null);
					// An ID with no matching row is skipped. The row is deleted before the file,
					// and the file is deleted only if the stored path names an existing regular
					// file.
					if ((cursor != null) && (cursor.moveToFirst())) {
						String filename = null;
						boolean delete = false;
						filename = cursor.getString(0);
						int status = cursor.getInt(1);
						Logger.debug("downloadfragment", "del, status=" + status + ", filename=" + filename);
						// unfinished downloads always lose their partial file
						if (DownloadStatus.downloads.isComplete(status)) {
							delete = this.deleteFiles;
						} else {
							delete = true;
						}
						Logger.debug("downloadfragment", "del, deleteFile=" + delete);
						Logger.debug("downloadfragment", "remove db id=" + id);
						resolver.delete(uri, null, null);
						if (delete) {
							Logger.debug("downloadfragment", "remove file=" + filename);
							File file = new File(filename);
							if ((file.exists()) && (file.isFile())) {
								file.delete();
							}
						}
					}
				} catch (Exception e) {
					// A failure on one record is logged, and the loop moves on to the next.
					e.printStackTrace();
				}
				if (cursor != null) {
					cursor.close();
				}
			} while (!isCancelled());

			return Boolean.valueOf(false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// After a cancel, AsyncTask calls onCancelled instead of this method, so this
			// dismissal runs only for an uncancelled finish; the result value is not used.
			super.onPostExecute(result);
			DownloadsFragment.this.downloadPage.dismissActionDialogDelayed();
		}
	}

	private class RenameDownloadTask extends AsyncTask<Object, Object, Boolean> {
		private RenameDownloadTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressParams params = new ProgressParams();
			params.message = DownloadsFragment.this.downloadPage.getString(R.string.please_wait);
			params.cancelable = true;
			params.cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					DownloadsFragment.RenameDownloadTask.this.cancel(true);
				}
			};
			DownloadsFragment.this.downloadPage.requestActionDialog(params);
		}

		@Override
		protected Boolean doInBackground(Object[] args) {
			Boolean renameResult = null;
			// Returns false without touching anything once onDestroyView has cleared adapter.
			if (DownloadsFragment.this.adapter == null) {
				renameResult = Boolean.valueOf(false);
			} else {
				long id = ((Long) args[0]).longValue();
				String folder = (String) args[1];
				String name = (String) args[2];
				String newName = (String) args[3];
				Logger.debug("downloadfragment", "rename, id=" + id + ", folder=" + folder + ", src=" + name + ", target=" + newName);
				// The id must be positive, and the folder, old name and new name must be
				// non-empty.
				if (!validateRenameArgs(id, folder, name, newName)) {
					Logger.error("downloadfragment", "invalid parameters for rename operation");
					return Boolean.valueOf(false);
				}
				File srcFile = new File(folder, name);
				File tgtFile = new File(folder, newName);
				renameResult = Boolean.valueOf(false);
				// renameTo is tried only when the source still exists; a false return or an
				// exception leaves renameResult false and skips all provider updates.
				if (srcFile.exists())
					try {
						renameResult = Boolean.valueOf(srcFile.renameTo(tgtFile));
					} catch (Exception e) {
						e.printStackTrace();
					}
				if (!renameResult.booleanValue()) {
					Logger.error("downloadfragment", "rename failed");
					renameResult = Boolean.valueOf(false);
				} else {
					Uri idUri = ContentUris.withAppendedId(DownloadStatus.downloads.contentUri, id);
					Cursor cr = null;
					// After the file moves, any media provider entry stored for the record is
					// deleted. An empty value or a lookup failure skips this step, and the row
					// update still runs.
					String[] projection = { "mediaprovider_uri" };
					try {
						cr = DownloadsFragment.this.downloadPage.getContentResolver().query(idUri, projection, null, null, null);
						if (cr.moveToFirst()) {
							String mediaUri = cr.getString(0);
							Logger.debug("downloadfragment", "previous renamed file, mediaUri=" + mediaUri);
							if (!TextUtils.isEmpty(mediaUri)) {
								Uri muri = Uri.parse(mediaUri);
								int deleteCount = DownloadsFragment.this.downloadPage.getContentResolver().delete(muri, null, null);
								Logger.debug("downloadfragment", "delete medial uri=" + muri + ", count=" + deleteCount);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (cr != null) {
						cr.close();
					}
					boolean result = false;
					// Points the row at the new file: _data, hint and title take the new path and
					// name, scanned returns to 0 and mediaprovider_uri is emptied. Success means
					// exactly one row was updated; the file stays renamed even when this returns
					// false.
					ContentValues values = new ContentValues();
					values.put("_data", tgtFile.getAbsolutePath());
					values.put("hint", newName);
					values.put("title", newName);
					values.put("scanned", Integer.valueOf(0));
					values.put("mediaprovider_uri", "");
					result = false;
					try {
						int count = DownloadsFragment.this.downloadPage.getContentResolver().update(idUri, values, null, null);
						if (1 == count) {
							result = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					renameResult = Boolean.valueOf(result);
				}
			}
			return renameResult;
		}

		private boolean validateRenameArgs(long id, String folder, String oldName, String newName) {
			return (id > 0L) && (!TextUtils.isEmpty(folder)) && (!TextUtils.isEmpty(oldName)) && (!TextUtils.isEmpty(newName));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			DownloadsFragment.this.downloadPage.dismissActionDialogDelayed();
			// A false result shows the operation_failed toast: bad arguments, a failed move or a
			// row update that did not hit exactly one row.
			if (!result)
				DownloadsFragment.this.downloadPage.showToastResource(R.string.operation_failed);
		}
	}
	
	// for top ad
	public void addAd(NativeAd ad) {
		// Ignored when there is no adapter, as before onViewCreated or after onDestroyView.
		if (adapter != null) {
			adapter.setTopAd(ad);
		}
	}
	
	// for bottom ad
	public void removeAd(NativeAd ad) {
		if (adapter != null) {
			// Passes the ad to the adapter's bottom slot; ignored when there is no adapter.
			adapter.setBottomAd(ad);
		}
	}

	@Override
	public void onProStateChanged(boolean isPro) {
		// Posts to the UI thread. Every change, whether isPro is true or false, hides all ads, and
		// nothing happens before initAdHelper has created the manager.
		downloadPage.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adManager != null) {
					adManager.hideAllAds();
				}
			}
		});
	}
}
