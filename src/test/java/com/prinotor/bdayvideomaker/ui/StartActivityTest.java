/*
 * Robolectric tests of StartActivity, the home screen. Each test opens it through home(), which
 * waits until the promoted-apps grid is filled from a local PromoServer on port 8765; the server
 * is started once for the whole class. Tests tap views by id and read the next started intent from
 * the activity's shadow. Tests that touch storage or the MediaStore call TestDevice.prepare()
 * first. The permission tests skip it, leaving storage ungranted, and then refuse storage by
 * calling onRequestPermissionsResult themselves. The cache tests go through saveAppList and
 * loadAppList, which keep the list in default SharedPreferences.
 */
package com.prinotor.bdayvideomaker.ui;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.AppItem;
import com.google.android.gms.ads.AdRequest;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.TestDevice;
import com.prinotor.stubs.MediaStoreProvider;
import com.prinotor.stubs.PromoServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's jobs and its promoted-apps cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartActivityTest {
    /**
     * The package id expected inside the store, share and settings uris the activity builds.
     */
    private static final String PKG = "com.prinotor.bdayvideomaker";
    /**
     * The order matters: it is compared against requestedPermissions by list equality, and
     * refuseStart answers with one DENIED per entry.
     */
    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    @BeforeClass
    public static void startPromoServer() throws Exception {
        // The port must match where the app fetches its list; offlineShowsCachedListShuffled stops
        // the server and restarts it on this same port.
        PromoServer.start(8765);
    }

    @AfterClass
    public static void stopPromoServer() {
        PromoServer.stop();
    }

    @Before
    public void forgetFetchedList() {
        // appList is static. Without clearing it, a list fetched in an earlier test would fill the
        // grid without a fetch or a cache load.
        StartActivity.appList.clear();
    }

    /** Opens the home screen and waits (bounded) until its promoted-apps grid is filled. */
    private static StartActivity home() throws InterruptedException {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        RecyclerView grid = home.findViewById(R.id.listAppListFooter);
        // Polls up to 100 times, 50 ms of real time apart (about 5 s), because the list arrives
        // from a background fetch. If the adapter is still null after that, the test goes on and
        // gridNames reads an empty grid.
        for (int i = 0; i < 100 && grid.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Advances the looper clock by 100 ms, so work posted with a delay inside that window also
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return home;
    }

    private static Intent click(StartActivity home, int id) {
        // performClick runs the listener at once, and idle runs whatever it posted.
        // getNextStartedActivity consumes the recorded intent, or gives null when nothing was
        // started.
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    private static List<String> gridNames(StartActivity home) {
        RecyclerView grid = home.findViewById(R.id.listAppListFooter);
        List<String> names = new ArrayList<>();
        // Only the rows the RecyclerView has attached count, which is why the screen size is fixed
        // by the Config qualifiers.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.appName)).getText().toString());
        }
        return names;
    }

    /** Taps Start, refuses storage as the system would, and returns the snackbar's action button. */
    private static TextView refuseStart(StartActivity home, boolean rationale) {
        // With storage not granted, Start asks for permissions instead of opening the picker, so
        // click's result is not used.
        click(home, R.id.dStart);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Rationale true mimics a first refusal, and false a refusal the system will no longer ask
        // about. It is set before the result is delivered, since the two cases lead to different
        // snackbars.
        for (String permission : STORAGE) {
            shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
        }
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar's views use the design support library's ids and are looked up from the
        // decor view.
        return home.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
    }

    private static String snackbarText(StartActivity home) {
        return ((TextView) home.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void startWithStorageOpensImagePicker() throws Exception {
        TestDevice.prepare();
        Robolectric.buildContentProvider(KeptCursors.class).create("media");
        KeptCursors.given.clear();
        Intent next = click(home(), R.id.dStart);
        assertEquals(ImageSelectionActivity.class.getName(), next.getComponent().getClassName());
        // The photo scan closes the MediaStore's cursor.
        assertEquals(1, KeptCursors.given.size());
        assertTrue(KeptCursors.given.get(0).isClosed());
    }

    @Test
    public void adLoadFailingAfterStartOpensNothingMore() throws Exception {
        TestDevice.prepare();
        StartActivity home = home();
        Intent next = click(home, R.id.dStart);
        assertEquals(ImageSelectionActivity.class.getName(), next.getComponent().getClassName());
        // The next interstitial load (as after an ad closes) reports no fill.
        home.interstitialAd.loadAd(new AdRequest.Builder().build());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** The MediaStore stand-in, keeping the cursors it gives. */
    public static class KeptCursors extends MediaStoreProvider {
        /**
         * Static and shared across tests; a test that relies on it clears it first.
         */
        static final List<Cursor> given = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor is handed on unchanged, so the app's close() lands on the kept object
            // that the test inspects.
            Cursor cursor = super.query(uri, projection, selection, args, order);
            given.add(cursor);
            return cursor;
        }
    }

    @Test
    public void startRefusedShowsSnackbarWhoseAllowAsksAgain() throws Exception {
        StartActivity home = home();
        TextView allow = refuseStart(home, true);
        assertEquals("Allow Permission First !", snackbarText(home));
        assertEquals("Allow", allow.getText().toString());
        ShadowActivity.PermissionsRequest first = shadowOf(home).getLastRequestedPermission();
        allow.performClick();
        // The latest request is a different object, proving that tapping Allow made a new
        // permissions request.
        assertNotSame(first, shadowOf(home).getLastRequestedPermission());
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void startRefusedForGoodShowsSnackbarWhoseSettingOpensAppSettings() throws Exception {
        StartActivity home = home();
        TextView setting = refuseStart(home, false);
        assertEquals("Go to Setting Allow Permission!", snackbarText(home));
        assertEquals("Setting", setting.getText().toString());
        setting.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        // The app-details settings screen is addressed by a package: uri.
        assertEquals("package:" + PKG, next.getDataString());
    }

    @Test
    public void myAlbumOpensMyCreations() throws Exception {
        TestDevice.prepare();
        Intent next = click(home(), R.id.dMyAlbum);
        assertEquals(MyCreationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rateOpensStorePageOrToastsWithoutStore() throws Exception {
        StartActivity home = home();
        Intent next = click(home, R.id.dRateApp);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("market://details?id=" + PKG, next.getDataString());

        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        // Null here means no intent was recorded for the failed start.
        assertNull(click(home, R.id.dRateApp));
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsAppLink() throws Exception {
        Intent next = click(home(), R.id.dShare);
        assertEquals(Intent.ACTION_SEND, next.getAction());
        assertTrue(next.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=" + PKG));
    }

    @Test
    public void privacyOpensPolicyPage() throws Exception {
        Intent next = click(home(), R.id.dPrivacy);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://privacy.example/policy", next.getDataString());
    }

    @Test
    public void optionsMenuRatesAndShares() throws Exception {
        TestDevice.prepare();
        StartActivity home = home();
        assertTrue(shadowOf(home).clickMenuItem(R.id.rate));
        assertEquals("market://details?id=" + PKG, shadowOf(home).getNextStartedActivity().getDataString());

        assertTrue(shadowOf(home).clickMenuItem(R.id.share));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("market://details?id=" + PKG, send.getStringExtra(Intent.EXTRA_TEXT));
        // The picture is the launcher icon, as the MediaStore stored it.
        Bitmap icon = BitmapFactory.decodeResource(home.getResources(), R.drawable.ic_launcher);
        Bitmap shared;
        try (InputStream in = home.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            shared = BitmapFactory.decodeStream(in);
        }
        // Only the dimensions are compared, as one string so a failure shows both. The pixels may
        // differ after the app's encoding.
        assertEquals(icon.getWidth() + "x" + icon.getHeight(), shared.getWidth() + "x" + shared.getHeight());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        StartActivity home = home();
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialogButtonCancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void promotedAppsFetchedWithoutOwnPackageAtMostSixAndCached() throws Exception {
        StartActivity home = home();
        // The expected names are in server order, after the app's own entry is dropped and the
        // list is cut at six.
        List<String> shown = Arrays.asList("Photo Collage Maker", "Name Art", "Cake Photo Frames",
                "Greeting Cards", "Slideshow Music", "Party Invitations");
        assertEquals(shown, gridNames(home));
        List<String> cached = new ArrayList<>();
        // The fetched list is also cached under appListKey, in the same order the grid shows it.
        for (AppItem item : StartActivity.loadAppList(home, StartActivity.appListKey)) {
            cached.add(item.name);
        }
        assertEquals(shown, cached);
    }

    @Test
    public void offlineShowsCachedListShuffled() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ArrayList<AppItem> cache = new ArrayList<>();
        for (String name : new String[]{"A", "B", "C", "D"}) {
            AppItem item = new AppItem();
            item.name = name;
            item.path = "https://play.google.com/store/apps/details?id=x." + name;
            cache.add(item);
        }
        StartActivity.saveAppList(app, StartActivity.appListKey, cache);
        // A null active network tells the activity it is offline. The server is stopped as well,
        // so any fetch would fail anyway.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PromoServer.stop();
        try {
            // Compared as sets because the cached list is shown shuffled; only membership is
            // checked.
            assertEquals(new HashSet<>(Arrays.asList("A", "B", "C", "D")), new HashSet<>(gridNames(home())));
        } finally {
            // Restarted in finally so later tests in the class still find the server; the
            // AfterClass method stops it at the end.
            PromoServer.start(8765);
        }
    }

    @Test
    public void appListCacheRoundTripAndNull() {
        Context app = RuntimeEnvironment.getApplication();
        ArrayList<AppItem> list = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            AppItem item = new AppItem();
            item.name = "App " + i;
            item.path = "https://play.google.com/store/apps/details?id=app" + i;
            // The icon is kept as a url string; the round trip never fetches it.
            item.icon = "http://localhost:8765/icons/app" + i + ".png";
            list.add(item);
        }
        StartActivity.saveAppList(app, "k", list);
        ArrayList<AppItem> back = StartActivity.loadAppList(app, "k");
        assertEquals(2, back.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(list.get(i).name, back.get(i).name);
            assertEquals(list.get(i).path, back.get(i).path);
            assertEquals(list.get(i).icon, back.get(i).icon);
        }

        StartActivity.saveAppList(app, "k", null);
        // A null list is stored as the text "null", and loadAppList turns that back into null, not
        // an empty list.
        assertEquals("null", PreferenceManager.getDefaultSharedPreferences(app).getString("k", ""));
        assertNull(StartActivity.loadAppList(app, "k"));
    }
}
