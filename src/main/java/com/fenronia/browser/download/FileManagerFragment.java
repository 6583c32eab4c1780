/*
 * Shows a browsable list of the folders and files on external storage, starting at the browser's
 * download directory, and lets the user open, rename, delete and create entries. Each folder
 * listing is built off the main thread by a loader that is restarted under one id with the new
 * path, and onLoadFinished pushes the result into the adapter and updates the path label, up
 * button and empty view. A stack of visited paths drives Back navigation: item clicks and the up
 * button push onto it, Back pops it, and a refresh to a different folder resets it. File changes
 * run as an AsyncTask behind a progress dialog and reload the current folder on success, after the
 * context menu has checked the downloads provider for a conflicting entry. A storage mount
 * receiver lives as long as the views and reloads the listing when storage state changes.
 */
package com.fenronia.browser.download;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.DFDownloadPage;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.download.FileListResult.FileEntry;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.HtmlOutput;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.util.MimeTypes;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.ProgressParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

/**
 * The host activity must be a DFDownloadPage, because onCreate casts getActivity() to it and the
 * toolbar, dialog and toast calls all go through that reference.
 */
public class FileManagerFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<FileListResult>,
        OnItemClickListener {
    private static final String TAG = "filemanagerfragment";

    /**
     * Only this id is used, so at most one listing is loaded at a time, and hasRunningLoaders()
     * checks in the click and key handlers refer to it.
     */
    private static final int LOADER_ID_FILE_LIST = 0;
    /**
     * Bundle key under which loadFolder passes the folder path and onCreateLoader reads it back.
     */
    private static final String LOADER_KEY_PATH = "file_path";

    // parent activity
    private DFDownloadPage activity;

    // receiver
    private MediaMountedReceiver mediaReceiver;

    // components
    private HtmlOutput iconResolver;
    /**
     * The top of the stack is the folder being shown and the bottom is the base; when navigateBack
     * pops the last entry the activity finishes instead of loading anything.
     */
    private Stack<String> folderHistory;

    // ui views
    private TextView pathView;
    private TextView upButton;
    /**
     * Holds the last FileListResult and its path, which are read for clicks, context actions,
     * rename checks and refreshes; it is null after onDestroyView, so callbacks that can fire
     * later check it first.
     */
    private FileListAdapter adapter;
    private ListView listView;
    private TextView emptyView;

    // lifecycle
    @Override
    public void onAttach(Activity activity) {
        Logger.d(TAG, "FileManagerFragment.onAttach");
        super.onAttach(activity);
    }

    /**
     * Caching the activity here means the cast fails at creation if the host is another type,
     * rather than later inside a click handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "FileManagerFragment.onCreate");
        super.onCreate(savedInstanceState);

        // get parent activity
        this.activity = (DFDownloadPage) getActivity();
        // Hands the fragment's tag to the activity, presumably so the activity can find this
        // fragment again and forward key events and toolbar updates to it.
        activity.setFileManagerTag(getTag());

        // create icon resolver
        iconResolver = new HtmlOutput(activity.getResources());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "FileManagerFragment.onCreateView");
        // Inflating with a null root returns the layout's view without attaching it, leaving
        // attachment to the fragment manager; the root's layout parameters are not resolved
        // against the container.
        return LayoutInflater.from(activity).inflate(R.layout.file_manager, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.d(TAG, "FileManagerFragment.onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // find view
        pathView = (TextView) view.findViewById(R.id.file_manager_path);
        // Pressing this label loads the parent of the current folder and pushes it on the history;
        // its visibility is set in onLoadFinished.
        upButton = (TextView) view.findViewById(R.id.file_manager_upfolder);
        upButton.setText(R.string.folder_picker_upfolder);
        upButton.setOnClickListener(new UpFolderClickListener());
        emptyView = (TextView) view.findViewById(R.id.file_manager_failtolist);
        listView = (ListView) view.findViewById(R.id.file_manager_list);

        // create adapter
        listView.setOnItemClickListener(this);
        // Registering the fragment as the context menu listener routes long presses to
        // onCreateContextMenu below, whose selection is handled in onContextItemSelected.
        listView.setOnCreateContextMenuListener(this);
        adapter = new FileListAdapter(activity);
        listView.setAdapter(adapter);

        // apply theme
        applyTheme(ThemeManager.getInstance().getCurrentTheme());

        // listen for sdcard mount changes
        registerMediaReceiver();
    }

    /**
     * The history and the first load are set up here rather than in onViewCreated, so the views
     * and the adapter already exist when the first result arrives.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d(TAG, "FileManagerFragment.onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // init path history
        String downloadFolder = BrowserSettings.getInstance().getDownloadDir();
        // Starting with a single entry means the first Back press from the download folder empties
        // the stack and closes the activity.
        folderHistory = new Stack<String>();
        folderHistory.push(downloadFolder);

        // load file list
        loadFolder(downloadFolder);
    }

    /**
     * Teardown order matters: the receiver is unregistered before the list is released, and
     * destroyLoader runs last, so onLoaderReset sees a null adapter and skips it.
     */
    @Override
    public void onDestroyView() {
        Logger.d(TAG, "FileManagerFragment.onDestroyView");
        super.onDestroyView();

        // unregister receiver
        unregisterMediaReceiver();

        // release adapter
        listView.setOnItemClickListener(null);
        listView.setAdapter(null);
        listView = null;
        adapter = null;

        // release folder history
        if (null != folderHistory) {
            folderHistory.clear();
            folderHistory = null;
        }

        // release file list loader
        getLoaderManager().destroyLoader(LOADER_ID_FILE_LIST);
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "FileManagerFragment.onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Logger.d(TAG, "FileManagerFragment.onDetach");
        super.onDetach();
    }

    // key handling
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        // The BACK key is consumed on press so the activity does not act on it; starting tracking
        // on the first, non-repeated press lets handleKeyUp tell a completed press from a
        // cancelled one.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (event.getRepeatCount() == 0) {
                event.startTracking();
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        return handled;
    }

    /**
     * Counterpart of handleKeyDown; the host activity is expected to forward both events, since
     * navigation only happens on the matching key-up.
     */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        boolean handled;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // A long-press or cancelled BACK gesture leaves isTracking false or isCanceled true,
            // so the folder is not changed, yet the key is still reported as handled.
            if (event.isTracking() && !event.isCanceled()) {
                navigateBack();
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        return handled;
    }

    // internal methods
    private void navigateBack() {
        // Popping the history while a load is still running would leave the stack and the listing
        // shown out of step, so Back is ignored until the load finishes.
        if (getLoaderManager().hasRunningLoaders()) {
            Logger.w(TAG, "back clicked while loader is running, skip");
            return;
        }

        String state = Environment.getExternalStorageState();
        // With storage unmounted no folder can be listed, so Back leaves the activity instead of
        // walking the history.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Logger.d(TAG, "sdcard is not available, quit activity");
            activity.finish();
            return;
        }

        // Example: a history of [download, download/music] pops to [download] and loads download;
        // the next Back pops to empty and finishes the activity.
        if (folderHistory.isEmpty()) {
            Logger.w(TAG, "error state, folder history should never be empty");
            activity.finish();
            return;
        }

        // pop current folder
        folderHistory.pop();

        // check if already empty, base folder
        if (folderHistory.isEmpty()) {
            activity.finish();
        } else {
            // Only peeking keeps the parent on the stack, so it becomes the current folder and the
            // next Back pops it.
            loadFolder(folderHistory.peek());
        }
    }

    /**
     * Reuses the activity's two toolbar buttons, one as Back and one as add folder; the add button
     * is re-evaluated on each call, such as from refreshToolbarButtons after a load.
     */
    public void updateButtons(Button cancelBtn, Button okBtn) {
        // cancel button is used as back
        cancelBtn.setText(R.string.back);
        // ok button adds a folder, enabled only while sdcard is mounted
        okBtn.setText(R.string.add_folder_mini);
        String state = Environment.getExternalStorageState();
        okBtn.setEnabled(Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Null checks in applyThemeToViews let this run before the views exist or after they are
     * released, in which case it does nothing.
     */
    public void applyTheme(Theme theme) {
        applyThemeToViews(theme);
    }

    private void applyThemeToViews(Theme theme) {
        if (emptyView != null) {
            emptyView.setTextColor(theme
                    .getColor(R.color.cl_base_content_list_item_title_dis));
        }

        if (listView != null) {
            Drawable divider = theme
                    .getDrawable(R.drawable.di_base_content_list);
            divider = ThemeManager.enableTiling(divider);
            listView.setDivider(divider);

            Drawable selector = theme
                    .getDrawable(R.drawable.sl_base_content_list);
            listView.setSelector(selector);

            // The cache colour hint lookup is guarded so a theme without that colour still keeps
            // the divider and selector set above.
            try {
                listView.setCacheColorHint(theme
                        .getColor(R.color.cl_base_content_list_cache_hint));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Adapter rows are restyled by the adapter itself, and notifyDataSetChanged redraws rows
        // that are already visible with the new colours.
        if (adapter != null) {
            adapter.applyTheme(theme);
            adapter.notifyDataSetChanged();
        }
    }

    // loader callbacks
    @Override
    public Loader<FileListResult> onCreateLoader(int id, Bundle args) {
        // Called by the loader manager on each restartLoader from loadFolder; the path always
        // comes from the bundle built there.
        Logger.d(TAG, "onCreateLoader id=" + id);

        Loader<FileListResult> loader;

        switch (id) {
        case LOADER_ID_FILE_LIST:
            String path = args.getString(LOADER_KEY_PATH);
            // A new loader is made for each folder, holding the shared icon resolver and the
            // target path.
            loader = new FileListLoader(activity, iconResolver, path);
            break;
        default:
            // Unknown ids produce no loader, which the loader manager does not expect; only
            // LOADER_ID_FILE_LIST is ever requested in this class.
            loader = null;
            break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<FileListResult> loader,
            FileListResult data) {
        Logger.d(TAG, "onLoadFinished");

        // The result's path can differ from the requested one when the loader fell back to the
        // storage root, so the view is driven by data.path.
        switch (loader.getId()) {
        case LOADER_ID_FILE_LIST:
            // get current path and new path
            if (null != adapter) {
                // The old path is read before setData replaces it, because it is used to decide
                // whether to scroll.
                String oldPath = adapter.getCurrentPath();
                String newPath = data.path;

                // update adapter
                adapter.setData(data);

                // scroll to top
                if (null == oldPath || !oldPath.equals(newPath)) {
                    // Scrolling only on a folder change keeps the position during plain refreshes
                    // of the same folder; posting delays it until the list has laid out the new
                    // rows.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            // list view may be released when this run
                            if (null != listView) {
                                listView.setSelection(0);
                            }
                        }
                    });
                }
            }

            // update path
            String curPath = data.path;
            // pathView is used without a null check; this callback comes from the fragment's
            // loader manager, and onDestroyView destroys the loader.
            pathView.setText(curPath);

            // update list view
            String state = Environment.getExternalStorageState();
            // The mount state is read again here because it can change between the background
            // listing and this callback.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                listView.setVisibility(View.VISIBLE);
                String parentPath = getParentPath(curPath);
                // The up button hides at the filesystem root or when the parent folder does not
                // exist, matching getParentPath returning null.
                upButton.setVisibility(null != parentPath ? View.VISIBLE : View.INVISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                upButton.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            }

            // refresh buttons
            activity.refreshToolbarButtons();
            // The toolbar refresh lets the host re-run updateButtons, whose add-folder enablement
            // depends on the same mount state.
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<FileListResult> loader) {
        Logger.d(TAG, "onLoaderReset");

        // A reset loader's data is no longer valid, so the adapter is cleared; it can already be
        // null when onDestroyView destroys the loader.
        switch (loader.getId()) {
        case LOADER_ID_FILE_LIST:
            if (null != adapter) {
                adapter.setData((FileListResult) null);
            }
            break;
        }
    }

    /**
     * Example: "/mnt/sdcard/Download" yields "/mnt/sdcard" if that folder exists, while "/" has no
     * parent and yields null, as do empty or null paths.
     */
    private String getParentPath(String path) {
        String parent = null;

        if (!TextUtils.isEmpty(path)) {
            File curFolder = new File(path);
            File parentFolder = curFolder.getParentFile();
            // The parent must exist and be a directory; otherwise null is returned and the up
            // button is hidden.
            if (null != parentFolder && parentFolder.exists() && parentFolder.isDirectory()) {
                parent = parentFolder.getAbsolutePath();
            }
        }

        return parent;
    }

    // list view click listener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks during a load are dropped because the adapter still shows the previous folder, so
        // the position would resolve against stale entries.
        if (getLoaderManager().hasRunningLoaders()) {
            // ignore click while file list is loading
            return;
        }

        if (null == adapter) {
            return;
        }

        // get selected item
        FileEntry entry = (FileEntry) adapter.getItem(position);
        // Entries carry only a name, so the full path is rebuilt from the adapter's current
        // folder.
        String curPath = adapter.getCurrentPath();
        File selectedFile = new File(curPath, entry.name);

        // Files are opened by MIME type from their extension; folders are pushed on the history
        // and then loaded, so Back returns to the current folder.
        if (entry.isFile) {
            // launch intent
            Uri uri = Uri.fromFile(selectedFile);
            String mime = MimeTypes.getMimeType(AppUtils.getFileExtension(entry.name));
            openFile(uri, mime);
        } else {
            // load folder
            String curFolderPath = selectedFile.getAbsolutePath();
            folderHistory.push(curFolderPath);
            loadFolder(curFolderPath);
        }
    }

    // context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // The menu offers rename and delete for the long-pressed row; the row position arrives
        // later through AdapterContextMenuInfo.
        activity.getMenuInflater().inflate(R.menu.filemanagercontext, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        ContextMenuInfo menuInfo = item.getMenuInfo();
        // Only menus created from the adapter list carry AdapterContextMenuInfo, so other menus
        // are left unhandled for other handlers.
        if (!(menuInfo instanceof AdapterContextMenuInfo)) {
            handled = false;
        } else {
            // get adapter info
            AdapterContextMenuInfo adapterInfo = (AdapterContextMenuInfo) menuInfo;
            // The conflict check runs before either action, so an entry matching an in-progress
            // download can be neither renamed nor deleted.
            if (null != adapter) {
                FileEntry entry = (FileEntry) adapter.getItem(adapterInfo.position);
                File selectedFile = new File(adapter.getCurrentPath(), entry.name);

                // check for active download
                if (hasActiveDownload(selectedFile.getAbsolutePath(), entry.isFile)) {
                    // Returning true marks the selection consumed, so the warning replaces the
                    // chosen action.
                    showConflictWarning();
                    return true;
                }

                // take action
                switch (item.getItemId()) {
                case R.id.fm_rename:
                    showRenameDialog(adapterInfo.position);
                    break;

                case R.id.fm_delete:
                    confirmDelete(adapterInfo.position);
                    break;
                }
            }

            // Any item from an adapter menu is reported as handled, even when the adapter is gone
            // or the item id is neither rename nor delete.
            handled = true;
        }

        return handled;
    }

    // tools
    private void loadFolder(String path) {
        // Null or empty paths, such as a null parent from the up button at the root, start no load
        // and leave the current listing in place.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        Bundle args = new Bundle();
        args.putString(LOADER_KEY_PATH, path);
        Logger.d(TAG, "onActivityCreated start loader");
        // A single loader id is used for every folder, so it is restarted with the new arguments.
        getLoaderManager().restartLoader(LOADER_ID_FILE_LIST, args, this);
    }

    /**
     * The null check prevents a second registration of the same receiver if the views are created
     * again before being destroyed.
     */
    private void registerMediaReceiver() {
        if (null == mediaReceiver) {
            mediaReceiver = new MediaMountedReceiver();

            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Storage mount and unmount broadcasts carry a file: URI for the mount point, so
            // without this data scheme the filter would not match them.
            filter.addDataScheme("file");
            activity.registerReceiver(mediaReceiver, filter);
        }
    }

    /**
     * Paired with registerMediaReceiver; clearing the field allows a later registration after the
     * views are created again.
     */
    private void unregisterMediaReceiver() {
        if (null != mediaReceiver) {
            activity.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * A null MIME type becomes an empty string so the comparisons below can call equals without a
     * null check.
     */
    private void openFile(Uri uri, String mimeType) {
        if (uri == null) {
            return;
        }

        if (mimeType == null) {
            mimeType = "";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // html type uses browser to open
        if (mimeType.equals("text/html")
                || mimeType.equals("text/plain")
                || mimeType.equals("application/xhtml+xml")
                || mimeType.equals("application/vnd.wap.xhtml+xml")) {
            // For these web and text types the intent is made explicit, so the browser's own
            // activity opens the file instead of a system chooser.
            intent.setClass(activity, BrowserActivity.class);
        }

        // ActivityNotFoundException means no installed app handles this type, which gets a
        // user-facing dialog; other failures are only logged.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // show error dialog
            activity.requestFloatingDialog(createOpenFailDialog());
        } catch (Exception e) {
            Logger.e(TAG, "open current download failed", e);
        }
    }

    /**
     * A one-button information dialog shown through the activity's floating dialog when no app can
     * open a file.
     */
    private DialogParams createOpenFailDialog() {
        DialogParams params = new DialogParams();
        Resources res = activity.getResources();

        // title
        params.title = res.getString(R.string.failed);
        params.icon = res.getDrawable(R.drawable.popup_dialog_information);

        // content
        params.message = res.getString(R.string.download_no_application);

        // left button
        params.leftText = res.getString(R.string.ok);
        params.leftEnabled = true;

        // done
        return params;
    }

    /**
     * Confirmation is asked before deleting because the operation removes folders recursively.
     */
    private void confirmDelete(final int position) {
        if (null == adapter) {
            return;
        }

        // get item
        final FileEntry entry = (FileEntry) adapter.getItem(position);
        // The folder is captured now because the listener runs later, when the adapter may show
        // another folder.
        final String entryPath = adapter.getCurrentPath();

        // show message box
        DialogParams params = new DialogParams();
        Resources res = activity.getResources();

        // title
        params.title = res.getString(R.string.delete_bookmark);
        params.icon = res.getDrawable(R.drawable.popup_dialog_question);

        // content
        params.message = res.getString(R.string.delete_file_desc, entry.name);

        // left button
        params.leftEnabled = true;
        params.leftText = res.getString(R.string.delete_bookmark);

        // right button
        params.rightEnabled = true;
        params.rightText = res.getString(R.string.cancel);

        // button click listener
        params.buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is taken as the delete button. The entry and folder named in the
                // dialog are used, so a reload of the list meanwhile does not change the target.
                if (which == 0
                        && adapter != null) {
                    // No conflict check is repeated here; it ran in onContextItemSelected before
                    // this dialog was shown.
                    FileOperation op = new FileOperation();
                    op.type = FileOperation.DELETE;
                    op.currentPath = entryPath;
                    op.sourceName = entry.name;
                    runFileOperation(op);
                }
            }
        };

        // show dialog
        activity.requestFloatingDialog(params);
    }

    /**
     * Opens the shared name dialog prefilled with the entry's name; the extension warning applies
     * only when the entry is a file.
     */
    private void showRenameDialog(int position) {
        if (null == adapter) {
            return;
        }

        // dialog for rename
        FileEntry entry = (FileEntry) adapter.getItem(position);
        DialogParams params = createNameDialog(entry.name, entry.isFile);

        // show dialog
        activity.requestFloatingDialog(params);
    }

    /**
     * A null originalName puts the dialog in add-folder mode; otherwise it renames originalName in
     * the folder the adapter shows when Done is pressed.
     */
    private DialogParams createNameDialog(final String originalName, final boolean isFile) {
        final boolean isNew = (null == originalName);

        DialogParams params = new DialogParams();
        Resources res = activity.getResources();

        // title
        params.title = isNew ? res.getString(R.string.add_folder_mini)
                : res.getString(R.string.rename);

        // icon
        params.icon = res.getDrawable(R.drawable.popup_dialog_question);

        // edit
        final EditText input = (EditText) LayoutInflater.from(activity).inflate(
                R.layout.single_edittext, null);
        if (isNew) {
            // In add mode the field starts empty, so the focus listener below selects nothing.
            input.setText(null);
        } else {
            input.setText(originalName);
        }
        // Long names wrap to at most three lines instead of growing the dialog.
        input.setMaxLines(3);
        input.setTextColor(res.getColor(R.color.black));

        // disable suggestion
        if (AppUtils.shouldDisableSuggestions()) {
            // The flag is OR-ed in so the layout's existing input type bits are kept.
            input.setInputType(input.getInputType()
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        // select all text so that user can quickly overwrite
        input.setSelectAllOnFocus(true);
        // This listener overrides select-all-on-focus with a selection of the base name, so typing
        // replaces the name but keeps the extension.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (null == v || !(v instanceof EditText)) {
                    return;
                }

                if (hasFocus) {
                    EditText editText = (EditText) v;
                    if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
                        // get text
                        String text = editText.getText().toString();
                        // Example: "report.pdf" has its last dot at index 6, so characters 0 to 6
                        // ("report") are selected; "README" has no dot and is selected whole, and
                        // ".profile" selects nothing.
                        int dotIndex = text.lastIndexOf('.');
                        // calculate select range
                        if (-1 == dotIndex) {
                            // no dot
                            dotIndex = text.length();
                        }
                        // select range
                        editText.setSelected(true);
                        editText.setSelection(0, dotIndex);
                    }
                }
            }
        });

        // set edit view
        params.customView = input;
        params.customHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.customWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        // Focus is requested after the keyboard call, when the dialog is on screen, so the focus
        // listener applies its base-name selection.
        params.showListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // show keyboard
                InputMethodManager mgr = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(input, 0);
                input.requestFocus();
            }
        };

        // left button
        params.leftText = res.getString(R.string.done);
        params.leftEnabled = true;
        params.leftListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are trimmed before validation, so " a.txt " is
                // handled as "a.txt".
                String newName = input.getText().toString().trim();

                // Errors are shown on the field and the dialog stays open, so the user can correct
                // the name without retyping everything.
                if (!AppUtils.isValidFileName(newName)) {
                    input.setError(activity.getString(R.string.export_error_message));
                    return;
                }

                // check if name is changed
                if (!isNew && originalName.equals(newName)) {
                    // rename to the same name, cancel
                    Logger.d(TAG, "file name is not changed");
                    // An unchanged name closes the dialog without starting a task; this check
                    // comes before the duplicate check, which would otherwise match the entry
                    // itself.
                    activity.dismissFloatingDialogDelayed();
                    return;
                }

                // check for duplicates
                if (null != adapter && adapter.containsName(newName)) {
                    // file with same name exists
                    input.setError(activity.getString(R.string.rename_filename_duplicate));
                    // containsName checks only the entries currently listed, and the dialog stays
                    // open so another name can be tried.
                    return;
                }

                // close dialog
                activity.dismissFloatingDialogDelayed();

                // run file operation
                FileOperation op = new FileOperation();
                // The folder is read when Done is pressed, not when the dialog opened, so it is
                // whatever the adapter shows at that moment.
                op.currentPath = adapter.getCurrentPath();
                op.targetName = newName;
                if (isNew) {
                    op.type = FileOperation.ADD;
                    op.sourceName = null;
                    runFileOperation(op);
                } else {
                    op.type = FileOperation.RENAME;
                    op.sourceName = originalName;
                    // Only files whose extension would change get an extra confirmation, and the
                    // already built operation runs only if that is accepted.
                    if (isFile && AppUtils.isExtensionChanged(originalName, newName)) {
                        DialogParams warning = createRenameWarningDialog(op);
                        showDialog(warning);
                    } else {
                        runFileOperation(op);
                    }
                }
            }
        };

        // right button
        params.rightText = res.getString(R.string.cancel);
        params.rightEnabled = true;
        // Cancel only closes the dialog; no operation object is built.
        params.rightListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close dialog
                activity.dismissFloatingDialogDelayed();
            }
        };

        return params;
    }

    /**
     * Wraps a prepared rename so it runs only when the first button is pressed; any other button
     * leaves the file untouched.
     */
    private DialogParams createRenameWarningDialog(final FileOperation operation) {
        DialogParams params = new DialogParams();
        Resources res = activity.getResources();

        // title
        params.title = res.getString(R.string.rename);

        // icon
        params.icon = res.getDrawable(R.drawable.popup_dialog_question);

        // content
        params.message = res.getString(R.string.rename_file_extension_changed_warning);

        // buttons
        params.leftText = res.getString(R.string.rename);
        params.leftEnabled = true;
        params.rightText = res.getString(R.string.cancel);
        params.rightEnabled = true;
        params.buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (0 == which) {
                    runFileOperation(operation);
                }
            }
        };

        return params;
    }

    private void showDialog(DialogParams params) {
        activity.requestFloatingDialog(params);
    }

    /**
     * Each call makes a new task, since an AsyncTask instance can be executed only once.
     */
    private void runFileOperation(FileOperation operation) {
        FileOperationTask task = new FileOperationTask();
        // From Honeycomb on, execute() runs tasks one after another on a single background thread,
        // so the pool executor is named to let operations run in parallel.
        if (AppUtils.isHoneycombOrLater()) {
            task.executeOnExecutor(FileOperationTask.THREAD_POOL_EXECUTOR, operation);
        } else {
            task.execute(operation);
        }
    }

    /**
     * Reloads the folder now shown, or the download folder when there is none, keeping the history
     * if it matches.
     */
    public void refresh() {
        refreshFolder(null);
    }

    /**
     * Skipped while a load runs, so a refresh requested during that load is lost rather than
     * queued.
     */
    public void refreshFolder(String folderPath) {
        if (getLoaderManager().hasRunningLoaders()) {
            return;
        }

        String path;
        // A null argument means the folder the adapter shows; the download directory is the
        // fallback before any listing has arrived.
        if (null == folderPath) {
            // chose current folder as refresh location
            if (null != adapter && null != adapter.getCurrentPath()) {
                path = adapter.getCurrentPath();
            } else {
                String downloadPath = BrowserSettings.getInstance().getDownloadDir();
                path = downloadPath;
            }
        } else {
            path = folderPath;
        }

        // update path history
        if (folderHistory.isEmpty()) {
            // An empty history gets the path as its only entry, so Back from it closes the
            // activity.
            folderHistory.push(path);
        } else {
            String top = folderHistory.peek();
            // Refreshing to a different folder drops the old history, so Back afterwards closes
            // the activity instead of returning to earlier folders.
            if (!path.equals(top)) {
                folderHistory.clear();
                folderHistory.push(path);
            }
        }

        Logger.d(TAG, "refresh current folder, path=" + folderPath);
        loadFolder(path);
    }

    /**
     * Same dialog as rename, in add mode; the new folder is created in the folder the adapter
     * shows when Done is pressed.
     */
    public void showAddFolderDialog() {
        // add folder
        DialogParams params = createNameDialog(null, false);
        // show dialog
        activity.requestFloatingDialog(params);
    }

    /**
     * Asks the downloads provider whether any row in the status range given below targets the
     * entry, a file by exact path and a folder by path prefix; any query failure counts as no
     * conflict.
     */
    private boolean hasActiveDownload(String path, boolean isFile) {
        boolean hasDownload = false;

        if (!TextUtils.isEmpty(path)) {
        	Cursor cursor = null;
            // Only the _data column is read, so cursor.getString(0) is the target path of each
            // download row.
            String[] projection = new String[] {
                    "_data",
            };

            try {
                // read downloading files
                cursor = activity.getContentResolver().query(
                        DownloadStatus.Downloads.CONTENT_URI,
                        projection,
                        "status>='100' AND status < '200'",
                        null, null);

                // Example: folder "/sdcard/Down" becomes "/sdcard/Down/", so a download to
                // "/sdcard/Downloads/a.zip" does not match it but "/sdcard/Down/a.zip" does.
                String targetFolderPath = null;
                if (!isFile) {
                    // make sure folder path ends with '/'
                    targetFolderPath = path.endsWith("/") ? path : path + "/";
                }

                // The loop stops at the first match, and for files it compares exact paths, so a
                // null _data value never matches.
                if (null != cursor && cursor.moveToFirst()) {
                    do {
                        // get target path
                        String targetFileName = cursor.getString(0);
                        if (isFile) {
                            hasDownload = path.equals(targetFileName);
                        } else {
                            hasDownload = null != targetFileName
                                    && targetFileName.startsWith(targetFolderPath);
                        }
                    } while (!hasDownload && cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
            	// The cursor is closed in finally so it is released even when reading a row
            	// throws.
            	if(cursor != null)
            		cursor.close();
            }
        }

        return hasDownload;
    }

    /**
     * Single-button alert telling the user the entry is in use by a download; nothing else happens
     * afterwards.
     */
    private void showConflictWarning() {
        DialogParams warning = new DialogParams();
        Resources res = activity.getResources();

        // title
        warning.title = res.getString(R.string.warning);

        // icon
        warning.icon = res.getDrawable(R.drawable.popup_dialog_alert);

        // content
        warning.message = res.getString(R.string.download_conflict_warning);

        // left button
        warning.leftEnabled = true;
        warning.leftText = res.getString(R.string.ok);

        // show warning
        activity.requestFloatingDialog(warning);
    }

    /**
     * Moves to the parent of the folder shown and records it on the history, so Back returns to
     * the child folder.
     */
    private class UpFolderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Logger.d(TAG, "up folder");
            // As with item clicks, the adapter's path may be stale during a load, so clicks are
            // ignored until it finishes.
            if (getLoaderManager().hasRunningLoaders()) {
                // ignore clicks while loading
                return;
            }

            if (adapter != null) {
                String curPath = adapter.getCurrentPath();
                String parentPath = getParentPath(curPath);
                folderHistory.push(parentPath);
                loadFolder(parentPath);
            }
        }
    }

    /**
     * Being static, the loader keeps no reference to the fragment and holds only the context, the
     * icon resolver and the path.
     */
    private static class FileListLoader extends AsyncTaskLoader<FileListResult> {
        private HtmlOutput iconResolver;
        private String path;

        public FileListLoader(Context context, HtmlOutput iconResolver, String pathToLoad) {
            super(context);
            Logger.d(TAG, "FileListLoader.ctor, path=" + pathToLoad);
            path = pathToLoad;
            this.iconResolver = iconResolver;
        }

        @Override
        public FileListResult loadInBackground() {
            Logger.d(TAG, "FileListLoader.loadInBackground");

            // The result always has a non-null entry list; an empty path, unmounted storage or a
            // failed listing all return it empty.
            FileListResult result = new FileListResult();
            result.path = path;
            result.entries = new ArrayList<FileListResult.FileEntry>();

            // get file list
            if (!TextUtils.isEmpty(path)) {
                // check sdcard state
                String sdCardState = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(sdCardState)) {
                    Logger.w(TAG, "sdcard is not available");
                } else {
                    // get folder
                    File curFolder = new File(path);
                    // A missing or non-folder path falls back to the storage root, and result.path
                    // is updated so the path label and later clicks use the folder actually
                    // listed.
                    if (!curFolder.exists() || !curFolder.isDirectory()) {
                        Logger.w(TAG, "cannot locate file path=" + path);
                        // fall back to sdcard root
                        curFolder = Environment.getExternalStorageDirectory();
                        path = curFolder.getAbsolutePath();
                        result.path = path;
                    }

                    // get child files
                    File[] childFiles = curFolder.listFiles();
                    // listFiles returns null on an I/O error or when the folder cannot be read,
                    // which is reported as an empty list.
                    if (null == childFiles) {
                        Logger.w(TAG, "list file failed");
                    } else {
                        // folders first, then by name
                        List<File> fileList = Arrays.asList(childFiles);
                        // Arrays.asList is backed by the array, so sorting it in place orders the
                        // files for the loop below.
                        Collections.sort(fileList, new Comparator<Object>() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareFiles((File) lhs, (File) rhs);
                            }

                            public int compareFiles(File lhs, File rhs) {
                                if (lhs.isDirectory() && rhs.isFile()) {
                                    return -1;
                                } else if (lhs.isFile() && rhs.isDirectory()) {
                                    return 1;
                                } else {
                                    // Names are compared with String.compareTo, which is
                                    // case-sensitive: "Zeta" sorts before "alpha" because
                                    // uppercase letters have lower code points.
                                    return lhs.getName().compareTo(rhs.getName());
                                }
                            }
                        });
                        for (File file : fileList) {
                            // add new entry
                            FileEntry entry = new FileEntry();

                            // set icon
                            if (file.isDirectory()) {
                                // directory
                                entry.isFile = false;
                                entry.name = file.getName();
                                entry.icon = iconResolver.getFolderIcon();
                            } else {
                                // files
                                entry.isFile = true;
                                entry.name = file.getName();
                                String extension = AppUtils.getFileExtension(entry.name);
                                String mimeType = MimeTypes.getMimeType(extension);
                                // File icons are chosen by MIME type from the extension, so
                                // unknown extensions get whatever the resolver returns for that
                                // lookup.
                                entry.icon = iconResolver.getFileIcon(mimeType);
                            }
                            // add to result
                            result.entries.add(entry);
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onStartLoading() {
            Logger.d(TAG, "FileListLoader.onStartLoading");
            super.onStartLoading();
            // No result is cached, so each start loads again in the background instead of
            // delivering earlier data.
            forceLoad();
        }
    }

    /**
     * Describes one change in currentPath: ADD creates targetName, RENAME moves sourceName to
     * targetName, DELETE removes sourceName; NOP does nothing and reports failure.
     */
    private static class FileOperation {
        public static final int NOP = 0;
        public static final int ADD = 1;
        public static final int RENAME = 2;
        public static final int DELETE = 3;

        int type = NOP;
        String currentPath = null;
        String sourceName = null;
        String targetName = null;
    }

    /**
     * Runs a FileOperation in the background; the operation is kept in a field so handleResult
     * knows which kind finished.
     */
    private class FileOperationTask extends AsyncTask<FileOperation, Void, Boolean> {
        private FileOperation operation;

        @Override
        protected Boolean doInBackground(FileOperation... params) {
            return executeOperation(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show busy indicator
            ProgressParams params = new ProgressParams();
            params.message = activity.getString(R.string.please_wait);
            params.cancelable = true;
            // Cancelling the progress dialog requests cancellation of this task; a cancelled
            // AsyncTask delivers no onPostExecute.
            params.cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // just cancel this operation
                    FileOperationTask.this.cancel(true);
                }
            };
            activity.requestActionDialog(params);
        }

        /**
         * Returns true only when the requested change was carried out; empty names or a missing
         * source give false and lead to the failure toast.
         */
        protected Boolean executeOperation(FileOperation... params) {
            boolean result = false;

            operation = params[0];

            // operation main
            final String current = operation.currentPath;
            final String source = operation.sourceName;
            final String target = operation.targetName;

            Logger.d(TAG, "file operation=" + operation.type);
            Logger.d(TAG, "cur=" + current);
            Logger.d(TAG, "src=" + source);
            Logger.d(TAG, "target=" + target);

            // run
            switch (operation.type) {
            case FileOperation.NOP:
                break;

            case FileOperation.ADD:
                if (!TextUtils.isEmpty(current) && !TextUtils.isEmpty(target)) {
                    File newFolder = new File(current, target);
                    // An existing entry with the target name is not overwritten, so ADD then
                    // returns false.
                    if (!newFolder.exists()) {
                        result = newFolder.mkdir();
                        Logger.d(TAG, "file operation, create cur=" + current + ", target=" + target + ", ret=" + result);
                    }
                }
                break;

            case FileOperation.RENAME:
                if (!TextUtils.isEmpty(current) && !TextUtils.isEmpty(source) && !TextUtils.isEmpty(target)) {
                    File sourceFile = new File(current, source);
                    if (sourceFile.exists()) {
                        File targetFile = new File(current, target);
                        try {
                            Logger.d(TAG, "file operation, rename cur=" + current + ", src=" + source + ", target=" + target);
                            // The target is in the same folder as the source, so this renames in
                            // place; renameTo reports failure with false rather than throwing.
                            result = sourceFile.renameTo(targetFile);
                            Logger.d(TAG, "file operation, rename ret=" + result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

            case FileOperation.DELETE:
                if (!TextUtils.isEmpty(current) && !TextUtils.isEmpty(source)) {
                    File sourceFile = new File(current, source);
                    if (sourceFile.exists()) {
                        Logger.d(TAG, "file operation, delete, cur=" + current + ", src=" + source);
                        AppUtils.deleteRecursively(sourceFile);
                        // Success is reported once the source existed and deleteRecursively was
                        // called; that call's own outcome is not read here.
                        result = true;
                    }
                }
                break;
            }

            return result;
        }

        protected void handleResult(Boolean result) {
            super.onPostExecute(result);

            // handle result
            activity.dismissActionDialogDelayed();
            // result is unboxed here, so it relies on executeOperation never returning null.
            if (result) {
                // done
                switch (operation.type) {
                case FileOperation.NOP:
                    break;

                case FileOperation.ADD:
                case FileOperation.RENAME:
                case FileOperation.DELETE:
                    // Every successful change reloads the current folder, which keeps the history
                    // because the path matches its top.
                    refresh();
                    break;
                }
            } else {
                // Any failed operation shows the same generic toast, whatever the reason.
                activity.showToastResource(R.string.operation_failed);
            }
        }
    }

    /**
     * Created and registered in registerMediaReceiver; each mount or unmount broadcast reloads the
     * folder being shown.
     */
    private class MediaMountedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "MediaMountedReceiver, intent=" + intent);

            // reload folder
            if (getLoaderManager().hasRunningLoaders()) {
                // A broadcast that arrives during a load is dropped, so the screen can keep
                // showing the state that load saw.
                Logger.w(TAG, "receive media mount msg while loader is running, skip");
            } else {
                String path;
                // The current folder is reloaded in place without touching the history, and an
                // unmounted card leads onLoadFinished to show the empty view.
                if (null != adapter) {
                    path = adapter.getCurrentPath();
                } else {
                    String downloadPath = BrowserSettings.getInstance().getDownloadDir();
                    path = downloadPath;
                }

                // start loader
                loadFolder(path);
            }
        }
    }
}
