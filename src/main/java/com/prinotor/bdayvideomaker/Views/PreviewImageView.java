/*
 * Computes the largest box with the video's width-to-height ratio that fits the given width and
 * height.
 */
package com.prinotor.bdayvideomaker.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.prinotor.bdayvideomaker.Utilities.MyApplication;

/**
 * Shows the preview frames. It measures itself to the video's 720:480 aspect, as large as the
 * space given allows.
 */
public class PreviewImageView extends ImageView {

    public PreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Height follows width when height is unconstrained or width is the tighter bound, so
        // 1080x1920 gives 1080x720 and 1200x600 gives 900x600; integer division rounds down.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                || width * MyApplication.videoHeight <= height * MyApplication.videoWidth) {
            height = width * MyApplication.videoHeight / MyApplication.videoWidth;
        } else {
            width = height * MyApplication.videoWidth / MyApplication.videoHeight;
        }
        setMeasuredDimension(width, height);
    }
}
