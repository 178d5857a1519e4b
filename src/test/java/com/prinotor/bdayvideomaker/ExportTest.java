/*
 * Runs the whole export on the host, from three generated photos to a finished video. Each test
 * first calls startWithThreePhotos, which prepares the device, installs the ffmpeg asset through
 * StartActivity, and fills the application's selection. The test then presses done in the preview
 * and pumps services and the main looper until ProgressActivity starts ShareActivity. The output
 * is checked with the host's ffprobe and ffmpeg command-line tools, which must be on the PATH:
 * stream layout, frame size, duration and the colours of the first frame.
 */
package com.prinotor.bdayvideomaker;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.AppStorage;
import com.ImageData;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;
import com.prinotor.bdayvideomaker.ui.ImageSelectionActivity;
import com.prinotor.bdayvideomaker.ui.PreviewActivity;
import com.prinotor.bdayvideomaker.ui.ProgressActivity;
import com.prinotor.bdayvideomaker.ui.ShareActivity;
import com.prinotor.bdayvideomaker.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Export: three photos, a sticker, done -> CreateVideoService runs the ffmpeg asset while
 * ProgressActivity shows the progress, then ShareActivity gets the mp4.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    @Test
    public void doneExportsVideoWithProgressThenOpensShare() throws Exception {
        Application app = startWithThreePhotos();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        // The user waits for the theme music to load (its label shows); its prepared event gives
        // the track's duration, which CreateVideoService's audio loop needs.
        TextView songName = (TextView) preview.findViewById(R.id.tv_songname);
        // Up to 200 rounds; the label shows the file name only after the music player reports it
        // is prepared.
        for (int i = 0; i < 200 && !"instrument.mp3".equals(songName.getText().toString()); i++) {
            // Background work and the main looper are advanced in turn, so results posted from one
            // reach the other.
            TestDevice.runServices(app, 100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("instrument.mp3", songName.getText().toString());
        // Opening the sticker panel and idling lays out the sticker list, so its first child
        // exists to be tapped.
        preview.findViewById(R.id.ll_sticker).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        AdapterView<?> stickers = (AdapterView<?>) preview.findViewById(R.id.hlist_sticker);
        // The first sticker is the one the middle-pixel check later looks for.
        TestDevice.tap(stickers.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        preview.findViewById(R.id.menu_done).performClick();

        // Done must start ProgressActivity and finish the preview.
        Intent next = shadowOf(preview).getNextStartedActivity();
        assertEquals(ProgressActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(preview.isFinishing());
        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class, next).setup().get();
        TextView percent = (TextView) progress.findViewById(R.id.tvPercent);
        List<String> shown = new ArrayList<>();
        Intent share = null;
        // Wall-clock limit of 120 s, since the encoder runs as a real process.
        long end = System.currentTimeMillis() + 120_000;
        while (share == null && System.currentTimeMillis() < end) {
            TestDevice.runServices(app, 200);
            // Each distinct label is kept once, in the order seen. Polling every round can skip
            // values, so the assertion below only demands that the final 100% was shown.
            if (!shown.contains(percent.getText().toString())) {
                shown.add(percent.getText().toString());
            }
            // Becomes non-null once onFinished has started ShareActivity.
            share = shadowOf(progress).getNextStartedActivity();
        }
        System.out.println("Progress shown: " + shown);
        assertNotNull(share);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(progress.isFinishing());
        assertTrue(shown.contains("100%"));

        File video = new File(share.getStringExtra(Intent.EXTRA_TEXT));
        // The video must be written directly into the app's output folder.
        assertEquals(AppStorage.outputDirectory, video.getParentFile());
        List<String> streams = ffprobe(video);
        System.out.println("Streams: " + streams);
        // With csv=p=0 each line is codec_type,width,height,duration in that order, with no
        // header; the first line is the video stream.
        String[] v = streams.get(0).split(",");
        assertEquals("video", v[0]);
        assertEquals("720", v[1]);
        assertEquals("480", v[2]);
        // 2 gaps of 30 frames, shown at 30/secondsPerImage frames a second.
        assertEquals(2 * 30 * MyApplication.getSecondsPerImage() / 30, Double.parseDouble(v[3]), 0.2);
        assertTrue(streams.get(1).startsWith("audio"));
        // The first frame shows the pink first photo, the green star sticker in its middle.
        byte[] rgb = firstFrame(video);
        // Offset of pixel (10,10) in a packed 720-wide rgb24 frame: (10*720+10)*3 = 21630 is its
        // red byte, and +1 is green.
        int corner = (10 * 720 + 10) * 3;
        // (240*720+360)*3 is the centre pixel of the 720x480 frame.
        int middle = (240 * 720 + 360) * 3;
        // Java bytes are signed, so & 0xff turns them into 0..255 before comparing.
        assertTrue((rgb[corner] & 0xff) > 150 && (rgb[corner + 1] & 0xff) < 100);
        assertTrue((rgb[middle] & 0xff) < 100 && (rgb[middle + 1] & 0xff) > 150);
    }

    /** Done before the theme's music is copied: the video is made from the frames alone. */
    @Test
    public void doneBeforeTheMusicIsCopiedExportsSilentVideo() throws Exception {
        Application app = startWithThreePhotos();
        List<Runnable> musicCopy = new ArrayList<>();
        // AsyncTask executions go into the list and are never run, so the theme's music copy never
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(musicCopy::add);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        // Done is pressed straight away, without waiting for the song label.
        preview.findViewById(R.id.menu_done).performClick();
        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        Intent share = null;
        // At most 200 rounds; if ShareActivity never starts, share stays null and the next line
        // throws.
        for (int i = 0; i < 200 && share == null; i++) {
            TestDevice.runServices(app, 200);
            share = shadowOf(progress).getNextStartedActivity();
        }
        List<String> streams = ffprobe(new File(share.getStringExtra(Intent.EXTRA_TEXT)));
        // A single stream line: video only, no audio track.
        assertEquals(1, streams.size());
        assertTrue(streams.get(0).startsWith("video"));
    }

    /** Start on the home screen (it installs ffmpeg) with the three photos of a folder selected. */
    private static Application startWithThreePhotos() throws Exception {
        Application app = TestDevice.prepare();
        TestDevice.photos("Party", 3);
        // Start installs the ffmpeg asset (copy, then chmod) as on a first launch.
        File ffmpeg = new File(app.getApplicationInfo().dataDir, "ffmpeg");
        // Removed so that the install runs as on a first launch; the result of delete is ignored
        // when no file was there.
        ffmpeg.delete();
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The click must open the picker; the install itself is then awaited through the services.
        home.findViewById(R.id.dStart).performClick();
        assertEquals(ImageSelectionActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Up to 100 rounds, until the copy and the chmod have both happened.
        for (int i = 0; i < 100 && !ffmpeg.canExecute(); i++) {
            TestDevice.runServices(app, 50);
        }
        assertTrue(ffmpeg.canExecute());
        // Every item of the current folder is selected; the size check that follows requires
        // exactly three.
        for (ImageData item : MyApplication.getItemsForBucket(MyApplication.getBucketId())) {
            MyApplication.addSelectedItem(item);
        }
        assertEquals(3, MyApplication.getSelectedItems().size());
        return app;
    }

    private static byte[] firstFrame(File video) throws Exception {
        // Decodes only the first video frame and writes it raw as rgb24 to stdout. "-v error"
        // limits output on stderr, which is never read.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", video.getPath(), "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        // 720*480*3 = 1,036,800 bytes, one byte per channel.
        byte[] rgb = new byte[720 * 480 * 3];
        // readFully blocks until the whole frame has arrived and throws EOFException if the output
        // ends sooner.
        new java.io.DataInputStream(p.getInputStream()).readFully(rgb);
        p.waitFor();
        return rgb;
    }

    private static List<String> ffprobe(File video) throws Exception {
        // Prints one CSV line per stream, in stream order.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,width,height,duration", "-of", "csv=p=0", video.getPath()).start();
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Output is read to the end before waitFor, so the process never stalls on a full pipe.
        for (String line; (line = reader.readLine()) != null; ) {
            lines.add(line);
        }
        p.waitFor();
        return lines;
    }
}
