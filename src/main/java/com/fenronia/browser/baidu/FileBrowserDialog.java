/*
 * Lets the user walk the cloud disk and pick a path. showDialog lists the start folder on a
 * background task, and the first result opens a PopupDialog. Each later tap on ".." or on a folder
 * changes path and lists again, replacing the same dialog's items. A file tap in mode 0, or the
 * confirm button in mode 1, passes the chosen path to the listener. path always ends in "/", which
 * both the ".." cut and the name joining rely on.
 */
package com.fenronia.browser.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import com.fenronia.browser.R;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.DialogCallbacks;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.PopupDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Browses the cloud disk from a folder: ".." goes up, a folder opens. Mode 0 picks a file (a tap
 * on it), mode 1 picks a folder (the confirm button takes the folder shown).
 */
class FileBrowserDialog {

    interface OnPickedListener {
        void onPicked(String path);
    }

    private final Context context;
    private final int mode;
    private final com.baidu.pcs.BaiduPCSClient client;
    private String path;
    private OnPickedListener listener;
    private PopupDialog dialog;
    private List<String> names;

    FileBrowserDialog(Context context, int mode, String path, com.baidu.pcs.BaiduPCSClient client) {
        this.context = context;
        this.mode = mode;
        // For example, "/apps" becomes "/apps/", so a listed name can be appended directly.
        this.path = path.endsWith("/") ? path : path + "/";
        this.client = client;
    }

    void setOnPickedListener(OnPickedListener listener) {
        this.listener = listener;
    }

    void showDialog() {
        list();
    }

    /** Lists the folder off the main thread, as the cloud disk is reached over the network. */
    private void list() {
        // Each navigation starts a new task, and its result replaces the dialog's items when it
        // arrives.
        new AsyncTask<String, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(String... dirs) {
                try {
                    return client.list(dirs[0]);
                } catch (IOException e) {
                    Logger.e("baudiyidisk", "list " + dirs[0] + " failed: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<String> listed) {
                // On failure the dialog still appears, holding only "../", so the user can go back
                // up.
                if (listed == null) {
                    AppUtils.showToast(context, R.string.operation_failed);
                }
                // Only the first listing creates the dialog; later ones reuse it, so navigation
                // never stacks dialogs.
                if (dialog == null) {
                    dialog = new PopupDialog(context, buildParams(listed));
                    dialog.show();
                } else {
                    dialog.setParams(buildParams(listed));
                }
            }
        }.execute(path);
    }

    private DialogParams buildParams(List<String> listed) {
        // names is rebuilt for every listing, and the click listener indexes into the current one.
        // "../" is always at index 0.
        names = new ArrayList<String>();
        names.add("../");
        if (listed != null) {
            for (String name : listed) {
                // Mode 1 keeps only names ending in "/", which are folders; mode 0 keeps every
                // entry.
                if (mode == 0 || name.endsWith("/")) {
                    names.add(name);
                }
            }
        }
        DialogParams params = new DialogParams();
        params.title = path;
        params.items = names.toArray(new CharSequence[names.size()]);
        params.singleChoice = true;
        params.checkedIndex = -1;
        params.singleChoiceListener = new DialogCallbacks.ChoiceClickListener() {
            @Override
            public boolean onClick(DialogInterface i, int which) {
                return onItemClick(names.get(which));
            }
        };
        if (mode == 1) {
            params.positiveText = context.getString(R.string.ok);
            params.positiveDismissOnClick = true;
            params.positiveListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trailing slash is dropped except at the root: "/apps/backup/" gives
                    // "/apps/backup", and "/" stays "/".
                    picked(path.length() > 1 ? path.substring(0, path.length() - 1) : path);
                }
            };
        }
        params.negativeText = context.getString(R.string.cancel);
        params.negativeDismissOnClick = true;
        return params;
    }

    /** Returns whether the dialog closes. */
    private boolean onItemClick(String name) {
        if (name.equals("../")) {
            // The search starts before the trailing slash. "/a/b/" cuts at 2 and gives "/a/", and
            // "/a/" cuts at 0 and gives "/". For "/", the search starts at -1 and finds nothing,
            // so the path stays "/".
            int cut = path.lastIndexOf('/', path.length() - 2);
            path = cut < 0 ? "/" : path.substring(0, cut + 1);
        } else if (name.endsWith("/")) {
            path = path + name;
        } else {
            picked(path + name);
            return true;
        }
        // Returning false keeps the dialog open while the new folder loads.
        list();
        return false;
    }

    private void picked(String picked) {
        if (listener != null) {
            listener.onPicked(picked);
        }
    }
}
