/*
 * One static slot; storing a new bitmap replaces the last one.
 */
package com;

import android.graphics.Bitmap;

/**
 * Hands the rendered text bitmap from the text dialog to the sticker that shows it.
 */
public class BitmapHolder {
    public static Bitmap bitmap;
}
