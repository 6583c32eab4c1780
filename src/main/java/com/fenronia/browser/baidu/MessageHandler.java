/*
 * Turns queued messages into dialogs on the activity. A popup message carries DialogParams and a
 * progress message carries ProgressParams. Each new dialog is stored on the activity before it is
 * shown.
 */
package com.fenronia.browser.baidu;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.PopupDialog;
import com.fenronia.browser.widget.ProgressParams;

/** Shows the activity's popup and progress dialogs from the queued messages. */
class MessageHandler extends Handler {

    private final BaiduYidiskActivity activity;

    MessageHandler(BaiduYidiskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive while the activity is finishing are dropped, so no dialog opens on
        // a closing window.
        if (activity.isFinishing()) {
            return;
        }
        switch (msg.what) {
        case BaiduYidiskActivity.MSG_SHOW_POPUP_DIALOG:
            activity.popupDialog = new PopupDialog(activity, (DialogParams) msg.obj);
            activity.popupDialog.show();
            break;
        case BaiduYidiskActivity.MSG_SHOW_PROGRESS_DIALOG:
            ProgressParams params = (ProgressParams) msg.obj;
            // A fresh dialog is built for every message, with message, indeterminate and
            // cancelable taken from the params.
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage(params.message);
            dialog.setIndeterminate(params.indeterminate);
            dialog.setCancelable(params.cancelable);
            activity.progressDialog = dialog;
            dialog.show();
            break;
        default:
            // Unknown codes fall to the default Handler behaviour.
            super.handleMessage(msg);
        }
    }
}
