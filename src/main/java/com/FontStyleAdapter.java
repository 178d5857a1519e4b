/*
 * Fills a list of font previews. The label of each row is drawn in a typeface loaded from the
 * asset path at the same position. Rows are reused through a holder kept in the view tag, so only
 * new rows are inflated.
 */
package com;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinotor.bdayvideomaker.R;

public final class FontStyleAdapter extends BaseAdapter {
    private Context context;
    private final String[] fontPaths;

    public FontStyleAdapter(Context context, String[] fontPaths) {
        this.context = context;
        this.fontPaths = fontPaths;
    }

    @Override
    public final int getCount() {
        return fontPaths.length;
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        FontHolder holder;

        if (convertView == null) {

            // The context must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.item_fontstyle, parent, false);
            holder = new FontHolder();
            holder.label = convertView.findViewById(R.id.img_grid_item);
            convertView.setTag(holder);

        } else {
            // A recycled row already has its holder in the tag, so findViewById is not run again.
            holder = (FontHolder)convertView.getTag();
        }

        // A new Typeface is built from assets on every bind, even for a recycled row. The path is
        // relative to the assets folder.
        holder.typeface = Typeface.createFromAsset(context.getAssets(), fontPaths[position]);
        holder.label.setTypeface(holder.typeface);

        return convertView;
    }

    static final class FontHolder {
        TextView label;
        Typeface typeface;
    }
}
