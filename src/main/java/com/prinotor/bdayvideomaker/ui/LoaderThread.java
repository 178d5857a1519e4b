package com.prinotor.bdayvideomaker.ui;

import android.content.Context;

import com.lf;

public final class LoaderThread extends Thread {
    final PreviewActivity activity;

    public LoaderThread(final PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Calls lf.a(activity).b() on this thread rather than the caller's thread.
        lf
                .a((Context) activity)
                .b();
    }
}
