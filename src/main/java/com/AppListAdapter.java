/*
 * Shows the promoted apps as grid cells, each loading its icon with Glide and opening its path
 * through a view intent when tapped.
 */
package com;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prinotor.bdayvideomaker.R;

import java.util.ArrayList;

/**
 * Grid of promoted apps: each cell shows the app's icon and name, and a tap opens its path.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    /**
     * This is the caller's list itself, not a copy, so the caller's later changes show once the
     * adapter is notified.
     */
    private final ArrayList<AppItem> apps;

    public AppListAdapter(ArrayList<AppItem> apps) {
        this.apps = apps;
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.appIcon);
            name = itemView.findViewById(R.id.appName);
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cell is inflated against the parent but not attached, so it takes the parent's
        // layout params.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new AppViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        // Final so that the listener created for this bind can capture it.
        final AppItem app = apps.get(position);
        holder.name.setText(app.name);
        Glide.with(holder.itemView.getContext()).load(app.icon).into(holder.icon);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the parsed path to whatever app handles a view intent for that address.
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.path)));
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
