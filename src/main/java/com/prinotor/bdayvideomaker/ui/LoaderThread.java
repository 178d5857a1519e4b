package com.prinotor.bdayvideomaker.ui;

import com.bumptech.glide.Glide;

public final class LoaderThread extends Thread {
    final PreviewActivity activity;

    public LoaderThread(final PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Calls Glide.get(activity).clearDiskCache() on this thread rather than the caller's.
        Glide
                .get(activity)
                .clearDiskCache();
    }
}
