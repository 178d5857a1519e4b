/*
 * Holds the editor's bitmap tint, which draws the source through a colour matrix into a new ARGB
 * bitmap of the same size.
 */
package com;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Bitmap filters of the editor.
 */
public final class BitmapEffects {

    public BitmapEffects() {
    }

    /**
     * Returns a copy of src washed with one colour: amount is a hue angle in degrees (wrapped to
     * 0..359), so each slider value gives its own tint. Each pixel keeps 60% of its colour and
     * takes 40% of the tint colour scaled by the pixel's luminance, so light areas take the most.
     */
    public static Bitmap tint(Bitmap src, int amount) {
        // The double modulo keeps negative amounts in range: -30 becomes 330, and 400 becomes 40.
        int color = Color.HSVToColor(new float[]{((amount % 360) + 360) % 360, 1.0f, 1.0f});
        float r = Color.red(color) / 255.0f * 0.4f;
        float g = Color.green(color) / 255.0f * 0.4f;
        float b = Color.blue(color) / 255.0f * 0.4f;
        // The 0.213, 0.715 and 0.072 weights form the pixel's luminance, which each row scales by
        // its tint part. With amount 0 the tint is pure red, so a white pixel keeps red at 255
        // while green and blue drop to 153.
        ColorMatrix matrix = new ColorMatrix(new float[]{
                0.6f + 0.213f * r, 0.715f * r, 0.072f * r, 0, 0,
                0.213f * g, 0.6f + 0.715f * g, 0.072f * g, 0, 0,
                0.213f * b, 0.715f * b, 0.6f + 0.072f * b, 0, 0,
                0, 0, 0, 1, 0});
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(src, 0, 0, paint);
        return result;
    }
}
