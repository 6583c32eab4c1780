/*
 * Drives one download from its first request to a row inserted into the download provider.
 * startDownload or initDownload fills a DownloadInfo; when an activity is in the foreground, the
 * user then goes through an open-or-download prompt and a save-as dialog. The save-as dialog can
 * hand off to a folder picker, whose result reopens the save-as dialog from the same DownloadInfo.
 * confirmDownload checks storage and the URL, then enqueueDownload writes the provider row. Built
 * with a Service instead, no dialogs are shown and the download is confirmed at once.
 */
package com.fenronia.browser;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.download.FileNameGenerator;
import com.fenronia.browser.download.UrlWrapper;
import com.fenronia.browser.download.provider.DownloadContract;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.DataUrlParser;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.util.MimeTypeUtils;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.FilePickerDialog;

import java.net.MalformedURLException;

public class DownloadHandler {

    /**
     * Holds everything about the download in progress; the dialogs read their start values from it
     * and write the user's edits back to it.
     */
    public static class DownloadInfo {
        public String url;
        public String userAgent;
        public String contentDisposition;
        public String mimeType;
        public long totalBytes;

        public String fileName;
        public String downloadDir;
        public boolean saveAsDefault; // true: remember the chosen folder as default

        public Intent intent; // opens the URL in another app
    }

    /**
     * Only one of activity and service is set, depending on the constructor used. The dialog
     * methods use activity without a null check, so they are reached only on the activity path.
     */
    private BrowserActivity activity;
    private Service service;
    private DownloadInfo info;
    /**
     * Set from the return of showPopupDialog and cleared again by each dialog's dismiss listener.
     */
    private boolean dialogShowing = false;
    /**
     * Kept so the same picker is reused on later folder choices; dismissFolderPicker drops it.
     */
    private FilePickerDialog folderPicker;

    public DownloadHandler(BrowserActivity activity) {
        this.activity = activity;
    }

    public DownloadHandler(Service service) {
        this.service = service;
    }

    /**
     * Replaces any earlier DownloadInfo. Unlike startDownload, it skips the open-in-another-app
     * prompt and goes straight to the save-as dialog.
     */
    public void initDownload(DownloadInfo info) {
        this.info = info;
        // For a data URL, the MIME type comes from the URL itself and the file name is generated,
        // so any given name is replaced.
        if (DataUrlParser.isDataUrl(info.url)) {
            try {
                info.mimeType = (new DataUrlParser(info.url)).getMimeType();
                info.fileName = DataUrlParser.generateFileName();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // A malformed data URL ends here, leaving info set but showing no dialog.
                return;
            }
        } else {
            // An existing name is kept; only an empty one is resolved from the URL and
            // Content-Disposition.
            if (TextUtils.isEmpty(info.fileName)) {
                info.fileName = resolveFileName(info.url, info.contentDisposition, info.mimeType, null);
            }
        }
        info.downloadDir = BrowserSettings.getInstance().getDownloadDir();
        info.saveAsDefault = false;
        promptSaveAs();
    }

    /**
     * Entry point for a download the page starts. The name is resolved before the MIME type
     * because a generic binary type is refined from the name's extension.
     */
    public void startDownload(String url, String userAgent, String contentDisposition,
            String mimeType, long contentLength, String browserFileName) {

        info = new DownloadInfo();
        info.url = url;
        info.userAgent = userAgent;
        info.contentDisposition = contentDisposition;
        info.totalBytes = contentLength;

        info.fileName = resolveFileName(url, contentDisposition, mimeType, browserFileName);
        info.mimeType = resolveMimeType(mimeType, info.fileName);
        info.downloadDir = BrowserSettings.getInstance().getDownloadDir();
        info.saveAsDefault = false;

        // With no activity, or one in the background, no dialog can be shown, so the download is
        // confirmed with the default folder. A null folder and false mean no new default is
        // stored.
        if (activity == null || activity.isInBackground()) {
            if (checkStorage(info.fileName)) {
                confirmDownload(info.fileName, null, false);
            }
            return;
        }

        // Offer to open non-attachment content in another app that can handle it
        if (contentDisposition == null ||
                !contentDisposition.regionMatches(true, 0, "attachment", 0, 10)) {
            // Content that is not marked as an attachment (for example "inline", or no header at
            // all) may be opened directly. "Attachment; filename=a.zip" matches case-insensitively
            // and skips this block.
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                ComponentName mCN = activity.getComponentName();
                // If the best match is this same activity, opening would only loop back into the
                // browser, so the code falls through to the save-as dialog.
                if (!mCN.getPackageName().equals(resolveInfo.activityInfo.packageName)
                        || !mCN.getClassName().equals(resolveInfo.activityInfo.name)) {
                    info.intent = intent;
                    showDownloadPrompt();
                    return;
                }
            }
        }

        // A missing mount shows its own dialog instead of the save-as dialog.
        if (checkStorage(info.fileName)) {
            showSaveAsDialog(info.fileName, info.downloadDir, info.saveAsDefault);
        }
    }

    /**
     * Precedence: a non-empty browserFileName wins; next comes the name parsed from
     * Content-Disposition; last, a name guessed from the URL. An empty result from the header also
     * falls through to the URL guess.
     */
    private String resolveFileName(String url, String cd, String mimeType, String browserFileName) {
        String fileName = browserFileName;
        if (TextUtils.isEmpty(fileName)) {
            // Take the name from Content-Disposition, else guess it from the URL
            String filenameFromUrl = null;
            if (!TextUtils.isEmpty(cd)) {
                String filenameFromCd = FileNameGenerator.parseContentDisposition(cd);
                if (null != filenameFromCd) {
                    // The header name may be percent-encoded, so it is decoded before use.
                    filenameFromCd = Uri.decode(filenameFromCd);
                }
                filenameFromUrl = filenameFromCd;
            }
            if (TextUtils.isEmpty(filenameFromUrl)) {
                filenameFromUrl = FileNameGenerator.guessFileName(url, null, null, null, 0);
            }
            fileName = filenameFromUrl;
        }
        return fileName;
    }

    /**
     * Only the three generic types are refined. For example, "application/octet-stream" with
     * "song.mp3" becomes whatever type MimeTypeUtils maps to the extension taken from the name; an
     * empty lookup keeps the original type. Any other type, and null or empty, is returned
     * unchanged.
     */
    private String resolveMimeType(String mimetype, String fileName) {
        // Read the mimetype from the file name if the mimetype is a generic binary type
        if (!TextUtils.isEmpty(mimetype) &&
                (mimetype.equals("application/octet-stream") ||
                 mimetype.equals("application/force-download") ||
                 mimetype.equals("application/apk"))) {
            String extension = AppUtils.getFileExtension(fileName);
            String newMimeType = MimeTypeUtils.getMimeTypeFromExtension(extension);
            return TextUtils.isEmpty(newMimeType) ? mimetype : newMimeType;
        }
        return mimetype;
    }

    /**
     * Only MEDIA_MOUNTED counts as ready. On failure the activity path shows a dialog and the
     * service path a toast; either way false stops the caller.
     */
    private boolean checkStorage(String fileName) {
        boolean sdCardReady = true;
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            sdCardReady = false;
            if (activity != null) {
                showNoSdCardDialog(fileName);
            } else if (service != null) {
                AppUtils.showToast(service, R.string.download_sdcard_busy_dlg_title);
            }
        }
        return sdCardReady;
    }

    /**
     * Acts only when the open-or-download prompt stored an intent. A failed start, such as no
     * handler, is printed and otherwise ignored.
     */
    public void openDownloadedFile() {
        if ((activity != null && activity.isExiting()) || info == null || info.intent == null) {
            return;
        }

        try {
            activity.startActivity(info.intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Entered from the save-as dialog's folder button, after that button has stored the edited
     * name and checkbox into info.
     */
    public void chooseFolder() {
        if ((activity != null && activity.isExiting()) || info == null) {
            return;
        }
        if (checkStorage(info.fileName)) {
            showFolderPicker(info.downloadDir);
        }
    }

    /**
     * Shows the save-as dialog from the current info fields, so edits saved before a folder change
     * carry over.
     */
    public void promptSaveAs() {
        if ((activity != null && activity.isExiting()) || info == null) {
            return;
        }
        if (checkStorage(info.fileName)) {
            showSaveAsDialog(info.fileName, info.downloadDir, info.saveAsDefault);
        }
    }

    /**
     * The last step before enqueueing. The name is stored first so enqueueDownload sends the
     * edited one. downloadDir is used here only to store a new default.
     */
    public void confirmDownload(String fileName, String downloadDir, boolean saveAsDefault) {

        if (info == null) {
            return;
        }

        info.fileName = fileName;

        // Check storage again
        if (!checkStorage(info.fileName)) {
            return;
        }

        // The default folder is stored only when the box was ticked and the folder is not empty.
        if (isDownloadable(info)) {
            if (saveAsDefault){
                Logger.info("browserdownloader", "save download dir, path=" + downloadDir);
                if (!TextUtils.isEmpty(downloadDir)) {
                    BrowserSettings.getInstance().setDownloadDir(activity, downloadDir);
                }
            }
            enqueueDownload();
        }

    }

    private boolean isDownloadable(DownloadInfo info) {
        if (!DataUrlParser.isDataUrl(info.url)) {
            UrlWrapper uW;
            try {
                uW = new UrlWrapper(info.url);
                // Square brackets in the path are escaped before Uri.parse, so a path such as
                // /a[1].jpg becomes /a%5b1%5d.jpg.
                uW.setPath(escapeBrackets(uW.getPath()));
            } catch (Exception e) {
                Logger.error("browserdownloader", "Exception trying to parse url:" + info.url);
                return false;
            }
            Uri uri = Uri.parse(uW.toString());

            if (uri == null) {
                Logger.error("browserdownloader", "parse web address to uri failed!!!");
                return false;
            }

            String scheme = uri.getScheme();
            if (scheme == null
                    || (!scheme.equals("http") && !scheme.equals("https"))) {
                if (activity != null)
                    AppUtils.showToast(activity, R.string.cannot_download);
                else if (service != null)
                    AppUtils.showToast(service, R.string.cannot_download);
                return false;
            }
        }
        return true;
    }

    /**
     * Each '[' becomes "%5b" and each ']' becomes "%5d" through Integer.toHexString. The first
     * loop only detects brackets, so a string without any is returned as is, with no copy built.
     */
    private String escapeBrackets(String url) {
        char[] array = url.toCharArray();
        boolean hasBracket = false;
        for (char c : array) {
            if (c == '[' || c == ']') {
                hasBracket = true;
                break;
            }
        }

        if (hasBracket) {
            StringBuilder sb = new StringBuilder("");
            for (char c : array) {
                if (c == '[' || c == ']') {
                    sb.append('%');
                    sb.append(Integer.toHexString(c));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        } else {
            return url;
        }
    }

    /**
     * Builds the provider row from info and the cookies for the URL. The notification fields point
     * back to this package and DFDownloadPage. The description is the URL's host.
     */
    private void enqueueDownload() {

        String cookies = CookieManager.getInstance().getCookie(info.url);
        ContentValues values = new ContentValues();
        values.put("uri", info.url);
        values.put("cookiedata", cookies);

        // With no user agent given, the one from the current WebView's settings is used, when
        // there is one. On the service path no user agent is sent.
        if (TextUtils.isEmpty(info.userAgent)) {
            WebView webView = activity != null ? activity.getCurrentWebView(): null;
            if (webView != null) {
                WebSettings settings = webView.getSettings();
                if (settings != null) {
                    String ua = settings.getUserAgentString();
                    if (!TextUtils.isEmpty(ua)) {
                        values.put("useragent", ua);
                    }
                }
            }
        } else {
            values.put("useragent", info.userAgent);
        }
        String pkgName = null;
        if (activity != null) {
            pkgName = activity.getPackageName();
        } else if (service != null) {
            pkgName = service.getPackageName();
        }
        values.put("notificationpackage", pkgName);
        values.put("notificationclass",
                DFDownloadPage.class.getCanonicalName());
        values.put("visibility", 1);
        values.put("mimetype", info.mimeType);
        values.put("hint", info.fileName);
        values.put("description", Uri.parse(info.url).getHost());
        values.put("destination", 0);
        values.put("download_dir", info.downloadDir);
        // A length of zero or less means unknown, so total_bytes is left out.
        if (info.totalBytes > 0) {
            values.put("total_bytes", info.totalBytes);
        }
        values.put("no_integrity", true);
        try {
            if (activity != null) {
                activity.getContentResolver().insert(
                        DownloadContract.CONTENT_URI, values);
                activity.showToast(R.string.start_download, 0);
                Analytics.trackEvent(activity, "download_startnewtask");
            } else if (service != null) {
                service.getContentResolver().insert(
                        DownloadContract.CONTENT_URI, values);
                AppUtils.showToast(service, R.string.start_download);
                Analytics.trackEvent(service, "download_startnewtask");
            }
        } catch (Exception e) {
            if (activity != null)
                activity.showToast(R.string.notification_download_failed, 0);
            else if (service != null)
                AppUtils.showToast(service, R.string.notification_download_failed);
        }

    }

    /**
     * Called by the folder picker. A non-empty path becomes the download folder and the save-as
     * dialog reopens; an empty path leaves everything as it was.
     */
    public void setDownloadDir(String path) {
        if ((activity != null && activity.isExiting()) || info == null) {
            return;
        }
        if (TextUtils.isEmpty(path)) {
            Logger.warn("browserdownloader", "save download dir failed, folder is empty");
            return;
        }

        info.downloadDir = path;
        promptSaveAs();
    }

    /**
     * Like setDefaultDir below, this only records the value; nothing is shown or started.
     */
    public void setFileName(String fileName) {
        if ((activity != null && activity.isExiting()) || info == null) {
            return;
        }

        info.fileName = fileName;
    }

    public void setDefaultDir(boolean saveAsDefault) {
        if ((activity != null && activity.isExiting()) || info == null) {
            return;
        }

        info.saveAsDefault = saveAsDefault;
    }

    // -------- dialogs

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    /**
     * Offers three choices when another app can open the URL: open it, download it (which leads to
     * save-as) or cancel.
     */
    private void showDownloadPrompt() {
        final Resources res = activity.getResources();
        DialogParams params = new DialogParams();
        params.icon = res.getDrawable(R.drawable.popup_dialog_question);
        params.title = res.getString(R.string.dl_prompt_option_download);
        params.message = res.getString(R.string.dl_prompt_option_title);
        params.leftText = res.getString(R.string.dl_prompt_option_open);
        params.leftEnabled = true;
        params.middleText = res.getString(R.string.dl_prompt_option_download);
        params.middleEnabled = true;
        params.rightText = res.getString(R.string.cancel);
        params.rightEnabled = true;
        params.buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Button 0 opens through info.intent, 1 goes on to the save-as dialog and 2 only
                // tells the activity the popup closed.
                switch(which) {
                case 0:
                    openDownloadedFile();
                    activity.onPopupDialogClosed();
                    break;
                case 1:
                    promptSaveAs();
                    break;
                case 2:
                    activity.onPopupDialogClosed();
                    break;
                default:
                    break;
                }
            }
        };
        params.dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        };
        // Records whether the activity actually showed the dialog.
        dialogShowing = activity.showPopupDialog(params);
    }

    /**
     * The dialog edits the name, the folder (through the picker) and a "set as default" box whose
     * state lives in the box's tag.
     */
    private void showSaveAsDialog(final String fileName, final String downloadDir,
            final boolean saveAsDefault) {
        final Resources res = activity.getResources();
        DialogParams params = new DialogParams();
        params.icon = res.getDrawable(R.drawable.popup_dialog_question);
        params.title = res.getString(R.string.save_as);

        LayoutInflater inflater = LayoutInflater.from(activity);
        android.widget.LinearLayout view =
                (android.widget.LinearLayout) inflater.inflate(R.layout.browser_download_saveas, null);
        final EditText editText = (EditText) view.findViewById(R.id.browser_download_saveas_filename);
        final Button folderButton = (Button) view.findViewById(R.id.browser_download_saveas_folderpath);
        final TextView setDefault = (TextView) view.findViewById(R.id.browser_download_saveas_setdefault);
        editText.setText(fileName);
        folderButton.setText(downloadDir);
        // The default box appears only when the chosen folder differs from the stored default,
        // since ticking it would otherwise change nothing.
        if (downloadDir != null &&
                !downloadDir.equals(BrowserSettings.getInstance().getDownloadDir())) {
            setDefault.setVisibility(View.VISIBLE);
        } else {
            setDefault.setVisibility(View.GONE);
        }
        // Sets the Boolean tag that the click listeners read, so it must run before any of them
        // can fire.
        setCheckIcon(setDefault, saveAsDefault);
        if (AppUtils.shouldDisableSuggestions()) {
            // TYPE_TEXT_FLAG_NO_SUGGESTIONS
            int hack = 0x80000;
            hack |= editText.getInputType();
            editText.setInputType(hack);
        }

        // On focus, the name without its extension is selected. "report.final.pdf" has its last
        // dot at 12, so "report.final" is selected; a name with no dot is selected whole.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v != null && v instanceof EditText && hasFocus &&
                        !TextUtils.isEmpty(fileName)) {
                    EditText editText = (EditText) v;
                    final String fileName = editText.getText().toString();
                    // Select the name without its extension
                    int endIndex = fileName.lastIndexOf('.');
                    if (-1 == endIndex) {
                        endIndex = fileName.length();
                    }
                    editText.setSelected(true);
                    editText.setSelection(0, endIndex);
                }
            }
        });
        // Closes this dialog and saves the edits into info, then opens the picker. The picked
        // folder reaches setDownloadDir, which reopens this dialog from info.
        folderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissPopupDialog();
                setFileName(editText.getText().toString().trim());
                setDefaultDir(((Boolean) setDefault.getTag()).booleanValue());
                chooseFolder();
            }
        });
        // Toggles only the icon and tag; the value is read when the dialog is confirmed or the
        // folder button is pressed.
        setDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = !((Boolean) v.getTag()).booleanValue();
                setCheckIcon((TextView) v, selected);
            }
        });

        params.customView = view;
        params.customHeight = LayoutParams.WRAP_CONTENT;
        params.customWidth = LayoutParams.MATCH_PARENT;
        params.buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the download button (0) confirms; cancel is left to the dismiss listener.
                if (which == 0) {
                    String newFileName = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(newFileName)) {
                        // A name left blank falls back to the one the dialog opened with.
                        newFileName = fileName;
                    }
                    String folder = folderButton.getText().toString().trim();
                    boolean saveAsDefault = ((Boolean) setDefault.getTag()).booleanValue();
                    confirmDownload(newFileName, folder, saveAsDefault);
                }
            }
        };
        params.leftText = res.getString(R.string.dl_prompt_option_download);
        params.leftEnabled = true;
        params.rightText = res.getString(R.string.cancel);
        params.rightEnabled = true;
        params.dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
                activity.onPopupDialogClosed();
            }
        };
        dialogShowing = activity.showPopupDialog(params);
    }

    /**
     * The tag mirrors the icon, so the box's state can be read back as a Boolean.
     */
    private void setCheckIcon(TextView tv, boolean checked) {
        if (checked) {
            tv.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_preference_multi_select_on, 0, 0, 0);
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_preference_multi_select_off, 0, 0, 0);
        }
        tv.setTag(Boolean.valueOf(checked));
    }

    /**
     * Shared storage (in use over USB) and any other unmounted state get different texts, and only
     * the second names the file. If the storage has become mounted again, no dialog is shown.
     */
    private void showNoSdCardDialog(String fileName) {
        // Check status of SDCard

        String status = Environment.getExternalStorageState();
        final String webAddress = fileName;
        String error;
        int titleId;
        if (status.equals(Environment.MEDIA_SHARED)) {
            // SDCard used by USB, cannot write
            error = activity.getString(R.string.download_sdcard_busy_dlg_msg);
            titleId = R.string.download_sdcard_busy_dlg_title;
        } else if (!status.equals(Environment.MEDIA_MOUNTED)){
            error = activity.getString(R.string.download_no_sdcard_dlg_msg,
                    webAddress);
            titleId = R.string.download_no_sdcard_dlg_title;
        } else {
            return;
        }

        // Display the alert dialog
        final Resources res = activity.getResources();
        DialogParams params = new DialogParams();
        params.icon = res.getDrawable(R.drawable.popup_dialog_information);
        params.title = res.getText(titleId);
        params.message = error;

        params.leftEnabled = true;
        params.leftText = res.getString(R.string.ok);
        params.dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
                activity.onPopupDialogClosed();
            }
        };
        dialogShowing = activity.showPopupDialog(params);
    }

    /**
     * Does nothing while the picker already has a dialog open. Mode 1 is the mode the picker is
     * opened in here.
     */
    private void showFolderPicker(final String downloadDir) {
        if (folderPicker != null && folderPicker.isAnyDialogShowing()) {
            return;
        }

        if (folderPicker == null) {
            folderPicker = new FilePickerDialog(activity, 1, downloadDir);
        } else {
            folderPicker.changeMode(1, downloadDir);
        }
        folderPicker.setPickListener(new FilePickerDialog.PickListener() {
            @Override
            public void onPicked(int mode, String pickedPath) {
                // Any other mode reported back restores the earlier folder, which still reopens
                // the save-as dialog.
                if (mode == 1) {
                    setDownloadDir(pickedPath);
                } else {
                    setDownloadDir(downloadDir);
                }
            }
        });
        folderPicker.show();
    }

    /**
     * Closes the picker and drops it, so the next folder choice builds a new one.
     */
    public void dismissFolderPicker() {
        if (folderPicker != null) {
            folderPicker.dismiss();
            folderPicker = null;
        }
    }

}
