/*
 * Satisfies the com.facebook.ads interstitial listener with empty callbacks, so loading, errors
 * and clicks cause no action here.
 */
package com;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;

/**
 * Listener of the Facebook interstitial that ImageSelectionActivity loads and SwapActivity shows.
 * SwapActivity asks isAdLoaded() itself, so no callback needs to act.
 */
public class InterstitialAdListener implements com.facebook.ads.InterstitialAdListener {
    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
    }

    @Override
    public void onError(Ad ad, AdError adError) {
    }

    @Override
    public void onAdLoaded(Ad ad) {
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }
}
