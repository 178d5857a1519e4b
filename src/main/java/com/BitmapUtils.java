/*
 * Resizes a bitmap to a fixed size with filtering, ignoring its aspect ratio.
 */
package com;

import android.graphics.Bitmap;

public class BitmapUtils {
    /**
     * Returns the bitmap scaled to exactly width x height.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
