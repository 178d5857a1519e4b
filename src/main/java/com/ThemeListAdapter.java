/*
 * Lists every VideoTheme for the preview screen and checks the one in MyApplication.defaultTheme.
 * Tapping another theme deletes the old theme's folder on a background thread, then switches and
 * saves the theme. It also halts preview playback, clears Glide's memory cache, starts a
 * LoaderThread, deletes the temp folder, shows the loader, and starts ImageCreatorService with the
 * saved theme.
 */
package com;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Services.ImageCreatorService;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;
import com.prinotor.bdayvideomaker.ui.PreviewActivity;
import com.prinotor.bdayvideomaker.ui.LoaderThread;

import java.util.ArrayList;
import java.util.Arrays;

public final class ThemeListAdapter extends RecyclerView.Adapter {

    MyApplication app;
    PreviewActivity previewActivity;
    ArrayList<VideoTheme> themes;
    private LayoutInflater inflater;

    public ThemeListAdapter(PreviewActivity previewActivity) {
        app = MyApplication.getInstance();
        this.previewActivity = previewActivity;
        // A copy of the enum values in declaration order, so positions match VideoTheme.values().
        themes = new ArrayList<>(Arrays.asList(VideoTheme.values()));
        inflater = LayoutInflater.from(previewActivity);
    }

    @Override
    public final int getItemCount() {
        return themes.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ThemeViewHolder themeHolder = (ThemeViewHolder) holder;
        final VideoTheme theme = themes.get(position);

        Glide.with(app).load(theme.getThumbnailRes()).into(themeHolder.thumb);
        themeHolder.themeName.setText(theme.toString());
        // Only the row that equals the current default theme is checked.
        themeHolder.checkBox.setChecked(theme == MyApplication.defaultTheme);

        VideoTheme currentTheme = MyApplication.defaultTheme;
        themeHolder.clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Tapping the theme already in use does nothing.
                if (themes.get(position) == MyApplication.defaultTheme) {
                    return;
                }

                // The old name is taken before defaultTheme changes, so the thread deletes the
                // previous theme's folder.
                final String previousTheme = MyApplication.defaultTheme.toString();
                // The deletion runs in parallel with the steps below, which do not wait for it.
                Thread thread = new Thread() {
                    @Override
                    public final void run() {
                        AppStorage.deleteThemeDir(previousTheme);
                    }
                };
                thread.start();
                MyApplication.framePaths.clear();

                MyApplication.defaultTheme = themes.get(position);
                MyApplication.saveTheme(previewActivity, MyApplication.defaultTheme.toString());

                MyApplication.stopImageCreation = false;
                MyApplication.framePaths.clear();

                // Pending playback callbacks are removed before playback is stopped, so none run
                // after the stop.
                previewActivity.playHandler.removeCallbacks(previewActivity.playback);
                previewActivity.playback.stop();
                Glide.get(previewActivity).clearMemory();
                new LoaderThread(previewActivity).start();
                AppStorage.deleteTempDir();

                previewActivity.imageLoader = Glide.with(previewActivity);
                previewActivity.loaderView.setVisibility(View.VISIBLE);
                previewActivity.prepareInstrument();
                Intent intent = new Intent(app, ImageCreatorService.class);
                intent.putExtra("selected_theme", MyApplication.getSavedTheme(previewActivity));
                // Starts ImageCreatorService with the "selected_theme" extra set to the saved
                // theme name.
                app.startService(intent);

                // A full refresh so the check moves to the new theme.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.movie_theme_items, parent, false);
        return new ThemeViewHolder(itemView);
    }


    public final class ThemeViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        CheckBox checkBox;
        private ImageView thumb;
        private TextView themeName;
        private View clickableView;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cbSelect);
            thumb = itemView.findViewById(R.id.ivThumb);
            themeName = itemView.findViewById(R.id.tvThemeName);
            clickableView = itemView.findViewById(R.id.clickableView);
            this.itemView = itemView;
        }
    }
}
