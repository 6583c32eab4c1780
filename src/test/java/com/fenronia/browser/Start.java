package com.fenronia.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the program in its host here: the manifest's launcher activity, optionally with
 * -Durl=... as an ACTION_VIEW intent, brought to resumed; writes a PNG of its window to
 * target/start.png and prints what the screen shows. Run it with
 * mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Durl=https://example.com
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        String url = System.getProperty("url");
        if (url != null && url.length() > 0) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), BrowserActivity.class.getName());
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // the home page's most visited sites load off the main thread a second after the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : activity.getScreenWidth();
        int height = root.getHeight() > 0 ? root.getHeight() : activity.getScreenHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        TextView title = (TextView) activity.findViewById(R.id.address_bar);
        String current = activity.getCurrentUrl();
        if (current == null && activity.getCurrentWebView() != null) {
            current = shadowOf(activity.getCurrentWebView()).getLastLoadedUrl();
        }
        System.out.println("Title bar: " + (title == null ? "" : title.getText()));
        System.out.println("Current URL: " + (current == null ? "boat://home (home page)" : current));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
