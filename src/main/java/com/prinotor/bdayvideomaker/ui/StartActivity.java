/*
 * Builds the home screen of a birthday video maker: a grid of other apps, a native ad, an
 * interstitial ad, and buttons for creating a video, opening saved creations, rating, sharing and
 * the privacy page. The app list is fetched by a background task; each fetch is stored in shared
 * preferences as JSON, and the stored copy is shuffled and shown when there is no network. The
 * Start and My Album buttons first ask for storage permissions, record which button was tapped in
 * clickedViewId, and start copying the ffmpeg binary into the app's data directory. They then
 * either show the interstitial and open the screen when it closes, or open the screen at once.
 */
package com.prinotor.bdayvideomaker.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.AppDialog;
import com.AppItem;
import com.AppListAdapter;
import com.AppListClient;
import com.AssetCopier;
import com.BaseActivity;
import com.PermissionCallback;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StartActivity extends BaseActivity {
    /**
     * Static, so it outlives this activity and keeps the last fetched items while the process
     * lives. The load task clears it before each fetch and its callback refills it, and onCreate
     * binds it straight away when it already holds items.
     */
    public static ArrayList<AppItem> appList = new ArrayList<>();
    /**
     * Holds a shuffled copy decoded from preferences. It is only shown when there is no live list
     * to use.
     */
    public static ArrayList<AppItem> shuffledAppList = new ArrayList<>();
    /**
     * Shared-preferences key under which saveAppList stores, and loadAppList reads, the JSON text
     * of the app list.
     */
    public static String appListKey = "applistmain";
    private RecyclerView appListView;
    private AppListAdapter appListAdapter;
    /**
     * Id of the button whose permission grant is waiting for the interstitial to close. The ad
     * listener reads it to choose the screen to open, and it is reset to 0 after navigation.
     */
    int clickedViewId;
    InterstitialAd interstitialAd;
    /**
     * Both storage permissions are requested together before either main button may open its
     * screen.
     */
    String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    boolean storagePermissionsRequested = false;

    /**
     * Reads the JSON under key from the default shared preferences and decodes it into a new list
     * of AppItem. Every call parses again, so each result is a separate list that is not shared
     * with appList. A stored literal null also decodes to null.
     */
    public static ArrayList<AppItem> loadAppList(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // The anonymous subclass captures the full generic type, so Gson builds AppItem objects
        // for the elements and not untyped maps.
        Type type = new TypeToken<ArrayList<AppItem>>() {
        }.getType();
        // When nothing has been saved yet, null is passed to Gson. Callers check the
        // result for null and for size 0.
        return gson.fromJson(prefs.getString(key, null), type);
    }

    /**
     * Encodes the list as JSON and stores it under key in the default shared preferences. A null
     * list is stored as the JSON text null, which loadAppList turns back into null. Encoding
     * errors surface as JsonIOException.
     */
    static void saveAppList(Context context, String key, ArrayList<AppItem> array) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json;
        // Serialize the list (or a JSON null) with Gson's writer settings
        if (array == null) {
            // Null branch: a JsonNull is written, giving the text null and not an empty string.
            StringWriter writer = new StringWriter();
            try {
                JsonWriter jsonWriter = gson.newJsonWriter(writer);
                // Each writer flag is saved first and put back in the finally block, so the
                // writer's state is restored even when writing throws.
                boolean oldLenient = jsonWriter.isLenient();
                jsonWriter.setLenient(true);
                boolean oldHtmlSafe = jsonWriter.isHtmlSafe();
                jsonWriter.setHtmlSafe(gson.htmlSafe());
                boolean oldSerializeNulls = jsonWriter.getSerializeNulls();
                jsonWriter.setSerializeNulls(gson.serializeNulls());
                try {
                    Streams.write(JsonNull.INSTANCE, jsonWriter);
                } finally {
                    jsonWriter.setLenient(oldLenient);
                    jsonWriter.setHtmlSafe(oldHtmlSafe);
                    jsonWriter.setSerializeNulls(oldSerializeNulls);
                }
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
            json = writer.toString();
        } else {
            StringWriter writer = new StringWriter();
            try {
                JsonWriter jsonWriter = gson.newJsonWriter(writer);
                // The adapter comes from the list's runtime class, a raw ArrayList, so Gson writes
                // each element according to its own runtime class, here AppItem fields.
                TypeAdapter adapter = gson.getAdapter(TypeToken.get((Type) array.getClass()));
                boolean oldLenient = jsonWriter.isLenient();
                jsonWriter.setLenient(true);
                boolean oldHtmlSafe = jsonWriter.isHtmlSafe();
                jsonWriter.setHtmlSafe(gson.htmlSafe());
                boolean oldSerializeNulls = jsonWriter.getSerializeNulls();
                jsonWriter.setSerializeNulls(gson.serializeNulls());
                try {
                    adapter.write(jsonWriter, array);
                } finally {
                    jsonWriter.setLenient(oldLenient);
                    jsonWriter.setHtmlSafe(oldHtmlSafe);
                    jsonWriter.setSerializeNulls(oldSerializeNulls);
                }
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
            json = writer.toString();
        }
        editor.putString(key, json);
        // apply commits to memory at once and writes to disk in the background, so a loadAppList
        // right after this sees the new value.
        editor.apply();
    }

    /**
     * True only when an active network exists and is connected or still connecting. A network that
     * is only connecting counts as available, so a fetch can still fail.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Back asks for confirmation instead of leaving at once. Yes finishes the activity and No only
     * dismisses the dialog. A new dialog is built on every press.
     */
    @Override
    public void onBackPressed() {
        LinearLayout dialogButtonYes, dialogButtonNo;
        final AppDialog dialog = new AppDialog(StartActivity.this);
        dialog.setContentView(R.layout.dialog_back);
        dialogButtonYes = dialog.findViewById(R.id.dialogButtonOK);
        dialogButtonNo = dialog.findViewById(R.id.dialogButtonCancel);
        dialogButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        dialogButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets up the screen in this order: hide the action bar, bind any app list already known,
     * start loading both ads, start the app-list fetch, wire the buttons, and finally scroll to
     * the top after the first layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birthdayvideomaker);
        // Elevation is cleared before hiding, so no shadow is left if the bar is shown again.
        getDelegate().getSupportActionBar().setElevation(0f);
        getDelegate().getSupportActionBar().hide();
        appListView = findViewById(R.id.listAppListFooter);

        // This adapter is not attached to the view. An adapter is only set when a list with items
        // is found below or in the load task.
        appListAdapter = new AppListAdapter(appList);
        // Lets the grid keep horizontal or vertical drags that start on it, instead of the
        // enclosing scroll view taking them over.
        appListView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_MOVE) {
                    // On each move event the parent is told not to intercept. Returning false
                    // still leaves normal handling of the event to the RecyclerView.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView view, MotionEvent event) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        // Three columns per row. For example, six apps fill two rows.
        appListView.setLayoutManager(new GridLayoutManager(this, 3) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        });
        // Any failure while binding the list is swallowed, so the screen still opens with an empty
        // grid.
        try {
            if (appList != null) {
                if (appList.size() > 0) {
                    appListAdapter = new AppListAdapter(appList);
                    appListView.setAdapter(appListAdapter);
                }
            } else {
                // Loads the cached list three times: twice for the null and size checks, and once
                // for the copy that is shuffled and shown.
                shuffledAppList.clear();
                if (loadAppList(this, appListKey) != null && loadAppList(this, appListKey).size() > 0) {
                    shuffledAppList = loadAppList(this, appListKey);
                    Collections.shuffle(shuffledAppList);
                    appListAdapter = new AppListAdapter(shuffledAppList);
                    appListView.setAdapter(appListAdapter);
                }
            }
        } catch (Exception ignored) {
        }
        // Loads a native ad with the placement id from resources. Nothing is shown until
        // onAdLoaded fills the container.
        final NativeAd nativeAd = new NativeAd(this, getResources().getString(R.string.fb_native));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores callbacks for any ad object other than the one created here.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                // Unregister last ad
                nativeAd.unregisterView();

                // Add the Ad view into the ad container.
                NativeAdLayout nativeAdLayout = findViewById(R.id.native_ad_container);
                LayoutInflater inflater = LayoutInflater.from(StartActivity.this);
                // Inflate the Ad view.
                LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, nativeAdLayout, false);
                // The inflated view is attached to the container by hand, because it was inflated
                // with attachToRoot set to false.
                nativeAdLayout.addView(adView);

                // Add the AdOptionsView
                LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
                // The options view is placed first in its container after any earlier children are
                // cleared, so repeated loads do not stack copies.
                AdOptionsView adOptionsView = new AdOptionsView(StartActivity.this, nativeAd, nativeAdLayout);
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(adOptionsView, 0);

                // Create native UI using the ad metadata.
                AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
                TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
                TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
                Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

                // Set the Text.
                nativeAdTitle.setText(nativeAd.getAdvertiserName());
                nativeAdBody.setText(nativeAd.getAdBodyText());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                // With no call to action the button becomes INVISIBLE, not GONE, so it still takes
                // up its space in the layout.
                nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

                // Register the Title and CTA button to listen for clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);
                // Only the title and the call-to-action button are registered as clickable. The
                // media and icon views are passed as the ad's own media and icon slots.
                nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // The request runs asynchronously. If it fails, the empty onError leaves the container
        // blank.
        nativeAd.loadAd();
        // The interstitial is created and requested once here. Later requests come only from
        // onAdClosed after an ad has been shown.
        this.interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.Interstitial));
        this.interstitialAd.loadAd(new AdRequest.Builder().build());
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // clickedViewId is 0 until a button's permission grant sets it and again once its
                // screen has opened, and resource ids are never 0, so a load failure then opens
                // nothing.
                if (StartActivity.this.clickedViewId == R.id.dStart) {
                    MyApplication.getInstance().loadImages(StartActivity.this);
                    MyApplication.stopImageCreation = false;
                    MyApplication.getInstance().setCurrentMusic(null);
                    StartActivity.this.startActivity(new Intent(StartActivity.this, ImageSelectionActivity.class));
                } else {
                    if (StartActivity.this.clickedViewId == R.id.dMyAlbum) {
                        Intent myintent = new Intent(StartActivity.this,
                                MyCreationActivity.class);
                        StartActivity.this.startActivity(myintent);
                    }
                }
            }

            // Opens the screen chosen by the tapped button only after the ad is dismissed. For
            // R.id.dStart it resets the image and music state first, as the no-ad path does.
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (StartActivity.this.clickedViewId == R.id.dStart) {
                    MyApplication.getInstance().loadImages(StartActivity.this);
                    MyApplication.stopImageCreation = false;
                    MyApplication.getInstance().setCurrentMusic(null);
                    StartActivity.this.startActivity(new Intent(StartActivity.this, ImageSelectionActivity.class));
                } else {
                    if (StartActivity.this.clickedViewId == R.id.dMyAlbum) {
                        Intent myintent = new Intent(StartActivity.this,
                                MyCreationActivity.class);
                        StartActivity.this.startActivity(myintent);
                    }
                }
                // Clearing the id stops a later close or failure callback from opening the same
                // screen a second time.
                StartActivity.this.clickedViewId = 0;
                // Asks for the next ad right away, so a later tap can show one without waiting.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        // Starts the app-list fetch on every creation of this activity. Its onPreExecute empties
        // the shared static list first.
        new AppListLoadTask().execute();
        // Start button: after the permission check it leads to image selection, with an
        // interstitial first when one is ready.
        findViewById(R.id.dStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The callback reports one of three results: granted, denied, or denied with no
                // further prompting.
                checkPermissions(storagePermissions, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // The id is recorded before the ad is shown, because the navigation for
                        // the ad path happens later in onAdClosed.
                        StartActivity.this.clickedViewId = view.getId();
                        // The ffmpeg install runs in the background on every grant. It copies the
                        // file only if it is missing, but it runs chmod each time.
                        new FfmpegInstallTask().execute();
                        if (StartActivity.this.clickedViewId == R.id.dStart) {
                            // When an ad is ready it is shown and navigation waits for onAdClosed.
                            // Otherwise the screen opens here at once.
                            if (interstitialAd != null && interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            } else {
                                MyApplication.getInstance().loadImages(StartActivity.this);
                                MyApplication.stopImageCreation = false;
                                MyApplication.getInstance().setCurrentMusic(null);
                                StartActivity.this.startActivity(new Intent(StartActivity.this, ImageSelectionActivity.class));
                                // Reset right away on the no-ad path, since no ad callback will
                                // read the id.
                                StartActivity.this.clickedViewId = 0;
                            }
                        } else {
                            if (StartActivity.this.clickedViewId == R.id.dMyAlbum) {
                                if (interstitialAd != null && interstitialAd.isLoaded()) {
                                    interstitialAd.show();
                                } else {
                                    Intent myintent = new Intent(StartActivity.this, MyCreationActivity.class);
                                    StartActivity.this.startActivity(myintent);
                                    StartActivity.this.clickedViewId = 0;
                                }
                            }
                        }
                    }

                    @Override
                    public void onDenied() {
                        // Shows a bar that stays until acted on. Its Allow action asks for the
                        // permissions again.
                        Snackbar.make(findViewById(R.id.main), "Allow Permission First !", Snackbar.LENGTH_INDEFINITE).setAction("Allow", new View.OnClickListener() {
                            public void onClick(View v) {
                                // The retry callbacks do nothing, so a grant here does not open
                                // the screen, and the user must tap the button again.
                                checkPermissions(storagePermissions, new PermissionCallback() {
                                    @Override
                                    public void onGranted() {

                                    }

                                    @Override
                                    public void onDenied() {

                                    }

                                    @Override
                                    public void onDeniedForever() {

                                    }
                                });
                            }
                        }).show();
                    }

                    @Override
                    public void onDeniedForever() {
                        // When the system will no longer prompt, the action opens this app's
                        // details page in system settings, where the user can grant storage
                        // access.
                        Snackbar.make(findViewById(R.id.main), "Go to Setting Allow Permission!", Snackbar.LENGTH_INDEFINITE).setAction("Setting", new View.OnClickListener() {
                            public void onClick(View v) {
                                //Open the specific App Info page:
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivityForResult(intent, 5);
                            }
                        }).show();
                    }
                });

            }
        });

        // My Album button: same permission, ffmpeg and ad flow as Start. Because the recorded id
        // is this button's, only the MyCreationActivity branch can run.
        findViewById(R.id.dMyAlbum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                checkPermissions(storagePermissions, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        clickedViewId = view.getId();
                        new FfmpegInstallTask().execute();
                        if (clickedViewId == R.id.dStart) {
                            if (interstitialAd != null && interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            } else {
                                MyApplication.getInstance().loadImages(StartActivity.this);
                                MyApplication.stopImageCreation = false;
                                MyApplication.getInstance().setCurrentMusic(null);
                                StartActivity.this.startActivity(new Intent(StartActivity.this, ImageSelectionActivity.class));
                                clickedViewId = 0;
                            }
                        } else {
                            if (clickedViewId == R.id.dMyAlbum) {
                                if (interstitialAd != null && interstitialAd.isLoaded()) {
                                    interstitialAd.show();
                                } else {
                                    Intent myintent = new Intent(StartActivity.this, MyCreationActivity.class);
                                    StartActivity.this.startActivity(myintent);
                                    clickedViewId = 0;
                                }
                            }
                        }
                    }

                    @Override
                    public void onDenied() {
                        Snackbar.make(findViewById(R.id.main), "Allow Permission First !", Snackbar.LENGTH_INDEFINITE).setAction("Allow", new View.OnClickListener() {
                            public void onClick(View v) {
                                checkPermissions(storagePermissions, new PermissionCallback() {
                                    @Override
                                    public void onGranted() {

                                    }

                                    @Override
                                    public void onDenied() {

                                    }

                                    @Override
                                    public void onDeniedForever() {

                                    }
                                });
                            }
                        }).show();
                    }

                    @Override
                    public void onDeniedForever() {
                        Snackbar.make(findViewById(R.id.main), "Go to Setting Allow Permission!", Snackbar.LENGTH_INDEFINITE).setAction("Setting", new View.OnClickListener() {
                            public void onClick(View v) {
                                //Open the specific App Info page:
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivityForResult(intent, 5);
                            }
                        }).show();
                    }
                });
            }
        });
        // Opens this app's store page through a market URI built from the package name.
        findViewById(R.id.dRateApp).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Shown when no activity can handle the market URI. Any other exception is
                        // swallowed by the outer catch.
                        Toast.makeText(StartActivity.this, "You don't have Google Play installed",
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }
        });
        // Shares plain text made of the app name, a fixed message and a store web link for this
        // package.
        findViewById(R.id.dShare).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    // NEW_TASK launches the send target in its own task.
                    sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sharingIntent.setType("text/plain");
                    String shareBody = getResources().getString(R.string.app_name) + ":-\n" + "Create your own Birthday Video. Please download via below link. \n" + "https://play.google.com/store/apps/details?id=" + getPackageName();
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(sharingIntent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error , Please try Again", Toast.LENGTH_SHORT).show();
                }
            }

        });
        // Opens the privacy page in whatever app handles a web URL. If none does, a short toast is
        // shown.
        findViewById(R.id.dPrivacy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy")));
                } catch (Exception e2) {
                    Toast.makeText(getApplicationContext(), "Not found..", Toast.LENGTH_SHORT).show();
                    e2.printStackTrace();
                }
            }
        });
        NestedScrollView scrollView = findViewById(R.id.scrollview);

        // This fires on the first layout pass of the scroll view; the listener then removes itself.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                NestedScrollView scrollView1 = findViewById(R.id.scrollview);
                // Scrolls to the top once the first layout is done, so the screen opens at its
                // start. Removing the listener keeps later layout passes, such as the grid filling
                // in, from pulling the view back up.
                scrollView1.fullScroll(View.FOCUS_UP);
                scrollView1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Inflates the options menu. Returning true makes it visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles the rate and share menu items. The method returns true for every item, including
     * ones not listed here, so none reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {


            // Same store-page launch as the rate button, but without an outer catch for other
            // exceptions.
            case R.id.rate: {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "You don't have Google Play installed",
                            Toast.LENGTH_LONG).show();
                }

            }
            break;
            // Shares an image with the store link as text. The image is the launcher icon.
            case R.id.share: {
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("image/*");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Uri.parse("market://details?id=" + getPackageName()).toString());
                    try {
                        // Each share inserts a new copy of the launcher icon into the device's
                        // media store. If insertion or parsing fails, the intent is still sent
                        // with the text only.
                        Uri pictureUri = Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), null, null));
                        sendIntent.putExtra(Intent.EXTRA_STREAM, pictureUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A chooser is forced, so the user picks the receiving app each time.
                    startActivity(Intent.createChooser(sendIntent, "Share Image using"));
                } catch (Exception e) {

                }
            }
            break;
        }


        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The first entry is both the asset to copy and the file name under the data directory.
     * installFfmpeg uses only index 0.
     */
    public String[] ffmpegAssetNames = {"ffmpeg"};

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fetches the promoted-app list, saves it to preferences, and binds either the live list or
     * the shuffled cache. The String parameter and result are not used.
     */
    final class AppListLoadTask extends AsyncTask<String, Void, String> {
        private AppListLoadTask() {
        }

        /**
         * Only starts the client request and returns null. onPostExecute binds whatever appList
         * holds when it runs.
         */
        @Override
        protected String doInBackground(String... params) {
            // The response callback fills the static appList and stores it. Parsing stops at the
            // first malformed entry.
            AppListClient.request("applist.php", new AppListClient.Callback() {
                @Override
                public void onResponse(String result) {

                    try {
                        // Expects an object with a datalist array whose entries carry al_name,
                        // al_path and al_icn strings.
                        JSONArray jsonArray = new JSONObject(result).getJSONArray("datalist");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            AppItem appItem = new AppItem();
                            JSONObject object = jsonArray.getJSONObject(i);
                            String name = object.getString("al_name");
                            String path = object.getString("al_path");
                            appItem.icon = object.getString("al_icn");
                            appItem.path = path;
                            appItem.name = name;
                            // Entries whose path contains this app's own package name are skipped
                            // and only logged, so the app does not list itself.
                            if (!path.contains(StartActivity.this.getPackageName())) {
                                // Adds while the size is at most 5, so the list ends with up to
                                // six items: sizes 0 through 5 each allow one more.
                                if (appList.size() <= 5) {
                                    appList.add(appItem);
                                }
                            } else {
                                System.out.println("DD->notOK" + path);
                            }
                        }
                        // Saving only happens when the whole response parsed. On a JSONException,
                        // items already added stay in appList, but the stored cache keeps its
                        // earlier value.
                        saveAppList(StartActivity.this, appListKey, appList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            return null;
        }

        /**
         * Online, it shows the live list if it has items. Offline, it decodes the cache, shuffles
         * it and shows that. Errors are swallowed.
         */
        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            try {

                // Connectivity is checked now, not when the request was made.
                if (StartActivity.isNetworkAvailable(StartActivity.this)) {
                    if (appList != null && appList.size() > 0) {
                        appListAdapter = new AppListAdapter(appList);
                        appListView.setAdapter(appListAdapter);
                    }
                } else {
                    // The cache is decoded three times, and only the last decoded copy is shuffled
                    // and bound.
                    shuffledAppList.clear();
                    if (loadAppList(StartActivity.this, appListKey) != null && loadAppList(StartActivity.this, appListKey).size() > 0) {
                        shuffledAppList = loadAppList(StartActivity.this, appListKey);
                        Collections.shuffle(shuffledAppList);
                        appListAdapter = new AppListAdapter(shuffledAppList);
                        appListView.setAdapter(appListAdapter);
                    }

                }
            } catch (Exception e) {

            }
        }

        /**
         * Runs on the UI thread before the background work, so the fetch starts from an empty
         * shared list.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            appList.clear();
        }
    }

    /**
     * Puts the ffmpeg binary in the app's data directory and marks it executable, off the UI
     * thread.
     */
    final class FfmpegInstallTask extends AsyncTask<Void, Void, Void> {
        FfmpegInstallTask() {
        }

        private void installFfmpeg() {
            // Copy the ffmpeg binary out of the assets once, then make it executable
            File file = new File(StartActivity.this.getApplicationInfo().dataDir + "/ffmpeg");
            // An existing file is never replaced, so a changed asset is not copied over an earlier
            // install.
            if (!file.exists()) {
                try {
                    InputStream in = StartActivity.this.getAssets().open(StartActivity.this.ffmpegAssetNames[0]);
                    // The destination path is built from the same name as the fixed "/ffmpeg" path
                    // checked above, so the two stay in step only while ffmpegAssetNames[0] is
                    // "ffmpeg".
                    new AssetCopier(in, StartActivity.this.getApplicationInfo().dataDir + "/" + StartActivity.this.ffmpegAssetNames[0]).copy();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Runs the system chmod binary to set mode 755 (owner rwx, others rx). This runs
                // even when the copy failed, in which case chmod has no file to act on.
                Process process = new ProcessBuilder(new String[]{"/system/bin/chmod", "755", StartActivity.this.getApplicationInfo().dataDir + "/ffmpeg"}).start();
                try {
                    // Waits for chmod to finish before destroying the process, so the mode change
                    // is complete when the task ends.
                    process.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                process.destroy();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }

        /**
         * The whole install runs here on the background thread. Nothing is reported back to the
         * UI.
         */
        @Override
        protected Void doInBackground(Void... params) {
            installFfmpeg();
            return null;
        }

    }
}
