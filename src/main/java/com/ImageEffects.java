/*
 * Builds colour matrices from three helpers and sets one on an ImageView as its colour filter.
 * channels scales each colour and adds an offset, contrast stretches values around mid-grey, and
 * saturation mixes colours toward grey. Combined effects chain these with postConcat, so each
 * matrix added later acts on the result of the earlier one.
 */
package com;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

/**
 * Preset colour effects set as the ImageView's colour filter; the bitmap itself stays untouched and
 * each effect replaces the one before.
 */
public final class ImageEffects {

    private static void apply(ImageView view, ColorMatrix matrix) {
        view.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    /**
     * Each output colour is its own input times the factor, plus the offset, and the filter clamps
     * it to 0..255; alpha passes through unchanged.
     */
    private static ColorMatrix channels(float red, float green, float blue, float offset) {
        return new ColorMatrix(new float[]{
                red, 0, 0, 0, offset,
                0, green, 0, 0, offset,
                0, 0, blue, 0, offset,
                0, 0, 0, 1, 0});
    }

    private static ColorMatrix contrast(float scale) {
        // The offset keeps 127.5 fixed: with scale 1.5 it is -63.75, so 127.5 stays 127.5 and 200
        // goes to 236.25.
        return channels(scale, scale, scale, (1 - scale) * 127.5f);
    }

    private static ColorMatrix saturation(float value) {
        ColorMatrix matrix = new ColorMatrix();
        // A value of 0 gives grey, 1 leaves colours alone, and values above 1 push them apart.
        matrix.setSaturation(value);
        return matrix;
    }

    /** Grayscale. */
    public static void applyEffect1(ImageView view) {
        apply(view, saturation(0));
    }

    /** Sepia. */
    public static void applyEffect2(ImageView view) {
        ColorMatrix matrix = saturation(0);
        // This is applied after greying, so the warm factors colour a grey image evenly: a grey of
        // 200 becomes 200, 190, 164.
        matrix.postConcat(channels(1.0f, 0.95f, 0.82f, 0));
        apply(view, matrix);
    }

    /** Negative. */
    public static void applyEffect3(ImageView view) {
        // Inverts each channel: 0 becomes 255 and 255 becomes 0.
        apply(view, channels(-1, -1, -1, 255));
    }

    /** Warm. */
    public static void applyEffect4(ImageView view) {
        apply(view, channels(1.15f, 1.0f, 0.85f, 0));
    }

    /** Cool. */
    public static void applyEffect5(ImageView view) {
        apply(view, channels(0.85f, 1.0f, 1.15f, 0));
    }

    /** Vivid: saturation raised. */
    public static void applyEffect6(ImageView view) {
        apply(view, saturation(1.8f));
    }

    /** Faded: saturation lowered. */
    public static void applyEffect7(ImageView view) {
        apply(view, saturation(0.4f));
    }

    /** Strong contrast. */
    public static void applyEffect8(ImageView view) {
        apply(view, contrast(1.5f));
    }

    /** Soft contrast. */
    public static void applyEffect9(ImageView view) {
        apply(view, contrast(0.7f));
    }

    /** Brighter. */
    public static void applyEffect10(ImageView view) {
        // Adds 40 to each channel, so every value from 215 up ends at 255 after clamping.
        apply(view, channels(1, 1, 1, 40));
    }

    /** Darker. */
    public static void applyEffect11(ImageView view) {
        apply(view, channels(0.7f, 0.7f, 0.7f, 0));
    }

    /** Vintage: washed-out, warm and lifted blacks. */
    public static void applyEffect12(ImageView view) {
        ColorMatrix matrix = saturation(0.5f);
        matrix.postConcat(channels(1.1f, 1.0f, 0.8f, 0));
        // Contrast comes last, so it softens colours that are already warmed and desaturated.
        matrix.postConcat(contrast(0.85f));
        apply(view, matrix);
    }

    /** Red tint. */
    public static void applyEffect13(ImageView view) {
        apply(view, channels(1.3f, 0.9f, 0.9f, 0));
    }

    /** Green tint. */
    public static void applyEffect14(ImageView view) {
        apply(view, channels(0.9f, 1.3f, 0.9f, 0));
    }

    /** Blue tint. */
    public static void applyEffect15(ImageView view) {
        apply(view, channels(0.9f, 0.9f, 1.3f, 0));
    }

    /** Purple tint. */
    public static void applyEffect16(ImageView view) {
        apply(view, channels(1.2f, 0.8f, 1.2f, 0));
    }

    /** Black and white with strong contrast. */
    public static void applyEffect17(ImageView view) {
        ColorMatrix matrix = saturation(0);
        // Greying first means the strong contrast acts on a single grey value per pixel.
        matrix.postConcat(contrast(1.6f));
        apply(view, matrix);
    }

    /** Polaroid. */
    public static void applyEffect18(ImageView view) {
        // Each row boosts its own channel, takes a little from the other two and adds a small
        // fixed offset.
        apply(view, new ColorMatrix(new float[]{
                1.438f, -0.062f, -0.062f, 0, -0.03f * 255,
                -0.122f, 1.378f, -0.122f, 0, 0.05f * 255,
                -0.016f, -0.016f, 1.483f, 0, -0.02f * 255,
                0, 0, 0, 1, 0}));
    }

    /** Red and blue swapped. */
    public static void applyEffect19(ImageView view) {
        // Red takes the blue input and blue takes the red input; green stays as it is.
        apply(view, new ColorMatrix(new float[]{
                0, 0, 1, 0, 0,
                0, 1, 0, 0, 0,
                1, 0, 0, 0, 0,
                0, 0, 0, 1, 0}));
    }
}
