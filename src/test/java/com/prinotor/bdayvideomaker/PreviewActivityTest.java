/*
 * Robolectric tests for PreviewActivity, each started from three selected photos of the Shine
 * theme at two seconds per image. Frames are written by ImageCreatorService, which Robolectric
 * does not run by itself, so runUntil keeps starting queued services through
 * TestDevice.runServices and moves the main looper's clock until a condition holds. awaitFrames
 * waits until the service has written every frame, and awaitPlaying also waits for the pause icon
 * that marks playback. The tests then tap views, move the clock with idle and read the views, the
 * static state in MyApplication and the frame folders under AppStorage.tempDir.
 */
package com.prinotor.bdayvideomaker;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.AppStorage;
import com.AppUtils;
import com.ImageData;
import com.SelectedImagesAdapter;
import com.StickerView;
import com.VideoTheme;
import com.prinotor.bdayvideomaker.Services.ImageCreatorService;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;
import com.prinotor.bdayvideomaker.ui.ImageSelectionActivity;
import com.prinotor.bdayvideomaker.ui.MusicEditActivity;
import com.prinotor.bdayvideomaker.ui.PreviewActivity;
import com.prinotor.bdayvideomaker.ui.SwapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preview's jobs and the return from the arrange screen: 3 photos are
 * selected and PreviewActivity is opened as SwapActivity opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class PreviewActivityTest {
    /**
     * Returned by TestDevice.prepare; services are run and photos written against it.
     */
    private Application app;
    /**
     * Kept so heartsFloatUpAndAreRemoved can pause, stop and destroy the same activity the other
     * tests use.
     */
    private ActivityController<PreviewActivity> controller;
    /**
     * Reassigned in arrangeBeforeTheMusicIsCopied, so view() always reads from the newest preview.
     */
    private PreviewActivity preview;

    @Before
    public void openPreview() throws Exception {
        app = TestDevice.prepare();
        // Frames no longer move the clock, so idling ends while the hearts float without end.
        ShadowChoreographer.setPaused(true);
        // These statics fix the numbers the tests assert: Shine names the frame folder and its
        // music, and at 2 s per image three photos give an end time of 00:04.
        MyApplication.defaultTheme = VideoTheme.Shine;
        MyApplication.setSecondsPerImage(2f);
        // With no song name set, the preview falls back to the theme's own music, which the first
        // test expects as instrument.mp3.
        AppUtils.songName = null;
        TestDevice.photos("Party", 3);
        // Loads the photos just written, then selects every item of the current bucket, which
        // holds the three Party photos.
        MyApplication.getInstance().loadImages(app);
        for (ImageData item : MyApplication.getItemsForBucket(MyApplication.getBucketId())) {
            MyApplication.addSelectedItem(item);
        }
        controller = Robolectric.buildActivity(PreviewActivity.class, new Intent(app, PreviewActivity.class)).setup();
        preview = controller.get();
    }

    /**
     * The return type is inferred from the assignment, so callers need no cast.
     */
    private <T extends View> T view(int id) {
        return preview.findViewById(id);
    }

    /** Moves the main looper's clock on by millis, a frame (16 ms) at a time, as a device's vsync does. */
    private static void idle(long millis) {
        // The last step takes only the remainder, so idle(40) runs steps of 16, 16 and 8 ms and
        // the clock ends exactly 40 ms on.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(16, millis - t), TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the started services and the main looper (its clock moving stepMillis a round) until done, at most ~20 s. */
    private void runUntil(long stepMillis, BooleanSupplier done) throws InterruptedException {
        // Services are started before every clock step, so a service queued by a tap in the last
        // round still runs; the final assert fails the test if all 400 rounds pass without the
        // condition.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            TestDevice.runServices(app, 0);
            idle(stepMillis);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets ImageCreatorService write all frames of a selection of photos images, the clock standing. */
    private void awaitFrames(int photos) throws InterruptedException {
        // Frames come per gap between photos: three photos give 2 gaps, and the tests expect 60
        // frames, so FRAMES_PER_GAP is 30 here. The count alone is not enough; isFinished must be
        // set as well.
        runUntil(0, () -> MyApplication.framePaths.size() == (photos - 1) * ImageCreatorService.FRAMES_PER_GAP
                && ImageCreatorService.isFinished);
    }

    /** Lets the preview make its 60 frames and start playing once the theme's music is copied. */
    private void awaitPlaying() throws InterruptedException {
        awaitFrames(3);
        // The pause icon appears only once playback has begun, and the clock must move a frame a
        // round for the posted playback work to run.
        runUntil(16, () -> drawableRes(view(R.id.ivPlayPause)) == R.drawable.d_pause);
    }

    private static int drawableRes(ImageView view) {
        // The shadow records the resource a drawable was made from, so icons are compared by
        // resource id and not by their pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private View row(int listId, int position) {
        RecyclerView list = view(listId);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; the tests
        // only use rows 0 and 1, which are on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void playsFramesAsTheyComeWithThemeMusic() throws Exception {
        SeekBar seekBar = view(R.id.sbPlayTime);
        ImageView image = view(R.id.previewImageView1);
        // The seek bar's secondary progress counts ready frames, so waiting for 60 means every
        // frame exists; the width check waits until a full 720-pixel frame is on screen.
        runUntil(100, () -> seekBar.getSecondaryProgress() == 60 && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 720);
        // Two seconds of play move the elapsed time away from 00:00.
        idle(2000);

        assertEquals(60, new File(AppStorage.tempDir, "Shine").list().length);
        assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        assertEquals(60, seekBar.getMax());
        assertEquals(View.GONE, view(R.id.flLoader).getVisibility());
        assertNotEquals("00:00", ((TextView) view(R.id.tvTime)).getText().toString());
        // The end time is 2 gaps × 2 s per image = 4 s.
        assertEquals("00:04", ((TextView) view(R.id.tvEndTime)).getText().toString());
        File music = new File(AppStorage.tempDir, "instrument.mp3");
        // The theme's music is copied out to tempDir, and the current music points at that copy.
        assertEquals(music.getAbsolutePath(), MyApplication.getCurrentMusic().trackPath);
        assertTrue(MyApplication.getCurrentMusic().trackDuration > 0);
        assertEquals("instrument.mp3", ((TextView) view(R.id.tv_songname)).getText().toString());
    }

    @Test
    public void playPauseStopsAndResumesTheTicks() throws Exception {
        awaitPlaying();
        idle(1000);
        SeekBar seekBar = view(R.id.sbPlayTime);
        assertEquals(R.drawable.d_pause, drawableRes(view(R.id.ivPlayPause)));
        int playedTo = seekBar.getProgress();
        assertTrue(playedTo > 0);

        // The clicker over the video toggles playback; 200 ms is enough for the icon to change.
        view(R.id.video_clicker).performClick();
        idle(200);
        assertEquals(R.drawable.d_playvideo, drawableRes(view(R.id.ivPlayPause)));
        playedTo = seekBar.getProgress();
        idle(1000);
        // One more second without a change shows that the ticks stop while paused and do not
        // merely slow down.
        assertEquals(playedTo, seekBar.getProgress());

        view(R.id.video_clicker).performClick();
        idle(1000);
        assertEquals(R.drawable.d_pause, drawableRes(view(R.id.ivPlayPause)));
        assertTrue(seekBar.getProgress() > playedTo);
    }

    @Test
    public void switchingThemeRegeneratesFramesInItsFolder() throws Exception {
        awaitPlaying();
        // Row 1 of the theme list is Slide; its tap must save the theme and restart frame
        // creation.
        TestDevice.tap(row(R.id.rvThemes, 1).findViewById(R.id.clickableView));
        awaitFrames(3);
        idle(50);

        assertEquals("Slide", MyApplication.getSavedTheme(app));
        assertEquals(60, new File(AppStorage.tempDir, "Slide").list().length);
        // Switching themes removes the old theme's folder, so only the new theme's 60 frames
        // remain in tempDir.
        assertFalse(new File(AppStorage.tempDir, "Shine").exists());
        assertTrue(MyApplication.framePaths.get(0).startsWith(new File(AppStorage.tempDir, "Slide").getPath()));
        // The checkbox follows the selection: only the tapped theme's row is checked.
        assertTrue(((CheckBox) row(R.id.rvThemes, 1).findViewById(R.id.cbSelect)).isChecked());
        assertFalse(((CheckBox) row(R.id.rvThemes, 0).findViewById(R.id.cbSelect)).isChecked());
    }

    @Test
    public void frameOverlayIsPickedAndCleared() throws Exception {
        awaitPlaying();
        // The frame button shows the frame list; row 0 clears the overlay and row 1 sets frame_1.
        view(R.id.frame).performClick();
        idle(50);
        ImageView overlay = view(R.id.ivFrame);

        TestDevice.tap(row(R.id.rvFrame, 1).findViewById(R.id.clickableView));
        assertNotNull(overlay.getDrawable());
        // The selected index holds the frame's drawable resource id, and it falls back to -1 when
        // row 0 clears it.
        assertEquals(R.drawable.frame_1, MyApplication.getSelectedIndex());
        // The two changed rows are redrawn before the next tap.
        idle(500);

        TestDevice.tap(row(R.id.rvFrame, 0).findViewById(R.id.clickableView));
        assertNull(overlay.getDrawable());
        assertEquals(-1, MyApplication.getSelectedIndex());
        idle(500);
        assertTrue(((CheckBox) row(R.id.rvFrame, 0).findViewById(R.id.cbSelect)).isChecked());
        assertFalse(((CheckBox) row(R.id.rvFrame, 1).findViewById(R.id.cbSelect)).isChecked());
    }

    @Test
    public void stickerAndTextAreLaidOverThePreview() throws Exception {
        awaitPlaying();
        // The sticker layer starts with one child, so the first sticker becomes child 1 and the
        // text, added as a sticker too, becomes child 2.
        ViewGroup layer = view(R.id.rl_sticker);
        view(R.id.ll_sticker).performClick();
        idle(50);
        AdapterView<?> stickers = view(R.id.hlist_sticker);
        // Tapping the first sticker in the list lays it over the preview at once, with no idle
        // needed.
        TestDevice.tap(stickers.getChildAt(0));
        assertEquals(2, layer.getChildCount());
        assertTrue(layer.getChildAt(1) instanceof StickerView);

        view(R.id.ll_text).performClick();
        idle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("Happy Birthday");
        idle(50);
        // Done closes the dialog and adds the typed text to the layer as another StickerView.
        dialog.findViewById(R.id.iv_done).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(3, layer.getChildCount());
        assertTrue(layer.getChildAt(2) instanceof StickerView);
    }

    @Test
    public void secondsPerImageChangeSpeedAndLength() throws Exception {
        awaitPlaying();
        view(R.id.ibAddDuration).performClick();
        idle(50);
        // Child 4 of the duration list must read 3.0s; the test depends on that position.
        TextView threeSeconds = (TextView) ((ViewGroup) view(R.id.hlist_duration)).getChildAt(4);
        assertEquals("3.0s", threeSeconds.getText().toString());

        SeekBar seekBar = view(R.id.sbPlayTime);
        int before = seekBar.getProgress();
        TestDevice.tap(threeSeconds);
        // One tick per 3 s / 30 = 100 ms: 14 in 1.4 s.
        idle(1400);
        assertEquals(before + 14, seekBar.getProgress());
        assertEquals(3f, MyApplication.getSecondsPerImage(), 0f);
        // The end time grows with the seconds per image: 2 gaps × 3 s = 6 s.
        assertEquals("00:06", ((TextView) view(R.id.tvEndTime)).getText().toString());
    }

    @Test
    public void addMusicPicksASongFromTheDevice() throws Exception {
        awaitPlaying();
        view(R.id.ibAddMusic).performClick();
        ShadowActivity.IntentForResult started = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(MusicEditActivity.class.getName(), started.intent.getComponent().getClassName());
        // The preview must start the music screen with request code 103, and the same intent is
        // later used to deliver its result.
        assertEquals(103, started.requestCode);

        // A real mp3 is copied from the app's raw resources so that the music screen finds one
        // song on external storage and can read its length.
        File song = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Music/Song.mp3");
        song.getParentFile().mkdirs();
        try (InputStream in = app.getResources().openRawResource(R.raw.music_slide);
             FileOutputStream out = new FileOutputStream(song)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, and the > 0 test also stops on that.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        MusicEditActivity music = Robolectric.buildActivity(MusicEditActivity.class, started.intent).setup().get();
        idle(50);
        AdapterView<?> list = music.findViewById(R.id.lvMusic);
        TestDevice.tap(list.getChildAt(0));
        // As with list rows elsewhere, the click runs only after the pressed-state duration.
        idle(ViewConfiguration.getPressedStateDuration());
        assertEquals(Activity.RESULT_OK, shadowOf(music).getResultCode());
        assertTrue(music.isFinishing());
        assertEquals(song.getAbsolutePath(), MyApplication.getCurrentMusic().trackPath);
        assertTrue(MyApplication.getCurrentMusic().trackDuration > 0);

        // Robolectric does not return a result between activities, so the music screen's result is
        // handed to the preview by hand.
        shadowOf(preview).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle(500);
        // The song's name is shown without the .mp3 extension.
        assertEquals("Song", ((TextView) view(R.id.tv_songname)).getText().toString());
        assertEquals(song.getAbsolutePath(), MyApplication.getCurrentMusic().trackPath);
    }

    @Test
    public void addedPhotoRegeneratesFrames() throws Exception {
        awaitPlaying();
        view(R.id.ibAddImages).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(ImageSelectionActivity.class.getName(), picker.intent.getComponent().getClassName());
        // Request code 104 opens the picker; rather than run the picker, the test adds a fourth
        // photo to the selection directly and returns RESULT_OK.
        assertEquals(104, picker.requestCode);

        ImageData added = new ImageData();
        added.path = TestDevice.photos("More", 1)[0].getAbsolutePath();
        MyApplication.addSelectedItem(added);
        shadowOf(preview).receiveResult(picker.intent, Activity.RESULT_OK, null);
        awaitFrames(4);
        // Four photos give 3 gaps × 30 = 90 frames, so the seek bar's maximum grows from 60 to 90.
        assertEquals(90, ((SeekBar) view(R.id.sbPlayTime)).getMax());
        // The new frames are written back into the Shine folder, which is refilled rather than
        // added to.
        assertEquals(90, new File(AppStorage.tempDir, "Shine").list().length);
    }

    /** Back from the arrange screen after a reorder, frames are made again in the new order. */
    @Test
    public void reorderOnArrangeScreenRestartsFrameGeneration() throws Exception {
        awaitPlaying();
        view(R.id.ibEditMode).performClick();
        ShadowActivity.IntentForResult arrange = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(SwapActivity.class.getName(), arrange.intent.getComponent().getClassName());
        // The arrange screen is started for result with code 105, and its intent is reused to
        // build SwapActivity as the preview opened it.
        assertEquals(105, arrange.requestCode);
        SwapActivity swap = Robolectric.buildActivity(SwapActivity.class, arrange.intent).setup().get();
        RecyclerView grid = swap.findViewById(R.id.rvVideoAlbum);
        ((SelectedImagesAdapter) grid.getAdapter()).swapItems(0, 2);
        swap.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(swap).getResultCode());

        shadowOf(preview).receiveResult(arrange.intent, Activity.RESULT_OK, null);
        // The returned result must start ImageCreatorService with the current theme, and the test
        // checks this before running it.
        Intent service = shadowOf(app).peekNextStartedService();
        assertEquals(ImageCreatorService.class.getName(), service.getComponent().getClassName());
        assertEquals("Shine", service.getStringExtra("selected_theme"));
        awaitFrames(3);

        assertEquals(60, ((SeekBar) view(R.id.sbPlayTime)).getMax());
        // Generation starts again from the beginning, so playback resets to tick 0.
        assertEquals(0, ((SeekBar) view(R.id.sbPlayTime)).getProgress());
        // The new first photo is the green one; the first frame is mostly it.
        Bitmap first = BitmapFactory.decodeFile(MyApplication.framePaths.get(0));
        // This is the middle of a 720×480 frame, and 40 is the margin by which green must lead red
        // and blue.
        int pixel = first.getPixel(360, 240);
        assertTrue(Color.green(pixel) > Color.red(pixel) + 40 && Color.green(pixel) > Color.blue(pixel) + 40);
    }

    @Test
    public void heartsFloatUpAndAreRemoved() throws Exception {
        // Only the frames are awaited here, so the hearts are counted from before the clock starts
        // moving.
        awaitFrames(3);
        ViewGroup shape = view(R.id.shape);
        assertEquals(0, shape.getChildCount());
        // No heart exists at first; 2.3 s on, exactly one floats.
        idle(2300);
        assertEquals(1, shape.getChildCount());
        View heart = shape.getChildAt(0);

        idle(4500);
        // 4.5 s later the first heart has left the layout while newer hearts are present.
        assertEquals(-1, shape.indexOfChild(heart));
        assertTrue(shape.getChildCount() > 0);

        // Closed, the preview floats no more hearts.
        preview.onBackPressed();
        controller.pause().stop().destroy();
        idle(4500);
        // Once destroyed, the preview adds no hearts, and the ones still floating are gone after
        // another 4.5 s.
        assertEquals(0, shape.getChildCount());
    }

    /** Back from the arrange screen while a new video's theme music is still being copied. */
    @Test
    public void arrangeBeforeTheMusicIsCopied() throws Exception {
        awaitPlaying();
        preview.onBackPressed();
        // Start clears the music for a new video; the user is quicker than its copy.
        MyApplication.setCurrentMusic(null);
        List<Runnable> musicCopy = new ArrayList<>();
        // New AsyncTasks are collected into the list instead of run, which holds the music copy
        // back until the arrange result has been delivered.
        ShadowPausedAsyncTask.overrideExecutor(musicCopy::add);
        preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        view(R.id.ibEditMode).performClick();
        // The arrange screen is not built; its result is returned at once with the intent the
        // preview started.
        shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        // The held copy runs only now, after the result, and the song name must still become the
        // theme's music.
        musicCopy.forEach(Runnable::run);
        runUntil(16, () -> "instrument.mp3".equals(((TextView) view(R.id.tv_songname)).getText().toString()));
    }
}
