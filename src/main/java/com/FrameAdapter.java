/*
 * Lets the preview screen pick an overlay frame, or none. A tap writes the chosen resource id to
 * PreviewActivity.frameResId, sets or clears its frameImage, and stores the id in
 * MyApplication.setSelectedIndex. The stored value is a resource id, not a position. The
 * selectedIndex field keeps the adapter position of the last pick, so that row's checkbox can be
 * redrawn.
 */
package com;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;
import com.prinotor.bdayvideomaker.ui.PreviewActivity;

public final class FrameAdapter extends RecyclerView.Adapter {

    PreviewActivity previewActivity;
    int selectedIndex = 0;
    private LayoutInflater inflater;
    private RequestManager imageLoader;
    private MyApplication app;
    private int[] frameResIds;

    public FrameAdapter(PreviewActivity previewActivity) {
        // Twenty entries. The -1 at index 0 is the "no frame" choice and the rest are drawable
        // ids.
        frameResIds = new int[]{
                -1,
                R.drawable.frame_1,
                R.drawable.frame_2,
                R.drawable.frame_3,
                R.drawable.frame_4,
                R.drawable.frame_5,
                R.drawable.frame_6,
                R.drawable.frame_7,
                R.drawable.frame_8,
                R.drawable.frame_9,
                R.drawable.frame_10,
                R.drawable.frame_11,
                R.drawable.frame_12,
                R.drawable.frame_14,
                R.drawable.frame_15,
                R.drawable.frame_16,
                R.drawable.frame_17,
                R.drawable.frame_18,
                R.drawable.frame_19,
                R.drawable.frame_20
        };
        this.previewActivity = previewActivity;
        app = MyApplication.getInstance();
        inflater = LayoutInflater.from(previewActivity);
        imageLoader = Glide.with(previewActivity);
    }

    @Override
    public final int getItemCount() {
        return frameResIds.length;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        FrameViewHolder frameHolder = (FrameViewHolder) holder;
        final int resId = frameResIds[position];

        frameHolder.thumb.setScaleType(ImageView.ScaleType.FIT_XY);
        Glide.with(app).load(resId).into(frameHolder.thumb);
        frameHolder.checkBox.setChecked(resId == MyApplication.getSelectedIndex());
        frameHolder.clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Tapping the frame that is already chosen does nothing.
                if (resId == MyApplication.getSelectedIndex()) {
                    return;
                }


                previewActivity.frameResId = resId;
                // -1 clears the overlay. Any other value is shown as the frame image.
                if (resId == -1) {
                    previewActivity.frameImage.setImageDrawable(null);
                } else {
                    previewActivity.frameImage.setImageResource(resId);
                }

                MyApplication.setSelectedIndex(resId);

                // The old row is redrawn first to clear its check, then the new row. For example,
                // picking position 3 after position 0 rebinds rows 0 and 3 and sets selectedIndex
                // to 3. Because selectedIndex starts at 0, the first pick also rebinds the "no
                // frame" row.
                notifyItemChanged(selectedIndex);
                notifyItemChanged(position);
                selectedIndex = position;
                // AppStorage.overlayFile changes only when a real frame is picked; choosing -1
                // leaves it as it was.
                if (resId != -1) {
                    AppStorage.delete(AppStorage.overlayFile);
                }
            }
        });
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same row layout as ThemeListAdapter.
        View itemView = inflater.inflate(R.layout.movie_theme_items, parent, false);
        return new FrameViewHolder(itemView);
    }


    public final class FrameViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        CheckBox checkBox;
        private ImageView thumb;
        private TextView themeName;
        private View clickableView;

        public FrameViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cbSelect);
            thumb = itemView.findViewById(R.id.ivThumb);
            themeName = itemView.findViewById(R.id.tvThemeName);
            clickableView = itemView.findViewById(R.id.clickableView);
            this.itemView = itemView;
        }
    }
}
