/*
 * Lets the user pick images for a video. Albums are listed on the left, images of an album appear
 * in a grid, and the chosen images show in a sliding panel. The selection lives in MyApplication's
 * static list. Each adapter's click listener refreshes the count and the other views so all three
 * stay in step. Done needs at least three images. In preview mode it returns RESULT_OK to the
 * caller; otherwise LoadingTask shows a dialog and opens SwapActivity. Leaving by back outside
 * preview clears frame paths and releases the application state.
 */
package com.prinotor.bdayvideomaker.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.AlbumAdapter;
import com.AppUtils;
import com.BaseActivity;
import com.FolderAdapter;
import com.ImageSelectionAdapter;
import com.InterstitialAdListener;
import com.ItemClickListener;
import com.facebook.ads.InterstitialAd;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;
import com.prinotor.bdayvideomaker.Views.EmptyRecyclerView;
import com.prinotor.bdayvideomaker.Views.ExpandIconView;
import com.prinotor.bdayvideomaker.Views.VerticalSlidingPanel;

public class ImageSelectionActivity extends BaseActivity {
    /**
     * Static, and set on every onCreate from whether the intent carries "extra_from_preview"; only
     * the key's presence counts, not its value. Controls done, back and menu behaviour.
     */
    public static boolean fromPreview;
    TextView imageCountText;
    ExpandIconView dragArrow;
    boolean paused = false;
    AlbumAdapter albumAdapter;
    FolderAdapter imageAdapter;
    ImageSelectionAdapter selectedAdapter;
    private RecyclerView rvAlbum;
    private RecyclerView rvImageAlbum;
    private EmptyRecyclerView rvSelectedImages;
    private Button btnClear;
    private VerticalSlidingPanel mPanel;
    View defaultHomePanel;
    private RelativeLayout toolbar;
    private ImageView done;
    MyApplication application;

    /**
     * Removes items from the last index down, so removing one never shifts the indexes still to be
     * visited. Both adapters are then refreshed because both show selection state.
     */
    final void clearSelection() {
        for (int i = MyApplication.getSelectedItems().size() - 1; i >= 0; i--) {
            MyApplication.removeSelectedItem(i);
        }
        imageCountText.setText("0");
        selectedAdapter.notifyDataSetChanged();
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Runs LoadingTask on the UI-thread callbacks of AsyncTask; the empty array gives it no
     * parameters.
     */
    final void startLoading() {
        new LoadingTask().execute(new String[0]);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_select_activity);
        application = MyApplication.getInstance();
        fromPreview = getIntent().hasExtra("extra_from_preview");
        imageCountText = findViewById(R.id.tvImageCount);
        dragArrow = findViewById(R.id.settings_drag_arrow);
        rvAlbum = findViewById(R.id.rvAlbum);
        rvImageAlbum = findViewById(R.id.rvImageAlbum);
        rvSelectedImages = findViewById(R.id.rvSelectedImagesList);
        mPanel = findViewById(R.id.overview_panel);
        mPanel.setEnableDragViewTouchEvents(true);
        mPanel.setDragView(findViewById(R.id.settings_pane_header));
        mPanel.setPanelSlideListener(new VerticalSlidingPanel.PanelSlideListener() {
            @Override
            public final void onPanelSlide(float slideOffset) {
                if (dragArrow != null) {
                    ExpandIconView arrow = dragArrow;
                    // The arrow only accepts fractions 0 to 1, so an out-of-range offset throws
                    // here instead of reaching the arrow.
                    if (slideOffset < 0.0f || slideOffset > 1.0f) {
                        throw new IllegalArgumentException("Fraction value must be from 0 to 1f, fraction="
                                .concat(String.valueOf(slideOffset)));
                    }
                    // Skips the redraw when the fraction hasn't changed, since onPanelSlide can
                    // fire repeatedly with the same offset.
                    if (arrow.fraction != slideOffset) {
                        arrow.fraction = slideOffset;
                        // 0 and 1 mark the two ends, 2 anything in between
                        if (slideOffset == 0.0f) {
                            arrow.state = 0;
                        } else {
                            arrow.state = slideOffset == 1.0f ? 1 : 2;
                        }
                        arrow.updateArrow();
                    }
                }
                // Below 0.005 the panel counts as closed and the home panel is GONE. From 0.005 up
                // it is VISIBLE.
                if (slideOffset >= 0.005f) {
                    if (defaultHomePanel != null && defaultHomePanel.getVisibility() != View.VISIBLE) {
                        defaultHomePanel.setVisibility(View.VISIBLE);
                    }
                } else if (defaultHomePanel != null && defaultHomePanel.getVisibility() == View.VISIBLE) {
                    defaultHomePanel.setVisibility(View.GONE);
                }
            }

            @Override
            public final void onPanelExpanded() {
                if (defaultHomePanel != null) {
                    defaultHomePanel.setVisibility(View.GONE);
                }
                // showAll is set before notifying so the rebind sees the new mode; collapsing sets
                // it back to false the same way.
                selectedAdapter.showAll = true;
                selectedAdapter.notifyDataSetChanged();
            }

            @Override
            public final void onPanelCollapsed() {
                if (defaultHomePanel != null) {
                    defaultHomePanel.setVisibility(View.VISIBLE);
                }
                selectedAdapter.showAll = false;
                selectedAdapter.notifyDataSetChanged();
            }
        });
        defaultHomePanel = findViewById(R.id.default_home_screen_panel);
        toolbar = findViewById(R.id.toolbar);
        btnClear = findViewById(R.id.btnClear);
        ((ImageView) findViewById(R.id.ic_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        albumAdapter = new AlbumAdapter(this);
        imageAdapter = new FolderAdapter(this);
        selectedAdapter = new ImageSelectionAdapter(this);
        // Albums in a vertical list, album images in a three-column grid, selected images in a
        // four-column grid.
        rvAlbum.setLayoutManager(new LinearLayoutManager(getApplicationContext(), OrientationHelper.VERTICAL, false));
        rvAlbum.setItemAnimator(new DefaultItemAnimator());
        rvAlbum.setAdapter(albumAdapter);
        rvImageAlbum.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        rvImageAlbum.setItemAnimator(new DefaultItemAnimator());
        rvImageAlbum.setAdapter(imageAdapter);
        rvSelectedImages.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
        rvSelectedImages.setItemAnimator(new DefaultItemAnimator());
        rvSelectedImages.setAdapter(selectedAdapter);
        // The empty view is shown by the list itself whenever the selection has no items.
        rvSelectedImages.setEmptyView(findViewById(R.id.list_empty));
        imageCountText.setText(String.valueOf(MyApplication.getSelectedItems().size()));
        done = findViewById(R.id.menu_done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // At least three images are required.
                // Outside preview, loading starts and this activity still finishes at once.
                if (application.getSelectedItems().size() > 2) {
                    if (!fromPreview) {
                        startLoading();
                    }
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                Toast.makeText(ImageSelectionActivity.this, "Select more than 2 Images for create video", Toast.LENGTH_LONG).show();
            }
        });
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearSelection();
            }
        });
        // An album click changes what the image grid shows, so only that grid is refreshed.
        albumAdapter.itemClickListener = new ItemClickListener<Object>() {

            @Override
            public void onItemClick(View view, Object item) {
                imageAdapter.notifyDataSetChanged();
            }
        };
        // Picking or unpicking in the grid changes the shared selection, so the count and the
        // selected list are refreshed.
        imageAdapter.itemClickListener = new ItemClickListener<Object>() {

            @Override
            public void onItemClick(View view, Object item) {
                imageCountText.setText(String.valueOf(MyApplication.getSelectedItems().size()));
                selectedAdapter.notifyDataSetChanged();
            }
        };
        // The mirror case: a change made in the selected list is pushed back to the count and the
        // image grid.
        selectedAdapter.itemClickListener = new ItemClickListener<Object>() {

            @Override
            public void onItemClick(View view, Object item) {
                imageCountText.setText(String.valueOf(MyApplication.getSelectedItems().size()));
                imageAdapter.notifyDataSetChanged();
            }
        };
        // Creates a Facebook Audience Network interstitial, stores it in the static AppUtils field
        // and starts loading it now so it can be shown later.
        AppUtils.interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fb_interestial_id));
        AppUtils.interstitialAd.setAdListener(new InterstitialAdListener());
        AppUtils.interstitialAd.loadAd();
    }

    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_selection, menu);
        // In preview mode the clear action is removed from the menu.
        if (fromPreview) {
            menu.removeItem(R.id.menu_clear);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_clear:
                clearSelection();
                break;
            case R.id.menu_done:
                // Same three-image rule as the done button, but outside preview it only starts
                // loading and falls through to super without finishing this activity.
                if (MyApplication.getSelectedItems().size() > 2) {
                    if (!fromPreview) {
                        startLoading();
                        break;
                    }
                    setResult(RESULT_OK);
                    finish();
                    // In preview mode it reports RESULT_OK, finishes, and returns false without
                    // calling super.
                    return false;
                }
                Toast.makeText(ImageSelectionActivity.this, "Select more than 2 Images for create video", Toast.LENGTH_LONG).show();

                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // From preview, back counts as confirming the selection and returns RESULT_OK.
        if (fromPreview) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Outside preview, back clears the static frame paths and releases the application state
        // before the default back handling.
        MyApplication.framePaths.clear();
        application.release(getApplicationContext());
        super.onBackPressed();
    }

    public void onPause() {
        super.onPause();
        paused = true;
    }

    public void onResume() {
        super.onResume();
        // The selection is static and shared, so the count and both lists are re-read on every
        // return to the screen.
        imageCountText.setText(String.valueOf(MyApplication.getSelectedItems().size()));
        imageAdapter.notifyDataSetChanged();
        selectedAdapter.notifyDataSetChanged();
    }

    /**
     * Does no background work; it shows a blocking dialog in onPreExecute and starts SwapActivity
     * in onPostExecute.
     */
    final class LoadingTask extends AsyncTask {
        ProgressDialog dialog;

        protected final Object doInBackground(Object... objects) {
            return null;
        }

        final protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The dialog is dismissed 800 ms after SwapActivity is started; any exception from
            // dismiss is swallowed.
            new Handler().postDelayed(new Runnable() {
                public final void run() {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }, 800);
            startActivity(new Intent(ImageSelectionActivity.this, SwapActivity.class));
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user can't close it while the next screen is starting;
            // failures while showing are ignored.
            dialog = new ProgressDialog(ImageSelectionActivity.this);
            try {
                dialog.setMessage("Loading..");
                dialog.setCancelable(false);
                dialog.show();
            } catch (Exception ignored) {
            }
        }
    }
}
