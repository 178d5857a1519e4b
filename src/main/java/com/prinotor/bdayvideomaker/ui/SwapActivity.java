/*
 * Shows the chosen images in a three-column grid where they can be dragged to reorder, or handed
 * one at a time to FXActivity for editing. A returned edited path is written back into the same
 * ImageData, and onResume refreshes the grid to show it. The shared flag app.loaded is set while
 * the screen is open and cleared on every exit. Each move also lowers MyApplication.maxSelection
 * and sets MyApplication.stopImageCreation. Leaving through goToPreview either returns RESULT_OK
 * to the caller or deletes the overlay file and starts a fresh PreviewActivity, depending on
 * fromPreview.
 */
package com.prinotor.bdayvideomaker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.SelectedImagesAdapter;
import com.AppStorage;
import com.ImageData;
import com.RecyclerItemClickListener;
import com.AppUtils;
import com.BaseActivity;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;
import com.prinotor.bdayvideomaker.Views.EmptyRecyclerView;

public class SwapActivity extends BaseActivity {
    MyApplication app;

    SelectedImagesAdapter adapter;
    /**
     * The position and item sent to FXActivity are kept here so onActivityResult can update that
     * item's path when the editor returns.
     */
    int selectedIndex;
    ImageData selectedItem;

    private ImageView doneButton;

    private EmptyRecyclerView videoAlbumList;
    /**
     * This is true whenever the launching intent carries "extra_from_preview", whatever the
     * extra's value, since only its presence is checked.
     */
    public boolean fromPreview = false;
    /**
     * The handler runs on the main thread; onDestroy clears it so the delayed task can't touch a
     * destroyed screen.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap);
        fromPreview = (getIntent().hasExtra("extra_from_preview"));
        app = MyApplication.getInstance();
        // Stays true while this screen is open. goToPreview and back reset it to false.
        app.loaded = true;

        doneButton = findViewById(R.id.menu_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPreview();
            }
        });
        // The done button stays hidden until the delayed task reveals it, so it can't be used
        // during the first 1500 ms.
        doneButton.setVisibility(View.GONE);


        // After 1500 ms an interstitial is shown if one is already loaded, and the done button is
        // then revealed whether or not an ad appeared.
        handler.postDelayed(
                new Runnable() {
                    public void run() {

                        if (AppUtils.interstitialAd != null && AppUtils.interstitialAd.isAdLoaded()) {
                            if (AppUtils.interstitialAd != null && AppUtils.interstitialAd.isAdLoaded()) {
                                AppUtils.interstitialAd.show();
                            }
                        }
                        doneButton.setVisibility(View.VISIBLE);
                    }
                },
                1500);

        videoAlbumList = findViewById(R.id.rvVideoAlbum);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        adapter = new SelectedImagesAdapter(SwapActivity.this);

        videoAlbumList.setLayoutManager(layoutManager);
        videoAlbumList.setItemAnimator(new DefaultItemAnimator());
        videoAlbumList.setEmptyView(findViewById(R.id.list_empty));
        videoAlbumList.setAdapter(adapter);

        videoAlbumList.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
        }));
        // Request code 123 here must match the case in onActivityResult, or the edited path is
        // never written back.
        adapter.editListener = new SelectedImagesAdapter.RemoveListener() {
            @Override
            public void onRemoveRequested(int position) {
                selectedItem = SelectedImagesAdapter.getItemAt(position);
                selectedIndex = position;
                Intent output = new Intent(SwapActivity.this, FXActivity.class);
                output.putExtra("imagePath", selectedItem.path);
                output.putExtra("index", selectedIndex);
                startActivityForResult(output, 123);
            }
        };

        // itemTouchCallback is a field initializer, so it already exists when onCreate runs.
        ItemTouchHelper itemTouch = new ItemTouchHelper(itemTouchCallback);
        itemTouch.attachToRecyclerView(videoAlbumList);


        ((ImageView) findViewById(R.id.ic_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 123:
                // The path is replaced only when FXActivity reports isSave as true; otherwise the
                // item keeps its old path.
                if (data.getBooleanExtra("isSave", false)) {
                    this.selectedItem.path = data.getStringExtra("path");
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back from a preview-launched screen returns a result to the preview instead of simply
        // closing.
        if (this.fromPreview) {
            goToPreview();
        } else {
            app.loaded = false;
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_selection, menu);
        // The shared selection menu is reused with its clear entry removed.
        menu.removeItem(R.id.menu_clear);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button follows the same two paths as onBackPressed.
            case android.R.id.home:
                if (!this.fromPreview) {
                    app.loaded = false;
                    SwapActivity.super.onBackPressed();
                    break;
                } else {
                    goToPreview();
                    break;
                }
            case R.id.menu_done:
                goToPreview();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With fromPreview true, this only sets RESULT_OK and finishes. Otherwise it removes the
     * overlay file and opens a new PreviewActivity before finishing. In both cases app.loaded is
     * cleared first.
     */
    private void goToPreview() {

        app.loaded = false;
        if (this.fromPreview) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        // The overlay file is removed on every exit through here, before the preview opens.
        if (AppStorage.overlayFile.exists()) {
            AppStorage.overlayFile.delete();
        }

        Intent output = new Intent(SwapActivity.this, PreviewActivity.class);
        startActivity(output);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        super.onRestart();
        // A full refresh here shows paths that FXActivity changed while this screen was in the
        // background.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // The done button's delayed reveal (and its ad) is dropped if the screen goes first.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Only drag is enabled, in all four directions, and no swipe flags are returned, so onSwiped
     * is never reached.
     */
    ItemTouchHelper.Callback itemTouchCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
            return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Returning true lets ItemTouchHelper call onMoved, which performs the actual swap.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // When a drag ends, the whole grid is rebound so every cell reflects its final
            // position.
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int from, RecyclerView.ViewHolder target, int to, int x, int y) {
            adapter.swapItems(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            // maxSelection can only go down, to the lowest position any move has touched. For
            // example, with maxSelection 10, a move from 4 to 2 gives min(10, min(4, 2)) = 2.
            MyApplication.maxSelection = Math.min(MyApplication.maxSelection, Math.min(from, to));
            MyApplication.stopImageCreation = true;
        }
    };

}
