package com.prinotor.bdayvideomaker;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.AppStorage;
import com.prinotor.bdayvideomaker.Services.ImageCreatorService;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;
import com.prinotor.stubs.DeviceServices;
import com.prinotor.stubs.MediaPlayerFiles;
import com.prinotor.stubs.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device a test runs on: storage permission granted, a MediaStore listing the photos a test
 * writes, media info for audio files, and started services run.
 */
public final class TestDevice {
    private TestDevice() {
    }

    /** Grants storage, registers the MediaStore stand-in over the external storage, resets the app's state. */
    public static Application prepare() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Work an earlier test left on background threads ends first: a theme-music copy, which
        // would write over this test's files, and a frame pass, which is told to stop.
        MyApplication.stopImageCreation = true;
        // The cast assumes AsyncTask's shared executor is a ThreadPoolExecutor, which is what
        // gives getActiveCount.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The wait is capped at 10 s of real time; if work is still running then, prepare carries
        // on rather than failing.
        long end = System.currentTimeMillis() + 10000;
        while ((pool.getActiveCount() > 0 || !ImageCreatorService.isFinished) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // A device's external storage stays where the app's folders (AppStorage) first found it;
        // each test starts with it empty.
        File external = AppStorage.outputDirectory.getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        AppStorage.delete(external);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreProvider.setFolder(new File(Environment.getExternalStorageDirectory(), "DCIM"));
        // Content uris with authority "media" now resolve to this provider. A later registration
        // under the same authority, as StartActivityTest makes with KeptCursors, takes its place.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        MediaPlayerFiles.install();
        AppStorage.workDir.mkdirs();
        AppStorage.outputDirectory.mkdirs();
        MyApplication.selectedItems.clear();
        MyApplication.framePaths.clear();
        MyApplication.currentMusic = null;
        MyApplication.selectedIndex = -1;
        // The stop flag is cleared only after the wait above, so a frame pass started by this test
        // is allowed to run.
        MyApplication.stopImageCreation = false;
        ImageCreatorService.isImageComplete = false;
        return app;
    }

    /** Writes count solid-colour JPEG photos (800x600) into DCIM/bucket and returns their files. */
    public static File[] photos(String bucket, int count) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket);
        dir.mkdirs();
        File[] files = new File[count];
        // Colours repeat after six: with count 8, photos 6 and 7 get the same colours as photos 0
        // and 1.
        int[] colors = {0xffd81b60, 0xff1e88e5, 0xff43a047, 0xfffdd835, 0xff8e24aa, 0xfff4511e};
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(colors[i % colors.length]);
            // Names depend only on bucket and index, so a second call with the same bucket
            // overwrites the earlier files.
            files[i] = new File(dir, bucket + "_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        return files;
    }

    /** Taps the centre of view as a finger does: a down and an up sent through its window. */
    public static void tap(View view) {
        // With dx 0, swipe sends only a down and an up, both stamped at the same moment.
        swipe(view, 0);
    }

    /** Puts a finger on the centre of view, moves it dx sideways and lifts it after resting 1 s (no fling). */
    public static void swipe(View view, float dx) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        long up = down;
        send(window, down, down, MotionEvent.ACTION_DOWN, x, y);
        if (dx != 0) {
            // Ten moves 10 ms apart. For example, dx -300 places the finger at x-30, x-60, … x-300
            // at times down+10 through down+100.
            for (int step = 1; step <= 10; step++) {
                send(window, down, down + 10 * step, MotionEvent.ACTION_MOVE, x + dx * step / 10, y);
            }
            // The finger stays still from down+100 to down+1100, so speed measured at lift is near
            // zero and the gesture ends as a drag.
            up = down + 1100;
            send(window, down, up, MotionEvent.ACTION_MOVE, x + dx, y);
        }
        send(window, down, up, MotionEvent.ACTION_UP, x + dx, y);
        // dispatchTouchEvent runs synchronously, but work the view posts in response runs only
        // when the main looper idles here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one touch event to target, at x, y in target's own coordinates. */
    public static void send(View target, long down, long time, int action, float x, float y) {
        // Coordinates are relative to target, and swipe sends to the root view, so window
        // coordinates fit. Meta state is always 0.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs the services the app started, then the main looper, until idle or timeout. */
    public static void runServices(Application app, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Runs for the whole period, at least one pass even when millis is 0. Each pass picks up
        // services started by work that the previous pass let run.
        do {
            DeviceServices.runStartedServices(app);
            shadowOf(Looper.getMainLooper()).idle();
            // The real-time sleep gives IntentService worker threads time to handle their intents
            // between passes.
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }
}
