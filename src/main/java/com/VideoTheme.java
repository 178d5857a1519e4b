/*
 * Enumerates the video themes, each with a thumbnail resource, a music resource and its own
 * transition drawing. ImageCreatorService calls drawFrame once per frame as t rises towards 1.
 * Constant names are stored and sent as strings and read back with valueOf, so renaming a constant
 * breaks stored or passed names.
 */
package com;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.prinotor.bdayvideomaker.R;

/**
 * The video themes. Each names its thumbnail, its default music and the transition that
 * ImageCreatorService draws between two consecutive images. The name is what is saved as
 * "current_theme" and sent as the "selected_theme" extra.
 */
public enum VideoTheme {
    /**
     * Cross-fade under a white glow that is brightest half-way through.
     */
    Shine(R.drawable.thumb_shine, R.raw.music_shine) {
        @Override
        public void drawFrame(Canvas canvas, Bitmap from, Bitmap to, float t) {
            // One paint serves both images, and its alpha changes only after from has been drawn,
            // so from is always drawn fully opaque.
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(from, 0, 0, paint);
            // The alpha of to runs from 0 at t = 0 to 255 at t = 1; at t = 0.5 it is round(127.5)
            // = 128.
            paint.setAlpha(Math.round(255 * t));
            canvas.drawBitmap(to, 0, 0, paint);
            // The glow follows sin(pi * t): none at either end, alpha 160 at t = 0.5.
            canvas.drawColor(Color.argb(Math.round(160 * (float) Math.sin(Math.PI * t)), 255, 255, 255));
        }
    },
    /**
     * The next image slides in from the right over the current one.
     */
    Slide(R.drawable.thumb_slide, R.raw.music_slide) {
        @Override
        public void drawFrame(Canvas canvas, Bitmap from, Bitmap to, float t) {
            // from is the size of the canvas and covers it entirely, so the previous frame needs
            // no clearing.
            canvas.drawBitmap(from, 0, 0, null);
            // The left edge of to sits at width * (1 - t): just off the right edge at t = 0, at
            // 360 on a 720-wide canvas at t = 0.5, and covering from at t = 1.
            canvas.drawBitmap(to, canvas.getWidth() * (1 - t), 0, null);
        }
    };

    private final int thumbnailRes;
    private final int musicResId;

    VideoTheme(int thumbnailRes, int musicResId) {
        this.thumbnailRes = thumbnailRes;
        this.musicResId = musicResId;
    }

    public int getThumbnailRes() {
        return thumbnailRes;
    }

    public int getMusicResId() {
        return musicResId;
    }

    /**
     * Draws the transition from one image to the next at t, where 0 shows only from and 1 only
     * to. Both bitmaps have the size of the canvas.
     */
    public abstract void drawFrame(Canvas canvas, Bitmap from, Bitmap to, float t);
}
