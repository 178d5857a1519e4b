/*
 * Lists the image folders held by MyApplication as rows with a thumbnail, name and image count.
 * The constructor copies the folder keys once and sorts them by display name. Each bind looks the
 * images up again by key, so a row shows its folder's current images, but folders added later
 * never appear. A tap first stores the folder as MyApplication's current bucket and only then
 * tells itemClickListener, so the listener already sees the new bucket.
 */
package com;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One row per image folder (bucket) of MyApplication, sorted by folder name. A tap makes that
 * folder the current bucket, which FolderAdapter reads.
 */
public final class AlbumAdapter extends RecyclerView.Adapter {
    /**
     * Optional; when it is null a tap only changes the current bucket.
     */
    public ItemClickListener<Object> itemClickListener;
    private ArrayList<String> bucketIds;
    private LayoutInflater inflater;
    private RequestManager glide;

    public AlbumAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        glide = Glide.with(context);
        // Copying the key set lets the folders be sorted and indexed by position.
        bucketIds = new ArrayList<>(MyApplication.getMediaByBucket().keySet());
        // The sort ignores case, so camera, Downloads and apps come out as apps, camera,
        // Downloads.
        Collections.sort(bucketIds, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return getFolderName(a).compareToIgnoreCase(getFolderName(b));
            }
        });
    }

    /**
     * Every stored bucket holds at least one image, so its first image names the folder.
     */
    static String getFolderName(String bucketId) {
        return String.valueOf(MyApplication.getItemsForBucket(bucketId).get(0).bucketName);
    }

    @Override
    public final int getItemCount() {
        return bucketIds.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The adapter is raw, so the holder made by onCreateViewHolder is cast back here.
        AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
        final String bucketId = bucketIds.get(position);
        ArrayList<ImageData> images = MyApplication.getItemsForBucket(bucketId);

        viewHolder.name.setText(getFolderName(bucketId));
        viewHolder.count.setText(String.valueOf(images.size()));
        // The folder's first image serves as its thumbnail.
        glide.load(images.get(0).path).into(viewHolder.thumb);
        // The listener is set on every bind, so a recycled row answers with the bucket it now
        // shows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.setBucketId(bucketId);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, bucketId);
                }
            }
        });
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumViewHolder(inflater.inflate(R.layout.item_album, parent, false));
    }

    static final class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView name;
        TextView count;

        AlbumViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.ivAlbumThumb);
            name = itemView.findViewById(R.id.tvAlbumName);
            count = itemView.findViewById(R.id.tvAlbumCount);
        }
    }
}
