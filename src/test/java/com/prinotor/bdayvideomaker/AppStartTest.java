/*
 * Drives a real app start under Robolectric. It resolves the launcher activity from the manifest,
 * builds it, and advances the main looper past the splash delay, then checks that StartActivity
 * was started and the splash finished. It then builds StartActivity with that intent and polls
 * until the promotion grid's first cell has a loaded icon. Finally it collects every visible text
 * and renders the window to a PNG. A stub promotion server runs on a fixed port for the whole
 * class and must be up before any activity is built.
 */
package com.prinotor.bdayvideomaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotor.bdayvideomaker.ui.StartActivity;
import com.prinotor.stubs.PromoServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens the manifest's launcher activity as a user's tap would, lets the 3 s splash
 * pass, and leaves the home screen up; prints its texts and writes a screenshot
 * (target/start-screen.png). Run alone with: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStartTest {
    @BeforeClass
    public static void startPromoServer() throws Exception {
        // Started once for the class, before the home screen asks for its promoted apps.
        PromoServer.start(8765);
    }

    @AfterClass
    public static void stopPromoServer() {
        PromoServer.stop();
    }

    @Test
    public void splashOpensHomeScreen() throws Exception {
        // Resolving through the package manager checks the manifest's launcher declaration instead
        // of naming the splash class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.prinotor.bdayvideomaker");
        // The launcher class is known only as a name at run time, so it is loaded reflectively;
        // setup takes the activity through create, start and resume.
        Activity splash = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Moving the paused looper's clock on by 3 s fires the splash's delayed start of the next
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building from the splash's own intent opens the home screen exactly as it was started.
        StartActivity home = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        // The promoted apps and their icons arrive from the promotion server.
        RecyclerView grid = home.findViewById(R.id.listAppListFooter);
        // Polls up to 100 times, 50 ms apart (about 5 s), until a first cell exists with its icon
        // drawable set. The sleep gives off-thread loads real time, and idle then delivers their
        // posted results. A timeout does not fail here; the text check below runs regardless.
        for (int i = 0; i < 100 && (grid.getChildCount() == 0 || ((ImageView) grid.getChildAt(0)
                .findViewById(R.id.appIcon)).getDrawable() == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The decor view holds the whole window, so the texts and the screenshot cover every part
        // of the screen.
        View decor = home.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("Home screen texts: " + texts);
        assertTrue(texts.containsAll(java.util.Arrays.asList("Start", "My Album")));

        // The decor has already been laid out at the configured screen size, so its width and
        // height give the bitmap's size.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The relative path resolves against the working directory, and the target folder must
        // already exist there.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen screenshot: " + png);
    }

    /**
     * Depth-first walk that gathers the non-empty text of visible views in child order. A group
     * that is not VISIBLE returns before recursing, so its whole subtree is skipped.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
