/*
 * Robolectric tests of the theme activity: its local tab (extra local_theme true) and its online
 * tab, which fetches a theme list from the URL in the theme_server preference. setUp copies the
 * stub list and picture into a temp directory, serves them with a LocalServer on the returned port
 * and points theme_server at it; tearDown stops the server. Lists and pictures arrive off the main
 * thread, so tests wait with waitFor, which polls and idles the main looper. Native graphics mode
 * gives bitmaps real pixels, so drawables can be compared by their top-left pixel.
 */
package com.fenronia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeAdapter.ThemeItem;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.theme.ThemeTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeActivityTest {
    private Application app;
    private LocalServer server;
    /**
     * Kept so a test can delete the served file and make the server fail.
     */
    private File data;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ThemeTest.restart(app);
        // the theme server stand-in, serving a copy of its data file, and the setting pointing at it
        File dir = Files.createTempDirectory("themes").toFile();
        data = new File(dir, "themes.json");
        // Copies are served so deleting data in a test never touches the stub files.
        Files.copy(new File("stubs/localserver/themes.json").toPath(), data.toPath());
        Files.copy(new File("stubs/localserver/ocean.png").toPath(), new File(dir, "ocean.png").toPath());
        server = new LocalServer(data);
        int port = server.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("theme_server", "http://127.0.0.1:" + port + "/theme").commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Allows ten seconds, sleeping 20 ms and idling the main looper between checks, and fails
        // with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int pixel(Drawable d) {
        // Casts to BitmapDrawable, so a drawable of any other type throws instead of comparing.
        return ((BitmapDrawable) d).getBitmap().getPixel(0, 0);
    }

    private static ThemeActivity open(boolean local) {
        return Robolectric.buildActivity(ThemeActivity.class,
                new Intent().putExtra("local_theme", local)).setup().get();
    }

    private static List<String> onlineNames(GridView grid) {
        // Every adapter item is cast to ThemeItem, so this suits only the online tab's grid.
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((ThemeItem) adapter.getItem(i)).name);
        }
        return names;
    }

    @Test
    public void doneCommitsTheChosenMiniThemeAndItStays() throws Exception {
        // The browser is built first so that its title bar exists and can be checked after the
        // theme is committed.
        View titleBar = Robolectric.buildActivity(BrowserActivity.class).setup().get()
                .findViewById(R.id.title_view);
        final ThemeActivity activity = open(true);
        final GridView grid = (GridView) activity.findViewById(R.id.theme_content_grid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() >= 5;
            }
        });
        // Finds the grid position of the theme with package _black by scanning the whole adapter.
        int black = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("_black".equals(((Theme) grid.getAdapter().getItem(i)).getPackageName())) {
                black = i;
            }
        }
        grid.performItemClick(null, black, black);
        // a tap only previews
        assertEquals("_black", activity.getCurrentTheme().getPackageName());
        // _green is the committed theme at the start; the tap changes only the activity's own
        // current theme.
        assertEquals("_green", ThemeManager.getInstance().getCurrentTheme().getPackageName());

        activity.findViewById(R.id.base_bottom_bar_right_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("_black", ThemeManager.getInstance().getCurrentTheme().getPackageName());
        // the browser screen behind redraws its title bar with the black one
        assertEquals(pixel(app.getDrawable(R.drawable.bg_browser_titlebar_black)),
                pixel(titleBar.getBackground()));

        // a new process reads it back
        ThemeTest.restart(app);
        assertEquals("_black", ThemeManager.getInstance().getCurrentTheme().getPackageName());
        // After the restart, the activity's original theme is the committed one, not _green.
        assertEquals("_black", open(true).getOriginalTheme().getPackageName());
    }

    @Test
    public void onlineTabListsServedThemesAndMarksAnInstalledUpdate() throws Exception {
        String notebook = "com.fenronia.browser.theme.notebook";
        // Installs a notebook theme package with version 2000, below the served one, so it counts
        // as having an update.
        shadowOf(app.getPackageManager()).installPackage(ThemeTest.themePackage(notebook, "Notebook", 2000));
        ThemeActivity activity = open(false);
        final GridView grid = (GridView) activity.findViewById(R.id.theme_content_grid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return onlineNames(grid).contains("Ocean");
            }
        });
        // the installed one is left out of the online list and marked for update (2694 > 2000)
        assertEquals("[ICS, Ocean]", onlineNames(grid).toString());
        assertTrue(ThemeManager.getInstance().findTheme(notebook).hasUpdate());
        // Ocean's preview is the server's picture
        final android.widget.ImageView preview = (android.widget.ImageView)
                grid.getAdapter().getView(1, null, grid).findViewById(R.id.theme_item_thumbnail);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return preview.getDrawable() instanceof BitmapDrawable && pixel(preview.getDrawable()) == 0xFF00838F;
            }
        });

        // on the local tab, Update in its update dialog opens its market page; the right button
        // uses the theme as it is, and Done saves it
        ThemeActivity local = open(true);
        GridView localGrid = (GridView) local.findViewById(R.id.theme_content_grid);
        int pos = 0;
        // Scans the local grid for the installed notebook theme's position.
        while (!notebook.equals(((Theme) localGrid.getAdapter().getItem(pos)).getPackageName())) {
            pos++;
        }
        localGrid.performItemClick(null, pos, pos);
        // The left button leaves the current theme at _green and starts an activity for the
        // theme's market page.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_dialog_button_left).performClick();
        assertEquals("_green", local.getCurrentTheme().getPackageName());
        assertEquals("market://details?id=" + notebook,
                shadowOf(local).getNextStartedActivity().getDataString());
        localGrid.performItemClick(null, pos, pos);
        // The second tap opens the dialog again, and its right button makes the notebook theme
        // current, which Done then commits.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_dialog_button_right).performClick();
        assertEquals(notebook, local.getCurrentTheme().getPackageName());
        local.findViewById(R.id.base_bottom_bar_right_btn).performClick();
        assertEquals(notebook, ThemeManager.getInstance().getCurrentTheme().getPackageName());
    }

    @Test
    public void serverErrorKeepsTheCachedListAndSaysSo() throws Exception {
        final GridView first = (GridView) open(false).findViewById(R.id.theme_content_grid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return onlineNames(first).contains("Ocean");
            }
        });
        // Deletes the served file so later requests to the server fail.
        assertTrue(data.delete()); // the server now answers 500

        final GridView grid = (GridView) open(false).findViewById(R.id.theme_content_grid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.theme_list_failed), ShadowToast.getTextOfLatestToast());
        // The second activity shows the list fetched by the first, including Notebook, since its
        // package is not installed in this test.
        assertEquals("[ICS, Notebook, Ocean]", onlineNames(grid).toString());
    }
}
