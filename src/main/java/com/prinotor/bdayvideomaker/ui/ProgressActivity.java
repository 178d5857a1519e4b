/*
 * Shows video-export progress as a bar and a percentage, then moves on to the share screen.
 * onCreate binds the views before registering this activity as the application-wide progress
 * listener, so setProgress never runs on unbound views. onDestroy unregisters it, and onFinished
 * passes the output path on and closes this screen.
 */
package com.prinotor.bdayvideomaker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.BaseActivity;
import com.ProgressListener;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;

/**
 * Shows the progress of CreateVideoService, which calls this listener on the main looper, and
 * opens ShareActivity with the finished video.
 */
public class ProgressActivity extends BaseActivity implements ProgressListener {
    private ProgressBar progressBar;
    private TextView percentText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        progressBar = findViewById(R.id.pbVideo);
        percentText = findViewById(R.id.tvPercent);
        // Starts at 0% so the bar and label agree before the first update arrives.
        setProgress(0f);
        MyApplication.setProgressListener(this);
    }

    @Override
    protected void onDestroy() {
        // A closed screen must not receive the rest of the progress.
        if (MyApplication.getProgressListener() == this) {
            // Clears only while this activity is still the registered listener, so a newer screen
            // that registered itself stays attached.
            MyApplication.setProgressListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void setProgress(float progress) {
        // The float is truncated, not rounded: 99.7 shows as 99 and "99%" until the value reaches
        // 100.
        progressBar.setProgress((int) progress);
        percentText.setText(String.format("%d%%", (int) progress));
    }

    @Override
    public void onFinished(String path) {
        Intent intent = new Intent(this, ShareActivity.class);
        // ShareActivity reads the path from EXTRA_TEXT.
        intent.putExtra(Intent.EXTRA_TEXT, path);
        startActivity(intent);
        // Finishing keeps Back from returning to a progress screen whose work is done.
        finish();
    }
}
