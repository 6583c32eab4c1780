/*
 * Shows an image read from the intent's data URI in a zoomable crop view. It lets the user mark a
 * crop region and then save or share either the whole image or the cropped copy. The int mode
 * field drives three states: 0 shows the full image with save, crop and share; 1 lets the user
 * adjust the region with done and cancel; 2 shows the cropped bitmap with save, discard and share.
 * onClick and onKeyUp move between these states, and updateButtons relabels the three buttons to
 * match. Saving goes through a save-as dialog and an optional folder picker, which share the
 * fileName, folderPath and setAsDefault fields before saveBitmap writes the file and finishes the
 * activity.
 */
package com.fenronia.browser.screenshot;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.FilePickerDialog;
import com.fenronia.browser.widget.PopupDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

public class CropImageActivity extends ObservableActivity implements View.OnClickListener {
    private PopupDialog dialogManager;
    private FilePickerDialog folderPicker;
    /**
     * Save-dialog state kept while the user moves between dialogs: the folder picker closes the
     * save dialog, and its onPicked callback rebuilds the dialog from these fields.
     */
    private boolean setAsDefault;
    private String fileName;
    private String folderPath;

    /**
     * Runs a task on a worker thread and then posts the dismissal of the progress dialog to the
     * handler. As an activity listener it hides the dialog on pause, shows it again on resume, and
     * dismisses it at once if the activity is destroyed first.
     */
    private static class ProgressTask extends ObservableActivity.ActivityListener implements Runnable {
        private final Handler handler;
        private final ObservableActivity activity;
        private final ProgressDialog progressDialog;
        private final Runnable task;

        /**
         * Can run both from onDestroy and from the posted callback; dismiss is skipped once the
         * dialog no longer has a window.
         */
        private final Runnable dismissTask = new Runnable() {
            @Override
            public void run() {
                // 注銷(xiāo)ActivityListener
                ProgressTask.this.activity.removeActivityListener(ProgressTask.this);

                // 關(guān)閉ProgressDialog
                if (progressDialog.getWindow() != null) {
                    progressDialog.dismiss();
                }
            }
        };

        /**
         * @param activity        所屬的Activity
         * @param task           一個(gè)Runnable， 會(huì)在后臺(tái)線程中運(yùn)行
         * @param progressDialog ProgressDialog
         * @param handler        A handler
         */
        public ProgressTask(
                ObservableActivity activity,
                Runnable task,
                ProgressDialog progressDialog,
                Handler handler) {
            this.activity = activity;
            this.progressDialog = progressDialog;
            this.task = task;
            // Registration happens here, before the thread starts, so pause, resume and destroy
            // events that arrive during the task reach this listener.
            this.activity.addActivityListener(ProgressTask.this);
            this.handler = handler;
        }

        @Override
        public void run() {
            // The finally block posts the dismissal even when the task throws, so a failed task
            // does not leave the non-cancelable dialog on screen.
            try {
                task.run();
            } finally {
                // The task is done. Dismiss the progress dialog box.
                handler.post(dismissTask);
            }
        }

        @Override
        public void onDestroy(ObservableActivity a) {
            // Dismisses at once, then drops any dismissal still queued, so the posted copy does
            // not run after destroy.
            dismissTask.run();
            handler.removeCallbacks(dismissTask);
        }

        @Override
        public void onPause(ObservableActivity a) {
            progressDialog.hide();
        }

        @Override
        public void onResume(ObservableActivity a) {
            progressDialog.show();
        }
    }

    /**
     * Created while the activity object is built, so it posts to that thread's looper, the UI
     * thread. ProgressTask, cropTask and loadImage all use it to get work back onto that thread.
     */
    private final Handler handler = new Handler();

    private CropImageView cropView;

    private ImageView croppedImageView;

    private Bitmap originalBitmap;

    private Bitmap croppedBitmap;

    /**
     * Screen state: 0 is the full image, 1 is adjusting the crop region, 2 is showing the cropped
     * bitmap.
     */
    private int mode = 0;

    private TextView leftButton;

    private TextView topButton;

    private TextView rightButton;

    private CropRegion cropRegion;

    /**
     * Set by applyCrop and cleared by resetCrop. applyCrop uses it to refuse a second crop, and
     * CropImageView reads it to ignore touches while the cropped result is shown.
     */
    boolean cropping;

    /**
     * The intent's data URI the image was decoded from. Saving the full image copies from its
     * path, and sharing the full image passes this URI on unchanged.
     */
    private Uri sourceUri;

    /**
     * Called directly on the UI thread from onClick. It captures the view's current image matrix,
     * then posts the region setup to the handler so it runs on a later pass of the message loop.
     */
    Runnable cropTask = new Runnable() {
        Matrix matrix;

        float scale = 1f;

        // Builds a region only when none exists, which is the first time after each resetCrop. It
        // starts as a centred square whose side is four fifths of the shorter image side: for a
        // 1000x600 image, edge = 480, left = 260 and top = 60, giving (260,60)-(740,540) in image
        // coordinates.
        private void updateCrop() {
            if (cropRegion == null) {
                cropRegion = new CropRegion(cropView);
                int w = originalBitmap.getWidth();
                int h = originalBitmap.getHeight();
                Rect bounds = new Rect(0, 0, w, h);
                int edge = 4 * Math.min(w, h) / 5;
                int left = (w - edge) / 2;
                int top = (h - edge) / 2;
                RectF rect = new RectF(left, top, left + edge, top + edge);
                cropRegion.setup(matrix, bounds, rect, false, false);
            }
            cropView.addRegion(cropRegion);
        }

        @Override
        public void run() {
            matrix = cropView.getImageMatrix();
            scale = 1f / scale;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateCrop();
                    cropView.invalidate();
                    // The region is marked ready only after it has been added to the view and a
                    // redraw has been requested.
                    cropRegion.setReady(true);
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The "orientation" extra fixes the screen: true locks landscape and false locks portrait.
        // Tablets get the sensor variants, so either direction of that orientation is allowed.
        boolean landscape = getIntent().getBooleanExtra("orientation", false);
        if (AppUtils.isTablet()) {
            setRequestedOrientation(landscape ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(landscape ?
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Window features must be requested before setContentView, which is why this setup comes
        // before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Fullscreen is the default when the extra is absent.
        if (getIntent().getBooleanExtra("fullscreen", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.crop_image);

        cropView = (CropImageView) findViewById(R.id.image);
        croppedImageView = (ImageView) findViewById(R.id.cropped_image);
        // The view casts this back to CropImageActivity to read the cropping flag, so it has to be
        // set before any touch can arrive.
        cropView.activity = this;

        Intent intent = getIntent();

        // Decodes the bitmap from the intent's URI through the content resolver. An IOException
        // while opening the stream aborts with a RuntimeException, and the stream is closed in
        // every case.
        if (originalBitmap == null) {
            InputStream is = null;
            sourceUri = intent.getData();

            ContentResolver cr = getContentResolver();

            try {
                is = cr.openInputStream(sourceUri);
                originalBitmap = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // decodeStream returns null for data it cannot decode; the activity then closes without
        // wiring the buttons.
        if (originalBitmap == null) {
            finish();
        } else {
            leftButton = (TextView) findViewById(R.id.btn_left);
            topButton = (TextView) findViewById(R.id.btn_top);
            rightButton = (TextView) findViewById(R.id.btn_right);
            leftButton.setOnClickListener(this);
            topButton.setOnClickListener(this);
            rightButton.setOnClickListener(this);

            // mode is still 0 here, so the buttons come up as save, crop and share.
            loadImage();
            updateButtons();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back in mode 1 or 2 returns to the full image instead of leaving the activity; in mode 0
        // it falls through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mode == 2 || mode == 1) {
                    resetCrop();
                    return true;
                }

                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * 載入原始Bitmap, 并進(jìn)行縮放.
     */
    private void loadImage() {
        // Sets the bitmap on the view synchronously, then runs the fit-to-view step on the UI
        // thread behind a progress dialog. The worker thread blocks on the latch until that UI
        // work finishes, so the dialog stays up until the fit has run.
        if (isFinishing())
            return;

        ((ZoomImageView) cropView).setBitmap(originalBitmap, true);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                final CountDownLatch latch = new CountDownLatch(1);
                final Bitmap b = originalBitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (b != originalBitmap && b != null) {
                            ((ZoomImageView) cropView).setBitmap(b, true);
                            originalBitmap.recycle();
                            originalBitmap = b;
                        }
                        // Fitting only at scale 1 leaves an image the user has already zoomed
                        // unchanged.
                        if (cropView.getScale() == 1.f) {
                            cropView.fitToBounds(true, true);
                        }
                        latch.countDown();
                    }
                });
                try {
                    // Releases the worker thread, and so lets ProgressTask dismiss the dialog,
                    // only after countDown runs on the UI thread.
                    latch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }};

        runWithProgress(CropImageActivity.this, null, getString(R.string.title_bar_loading), r, handler);
    }

    /**
     * 顯示一個(gè)ProgressDialog, 并到后臺(tái)線程運(yùn)行任務(wù).
     *
     * @param activity       The Activity
     * @param title          Dialog的標(biāo)題
     * @param message        Progress message
     * @param task           要在后臺(tái)線程中運(yùn)行的任務(wù)
     * @param handler        A handler to the UI thread.
     */
    private static void runWithProgress(
            ObservableActivity activity,
            String title,
            String message, Runnable task,
            Handler handler) {
        // The dialog is indeterminate and not cancelable, so it goes away only through
        // ProgressTask's dismissal.
        ProgressDialog progressDialog = ProgressDialog.show(activity, title, message, true, false);
        ProgressTask runner = new ProgressTask(activity, task, progressDialog, handler);
        // Each call starts a new plain thread; the task must post any view changes through the
        // handler.
        new Thread(runner).start();
    }

    /**
     * Relabels the three buttons for the current mode. The top button reads crop, done or discard
     * in turn, and mode 1 hides the left button, so save is not offered while the region is being
     * adjusted.
     */
    private void updateButtons() {
        switch (mode) {
            case 0:
                topButton.setBackgroundResource(R.drawable.ic_browser_screenshot_crop);
                topButton.setText(R.string.camera_crop);
                leftButton.setBackgroundResource(R.drawable.ic_browser_screenshot_save);
                leftButton.setText(R.string.save_title);
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setBackgroundResource(R.drawable.ic_browser_screenshot_share);
                rightButton.setText(R.string.share);
                break;

            case 1:
                leftButton.setVisibility(View.GONE);
                rightButton.setBackgroundResource(R.drawable.ic_browser_screenshot_cancel);
                rightButton.setText(R.string.cancel);
                topButton.setBackgroundResource(R.drawable.ic_browser_screenshot_done);
                topButton.setText(R.string.done);
                break;

            case 2:
                leftButton.setBackgroundResource(R.drawable.ic_browser_screenshot_save);
                leftButton.setText(R.string.save_title);
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setBackgroundResource(R.drawable.ic_browser_screenshot_share);
                rightButton.setText(R.string.share);
                topButton.setBackgroundResource(R.drawable.ic_browser_screenshot_cancel);
                topButton.setText(R.string.crop_discard_text);
                break;
        }
    }

    /**
     * 顯示 Crop后的結(jié)果. 這幅圖片會(huì)在后面保存或者分享
     */
    private void applyCrop() {
        // Copies the region's crop rectangle out of originalBitmap at one-to-one size into a new
        // RGB_565 bitmap, so any alpha is lost. For example, a 300x200 crop rectangle gives a
        // 300x200 bitmap. The cropping flag stops a second copy until resetCrop clears it.
        if (cropRegion == null || cropping)
            return;
        cropping = true;

        Rect rect = cropRegion.getCropRect();
        int w = rect.width();
        int h = rect.height();

        croppedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(croppedBitmap);

        Rect dest = new Rect(0, 0, w, h);
        c.drawBitmap(originalBitmap, rect, dest, null);
        croppedImageView.setImageBitmap(croppedBitmap);
        // Hides the crop view and shows the copy, which later save and share actions act on.
        cropView.setVisibility(View.GONE);
        croppedImageView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recycles both bitmaps, skipping any already recycled, and closes any open popup or folder
     * picker so neither outlives the window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            croppedBitmap.recycle();
        }

        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }

        dismissDialog();
        dismissFolderPicker();
    }

    /**
     * Dispatches first on mode and then on which button was pressed, so the same button does
     * different things in each state.
     */
    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                if (v == leftButton) {
                    onSaveClicked();
                } else if (v == rightButton) {
                    // null selects the full source image, which shareBitmap hands on by its URI
                    // without re-encoding.
                    shareBitmap((Bitmap) null);
                } else if (v == topButton) {
                    mode = 1;
                    // cropTask runs synchronously here; only its region setup is posted to the
                    // handler.
                    cropTask.run();
                    updateButtons();
                }
                break;

            case 2: // cropped
                if (v == leftButton) {
                    onSaveClicked();
                } else if (v == topButton) {
                    resetCrop();
                } else if (v == rightButton) {
                    shareBitmap(croppedBitmap);
                }
                break;

            case 1: // cropping
                if (v == rightButton) {
                    resetCrop();
                } else if (v == topButton) {
                    // Done moves to the cropped state, then renders the crop.
                    mode = 2;
                    updateButtons();
                    applyCrop();
                }
                break;
        }
    }

    /**
     * 重置 crop 模式
     * 到初始的界面
     */
    private void resetCrop() {
        // Returns to mode 0: restores the crop view at scale 1, then removes and forgets the
        // region, so the next crop starts again from a fresh centred square. It also clears the
        // cropping flag and frees the cropped bitmap.
        mode = 0;
        updateButtons();
        cropView.setVisibility(View.VISIBLE);
        croppedImageView.setVisibility(View.GONE);
        cropView.setScale(1.f);
        cropView.requestFocus();
        if (cropRegion != null) {
            cropView.removeRegion(cropRegion);
        }
        cropRegion = null;
        cropping = false;
        if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }
    }

    /**
     * 保存Bitmap到文件
     *
     * @param toSave 要保存到文件的Bitmap，如果為null，表示原始的Bitmap
     */
    private void saveBitmap(Bitmap toSave, String filePath) {
        // With a bitmap, ScreenshotSaver writes it to filePath. With null, the source file is
        // copied to filePath and then deleted, or scheduled for deletion at exit, so the original
        // is moved rather than duplicated. When the source and target paths match, nothing is
        // copied. A failed copy leaves uri null, which shows the failure toast, and the activity
        // finishes either way.
        Uri uri = null;
        if (toSave != null) {
            uri = ScreenshotSaver.save(toSave, filePath, false);
        } else {    // 保存原始的Bitmap
            String srcPath = sourceUri.getPath();
            File srcFile = new File(srcPath);
            File targetFile = new File(filePath);

            if (srcPath.equals(filePath)) {
                Logger.debug("CropImage", "save screenshot, src and target are the same file");
                uri = Uri.fromFile(srcFile);
            } else {
                try {
                    AppUtils.copyFile(srcFile, targetFile);
                    if (!srcFile.delete()) {
                        srcFile.deleteOnExit();
                    }
                    uri = Uri.fromFile(targetFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // 發(fā)送廣播：更新相冊(cè)
        Intent sendIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(sendIntent);

        if (uri != null) {
            Toast.makeText(this
                    , getString(R.string.save_title) + " " + filePath + " " + getString(R.string.screenshot_success)
                    , Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this
                    , getString(R.string.screenshot_save_failed)
                    , Toast.LENGTH_LONG).show();
        }

        finish();
    }

    /**
     * 分享圖片.
     */
    private void shareBitmap(Bitmap toShare) {
        // A cropped bitmap is first saved to ScreenshotSaver's default path so that it has a URI;
        // with null, the source URI is shared as it is. The activity finishes whether or not
        // sharing started.
        Uri uri = null;
        if (toShare != null) {
            uri = ScreenshotSaver.save(toShare, ScreenshotSaver.getDefaultPath(), false);
        } else {
            uri = sourceUri;
        }

        if (uri != null) {
            // 發(fā)送廣播：更新相冊(cè)
            Intent sendIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            sendBroadcast(sendIntent);

            ScreenshotSaver.share(this, uri, "image/png");
        } else {
            Toast.makeText(this, getString(R.string.screenshot_save_failed), Toast.LENGTH_LONG).show();
        }

        finish();
    }

    /**
     * Seeds the save dialog with the source file's name, extension included, the browser's
     * download directory and an unchecked set-as-default box.
     */
    private void onSaveClicked() {
        String path = sourceUri.getPath();
        File file = new File(path);

        fileName = file.getName();
        folderPath = BrowserSettings.getInstance().getDownloadDir();
        setAsDefault = false;

        showSaveDialog(fileName, folderPath, setAsDefault);
    }

    /**
     * Checks that external storage is mounted, then builds the save-as dialog from the
     * browser_download_saveas layout. The dialog's listeners write the user's choices back into
     * the fileName, folderPath and setAsDefault fields that seeded it.
     */
    private void showSaveDialog(final String defaultName, String location, boolean isDefaultLocation) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showSdCardError();
            return;
        }

        DialogParams params = new DialogParams();
        Resources res = getResources();
        params.icon = res.getDrawable(R.drawable.popup_dialog_question);
        params.title = res.getString(R.string.save_as);

        // 加載布局
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout container = (LinearLayout) inflater.inflate(R.layout.browser_download_saveas, null);
        final EditText fileName = (EditText) container.findViewById(R.id.browser_download_saveas_filename);
        final Button folderPath = (Button) container.findViewById(R.id.browser_download_saveas_folderpath);
        final TextView setAsDefault = (TextView) container.findViewById(R.id.browser_download_saveas_setdefault);
        fileName.setText(defaultName);
        folderPath.setText(location);

        // The set-as-default option is hidden when the folder is null or is already the download
        // directory, since there is nothing to change.
        if (location == null ||
                location.equals(BrowserSettings.getInstance().getDownloadDir())) {
            setAsDefault.setVisibility(View.GONE);
        } else {
            setAsDefault.setVisibility(View.VISIBLE);
        }
        setDefaultChecked(setAsDefault, isDefaultLocation);

        // disable input suggestions for the file name
        if (AppUtils.shouldDisableSuggestions()) {
            fileName.setInputType(fileName.getInputType() | 0x00080000);
        }

        //為文件名文本框增加選擇（選中文件名中不包括后綴名的部分）
        fileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Selection is skipped when the dialog was opened with an empty default name.
                if (v == null || !(v instanceof EditText) || !hasFocus || TextUtils.isEmpty(defaultName)) {
                    return;
                }

                EditText et = (EditText) v;
                String fileName = et.getText().toString();
                // For "shot.2.png", lastIndexOf('.') is 6, so "shot.2" gets selected and the
                // extension stays untouched.
                int index = fileName.lastIndexOf('.');
                if (-1 == index) {
                    //如果沒(méi)有后綴名，則選中全部文件名
                    index = fileName.length();
                }

                et.setSelected(true);
                et.setSelection(0,index);
            }
        });

        folderPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save dialog is closed first, because showDialog ignores requests while a
                // popup is showing and the picker's callback reopens the save dialog.
                dismissDialog();

                // remember the entered file name for when the save dialog is shown again
                String value = fileName.getText().toString().trim();
                // A blank entry keeps the earlier name rather than overwriting it.
                if (!TextUtils.isEmpty(value)) {
                    CropImageActivity.this.fileName = value;
                }

                showFolderPicker(CropImageActivity.this.folderPath);
            }
        });

        setAsDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the activity field, not from the icon, and setDefaultChecked writes
                // the new state back.
                boolean checked = !CropImageActivity.this.setAsDefault;

                setDefaultChecked((TextView)v, checked);
            }
        });

        params.customView = container;
        params.customWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.customHeight = ViewGroup.LayoutParams.MATCH_PARENT;

        // 對(duì)話框的“確定”按鈕
        params.leftText = res.getString(R.string.save_title);
        params.leftEnabled = true;
        params.leftListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = fileName.getText().toString().trim();
                if (TextUtils.isEmpty(value)) {
                    fileName.requestFocus();
                    fileName.setError(getString(R.string.folder_picker_empty_name));
                } else {
                    // 替換非法字符
                    CropImageActivity.this.fileName = value.replaceAll("[:*?\"'<>|/\\\\]", "_");

                    // The download directory setting changes only when the box was ticked, and the
                    // change happens before the file is written.
                    if (CropImageActivity.this.setAsDefault) {
                        BrowserSettings.getInstance().setDownloadDir(CropImageActivity.this, CropImageActivity.this.folderPath);
                    }

                    File file = new File(CropImageActivity.this.folderPath, CropImageActivity.this.fileName);

                    // Mode 0 moves the full source file and mode 2 writes the cropped bitmap. Both
                    // paths end in saveBitmap, which finishes the activity.
                    switch (mode) {
                        case 0: // 保存原始圖片
                            saveBitmap(null, file.getAbsolutePath());
                            break;

                        case 1: // cropping
                            break;

                        case 2: // 保存Crop圖片
                            saveBitmap(croppedBitmap, file.getAbsolutePath());
                            break;
                    }
                }
            }
        };

        // 對(duì)話框的“取消”按鈕
        params.rightText = res.getString(R.string.cancel);
        params.rightEnabled = true;
        params.rightListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        };

        showDialog(params);
    }

    /**
     * Sets the check icon at the start of the label and the setAsDefault field together; the save
     * button reads the field.
     */
    private void setDefaultChecked(TextView tv, boolean checked) {
        if (checked) {
            tv.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_preference_multi_select_on, 0, 0, 0);
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_preference_multi_select_off, 0, 0, 0);
        }

        setAsDefault = checked;
    }

    /**
     * Reuses one FilePickerDialog, switching it to folder mode at the current location, and does
     * nothing while any of its dialogs is showing. A pick changes folderPath only for mode 1
     * results, but the save dialog is rebuilt in either case with the remembered name, folder and
     * checkbox state.
     */
    private void showFolderPicker(String location) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showSdCardError();
            return;
        }

        if (folderPicker != null && folderPicker.isAnyDialogShowing()) {
            return;
        }

        // mode 1: pick a folder
        if (folderPicker == null) {
            folderPicker = new FilePickerDialog(this, 1, location);
        } else {
            folderPicker.changeMode(1, location);
        }
        folderPicker.setPickListener(new FilePickerDialog.PickListener() {
            @Override
            public void onPicked(int mode, String folderPath) {
                if (mode == 1) {
                    CropImageActivity.this.folderPath = folderPath;
                }

                showSaveDialog(fileName, CropImageActivity.this.folderPath, setAsDefault);
            }
        });
        folderPicker.show();
    }

    private void dismissFolderPicker() {
        if (folderPicker != null && folderPicker.isAnyDialogShowing()) {
            folderPicker.dismiss();
        }
    }

    /**
     * Rechecks the storage state itself, so calling it while storage is mounted shows nothing.
     */
    private void showSdCardError() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Resources res = getResources();
            DialogParams params = new DialogParams();

            params.icon = res.getDrawable(R.drawable.popup_dialog_alert);
            params.title = res.getString(R.string.failed);
            params.message = res.getString(R.string.download_sdcard_busy_dlg_title);
            params.leftEnabled = true;
            params.leftText = res.getString(R.string.ok);
            showDialog(params);
        }
    }

    /**
     * A single PopupDialog instance is reused with new params. A request made while it is already
     * showing is dropped, not queued.
     */
    private void showDialog(DialogParams params) {
        if (PopupDialog.isDialogShowing(dialogManager)) {
            return;
        }

        if (dialogManager == null) {
            dialogManager = new PopupDialog(this, params);
        } else {
            dialogManager.setParams(params);
        }

        dialogManager.show();
    }

    private void dismissDialog() {
        if (PopupDialog.isDialogShowing(dialogManager)) {
            dialogManager.dismiss();
        }
    }
}
