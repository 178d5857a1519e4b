/*
 * Runs on the IntentService worker thread, one intent at a time, and turns consecutive pairs of
 * selected images into a numbered JPEG sequence for the chosen theme. It talks to the screens
 * through shared static state: isFinished and isImageComplete, MyApplication.stopImageCreation
 * polled before each frame, the framePaths list and frameCount. It holds at most two decoded
 * images and one reused frame buffer at a time, and decodes each image only once.
 */
package com.prinotor.bdayvideomaker.Services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.AppStorage;
import com.BitmapUtils;
import com.ImageData;
import com.VideoTheme;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Renders the transition frames between each two consecutive selected images, in the theme named
 * by the "selected_theme" extra, as 720x480 JPEG files in that theme's folder under
 * AppStorage.tempDir. Each path is appended to MyApplication.framePaths as soon as its file is
 * written, so the preview can play the frames as they come and CreateVideoService can list them.
 */
public class ImageCreatorService extends IntentService {
    /**
     * Frames per gap between two images; the preview seek bar counts the same 30 ticks.
     */
    public static final int FRAMES_PER_GAP = 30;
    /**
     * False while a pass runs.
     */
    public static volatile boolean isFinished = true;
    /**
     * True once a pass has written every frame of the current selection.
     */
    public static volatile boolean isImageComplete;

    public ImageCreatorService() {
        super(ImageCreatorService.class.getName());
    }

    /**
     * Decodes the image at path, subsampled by a power of two while it stays at least 720x480,
     * and scales it to exactly 720x480.
     */
    private static Bitmap loadImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while one more halving would still cover the frame. For a
        // 4000x3000 photo, 2000x1500 passes and 1000x750 passes but 500x375 fails, so it decodes
        // at inSampleSize 4 as 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= MyApplication.videoWidth
                && options.outHeight / (options.inSampleSize * 2) >= MyApplication.videoHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // Images smaller than the frame keep sample size 1 and are scaled up.
        return BitmapUtils.scaleBitmap(BitmapFactory.decodeFile(path, options), MyApplication.videoWidth, MyApplication.videoHeight);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        isFinished = false;
        isImageComplete = false;
        // The screens set stopImageCreation to stop a running pass when the selection changes. A
        // pass that starts works on the selection as it is now.
        MyApplication.stopImageCreation = false;
        try {
            // valueOf throws on a missing or unknown name, and the catch then ends the pass with
            // isImageComplete still false.
            VideoTheme theme = VideoTheme.valueOf(intent.getStringExtra("selected_theme"));
            File dir = new File(AppStorage.tempDir, theme.toString());
            dir.mkdirs();
            // The selection is copied, so later changes to it don't alter the list this pass
            // walks.
            ArrayList<ImageData> items = new ArrayList<>(MyApplication.getSelectedItems());
            // Entries a stopped pass may have added after the screen cleared the list.
            MyApplication.framePaths.clear();

            Bitmap frame = Bitmap.createBitmap(MyApplication.videoWidth, MyApplication.videoHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            Bitmap from = null;
            int count = 0;
            // n images give n - 1 gaps and 30 * (n - 1) frames. With fewer than two images no
            // frame is written, yet the pass completes with frameCount 0.
            for (int i = 0; i + 1 < items.size(); i++) {
                if (from == null) {
                    // Only the first image is loaded here; after that, from is the previous gap's
                    // to.
                    from = loadImage(items.get(i).path);
                }
                Bitmap to = loadImage(items.get(i + 1).path);
                // Frame k shows the transition at k / 30, so each gap ends on the next image.
                for (int k = 1; k <= FRAMES_PER_GAP; k++) {
                    // Checked before every frame. Returning leaves isImageComplete false and keeps
                    // the frames written so far on disk and in framePaths, while finally still
                    // sets isFinished.
                    if (MyApplication.stopImageCreation) {
                        return;
                    }
                    theme.drawFrame(canvas, from, to, k / (float) FRAMES_PER_GAP);
                    // count runs on across gaps, so names go frame_00000, frame_00001 and so on in
                    // play order, and five digits keep them in text order up to 99999.
                    File file = new File(dir, String.format(Locale.ENGLISH, "frame_%05d.jpg", count));
                    OutputStream out = new FileOutputStream(file);
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    // The path is listed only after the stream is closed, so every listed path
                    // names a complete file.
                    MyApplication.framePaths.add(file.getAbsolutePath());
                    count++;
                }
                from.recycle();
                from = to;
            }
            frame.recycle();
            // On completion this equals the number of paths added to framePaths by this pass.
            MyApplication.frameCount = count;
            isImageComplete = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after success, stop or failure alike, so code waiting on isFinished always sees
            // the pass end.
            isFinished = true;
        }
    }
}
