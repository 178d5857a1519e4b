/*
 * Robolectric tests for SwapActivity, the screen where the selected images are reordered, removed
 * and edited. Setup adds four Party photos to MyApplication's selected items in order, builds the
 * activity and idles the main looper so the grid's cells are laid out. The activity edits that
 * same static selection, so every change is checked by reading it back with order(). Drags are
 * sent as raw touch events through TestDevice.send, and results from other screens are delivered
 * by hand through receiveResult.
 */
package com.prinotor.bdayvideomaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.AppStorage;
import com.ImageData;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;
import com.prinotor.bdayvideomaker.ui.FXActivity;
import com.prinotor.bdayvideomaker.ui.PreviewActivity;
import com.prinotor.bdayvideomaker.ui.SwapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The arrange screen: the picked images in order, to drag, remove and edit before the preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class SwapActivityTest {
    private File[] photos;
    private SwapActivity activity;
    private RecyclerView grid;

    @Before
    public void openArrangeScreen() throws Exception {
        TestDevice.prepare();
        photos = TestDevice.photos("Party", 4);
        for (File photo : photos) {
            ImageData image = new ImageData();
            image.path = photo.getPath();
            MyApplication.addSelectedItem(image);
        }
        activity = Robolectric.buildActivity(SwapActivity.class).setup().get();
        grid = activity.findViewById(R.id.rvVideoAlbum);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the view with that id in the cell at that adapter position; it needs a laid-out
     * cell, or findViewHolderForAdapterPosition returns null.
     */
    private View cell(int position, int id) {
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static List<String> order() {
        List<String> paths = new ArrayList<>();
        for (ImageData image : MyApplication.getSelectedItems()) {
            paths.add(image.path);
        }
        return paths;
    }

    /** A touch on the grid at the given part of a cell's width (0.5 = its middle). */
    private void touch(int action, View at, float across, long downTime) {
        // The touch lands at the cell's vertical middle, and every event of a gesture is sent with
        // the same downTime, which makes them one gesture.
        TestDevice.send(grid, downTime, SystemClock.uptimeMillis(), action,
                at.getLeft() + at.getWidth() * across, at.getTop() + at.getHeight() / 2f);
    }

    @Test
    public void longPressAndDragMovesAnImage() {
        View first = grid.findViewHolderForAdapterPosition(0).itemView;
        View second = grid.findViewHolderForAdapterPosition(1).itemView;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, first, 0.5f, down);
        // Holding one second is longer than the long-press timeout, so the drag begins before any
        // move.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Dragged past the middle of the next cell, the image takes that cell's place.
        touch(MotionEvent.ACTION_MOVE, first, 0.6f, down);
        touch(MotionEvent.ACTION_MOVE, second, 0.7f, down);
        touch(MotionEvent.ACTION_UP, second, 0.7f, down);
        idle();
        // One drag past the second cell's middle swaps the first two photos and leaves the last
        // two where they were.
        assertEquals(Arrays.asList(photos[1].getPath(), photos[0].getPath(), photos[2].getPath(),
                photos[3].getPath()), order());
    }

    @Test
    public void removeIsHiddenAtTwoImages() {
        // With four images, removing the last one leaves three, and the remove icon still shows.
        TestDevice.tap(cell(3, R.id.ivRemove));
        idle();
        assertEquals(Arrays.asList(photos[0].getPath(), photos[1].getPath(), photos[2].getPath()), order());
        assertEquals(View.VISIBLE, cell(0, R.id.ivRemove).getVisibility());

        TestDevice.tap(cell(0, R.id.ivRemove));
        idle();
        assertEquals(Arrays.asList(photos[1].getPath(), photos[2].getPath()), order());
        // At two images no cell shows the remove icon, so the selection cannot fall below two.
        assertEquals(View.GONE, cell(0, R.id.ivRemove).getVisibility());
        assertEquals(View.GONE, cell(1, R.id.ivRemove).getVisibility());
    }

    @Test
    public void editedImageTakesThePlaceOfTheOriginal() throws Exception {
        TestDevice.tap(cell(2, R.id.llEdit));
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FXActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(photos[2].getPath(), edit.intent.getStringExtra("imagePath"));
        // The cell's path is sent to FXActivity as imagePath with request code 123; the result
        // comes back with code 2, not RESULT_OK, and the activity must still accept it.
        assertEquals(123, edit.requestCode);

        File edited = TestDevice.photos("Edited", 1)[0];
        shadowOf(activity).receiveResult(edit.intent, 2,
                new Intent().putExtra("isSave", true).putExtra("path", edited.getPath()));
        // The edited image takes the original's place at index 2, and the other three stay in
        // order.
        assertEquals(Arrays.asList(photos[0].getPath(), photos[1].getPath(), edited.getPath(),
                photos[3].getPath()), order());
    }

    @Test
    public void backFromThePreviewReturnsToIt() {
        // Opened with extra_from_preview, back must finish with RESULT_OK and start nothing, so
        // the preview that opened this screen resumes.
        activity = Robolectric.buildActivity(SwapActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SwapActivity.class).putExtra("extra_from_preview", true)).setup().get();
        TestDevice.tap(activity.findViewById(R.id.ic_back));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void doneOpensThePreview() throws Exception {
        View done = activity.findViewById(R.id.menu_done);
        assertEquals(View.GONE, done.getVisibility());
        // The done button is hidden at first and shows only once 1.5 s have passed.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, done.getVisibility());
        // The overlay file is created beforehand so the test can check that done removes it.
        assertTrue(AppStorage.overlayFile.createNewFile());

        done.performClick();
        assertEquals(PreviewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Done opens the preview, finishes this screen and deletes the overlay file.
        assertFalse(AppStorage.overlayFile.exists());
    }
}
