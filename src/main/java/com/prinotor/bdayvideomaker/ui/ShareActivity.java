/*
 * Plays the exported video as soon as the screen opens and offers a button that sends it to
 * another app. The path from the starting intent is kept in a field so the click listener can
 * build a content URI from it later. The receiving app is granted read access to that URI rather
 * than given the file path.
 */
package com.prinotor.bdayvideomaker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.VideoView;

import com.BaseActivity;
import com.prinotor.bdayvideomaker.R;

import java.io.File;

/**
 * Plays a finished video, whose path arrives in Intent.EXTRA_TEXT, and shares it through the
 * FileProvider.
 */
public class ShareActivity extends BaseActivity {
    private String videoPath;
    private VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Put there by ProgressActivity.onFinished.
        videoPath = getIntent().getStringExtra(Intent.EXTRA_TEXT);

        videoView = findViewById(R.id.videoView);
        videoView.setVideoPath(videoPath);
        videoView.start();

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/mp4");
                // The authority is the provider declared as packageName + ".provider".
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ShareActivity.this, getPackageName() + ".provider", new File(videoPath)));
                // Without this flag the app picked in the chooser could not open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser makes the user pick a target app each time instead of using a
                // remembered default.
                startActivity(Intent.createChooser(intent, "Share video"));
            }
        });
    }
}
