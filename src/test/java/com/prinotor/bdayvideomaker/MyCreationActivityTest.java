/*
 * Robolectric tests for MyCreationActivity that run its list of finished videos end to end. Each
 * test writes real mp4 files into AppStorage.outputDirectory with ffmpeg, builds the activity,
 * idles the main looper so the list fills, then taps rows or icons and reads the intents the
 * activity starts. A shared video is checked by assertSharedFile, which opens the content uri
 * through the resolver and counts its bytes against the file on disk. The permission tests deny
 * storage before setup through asking, then deliver the prompt's answer by hand through answer,
 * since Robolectric shows no prompt.
 */
package com.prinotor.bdayvideomaker;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.AppStorage;
import com.prinotor.bdayvideomaker.ui.MyCreationActivity;
import com.prinotor.bdayvideomaker.ui.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My Creations lists the videos of the output folder, opens one in ShareActivity (which plays and
 * shares it) and plays one through the chooser.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCreationActivityTest {
    /**
     * Every shared uri must carry this authority, so the tests fail if the activity shares through
     * any other provider.
     */
    private static final String AUTHORITY = "com.prinotor.bdayvideomaker.provider";
    /**
     * The permission whose prompt the last two tests drive; asking denies it and
     * grantAtPromptListsVideos grants it.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    @Before
    public void prepareDevice() throws Exception {
        TestDevice.prepare();
    }

    @Test
    public void noVideosShowsPlaceholder() {
        // The looper is not idled here, so the empty state must already show straight after setup.
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        assertEquals(0, ((ListView) activity.findViewById(R.id.rv_videolist)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view).getVisibility());
        assertTrue(activity.findViewById(R.id.txtNoVideo).isShown());
    }

    @Test
    public void listsVideosAndPlaysOneThroughChooser() throws Exception {
        // b.mp4 is written before a.mp4 and a text file is added, so the asserts require the list
        // to hold only the two videos, with a.mp4 in the first row.
        video(new File(AppStorage.outputDirectory, "b.mp4"));
        video(new File(AppStorage.outputDirectory, "a.mp4"));
        new File(AppStorage.outputDirectory, "notes.txt").createNewFile();
        ListView list = openList();
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, list.getRootView().findViewById(R.id.view).getVisibility());
        assertEquals("a.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.tvVideoName)).getText());
        assertEquals("b.mp4", ((TextView) list.getChildAt(1).findViewById(R.id.tvVideoName)).getText());

        // Only the play icon of the second row is tapped, so the shared file must be b.mp4 and not
        // the first row's video.
        TestDevice.tap(list.getChildAt(1).findViewById(R.id.ivPlayVideo));
        // The start is read from the application's shadow because openList hands back only the
        // ListView, and its context leads to the application.
        Intent chooser = shadowOf((Application) list.getContext().getApplicationContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertSharedFile(view.getData(), new File(AppStorage.outputDirectory, "b.mp4"));
        // Without this flag the player picked from the chooser could not read the content uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void rowTapOpensShareWhichPlaysAndShares() throws Exception {
        File file = new File(AppStorage.outputDirectory, "party.mp4");
        video(file);
        ListView list = openList();
        TestDevice.tap(list.getChildAt(0));
        // A list row's click runs only after its pressed state has been shown, so the clock is
        // moved on by that duration before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getPressedStateDuration(), TimeUnit.MILLISECONDS);
        Application app = (Application) list.getContext().getApplicationContext();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), open.getComponent().getClassName());
        // The video reaches ShareActivity as an absolute path in EXTRA_TEXT, not as a uri; the
        // player below is expected to hold the same path.
        assertEquals(file.getAbsolutePath(), open.getStringExtra(Intent.EXTRA_TEXT));

        // ShareActivity is built from the exact intent the list started, so playback and sharing
        // are tested on what the list really hands over.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        ShadowVideoView player = shadowOf((VideoView) share.findViewById(R.id.videoView));
        assertEquals(file.getAbsolutePath(), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        share.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // EXTRA_STREAM must be a content uri of the provider that reads back the whole file, not
        // the raw path from EXTRA_TEXT.
        assertSharedFile((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM), file);
    }

    @Test
    public void grantAtPromptListsVideos() throws Exception {
        video(new File(AppStorage.outputDirectory, "a.mp4"));
        MyCreationActivity activity = asking();
        // The system updates the permission state before it calls back, so the shadow is granted
        // before the result is delivered.
        shadowOf(activity.getApplication()).grantPermissions(READ);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // The list is filled by work the grant posts, so the looper must run before the row count
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.rv_videolist);
        assertEquals(1, list.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.view).getVisibility());
    }

    @Test
    public void cancelledOrForeverDeniedPromptIsNotAskedAgain() {
        MyCreationActivity activity = asking();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // Empty arrays are what a cancelled prompt returns; the activity must take them without
        // asking again.
        activity.onRequestPermissionsResult(first.requestCode, new String[0], new int[0]);
        // With no rationale to show, the following denial counts as denied for good.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, false);
        answer(activity, PackageManager.PERMISSION_DENIED);
        // No new request has been recorded, so the same request object is still the last one.
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
    }

    /** Opens My Creations without storage granted, so it asks for it. */
    private static MyCreationActivity asking() {
        // Denied before setup, the activity takes its prompt path during setup, and the shadow
        // records the request that answer reads back.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ);
        return Robolectric.buildActivity(MyCreationActivity.class).setup().get();
    }

    /** Answers the activity's last permission prompt with result, as the system does. */
    private static void answer(MyCreationActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The recorded request code and permissions are passed back unchanged so the activity can
        // match the answer to its own request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    private static ListView openList() {
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        // Idling after setup lets the work the activity posts fill the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) activity.findViewById(R.id.rv_videolist);
    }

    /** The uri is the provider's content uri and reads back the file's bytes. */
    private static void assertSharedFile(Uri uri, File file) throws Exception {
        assertEquals("content", uri.getScheme());
        assertEquals(AUTHORITY, uri.getAuthority());
        // The uri is read through the application's content resolver, which proves it resolves
        // from outside the activity and not only that it has the right shape.
        try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            long n = 0;
            while (in.read() != -1) {
                n++;
            }
            // The same byte count shows the uri opens a file of the video's length rather than an
            // empty or partial stream.
            assertEquals(file.length(), n);
        }
    }

    /** A 1 s test-pattern mp4 made by ffmpeg. */
    private static void video(File file) throws Exception {
        // ffmpeg must be on the PATH; -y overwrites an existing file, and the lavfi testsrc source
        // yields one second at 10 frames a second, 320x240, in yuv420p.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=320x240:rate=10", "-pix_fmt", "yuv420p", file.getPath())
                .redirectErrorStream(true).start();
        // A nonzero exit fails the test at once, so a missing ffmpeg shows up here and not as an
        // empty list later.
        assertEquals(0, p.waitFor());
    }
}
