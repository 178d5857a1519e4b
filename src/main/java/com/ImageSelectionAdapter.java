/*
 * Shows the images selected in MyApplication. Unless showAll is set, 20 invisible placeholder
 * cells follow the images. The remove button is hidden when isAtMinimum holds. A removal may lower
 * MyApplication.maxSelection, takes the item out of the shared list, tells itemClickListener,
 * warns when the minimum is reached, and then redraws the whole grid.
 */
package com;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;
import com.prinotor.bdayvideomaker.ui.ImageSelectionActivity;

import java.util.ArrayList;

public final class ImageSelectionAdapter extends RecyclerView.Adapter {

    /**
     * Optional; it gets the removed image after it has left the list.
     */
    public ItemClickListener<Object> itemClickListener;
    final int placeholderType = 1;
    final int normalType = 0;
    ImageSelectionActivity activity;
    MyApplication app;
    /**
     * When true, the list has no placeholders and every position is a real image.
     */
    public boolean showAll = false;
    private LayoutInflater inflater;
    private RequestManager imageLoader;

    public ImageSelectionAdapter(ImageSelectionActivity activity) {
        this.activity = activity;
        app = MyApplication.getInstance();
        inflater = LayoutInflater.from(activity);
        imageLoader = Glide.with(activity);
    }

    /**
     * True only when the screen was opened from preview and 3 or fewer images are selected. For
     * example, 3 selected from preview gives true, and 3 selected otherwise gives false.
     */
    static boolean isAtMinimum() {
        return MyApplication.getSelectedItems().size() <= 3 && ImageSelectionActivity.fromPreview;
    }

    @Override
    public final int getItemCount() {
        ArrayList<ImageData> items = MyApplication.getSelectedItems();
        if (showAll) {
            // With 5 selected, this returns 5 when showAll is set and 25 when it is not.
            return items.size();
        } else {
            // Extra invisible placeholder cells after the selected images
            return items.size() + 20;
        }
    }

    @Override
    public final int getItemViewType(int position) {
        super.getItemViewType(position);
        if (showAll) {
            return normalType;
        } else {
            // With 5 selected, positions 0 to 4 are normal and 5 to 24 are placeholders.
            return (position >= MyApplication.getSelectedItems().size()) ? placeholderType : normalType;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ImageViewHolder viewHolder = (ImageViewHolder) holder;

        // Placeholders are hidden and get no listener. Normal cells set VISIBLE again because
        // holders are reused between both kinds.
        if (getItemViewType(position) == placeholderType) {
            viewHolder.itemView.setVisibility(View.INVISIBLE);
            return;
        } else {
            viewHolder.itemView.setVisibility(View.VISIBLE);
        }

        ArrayList<ImageData> imgs = MyApplication.getSelectedItems();
        // A position past the end gets an empty ImageData instead of throwing.
        final ImageData image = (imgs.size() <= position) ? new ImageData() : imgs.get(position);
        imageLoader.load(image.path).into(viewHolder.thumb);
        if (isAtMinimum()) {
            viewHolder.removeButton.setVisibility(View.GONE);
        } else {
            viewHolder.removeButton.setVisibility(View.VISIBLE);
        }

        viewHolder.editLayout.setVisibility(View.GONE);
        viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                MyApplication.getSelectedItems().indexOf(image);

                if (ImageSelectionActivity.fromPreview) {
                    // Caps maxSelection at the position before the removed one, never below 0.
                    // Position 4 gives min(max, 3), and position 0 gives 0.
                    MyApplication.maxSelection = Math.min(MyApplication.maxSelection, Math.max(0, position - 1));
                }

                // Removes by the position captured at bind time.
                MyApplication.removeSelectedItem(position);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, image);
                }

                if (isAtMinimum()) {
                    Toast.makeText(activity, "At least 3 images require \nif you want to remove this images than add more images.", Toast.LENGTH_LONG).show();
                }

                // A full refresh: later positions shift and the placeholder range moves.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = inflater.inflate(R.layout.grid_selected_item, parent, false);
        ImageViewHolder holder = new ImageViewHolder(itemView);
        if (getItemViewType(viewType) == placeholderType) {
            itemView.setVisibility(View.INVISIBLE);
        } else {
            itemView.setVisibility(View.VISIBLE);
        }
        return holder;
    }

    public final class ImageViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        private ImageView thumb;
        private ImageView removeButton;
        private View clickableView;
        private LinearLayout editLayout;

        public ImageViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            thumb = itemView.findViewById(R.id.ivThumb);
            removeButton = itemView.findViewById(R.id.ivRemove);
            clickableView = itemView.findViewById(R.id.clickableView);
            editLayout = itemView.findViewById(R.id.llEdit);
        }
    }
}
