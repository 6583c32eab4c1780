/*
 * Checks the cloud bookmark backup screen end to end, opened from the bookmarks page's backup menu
 * as a user would. Each test points the cloud root at a fresh temporary folder through the
 * pcs.root system property and clears the stored sign-in, so it starts signed out with an empty
 * cloud. Each click is followed by a main-looper idle, and work that finishes on other threads is
 * awaited by polling with a real-time limit. The tests cover signing in and out, a backup followed
 * by a restore into an emptied bookmark table, and a refused file name.
 */
package com.fenronia.browser.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.fenronia.browser.gesture.GestureTest.findList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.fenronia.browser.DFBookmarksPage;
import com.fenronia.browser.R;
import com.fenronia.browser.bookmark.BookmarkUtils;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.theme.ThemeTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    /**
     * The rule creates a new folder before each test and deletes it afterwards; its root is where
     * the uploaded files are looked for.
     */
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    private Application app;
    private ContentResolver cr;
    private BaiduYidiskActivity screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        ThemeTest.restart(app);
        System.setProperty("pcs.root", cloud.getRoot().getPath());
        BaiduAuthorizer.getInstance().clearAuth();
        // opened as the user does: the bookmarks page's backup menu, its first entry
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("syncbookmark", false).putBoolean("addaskbookmark", false).commit();
        DFBookmarksPage page = Robolectric.buildActivity(DFBookmarksPage.class).setup().get();
        page.findViewById(R.id.bookmark_backup_restore).performClick();
        // dlg_btn1 is the first entry of the backup menu dialog. Robolectric only records the
        // started activity, so the recorded intent is used to build the screen with the same
        // extras.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_btn1).performClick();
        Intent launch = shadowOf(page).getNextStartedActivity();
        assertEquals(BaiduYidiskActivity.class.getName(), launch.getComponent().getClassName());
        screen = Robolectric.buildActivity(BaiduYidiskActivity.class, launch).setup().get();
    }

    private Button button(int id) {
        return (Button) screen.findViewById(id);
    }

    private void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls in real time for up to 10 s. Each round sleeps 20 ms and idles the main looper, so
     * results posted back from background work get delivered. The condition is checked first, so
     * one that is already true returns without idling.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * While signed out, backup_to_pcs carries the sign-in label, so clicking it signs in;
     * download_from_pcs turning visible shows success.
     */
    private void signIn() {
        click(button(R.id.backup_to_pcs));
        assertEquals(View.VISIBLE, button(R.id.download_from_pcs).getVisibility());
    }

    @Test
    public void signInShowsTheCloudButtonsAndSignOutTheSignInButton() {
        assertEquals(View.INVISIBLE, button(R.id.download_from_pcs).getVisibility());
        assertEquals(app.getString(R.string.yidisk_do_login), button(R.id.backup_to_pcs).getText().toString());
        signIn();
        // After sign-in, the labels are crossed from the ids: download_from_pcs shows the backup
        // label and backup_to_pcs the download label.
        assertEquals(app.getString(R.string.pcs_backup_btn), button(R.id.download_from_pcs).getText().toString());
        assertEquals(app.getString(R.string.pcs_download_btn), button(R.id.backup_to_pcs).getText().toString());
        click(button(R.id.logout_pcs));
        assertEquals(View.INVISIBLE, button(R.id.logout_pcs).getVisibility());
        assertEquals(app.getString(R.string.yidisk_do_login), button(R.id.backup_to_pcs).getText().toString());
        // Signing out must also drop the stored token, not only reset the buttons.
        assertNull(BaiduAuthorizer.getInstance().getToken());
    }

    @Test
    public void backupUploadsTheBookmarksAndRestoreImportsThemIntoAnEmptyDatabase() throws Exception {
        BookmarkUtils.addBookmark(app, cr, "http://cloud.example/", "Cloud", null, false, 1, 0, false);
        signIn();
        click(button(R.id.download_from_pcs));
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.save_bookmark_file_name)).setText("marks");
        click(popup.findViewById(R.id.popup_dialog_button_left));
        // The typed name "marks" is expected at the remote path with .html added.
        final File uploaded = new File(cloud.getRoot(), BaiduYidiskActivity.getRemotePath(app) + "/marks.html");
        // The file can exist while the backup task is still running, so the wait needs both the
        // file and the task's FINISHED status.
        waitFor(() -> uploaded.isFile() && screen.backupTask.getStatus() == android.os.AsyncTask.Status.FINISHED);

        // A null selection deletes every bookmark, so the restore has to bring the entry back.
        cr.delete(BookmarkContract.BOOKMARKS_URI, null, null);
        assertNull(BookmarkUtils.findBookmarkUri(cr, "http://cloud.example/"));
        click(button(R.id.backup_to_pcs));
        // The restore lists the cloud files in a new dialog, so waiting for the latest dialog to
        // differ from the name popup waits for that listing.
        waitFor(() -> ShadowDialog.getLatestDialog() != popup);
        ListView files = findList(ShadowDialog.getLatestDialog().findViewById(R.id.popup_dialog_containter));
        // The uploaded file is expected at position 1, and clicking that position starts the
        // import; the refreshAdapter flag then marks it done.
        assertEquals("marks.html", files.getItemAtPosition(1).toString());
        files.performItemClick(null, 1, 1);
        waitFor(() -> screen.refreshAdapter);
        assertNotNull(BookmarkUtils.findBookmarkUri(cr, "http://cloud.example/"));
    }

    @Test
    public void aFileNameWithIllegalCharactersIsRefusedWithItsMessage() {
        signIn();
        click(button(R.id.download_from_pcs));
        Dialog popup = ShadowDialog.getLatestDialog();
        EditText name = (EditText) popup.findViewById(R.id.save_bookmark_file_name);
        // The name contains ':' and '?'. The popup must stay open with the name_invalid error on
        // the field.
        name.setText("a:b?");
        click(popup.findViewById(R.id.popup_dialog_button_left));
        assertTrue(popup.isShowing());
        assertEquals(app.getString(R.string.name_invalid), String.valueOf(name.getError()));
        // No remote folder appears under the cloud root, so the refusal comes before any upload.
        assertFalse(new File(cloud.getRoot(), BaiduYidiskActivity.getRemotePath(app)).exists());
    }
}
