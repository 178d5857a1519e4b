/*
 * Shows the images of the bucket currently chosen in MyApplication as a grid. Each cell shows a
 * thumbnail and, once picked, a two-digit selection count. A tap adds that image to the shared
 * selection, rebinds the cell so the new count shows, and then passes the image to the optional
 * itemClickListener. Both the count and each bind read the list again through
 * MyApplication.getBucketId(), so a change of bucket shows up on the next refresh.
 */
package com;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;

public final class FolderAdapter extends RecyclerView.Adapter {

    MyApplication app;
    /**
     * Optional hook that runs after a tap has already been applied; when it is null, taps still
     * select.
     */
    public ItemClickListener<Object> itemClickListener;
    private LayoutInflater inflater;
    private RequestManager imageLoader;

    public FolderAdapter(Context context) {
        app = MyApplication.getInstance();
        inflater = LayoutInflater.from(context);
        imageLoader = Glide.with(context);
    }

    @Override
    public final int getItemCount() {
        // Not cached: the list is fetched for the current bucket on each call, and the same lookup
        // is used in onBindViewHolder.
        return MyApplication.getItemsForBucket(MyApplication.getBucketId()).size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final FolderViewHolder viewHolder = (FolderViewHolder) holder;
        final ImageData image = MyApplication.getItemsForBucket(MyApplication.getBucketId()).get(position);

        viewHolder.label.setSelected(true);
        // A count of 0 leaves the label empty, 3 shows "03", and 12 shows "12".
        viewHolder.label.setText(image.selectedCount == 0 ? "" : String.format("%02d", image.selectedCount));

        imageLoader.load(image.path).into(viewHolder.thumb);
        // The tint follows the same zero test as the text, so only picked cells get a background.
        viewHolder.label.setBackgroundColor(image.selectedCount != 0 ? 0x50000000 : Color.TRANSPARENT);
        viewHolder.clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // An empty thumb counts as a failed load. The tap only shows a toast and selects
                // nothing.
                if (viewHolder.thumb.getDrawable() == null) {
                    Toast.makeText(app, "Image currpted or not support.", Toast.LENGTH_LONG).show();
                    return;
                }

                // The selection changes first, so the rebind from notifyItemChanged reads the new
                // selectedCount. The listener runs last.
                MyApplication.addSelectedItem(image);
                notifyItemChanged(position);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, image);
                }
            }
        });
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = inflater.inflate(R.layout.items_by_folder, parent, false);
        return new FolderViewHolder(this, itemView);
    }

    public final class FolderViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView label;
        View clickableView;
        View itemView;
        final FolderAdapter owner;

        public FolderViewHolder(FolderAdapter owner, View itemView) {
            super(itemView);
            this.owner = owner;
            this.itemView = itemView;
            thumb = itemView.findViewById(R.id.imageView1);
            label = itemView.findViewById(R.id.textView1);
            clickableView = itemView.findViewById(R.id.clickableView);
        }
    }
}
