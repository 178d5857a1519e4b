// Stand-in for the AdMob interstitial (com.google.android.gms.ads.InterstitialAd): there is no ad to give, so every load reports no fill and nothing is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /**
     * The id is ignored and loadAd runs without one, unlike the SDK, which throws if it is unset.
     */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Reports no fill through the main looper, so a listener set after this call still hears it.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * It never holds a loaded ad.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
