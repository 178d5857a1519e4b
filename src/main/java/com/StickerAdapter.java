/*
 * Adapts a list of drawable resource ids to grid or list cells, each showing one image.
 */
package com;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prinotor.bdayvideomaker.R;

import java.util.ArrayList;

/**
 * One drawable per cell: the editor's sticker grid and effect row, the preview's sticker row.
 * Needs no Activity theme, so an application context does.
 */
public class StickerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * This is the caller's list itself, so its changes show after notifyDataSetChanged.
     */
    private final ArrayList<Integer> drawableIds;

    public StickerAdapter(Context context, ArrayList<Integer> drawableIds) {
        inflater = LayoutInflater.from(context);
        this.drawableIds = drawableIds;
    }

    @Override
    public final int getCount() {
        return drawableIds.size();
    }

    @Override
    public final Object getItem(int position) {
        // Returns the boxed resource id at that position.
        return drawableIds.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The ids are positions, so they are not stable across list changes.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused, and only their image is replaced.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_sticker, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.ivSticker)).setImageResource(drawableIds.get(position).intValue());
        return convertView;
    }
}
