/*
 * Exercises the photo editor FXActivity with native graphics, opened before each test on one
 * generated photo. The size checks show that photo as 800x600. The tests cover effect cells, light
 * overlays, adjustment sliders, blur, image and text stickers on the stage, dragging and removing
 * stickers, and the results of done, cancel and back. Most steps are followed by idle, which
 * advances the paused main looper by 100 ms so posted work and press timing settle. preview holds
 * the shown bitmap and colour filter, stage holds the photo plus any stickers, and render draws a
 * laid-out view into a bitmap for pixel checks.
 */
package com.prinotor.bdayvideomaker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.AppStorage;
import com.StickerView;
import com.prinotor.bdayvideomaker.Views.HorizontalListView;
import com.prinotor.bdayvideomaker.ui.FXActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo editor SwapActivity opens on one photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class FXActivityTest {
    private FXActivity fx;
    private ImageView preview;
    private FrameLayout stage;

    @Before
    public void openEditor() throws Exception {
        TestDevice.prepare();
        File photo = TestDevice.photos("Camera", 1)[0];
        // The intent carries the photo path and position 0, as a caller opening the editor would
        // send them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FXActivity.class)
                .putExtra("imagePath", photo.getPath()).putExtra("index", 0);
        fx = Robolectric.buildActivity(FXActivity.class, intent).setup().get();
        idle();
        // The effect, light and slider checks read this ImageView's drawable and colour filter.
        preview = fx.findViewById(R.id.img_fx_applied);
        // Before any sticker is added the stage has one child, which is why the sticker checks
        // expect 2.
        stage = fx.findViewById(R.id.rl_main);
    }

    @Test
    public void eachEffectCellSetsItsOwnColourFilter() {
        HorizontalListView effects = fx.findViewById(R.id.hlist_effect);
        Set<String> filters = new HashSet<>();
        // The editor is expected to have 19 effect cells, each tapped once in order.
        for (int i = 0; i < 19; i++) {
            View cell = effects.getChildAt(i);
            // A cell ending past the list's right edge is only partly shown. The swipe distance
            // width minus right is negative and equals the overhang: for a width of 1000 and a
            // right edge of 1120, the drag is -120 px.
            if (cell.getRight() > effects.getWidth()) {
                // A drag to the left brings the next cell into view.
                TestDevice.swipe(effects, effects.getWidth() - cell.getRight());
                idle();
            }
            Object before = preview.getColorFilter();
            // Neighbouring cells are tapped 0.1 s apart (idle moves the clock 0.1 s).
            TestDevice.tap(cell);
            idle();
            // assertNotSame checks identity, so every tap must install a new filter object.
            assertNotSame(before, preview.getColorFilter());
            ColorMatrix matrix = new ColorMatrix();
            ((ColorMatrixColorFilter) preview.getColorFilter()).getColorMatrix(matrix);
            // Each matrix is stored as the text of its 20 values, so 19 distinct strings means no
            // two cells share a filter.
            filters.add(Arrays.toString(matrix.getArray()));
        }
        assertEquals(19, filters.size());
    }

    @Test
    public void lightThumbnailLaysItsOverlayOnThePhoto() {
        fx.findViewById(R.id.fx_light).performClick();
        LinearLayout lights = fx.findViewById(R.id.ll_fx_light);
        // The light panel is expected to hold 20 thumbnails.
        assertEquals(20, lights.getChildCount());
        // Centre pixel of the 800x600 photo, read before any overlay is applied.
        int photo = shown().getPixel(400, 300);
        lights.getChildAt(3).performClick();
        // The overlaid result keeps the photo's width.
        assertEquals(800, shown().getWidth());
        // The overlay must shift the blue channel of the same pixel by more than 20.
        assertTrue(Math.abs(Color.blue(shown().getPixel(400, 300)) - Color.blue(photo)) > 20);
    }

    @Test
    public void eachSliderChangesTheShownPixels() {
        int[] bars = {R.id.seekbar_brightness, R.id.seekbar_contrast, R.id.seekbar_saturation,
                R.id.seekbar_tint, R.id.seekbar_hue};
        // Values pair with bars by index: brightness 30, contrast 1, saturation 0, tint 10, hue
        // 90.
        int[] values = {30, 1, 0, 10, 90};
        for (int i = 0; i < bars.length; i++) {
            Bitmap before = shown();
            slide(fx.findViewById(bars[i]), values[i]);
            // sameAs compares every pixel; the message names the index of the slider that changed
            // nothing.
            assertFalse("slider " + i, shown().sameAs(before));
        }
    }

    @Test
    public void blurSliderRunsRenderScriptAtEveryRadius() {
        // The host's RenderScript (Robolectric's) computes no pixels, so this follows the path:
        // every slider value, 0 included, is clamped into ScriptIntrinsicBlur's (0, 25] (it throws
        // outside), and the blurred copy, of the photo's size, replaces the preview.
        SeekBar blur = fx.findViewById(R.id.seekbar_blur);
        // Both ends of the range, maximum first and then 0.
        for (int progress : new int[]{blur.getMax(), 0}) {
            Bitmap before = shown();
            slide(blur, progress);
            // A new bitmap object must be shown after each change, even though its pixels are not
            // checked.
            assertNotSame(before, shown());
            assertEquals(800, shown().getWidth());
            assertEquals(600, shown().getHeight());
        }
    }

    @Test
    public void stickerDialogCellAddsASticker() {
        StickerView sticker = addSticker();
        // Photo plus the new sticker.
        assertEquals(2, stage.getChildCount());
        // An opaque centre pixel shows that the sticker image was drawn into its view.
        assertEquals(255, Color.alpha(render(sticker).getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2)));
    }

    @Test
    public void textWithFontColourAndAlignmentBecomesASticker() {
        Dialog dialog = openTextDialog();
        EditText input = dialog.findViewById(R.id.edittext);
        input.setText("Happy");
        dialog.findViewById(R.id.iv_fontstyle).performClick();
        idle();
        // A font cell other than the first, so that a non-default typeface is applied.
        tapCell(dialog.findViewById(R.id.gvfontlist), 3);
        assertNotNull(input.getTypeface());
        assertFalse(Typeface.DEFAULT.equals(input.getTypeface()));
        dialog.findViewById(R.id.iv_color).performClick();
        idle();
        // Cell 6 of the colour grid must give pure green.
        tapCell(dialog.findViewById(R.id.gvcolorlist), 6);
        assertEquals(Color.GREEN, input.getCurrentTextColor());
        dialog.findViewById(R.id.iv_gravity).performClick();
        // The mask drops any vertical gravity bits, leaving only the horizontal alignment.
        assertEquals(Gravity.RIGHT, input.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        tapDone(dialog);
        assertFalse(dialog.isShowing());
        // The text became a second child of the stage.
        assertEquals(2, stage.getChildCount());
        Bitmap drawn = render(stage.getChildAt(1));
        int green = 0;
        // Samples every second pixel in both directions, a quarter of them. Only exact Color.GREEN
        // pixels count, so blended edge pixels are ignored; more than 50 samples must be green.
        for (int y = 0; y < drawn.getHeight(); y += 2) {
            for (int x = 0; x < drawn.getWidth(); x += 2) {
                green += drawn.getPixel(x, y) == Color.GREEN ? 1 : 0;
            }
        }
        assertTrue(green > 50);
    }

    @Test
    public void emptyTextShowsAToastAndKeepsTheDialog() {
        Dialog dialog = openTextDialog();
        tapDone(dialog);
        assertEquals("add text first to continue", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // No sticker was added.
        assertEquals(1, stage.getChildCount());
    }

    @Test
    public void dragMovesAStickerAndItsHandleRemovesIt() {
        StickerView sticker = addSticker();
        // Sticker coordinates are sent as stage coordinates, so the test relies on the sticker
        // view lying at the stage's top-left corner.
        int x = sticker.getWidth() / 2;
        int y = sticker.getHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 100, y);
        touch(MotionEvent.ACTION_UP, x + 100, y);
        Bitmap drawn = render(sticker);
        // After the 100 px drag to the right, the old centre is transparent and the new centre is
        // opaque.
        assertEquals(0, Color.alpha(drawn.getPixel(x, y)));
        assertEquals(255, Color.alpha(drawn.getPixel(x + 100, y)));
        // The delete handle sits on the top-right corner of the 128 px star (drawn at scale 1).
        touch(MotionEvent.ACTION_DOWN, x + 100 + 64, y - 64);
        // The tapped sticker is gone and only the photo remains.
        assertEquals(1, stage.getChildCount());
    }

    @Test
    public void doneSavesTheEditedPhotoAsJpegAndReturnsItsPath() {
        HorizontalListView effects = fx.findViewById(R.id.hlist_effect);
        TestDevice.tap(effects.getChildAt(2));
        idle();
        fx.findViewById(R.id.btn_fx_done).performClick();
        // Done and cancel both return result code 2; only the isSave extra tells them apart.
        assertEquals(2, shadowOf(fx).getResultCode());
        Intent result = shadowOf(fx).getResultIntent();
        assertTrue(result.getBooleanExtra("isSave", false));
        File saved = new File(result.getStringExtra("path"));
        // Edited photos are written into imageDir.
        assertEquals(AppStorage.imageDir, saved.getParentFile());
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        // The stage is the 800x600 photo as shown, with no band above or below it.
        assertEquals(0.75, (double) jpeg.getHeight() / jpeg.getWidth(), 0.01);
        // The negative of the pink photo (d81b60) is green-blue (27e49f).
        int centre = jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() / 2);
        // The message shows the pixel as hex if the check fails.
        assertTrue(Integer.toHexString(centre), Color.red(centre) < 0x60 && Color.green(centre) > 0xb0);
        assertTrue(fx.isFinishing());
    }

    @Test
    public void aSaveThatCannotBeWrittenIsReportedNotSaved() {
        // Without the app's folder, the edited-images folder cannot be made.
        AppStorage.delete(AppStorage.imageDir.getParentFile());
        fx.findViewById(R.id.btn_fx_done).performClick();
        // The default is true, so a missing extra also fails the check.
        assertFalse(shadowOf(fx).getResultIntent().getBooleanExtra("isSave", true));
    }

    @Test
    public void aSaveTakesAFreeNameAndKeepsEarlierSaves() throws Exception {
        AppStorage.imageDir.mkdirs();
        // Creates Image_2 to Image_2001, 2000 files; createNewFile returning true confirms each
        // one is new.
        for (int n = 2; n <= 2001; n++) {
            assertTrue(new File(AppStorage.imageDir, "Image_" + n + ".jpg").createNewFile());
        }
        fx.findViewById(R.id.btn_fx_done).performClick();
        File saved = new File(shadowOf(fx).getResultIntent().getStringExtra("path"));
        // The save must take the next name after all of them, Image_2002.
        assertEquals(new File(AppStorage.imageDir, "Image_2002.jpg"), saved);
        // A non-empty file shows the image was actually written.
        assertTrue(saved.length() > 0);
    }

    @Test
    public void cancelReturnsNotSavedAndFinishes() {
        fx.findViewById(R.id.btn_fx_cancel).performClick();
        assertEquals(2, shadowOf(fx).getResultCode());
        // The default is true, so only an explicit false passes.
        assertFalse(shadowOf(fx).getResultIntent().getBooleanExtra("isSave", true));
        assertTrue(fx.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() {
        fx.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(fx.isFinishing());
        // The positive button confirms leaving without saving.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(fx.isFinishing());
        assertFalse(shadowOf(fx).getResultIntent().getBooleanExtra("isSave", true));
    }

    private StickerView addSticker() {
        fx.findViewById(R.id.fx_sticker).performClick();
        // The dialog is fetched right after the click, then idle lets its sticker grid load.
        Dialog dialog = ShadowDialog.getLatestDialog();
        idle();
        // Taps the first sticker cell through touch events, then waits out the pressed state.
        tapCell(dialog.findViewById(R.id.gridStickerList), 0);
        idle();
        // Picking a sticker closes the dialog.
        assertFalse(dialog.isShowing());
        // The new sticker is the stage's last child.
        return (StickerView) stage.getChildAt(stage.getChildCount() - 1);
    }

    private Dialog openTextDialog() {
        fx.findViewById(R.id.fx_text).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void tapDone(Dialog dialog) {
        dialog.findViewById(R.id.iv_done).performClick();
        idle();
    }

    private static void tapCell(GridView grid, int position) {
        TestDevice.tap(grid.getChildAt(position));
        // A list reports the item click once the cell has shown as pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are the same. Because each touch ends with idle, successive
        // events are 100 ms apart on the clock.
        long now = SystemClock.uptimeMillis();
        TestDevice.send(stage, now, now, action, x, y);
        idle();
    }

    private static Bitmap render(View view) {
        // The view must already be laid out: createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void idle() {
        // Advances the paused looper's clock by 100 ms and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Bitmap shown() {
        // Cast to BitmapDrawable, since the editor shows its result as a bitmap in the preview.
        return ((BitmapDrawable) preview.getDrawable()).getBitmap();
    }

    private static void slide(SeekBar bar, int progress) {
        // Calling start, setProgress and stop in that order mimics a user drag, so work done on
        // stop tracking also runs.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }
}
