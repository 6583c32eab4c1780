package com.fenronia.browser.baidu;

/** The remote folder picked for the backup: shown in the dialog and remembered. */
class SavePickedListener implements FileBrowserDialog.OnPickedListener {

    private final BaiduYidiskActivity activity;

    SavePickedListener(BaiduYidiskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPicked(String path) {
        activity.pathView.setText(path);
        BaiduYidiskActivity.saveRemotePath(activity, path);
    }
}
