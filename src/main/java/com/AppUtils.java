/*
 * Holds the interstitial ad and song name shared across screens, and sets the asset font on text
 * views.
 */
package com;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.facebook.ads.InterstitialAd;

/**
 * Static state shared between screens and small view helpers.
 */
public class AppUtils {
    /**
     * Created on the picker screen and shown on the swap screen.
     */
    public static InterstitialAd interstitialAd;
    /**
     * Label of the chosen soundtrack.
     */
    public static String songName;

    public static void applyFont(Context context, TextView textView) {
        // The font is loaded from assets anew on every call.
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "font1.ttf"));
    }
}
