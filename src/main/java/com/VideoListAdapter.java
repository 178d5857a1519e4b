/*
 * Turns a list of video path strings into ListView rows that show each file's name, and recycles
 * row views through a holder stored in the view's tag. The constructor keeps the caller's list
 * reference, so the rows follow that list on the next notifyDataSetChanged. When a row's play icon
 * is tapped, the listener receives that row's position.
 */
package com;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotor.bdayvideomaker.R;

import java.io.File;
import java.util.ArrayList;

/**
 * One row per video path: the file name and a play control. The play control calls
 * VideoItemListener.onVideoClick; a tap elsewhere on the row reaches the ListView's own item click.
 */
public class VideoListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<String> videoPaths;
    private VideoItemListener listener;

    public interface VideoItemListener {
        void onVideoClick(int position);
    }

    public VideoListAdapter(Context context, ArrayList<String> videoPaths, VideoItemListener listener) {
        inflater = LayoutInflater.from(context);
        this.videoPaths = videoPaths;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return videoPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return videoPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move when entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated against parent to get its layout params but is not attached; the
            // ListView attaches it.
            convertView = inflater.inflate(R.layout.item_video, parent, false);
            VideoHolder holder = new VideoHolder();
            holder.name = convertView.findViewById(R.id.tvVideoName);
            holder.play = convertView.findViewById(R.id.ivPlayVideo);
            convertView.setTag(holder);
        }

        // New and recycled rows both read the holder back, so findViewById runs only once per row
        // view.
        VideoHolder holder = (VideoHolder) convertView.getTag();
        // Only the last path segment is shown, so two files with the same name in different
        // folders look alike.
        holder.name.setText(new File(videoPaths.get(position)).getName());
        // The play control is clickable but not focusable (item_video.xml), so the rest of the
        // row still delivers the ListView's item click.
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is replaced on every bind, so a recycled row reports the position
                // it shows now, not the one it was inflated for.
                listener.onVideoClick(position);
            }
        });
        return convertView;
    }

    /**
     * Caches the row's two child views so binding skips the lookups.
     */
    static final class VideoHolder {
        TextView name;
        ImageView play;
    }
}
