/*
 * Runs the screenshot and crop screen with Robolectric's native graphics, so bitmaps hold real
 * pixels that can be encoded, cropped and read back. setUp points the download directory at a
 * mounted external storage folder. The tests check that taking a screenshot starts
 * CropImageActivity on a PNG file. They also save a 400 x 300 red/blue image through the crop and
 * save dialogs and decode the output to check its size, colours, file name and folder, and whether
 * the source file is still there.
 */
package com.fenronia.browser.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.fenronia.browser.gesture.GestureTest.findList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.widget.FileItem;
import com.fenronia.browser.widget.FileListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {
    /**
     * The download folder set in setUp. Saves in view mode land here under the source's name.
     */
    File downloads;

    @Before
    public void setUp() {
        // Storage must be reported as mounted before the external storage directory can be used as
        // the download folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads = new File(Environment.getExternalStorageDirectory(), "downloads");
        downloads.mkdirs();
        BrowserSettings.getInstance().setDownloadDir(RuntimeEnvironment.getApplication(), downloads.getPath());
    }

    /** A 400 x 300 PNG, red on the left half and blue on the right. */
    static File screenshot() throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.RED);
        // The clip limits the second fill to x 200 to 400. The left half stays red: pixel
        // (100,150) is red, and (300,150) is blue.
        c.clipRect(200, 0, 400, 300);
        c.drawColor(Color.BLUE);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        FileOutputStream out = new FileOutputStream(f);
        // PNG is lossless, so the pure RED and BLUE values survive and can be compared exactly
        // after decoding.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    static Bitmap decode(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    static void settle() throws InterruptedException {
        // Thirty rounds of idling the main looper with 10 ms sleeps, about 300 ms in all. The
        // sleeps give work on other threads time to post its results back.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static CropImageActivity open(File f) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class);
        // The screen takes the image as a file URI in the intent data.
        intent.setData(Uri.fromFile(f));
        CropImageActivity a = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        settle();
        return a;
    }

    static void click(Dialog d, int id) throws InterruptedException {
        d.findViewById(id).performClick();
        settle();
    }

    @Test
    public void takeScreenshotOpensCropScreenWithPngOfThePage() throws Exception {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/"))).setup().get();
        browser.takeScreenshot();

        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), started.getComponent().getClassName());
        // The started intent's data is a file URI whose path is the screenshot file written for
        // the page.
        File file = new File(started.getData().getPath());
        byte[] magic = new byte[4];
        FileInputStream in = new FileInputStream(file);
        in.read(magic);
        in.close();
        assertEquals("\u0089PNG", new String(magic, "ISO-8859-1"));
        assertTrue(decode(file).getWidth() > 0);
    }

    @Test
    public void cropThenSaveWritesTheRegionUnderACleanNameInThePickedFolder() throws Exception {
        File shots = new File(downloads, "shots");
        shots.mkdirs();
        CropImageActivity a = open(screenshot());
        // The first press of this button enters crop mode and the second confirms the crop region.
        a.findViewById(R.id.btn_top).performClick(); // crop
        settle();
        a.findViewById(R.id.btn_top).performClick(); // done
        settle();
        a.findViewById(R.id.btn_left).performClick(); // save
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.browser_download_saveas_filename)).setText("my:shot?.png");
        // Opens the folder picker. The name typed above contains ':' and '?', which are checked
        // later in the saved name.
        click(save, R.id.browser_download_saveas_folderpath);

        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = findList(picker.getWindow().getDecorView());
        FileListAdapter files = (FileListAdapter) list.getAdapter();
        int pos = 0;
        while (!"shots".equals(((FileItem) files.getItem(pos)).title)) pos++;
        // Selects the "shots" row found by scanning the adapter's titles, so the test does not
        // depend on where the row sits in the list.
        list.performItemClick(null, pos, 0);
        settle();
        click(picker, R.id.popup_dialog_button_left);
        // The first click confirms the picked folder. The second goes to the dialog shown latest
        // after it and completes the save.
        click(ShadowDialog.getLatestDialog(), R.id.popup_dialog_button_left);

        // Both ':' and '?' are replaced by '_', so "my:shot?.png" becomes "my_shot_.png".
        Bitmap saved = decode(new File(shots, "my_shot_.png"));
        assertNotNull(saved);
        // the centred square of 4/5 of the short side: (80,30)-(320,270)
        assertEquals(240, saved.getWidth());
        assertEquals(240, saved.getHeight());
        // Saved (10,120) maps to source (90,150), left of x 200 and so red. Saved (230,120) maps
        // to (310,150), which is blue.
        assertEquals(Color.RED, saved.getPixel(10, 120));
        assertEquals(Color.BLUE, saved.getPixel(230, 120));
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveInViewModeMovesTheWholeImage() throws Exception {
        File source = screenshot();
        CropImageActivity a = open(source);
        // Without pressing crop, the save keeps the full image.
        a.findViewById(R.id.btn_left).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.popup_dialog_button_left);

        // The whole 400 x 300 image is saved under the source's own name in the download folder.
        Bitmap saved = decode(new File(downloads, "shot.png"));
        assertEquals(400, saved.getWidth());
        assertEquals(300, saved.getHeight());
        // The source file no longer exists, so the save moved it rather than copying it.
        assertFalse(source.exists());
    }
}
