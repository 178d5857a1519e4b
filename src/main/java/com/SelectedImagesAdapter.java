/*
 * Shows the selected images from MyApplication as a numbered strip. Rows can be reordered with
 * swapItems, removed with a per-row button, or reported through editListener from the edit area.
 * The adapter is itself an ItemClickListener and relays such clicks to its own itemClickListener.
 * Each change is made on the shared list first and followed by a notify call.
 */
package com;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;
import com.prinotor.bdayvideomaker.Views.ImageSelectionScaleCardLayout;

import java.util.ArrayList;
import java.util.Collections;

public final class SelectedImagesAdapter extends RecyclerView.Adapter implements ItemClickListener {
    /**
     * Optional; it receives relayed clicks and removed items.
     */
    ItemClickListener<Object> itemClickListener;
    public RemoveListener editListener;
    /**
     * Overwritten on every bind, so it holds only the last item bound.
     */
    ImageData currentItem;
    final int placeholderType = 1;
    final int normalType = 0;
    MyApplication app = MyApplication.getInstance();
    Context context;
    private LayoutInflater inflater;
    private RequestManager imageLoader;

    public SelectedImagesAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        imageLoader = Glide.with(context);
    }

    /**
     * An index past the end gives a fresh empty ImageData. With 4 items, position 4 returns a new
     * empty item.
     */
    public static ImageData getItemAt(int position) {
        ArrayList<ImageData> items = MyApplication.getSelectedItems();

        if (items.size() <= position) {
            return new ImageData();
        }
        return items.get(position);
    }

    /**
     * Synchronized on this adapter. The shared list is swapped before the view is told;
     * swapItems(1, 2) swaps the two items and animates row 1 to row 2.
     */
    public final synchronized void swapItems(int from, int to) {
        Collections.swap(MyApplication.getSelectedItems(), from, to);
        notifyItemMoved(from, to);
    }

    @Override
    public final void onItemClick(View view, Object clickedItem) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(view, clickedItem);
        }
    }

    @Override
    public final int getItemCount() {
        return (MyApplication.getSelectedItems()).size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final SelectedViewHolder viewHolder = (SelectedViewHolder) holder;
        View itemView = viewHolder.itemView;

        itemView.setVisibility(View.VISIBLE);

        currentItem = getItemAt(position);
        imageLoader.load(currentItem.path).into(viewHolder.thumb);
        // The remove button is shown only while more than 2 images remain.
        viewHolder.removeButton.setVisibility(getItemCount() <= 2 ? View.GONE : View.VISIBLE);
        // Numbers start at 1. The holder makes this label invisible when it is created.
        viewHolder.numberLabel.setText(String.valueOf(position + 1));
        viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The row's position now, not at bind time: a move since then shifts it without a
                // rebind. The removed item is taken before it leaves the list.
                int current = viewHolder.getAdapterPosition();
                ImageData removed = getItemAt(current);
                // Caps maxSelection at the position before the removed row, never below 0. Row 4
                // gives min(max, 3).
                MyApplication.maxSelection = Math.min(MyApplication.maxSelection, Math.max(0, current - 1));

                // Sets the shared MyApplication.stopImageCreation flag before the list changes.
                MyApplication.stopImageCreation = true;

                MyApplication.removeSelectedItem(current);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, removed);
                }

                // A full refresh so the numbers and the remove button visibility are worked out
                // again.
                notifyDataSetChanged();
            }
        });

        viewHolder.editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // editListener must be set before the first tap; it is not null-checked. Like
                // remove, it takes the row's position now, not at bind time.
                editListener.onRemoveRequested(viewHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.grid_selected_item, parent, false);
        SelectedViewHolder holder = new SelectedViewHolder(itemView);
        if (getItemViewType(viewType) == placeholderType) {
            itemView.setVisibility(View.INVISIBLE);
        } else {
            itemView.setVisibility(View.VISIBLE);
        }
        return holder;
    }


    /**
     * Gets the row's current adapter position when its edit area is tapped.
     */
    public interface RemoveListener {
        void onRemoveRequested(int position);
    }

    public final class SelectedViewHolder extends RecyclerView.ViewHolder {

        ImageSelectionScaleCardLayout cardLayout;
        View itemView;
        private ImageView thumb;
        private ImageView removeButton;
        private TextView numberLabel;
        private LinearLayout editLayout;

        public SelectedViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            numberLabel = itemView.findViewById(R.id.textNumber);
            numberLabel.setVisibility(View.INVISIBLE);
            thumb = itemView.findViewById(R.id.ivThumb);
            removeButton = itemView.findViewById(R.id.ivRemove);
            editLayout = itemView.findViewById(R.id.llEdit);
            cardLayout = itemView.findViewById(R.id.rlMainContainer);
        }
    }
}
