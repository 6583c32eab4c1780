/*
 * Lets the user sign in to Baidu cloud storage through OAuth, back bookmarks up to it and pick
 * files from it, and switches which of three buttons are shown by login state. initContent
 * inflates the layout and reads the stored token from BaiduAuthorizer into remotePath. If that
 * value is non-empty, it builds the PCS client with the token. onSyncClick queues a popup holding
 * a remote folder and a file name, showSaveDialog opens a remote folder browser, and
 * startBackupTask runs BackupTask. Dialogs appear only through messages posted to the handler, and
 * the show and dismiss helpers check both the live dialog and pending messages.
 */
package com.fenronia.browser.baidu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenronia.browser.BaseBarActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.PopupDialog;
import com.fenronia.browser.widget.ProgressParams;
import com.fenronia.browser.widget.DialogParams;

import java.io.File;

public class BaiduYidiskActivity extends BaseBarActivity {

	AsyncTask pickerTask;

	AsyncTask backupTask;

	/**
	 * Holds the token read from BaiduAuthorizer, not a folder; a non-empty value is what
	 * isLoggedIn treats as signed in.
	 */
	String remotePath;

	/**
	 * Created by initSyncClient and set to null by clearSession and resetState; the remote file
	 * dialogs open only while it is non-null.
	 */
	com.baidu.pcs.BaiduPCSClient syncClient;

	PopupDialog popupDialog;

	ProgressDialog progressDialog;

	private View popupView;

	TextView pathView;

	private EditText fileNameEdit;

	private Button firstButton;

	private Button secondButton;

	private Button thirdButton;

	private WebView webView;

	boolean refreshAdapter;

	/**
	 * Every dialog show goes through this handler as a message, so the show helpers can spot a
	 * pending request by its message code.
	 */
	private Handler handler = new MessageHandler(this);

	@Override
	public void initContent() {
		super.initContent();

		titleView.setText(R.string.yidisk_yunbs);
		setButtons(R.string.back, true, 0, false);

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.baidu_yidsk, null, false);
		firstButton = (Button) view.findViewById(R.id.download_from_pcs);
		secondButton = (Button) view.findViewById(R.id.backup_to_pcs);
		thirdButton = (Button) view.findViewById(R.id.logout_pcs);
		ViewGroup.LayoutParams container = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		content.addView(view, container);

		applyTheme(ThemeManager.getInstance().getCurrentTheme());

		// The token must be loaded before isLoggedIn, which only tests remotePath.
		loadToken();
		if (isLoggedIn()) {
			initSyncClient();
			showLoggedInButtons();
		} else {
			showLoggedOutButtons();
		}

		Analytics.logEvent(this, "open_baidu_pcs");
	}

	@Override
	public void applyTheme(Theme colors) {
		super.applyTheme(colors);
		TextView contentView = (TextView) content
				.findViewById(R.id.baidu_yun_content);
		if (contentView != null) {
			contentView.setTextColor(colors.getColor(R.color.primary_text_background));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (null != webView) {
			webView.pauseTimers();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The WebView is made on first resume only to drive resumeTimers and pauseTimers, which
		// act on all WebViews in the process.
		if (null == webView) {
			webView = new WebView(this);
		}

		webView.resumeTimers();
	}

	@Override
	protected void onDestroy() {
		if (null != webView) {
			webView.destroy();
			// Set to null after destroy so a later onResume builds a new one instead of touching
			// the destroyed view.
			webView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onLeftClick() {
		super.onLeftClick();

		finishWithResult(RESULT_OK);
	}

	private void showLoggedOutButtons() {
		// Logged out, only the middle button stays, relabelled for login; the hidden buttons lose
		// their listeners so they cannot fire.
		firstButton.setVisibility(View.INVISIBLE);
		firstButton.setOnClickListener(null);

		thirdButton.setVisibility(View.INVISIBLE);
		thirdButton.setOnClickListener(null);

		secondButton.setVisibility(View.VISIBLE);
		secondButton.setText(R.string.yidisk_do_login);
		secondButton.setOnClickListener(new LoginListener(this));
	}

	final void showLoggedInButtons() {
		firstButton.setVisibility(View.VISIBLE);
		firstButton.setText(R.string.pcs_backup_btn);
		firstButton.setOnClickListener(new SyncListener(this));

		secondButton.setVisibility(View.VISIBLE);
		secondButton.setText(R.string.pcs_download_btn);
		secondButton.setOnClickListener(new FilesListener(this));

		thirdButton.setVisibility(View.VISIBLE);
		thirdButton.setText(R.string.yidisk_logout);
		thirdButton.setOnClickListener(new LogoutListener(this));
	}

	final void startLogin() {
		// authorize returns false only when starting OAuth throws; the OAuth outcome itself
		// arrives later through AuthResultCallback.
		if (!authorize(new AuthResultCallback(BaiduYidiskActivity.this))) {
			AppUtils.showToast(BaiduYidiskActivity.this,
					R.string.pcs_auth_fail);
		}
	}

	final void logout() {
		clearSession();

		if (null != syncClient) {
			BaiduAuthorizer.getInstance().clearAuth();
			syncClient = null;
		}

		showLoggedOutButtons();
	}

	private boolean authorize(com.baidu.oauth.OAuthListener callback) {
		boolean result = true;

		com.baidu.oauth.OAuthClient authClient;
		// When a token is already present, the old session is cleared and logout() is called on the new
		// client before authorizing again.
		if (!TextUtils.isEmpty(remotePath)) {
			clearSession();
			authClient = new com.baidu.oauth.BaiduOAuth(
					"YOUR_BAIDU_API_KEY");
			authClient.logout();
		} else {
			authClient = new com.baidu.oauth.BaiduOAuth(
					"YOUR_BAIDU_API_KEY");
		}

		try {
			// Requests the "basic" and "netdisk" scopes; the result is delivered to the callback,
			// not returned here.
			authClient.startOAuth(BaiduYidiskActivity.this, new String[] {
					"basic", "netdisk" }, callback);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	private void clearSession() {
		BaiduAuthorizer authorizer = BaiduAuthorizer.getInstance();
		authorizer.clearAuth();

		remotePath = null;
		syncClient = null;
	}

	private boolean isLoggedIn() {
		return !TextUtils.isEmpty(remotePath);
	}

	private void loadToken() {
		// Fills remotePath only when it is unset, so a value already held wins over the stored
		// token.
		if (null == remotePath) {
			remotePath = BaiduAuthorizer.getInstance().getToken();
		}
	}

	final void initSyncClient() {
		if (null == syncClient) {
			syncClient = new com.baidu.pcs.BaiduPCSClient();
		}

		BaiduAuthorizer authorizer = BaiduAuthorizer.getInstance();
		// The token is read again on each call, so a client that already exists still gets the
		// current one.
		String token = authorizer.getToken();

		syncClient.setAccessToken(token);
	}

	final void onSyncClick() {
		if (!isLoggedIn()) {
			startLogin();
		} else {
			// Focus moves to the path only if the show message was queued; false means a popup is
			// showing or already pending.
			if (showPopupDialog(null, buildPopupDialog())) {
				pathView.requestFocus();
			}
		}
	}

	private DialogParams buildPopupDialog() {
		DialogParams config = new DialogParams();
		Resources r = getResources();
		config.title = r.getString(R.string.pcs_backup_btn);

		initPopupView();
		config.icon = r.getDrawable(2130837953);
		config.contentView = popupView;
		config.contentWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		config.contentHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

		config.positiveText = r.getString(R.string.yidisk_backup);
		config.positiveListener = new PopupConfirmListener(this);
		// The confirm button does not close the popup by itself, which leaves closing to
		// PopupConfirmListener; cancel closes it at once.
		config.positiveDismissOnClick = false;

		config.negativeText = r.getString(R.string.cancel);
		config.negativeListener = new PopupCancelListener(this);
		config.negativeDismissOnClick = true;

		return config;
	}

	private void initPopupView() {
		// The view is inflated once and reused. Only the default file name is refilled on each
		// call, so a remote folder chosen earlier stays in pathView.
		if (null == popupView) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupView = inflater.inflate(R.layout.dialog_export_bookmarks,
					null, false);

			pathView = (TextView) popupView.findViewById(R.id.save_bookmark_path);
			pathView.setOnClickListener(new PathClickListener(this));
			pathView.setText(getRemotePath(this));

			fileNameEdit = (EditText) popupView.findViewById(R.id.save_bookmark_file_name);
			// On tablets, suggestions are turned off by adding a flag to the existing input type,
			// not by replacing it.
			if (AppUtils.isTablet()) {
				int inputType = fileNameEdit.getInputType();
				fileNameEdit.setInputType(inputType
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			fileNameEdit.setSelectAllOnFocus(true);
			fileNameEdit.setOnFocusChangeListener(new NameFocusListener(this));
		}

		fillDefaultFileName();
	}

	private String getBackupDirectory() {
		// The file is written in the download path before it is uploaded; pathView holds the
		// remote folder. A failed mkdirs is only logged, and the path is still returned.
		String path = BrowserSettings.getDownloadPath();

		File directory = new File(path);
		if (!directory.exists() || !directory.isDirectory()) {
			if (!directory.mkdirs()) {
				Logger.e("baudiyidisk", "create dir failed, dir=" + path);
			}
		}

		return path;
	}

	final String getBackupFilePath() {
		StringBuilder sb = new StringBuilder();
		String dir = getBackupDirectory();
		// The name is trimmed, a slash is added if needed, and ".html" is appended unless present
		// in any case: dir "/sdcard/dl" with name " bm " gives "/sdcard/dl/bm.html", and "a.HTML"
		// stays "a.HTML".
		String name = fileNameEdit.getText().toString().trim();
		sb.append(dir);
		if (!dir.endsWith("/")) {
			sb.append('/');
		}
		sb.append(name);
		if (!name.toLowerCase().endsWith(".html")) {
			sb.append(".html");
		}
		return sb.toString();
	}

	final boolean isFileNameValid() {
		String name = fileNameEdit.getText().toString().trim();
		// A name that is blank, or is only ".html" in any case, is rejected because it would leave
		// no base name; so is one with a character that file systems refuse.
		return !(name.length() == 0 || name.toLowerCase().equals(".html"))
				&& AppUtils.isValidFileName(name);
	}

	void showNameError(int resid) {
		String error = getString(R.string.name_invalid);

		if (null != fileNameEdit) {
			fileNameEdit.setError(error);
		}
	}

	private void setFileName(EditText editText, String name) {
		editText.setText(name);
		// isFileNameValid reads fileNameEdit, not the editText argument, so this only holds
		// because the two are the same field.
		if (isFileNameValid()) {
			editText.setError(null);
		}
	}

	private void fillDefaultFileName() {
		if (null != fileNameEdit) {
			String name = BrowserSettings.getDefaultFileName();
			setFileName(fileNameEdit, name);
		}
	}

	final void showSaveDialog() {
		// Does nothing until the popup view exists and the client has been created.
		if (null != pathView && null != syncClient) {
			String path = pathView.getText().toString();
			// mode 1: choose where to save
			FileBrowserDialog fileBrowserDialog = new FileBrowserDialog(BaiduYidiskActivity.this,
					1, path, syncClient);
			fileBrowserDialog.setOnPickedListener(new SavePickedListener(this));
			fileBrowserDialog.showDialog();
		}
	}

	void startBackupTask(String path) {
		Logger.d("baudiyidisk", "create async task for backup bookmarks to baidu yidisk, path="
						+ path);
		backupTask = new BackupTask(this);
		// Plain execute uses the serial executor on newer Android versions and may wait behind
		// other AsyncTasks; tablets run the task on the thread pool instead.
		if (AppUtils.isTablet()) {
			backupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { path });
		} else {
			backupTask.execute(new String[] { path });
		}
	}

	final void onPickerClick() {
		if (!isLoggedIn()) {
			startLogin();
		} else {
			showFilePicker();
		}
	}

	private void showFilePicker() {
		Logger.d("baudiyidisk", "new baidu yidisk file picker dialog");

		if (null != syncClient) {
			// mode 0: choose a file to open
			FileBrowserDialog fileBrowserDialog = new FileBrowserDialog(BaiduYidiskActivity.this,
					0, getRemotePath(this), syncClient);
			fileBrowserDialog.setOnPickedListener(new OpenPickedListener(this));
			fileBrowserDialog.showDialog();
		}
	}

	private void finishWithResult(int resultCode) {
		// The client and task references are dropped before the result is set and the activity
		// finishes.
		resetState();

		Intent intent = new Intent();
		intent.putExtra(EXTRA_REFRESH_ADAPTER, refreshAdapter);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void resetState() {
		syncClient = null;
		pickerTask = null;
		backupTask = null;
	}

	void dismissProgressDialog(String title) {
		if (PopupDialog.isDialogShowing(progressDialog)) {
			progressDialog.dismiss();
		} else {
			// Nothing is showing yet, so a queued show request is withdrawn instead; this stops
			// the dialog from popping up after it was meant to close.
			while (handler.hasMessages(MSG_SHOW_PROGRESS_DIALOG)) {
				Logger.d("baudiyidisk", "pending msg to show progress dialog exists, remove them");
				handler.removeMessages(MSG_SHOW_PROGRESS_DIALOG);
			}
		}
	}

	boolean showProgressDialog(String title, ProgressParams message) {
		boolean result = false;

		if (PopupDialog.isDialogShowing(progressDialog)) {
			result = false;
		} else {
			// A pending show message counts as showing, so repeated calls queue at most one
			// request until the handler runs it.
			if (handler.hasMessages(MSG_SHOW_PROGRESS_DIALOG)) {
				result = false;
			} else {
				Message msg = handler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG,
						message);
				handler.sendMessage(msg);
				result = true;
			}
		}

		return result;
	}

	void dismissPopupDialog(String title) {
		if (PopupDialog.isDialogShowing(popupDialog)) {
			popupDialog.dismiss();
		} else {
			// As with the progress dialog, a popup that is still only queued is cancelled by
			// removing its message.
			while (handler.hasMessages(MSG_SHOW_POPUP_DIALOG)) {
				Logger.d("baudiyidisk", "pending msg to show popup dialog exists, remove them");
				handler.removeMessages(MSG_SHOW_POPUP_DIALOG);
			}
		}
	}

	private boolean showPopupDialog(String title, DialogParams config) {
		boolean result = false;

		if (PopupDialog.isDialogShowing(popupDialog)) {
			result = false;
		} else {
			if (handler.hasMessages(MSG_SHOW_POPUP_DIALOG)) {
				result = false;
			} else {
				Message msg = handler.obtainMessage(MSG_SHOW_POPUP_DIALOG,
						config);
				handler.sendMessage(msg);
				result = true;
			}
		}

		return result;
	}

	/**
	 * These are the message codes that MessageHandler receives. They must differ so that each
	 * dialog type can be queued and removed separately.
	 */
	static final int MSG_SHOW_PROGRESS_DIALOG = 101;

	static final int MSG_SHOW_POPUP_DIALOG = 100;

	public static final String EXTRA_REFRESH_ADAPTER = "refresh_adapter";

	/**
	 * Returns a fixed folder; the context is unused and the value saveRemotePath stores is not
	 * read here.
	 */
	public static String getRemotePath(Context context) {
		String path = "/apps/云舟浏览器/书签";
		return path;
	}

	public static void saveRemotePath(Context context, String remotePath) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("baidu_path", remotePath);
		// commit writes synchronously on the calling thread and reports success, which is ignored
		// here.
		editor.commit();
	}

}
