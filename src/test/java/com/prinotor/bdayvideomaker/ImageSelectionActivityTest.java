/*
 * Tests the image picker against generated folders: Family with 2 photos, Party with 4, and
 * Broken, holding one file that is not an image. The application's image index is loaded from
 * storage before the activity starts. settle pumps the main looper with real sleeps until every
 * shown thumbnail's Glide request has completed or failed, because picking depends on whether the
 * thumbnail loaded. Selection state lives in MyApplication, so the tests read it directly as well
 * as through cell labels and the count text.
 */
package com.prinotor.bdayvideomaker;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ImageData;
import com.bumptech.glide.request.Request;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;
import com.prinotor.bdayvideomaker.Views.ExpandIconView;
import com.prinotor.bdayvideomaker.ui.ImageSelectionActivity;
import com.prinotor.bdayvideomaker.ui.SwapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The image picker: folders, picking, the tray of picked images, Done and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class ImageSelectionActivityTest {
    private ImageSelectionActivity activity;
    private RecyclerView albums;
    private RecyclerView images;
    private TextView count;

    @Before
    public void openPicker() throws Exception {
        Application app = TestDevice.prepare();
        TestDevice.photos("Family", 2);
        // Only the first Party photo's path is kept, to find the folder that holds all the
        // generated folders.
        File party = TestDevice.photos("Party", 4)[0];
        // A file with a picture's name but no picture in it: its thumbnail cannot load.
        File broken = new File(party.getParentFile().getParentFile(), "Broken/broken.jpg");
        broken.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a jpeg".getBytes());
        }
        // Loaded after every file exists, so the index includes the broken file.
        MyApplication.getInstance().loadImages(app);
        activity = Robolectric.buildActivity(ImageSelectionActivity.class).setup().get();
        albums = activity.findViewById(R.id.rvAlbum);
        images = activity.findViewById(R.id.rvImageAlbum);
        count = activity.findViewById(R.id.tvImageCount);
        // The picker opens on Party, whose four images must finish loading before any test taps
        // them.
        settle();
    }

    /** Runs the main looper until Glide has loaded or failed each shown folder image (at most 10 s). */
    private void settle() throws InterruptedException {
        // 200 rounds with a 50 ms sleep cap the wait at about 10 s.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // An empty grid counts as not done, so the wait covers the first bind as well.
            boolean done = images.getChildCount() > 0;
            for (int j = 0; j < images.getChildCount(); j++) {
                // Glide keeps the view's request in its tag.
                Request r = (Request) images.getChildAt(j).findViewById(R.id.imageView1).getTag();
                // Done only when every shown cell's request has ended, one way or the other.
                done &= r != null && (r.isComplete() || r.isFailed());
            }
            if (done) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("folder images still loading");
    }

    private static View cell(RecyclerView list, int position) {
        // Works only for a position that is bound on screen; otherwise there is no view holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void pick(int... positions) {
        for (int position : positions) {
            // Taps go to the cell's clickable overlay; picking the same position again adds that
            // image again.
            TestDevice.tap(cell(images, position).findViewById(R.id.clickableView));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String label(int position) {
        return ((TextView) cell(images, position).findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void tappingAFolderShowsItsImages() throws Exception {
        // Three folders, with Broken at position 0 and Family at 1; the grid starts on Party's
        // four images.
        assertEquals(3, albums.getAdapter().getItemCount());
        assertEquals("Family", ((TextView) cell(albums, 1).findViewById(R.id.tvAlbumName)).getText().toString());
        assertEquals("2", ((TextView) cell(albums, 1).findViewById(R.id.tvAlbumCount)).getText().toString());
        // All four Party cells are bound.
        assertEquals(4, images.getChildCount());

        TestDevice.tap(cell(albums, 1));
        settle();
        // Tapping Family replaces the grid with its two images.
        assertEquals(2, images.getChildCount());
        pick(1);
        assertTrue(MyApplication.getSelectedItems().get(0).path.endsWith("DCIM/Family/Family_1.jpg"));
    }

    @Test
    public void tappingImagesAddsThemWithTheirCounts() {
        // Image 0 is picked twice and image 2 once. Each label shows the image's pick count as two
        // digits, and the total count is 3.
        pick(0, 0, 2);
        assertEquals("02", label(0));
        assertEquals("", label(1));
        assertEquals("01", label(2));
        assertEquals("3", count.getText().toString());
    }

    @Test
    public void anImageWhoseThumbnailDidNotLoadIsRefused() throws Exception {
        TestDevice.tap(cell(albums, 0));
        settle();
        // The grid now shows the Broken folder, whose first item is the unreadable file.
        assertEquals("Broken", MyApplication.getItemsForBucket(MyApplication.getBucketId()).get(0).bucketName);
        pick(0);
        assertEquals("Image currpted or not support.", ShadowToast.getTextOfLatestToast());
        // The refused image is not added to the selection.
        assertTrue(MyApplication.getSelectedItems().isEmpty());
    }

    @Test
    public void removingFromTheTrayUpdatesCountAndMarks() {
        // Image 1 is picked twice, so the tray holds three entries.
        pick(0, 1, 1);
        TestDevice.tap(activity.findViewById(R.id.settings_pane_header));
        // 400 ms lets the tray's opening animation finish before its list is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        RecyclerView tray = activity.findViewById(R.id.rvSelectedImagesList);
        // Removes one of image 1's two tray entries: the count drops to 2, image 1's label to
        // "01", and the remaining entry's selectedCount to 1.
        TestDevice.tap(cell(tray, 1).findViewById(R.id.ivRemove));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", count.getText().toString());
        assertEquals("01", label(1));
        assertEquals(1, MyApplication.getSelectedItems().get(1).selectedCount);
    }

    @Test
    public void clearRemovesAllImages() {
        pick(0, 1, 1);
        activity.findViewById(R.id.btnClear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", count.getText().toString());
        assertEquals("", label(0));
        assertEquals("", label(1));
        // Clear empties the shared selection as well as the labels.
        assertTrue(MyApplication.getSelectedItems().isEmpty());
    }

    @Test
    public void theTrayOpensAndClosesByItsHeader() {
        ExpandIconView arrow = activity.findViewById(R.id.settings_drag_arrow);
        View header = activity.findViewById(R.id.settings_pane_header);
        View home = activity.findViewById(R.id.default_home_screen_panel);
        View empty = activity.findViewById(R.id.list_empty);
        // The header's parent is the panel that slides up and down.
        View tray = (View) header.getParent();

        TestDevice.tap(header);
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        // When open, the panel sits at the top and the home panel is hidden; the empty placeholder
        // shows because the selection is empty.
        assertEquals(0, tray.getTop());
        assertEquals(1, arrow.state);
        assertEquals(View.GONE, home.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());

        TestDevice.tap(header);
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        // When closed, the panel's top is the parent's height minus the header's, so only the
        // header stays in view.
        assertEquals(((View) tray.getParent()).getHeight() - header.getHeight(), tray.getTop());
        assertEquals(0, arrow.state);
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void doneNeedsThreeImagesThenOpensArrangeScreen() throws Exception {
        // Two picks are below the minimum, so done shows a toast and the picker stays open.
        pick(0, 1);
        View done = activity.findViewById(R.id.menu_done);
        done.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Select more than 2 Images for create video", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        pick(2);
        done.performClick();
        // The picker finishes at once, but the next screen is started later. The loop polls about
        // 2 s, with real sleeps, for that start.
        assertTrue(activity.isFinishing());
        android.content.Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(SwapActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backReleasesTheSelection() {
        pick(0, 1, 2);
        ImageData first = MyApplication.getSelectedItems().get(0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back clears the shared selection.
        assertTrue(MyApplication.getSelectedItems().isEmpty());
        // The picked item must also no longer be among the folder's items.
        assertFalse(MyApplication.getItemsForBucket(MyApplication.getBucketId()).contains(first));
    }
}
